/*
 * Finds recordings whose first part lacks a thumbnail image and asks MOLTvManager to extract the
 * missing images. Each call cancels the previous scan, so at most one scan keeps running.
 * Thumbnail paths come from getThumbnailFilePath, which swaps the recording's extension for .jpg.
 */
package tv.solvinia.mytvonline.rec

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tv.solvinia.mytvonline.common.util.Clog
import tv.solvinia.mytvonline.tvservice.MOLTvManager

class RecordingUtils {

    companion object {
        private var singleJob : kotlinx.coroutines.Job? = null
        private val job = kotlinx.coroutines.Job()
        private val scope = CoroutineScope(Dispatchers.IO + job)

        fun findMissingThumbnailList(base: String, needNotify: Boolean) {
            Clog.d("RecordingUtils", "findMissingThumbnailList base directory >> $base")
            // A newer request cancels the earlier scan, so overlapping calls do not produce
            // duplicate extraction requests.
            singleJob?.cancel()
            singleJob = scope.launch(Dispatchers.Default) {

                val dir = File(base)
                val missingList: ArrayList<String> = ArrayList()

                val start = System.currentTimeMillis()
                if ((dir.exists()) && dir.isDirectory) {
                    // first part of each recording has no thumbnail yet when its .jpg is absent
                    dir.walkTopDown().maxDepth(2).filter { it.path.contains("_1.ts") }.forEach { file ->
                        val thumbnailPath = getThumbnailFilePath(file.path)

                        if (!File(thumbnailPath).exists()) {
                            missingList.add(file.path)
                        }
                    }
                }
                Clog.d("RecordingUtils", "findMissingThumbnailList takes >>  ${System.currentTimeMillis() - start} milliseconds")

                Clog.d("RecordingUtils", "missing list >> $missingList ")

                if (missingList.isNotEmpty()) {
                    // Extraction is requested only when something is missing.
                    MOLTvManager.getInstance().requestExtractRecImg(missingList.toTypedArray(), needNotify)
                }
            }
        }

        /**
         * Swaps the text after the last dot for jpg: "/rec/show_1.ts" becomes "/rec/show_1.jpg".
         */
        fun getThumbnailFilePath(tsPath : String) : String {
            return tsPath.substringBeforeLast(".") + ".jpg"
        }

    }
}
