/*
 * Declares the operations a URL-bound connection offers: a header probe that returns a status
 * code, a body stream, and release.
 */
package tv.solvinia.mytvonline.network

import java.io.IOException
import java.io.InputStream

abstract class BaseConnection(val stringUrl: String) {
    @Throws(IOException::class)
    abstract fun requestHeader(key: String, value: String): Int

    abstract fun getInputStream(): InputStream?

    abstract fun release()
}
