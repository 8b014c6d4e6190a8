/*
 * Builds the OkHttp client for Glide's image downloads by handing Ok3Downloader.createHttpsClient
 * an interceptor that passes each request on unchanged and logs the response code, content type
 * and URL.
 */
package tv.solvinia.mytvonline.glide

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

import tv.solvinia.mytvonline.common.util.Clog
import tv.solvinia.netlib.Ok3Downloader

fun unsafeOkhttpsClient(): OkHttpClient {

    val logInterceptor: Interceptor = object : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            // proceed runs the rest of the chain first, so the log line describes the response
            // that comes back for this request.
            val response = chain.proceed(request)
            Clog.d(
                    "unsafeOkhttpClient",
                    "response >> code ${response.code()} content-type ${response.body()?.contentType()} url ${request.url()}"
            )
            return response
        }
    }

    return Ok3Downloader.createHttpsClient(logInterceptor)
}
