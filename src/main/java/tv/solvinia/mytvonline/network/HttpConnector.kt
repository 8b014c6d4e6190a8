/*
 * Wraps an OkHttpClientImpl for one URL and turns its exceptions into plain results: each failure
 * is logged, reported to Crashlytics and answered with -1 from requestHeader or null from
 * getInputStream.
 */
package tv.solvinia.mytvonline.network

import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.InputStream
import tv.solvinia.mytvonline.common.util.Clog

class HttpConnector(stringUrl: String) {
    private val connector: BaseConnection = OkHttpClientImpl(stringUrl)

    fun release() {
        connector.release()
    }

    fun requestHeader(key: String, value: String): Int {
        return try {
            connector.requestHeader(key, value)
        } catch (e: Exception) {
            Clog.e("HttpConnector", "requestHeader catch ${e.message}")
            e.printStackTrace()
            // Callers get the same -1 as when the implementation got no network response, so -1
            // alone does not tell the two apart.
            FirebaseCrashlytics.getInstance().recordException(Throwable("requestHeader - key: $key, value: $value" + "//${e.message}", e))
            -1
        }
    }

    fun getInputStream(): InputStream? {
        return try {
            connector.getInputStream()
        } catch (e: Exception) {
            Clog.e("HttpConnector", "getInputStream catch ${e.message}")
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(Throwable("getInputStream //${e.message}", e))
            null
        }
    }
}
