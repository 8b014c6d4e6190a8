/*
 * Configures Glide for the whole app so that images requested by GlideUrl are read as an
 * InputStream through the OkHttp client built by unsafeOkhttpsClient, in place of Glide's default
 * network loader.
 */
package tv.solvinia.mytvonline.glide

import android.content.Context

import com.bumptech.glide.Glide
import com.bumptech.glide.Registry
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.module.AppGlideModule

import java.io.InputStream

import tv.solvinia.mytvonline.common.util.Clog

class HttpsImageModule : AppGlideModule() {

    companion object {
        private const val logTag = "HttpsImageModule"
    }

    /**
     * Returning false stops Glide from also reading modules declared in the manifest, so only this
     * module's registrations apply.
     */
    override fun isManifestParsingEnabled(): Boolean {
        return false
    }

    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        Clog.d(logTag, "registerComponents >> $glide")

        // replace drops any loaders already registered for GlideUrl to InputStream, so the OkHttp
        // factory handles these requests.
        registry.replace(GlideUrl::class.java, InputStream::class.java, OkHttpUrlLoader.Factory(unsafeOkhttpsClient()))

        super.registerComponents(context, glide, registry)
    }
}
