package tv.solvinia.mytvonline.vod.externalPlayer

import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.drawable.Drawable
import android.net.Uri
import tv.solvinia.mytvonline.common.manager.PrefManager
import java.io.File

class ExternalPlayerManager(private val packageManager: PackageManager) {
    /**
     * The URI holds only a scheme, so which activities match depends only on the scheme and the
     * MIME type.
     */
    private fun buildProtocolIntent(url: String, mineType: String): Intent {
        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        intent.setDataAndType(Uri.parse(url), mineType)
        return intent
    }

    private fun getIntentActivities(url: String, mineType: String): List<ResolveInfo> {
        val intent = buildProtocolIntent(url, mineType)
        // Flags 0 means no extra match filtering, and a null result becomes an empty list.
        return packageManager.queryIntentActivities(intent, 0) ?: ArrayList()
    }

    /**
     * Only these three package names are excluded; any other package passes.
     */
    private fun isBlacklist(info: ResolveInfo): Boolean {
        when (info.activityInfo.applicationInfo.packageName) {
            "com.android.gallery3d" ->  {
                return true
            }

            "com.google.android.tv.frameworkpackagestubs" -> {
                return true
            }

            "com.hisilicon.android.gallery3d" -> {
                return true
            }

            else -> {
            }
        }
        return false
    }

    fun getSupportedExternalPlayers(): List<ResolveInfo> {
        // An app that registers both schemes shows up in both lists, so duplicates are removed
        // below.
        val activities = getIntentActivities("http://", "video/*") +
                getIntentActivities("https://", "video/*")

        val identify = HashSet<String>()
        val filtered = ArrayList<ResolveInfo>()
        for (info in activities) {
            val activityInfo = info.activityInfo
            // HashSet.add returns false for a key it has already seen, so the first occurrence is
            // kept and the query order is preserved; the key joins the two names with no
            // separator.
            if (identify.add(activityInfo.packageName + activityInfo.name)) {
                filtered.add(info)
            }
        }

        val activityList = ArrayList<ResolveInfo>()
        for (info in filtered) {
            if (!isBlacklist(info)) {
                activityList.add(info)
            }
        }

        return activityList
    }

    fun exists(): Boolean {
        return getSupportedExternalPlayers().isNotEmpty()
    }

    fun getExternalPlayer(): ResolveInfo? {
        for (player in getSupportedExternalPlayers()) {
            val activityInfo = player.activityInfo
            // Built the same way as in setExternalPlayer, so that a stored value can match. An
            // uninstalled or excluded player gives null.
            val identify = activityInfo.packageName + File.separator + activityInfo.name
            if (PrefManager.getExternalPlayer() == identify) {
                return player
            }
        }
        return null
    }

    fun setExternalPlayer(activityInfo: ResolveInfo?) {
        if (activityInfo != null) {
            val info = activityInfo.activityInfo
            val identifier = info.packageName + File.separator + info.name
            PrefManager.setExternalPlayer(identifier)
        } else {
            // A null argument clears the choice; the stored value then matches no identifier,
            // because every identifier contains the separator.
            PrefManager.setExternalPlayer("")
        }
    }

    fun loadAppLabel(resolveInfo: ResolveInfo): String {
        return resolveInfo.activityInfo.applicationInfo.loadLabel(packageManager).toString()
    }

    fun loadAppIcon(resolveInfo: ResolveInfo): Drawable {
        return resolveInfo.activityInfo.applicationInfo.loadIcon(packageManager)
    }

    companion object {
        /**
         * Compares only package names, so two activities of the same app count as equal; two nulls
         * are also equal.
         */
        fun equals(a: ResolveInfo?, b: ResolveInfo?): Boolean {
            if (a == null && b == null) {
                return true
            } else if (a != null && b != null) {
                return a.activityInfo.packageName == b.activityInfo.packageName
            }
            return false
        }
    }

}
