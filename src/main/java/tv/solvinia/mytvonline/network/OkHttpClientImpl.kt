/*
 * Implements BaseConnection with OkHttp: requestHeader sends a HEAD request carrying one header,
 * and getInputStream opens the body through an OkDownloader that release later disconnects.
 */
package tv.solvinia.mytvonline.network

import java.io.IOException
import java.io.InputStream
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import tv.solvinia.mytvonline.common.util.Clog
import tv.solvinia.netlib.Ok3Downloader
import tv.solvinia.netlib.OkDownloader

class OkHttpClientImpl(stringUrl: String) : BaseConnection(stringUrl) {
    private var okDownloader: OkDownloader? = null

    @Throws(IOException::class)
    override fun requestHeader(key: String, value: String): Int {
        var response: Response? = null

        return try {
            val httpClient: OkHttpClient? = Ok3Downloader.createClient(stringUrl)
            response = httpClient?.newCall(
                Request.Builder()
                    .url(stringUrl)
                    .addHeader(key, value)
                    .head()
                    .build()
            )?.execute()

            // networkResponse is null when the response was not fetched over the network, for
            // example when it was served from cache, and the call is skipped when createClient
            // gives null; both cases give -1.
            response?.networkResponse()?.code() ?: -1
        } catch (e: Exception) {
            Clog.e("OkHttpClientImpl", "exception in requestHeader")
            throw e
        } finally {
            // Closes the response on every path, including when the exception is rethrown.
            response?.close()
        }
    }

    override fun getInputStream(): InputStream? {
        return try {
            // Each call makes a new downloader and keeps it in the field, so release disconnects
            // the latest one; on failure it is released before the exception goes on to the
            // caller.
            okDownloader = OkDownloader(stringUrl)
            okDownloader?.inputStream
        } catch (e: Exception) {
            Clog.e("OkHttpClientImpl", "exception in getInputStream")
            release()
            throw e
        }
    }

    override fun release() {
        okDownloader?.disconnect()
    }
}
