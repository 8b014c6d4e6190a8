/*
 * Lets the user walk storage folders on a Leanback guided-step screen and pick a file whose
 * extension is in the list from the launching activity's intent. It starts at a root list of
 * internal storage plus the mount paths from MOLTvManager. Each folder click pushes the clicked
 * row id onto idStack and rebuilds the actions from that folder, while currentPath and
 * currentDepth record the position. Going back pops that id to reselect the row, and picking a
 * file returns its path and finishes the activity.
 */
package tv.solvinia.mytvonline.filemanager

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.view.KeyEvent
import androidx.leanback.app.GuidedStepSupportFragment
import androidx.leanback.widget.GuidanceStylist.Guidance
import androidx.leanback.widget.GuidedAction
import tv.solvinia.mytvonline.IDispatchKeyEvent
import tv.solvinia.mytvonline.common.util.Clog
import tv.solvinia.mytvonline.real.R
import tv.solvinia.mytvonline.tvservice.MOLTvManager
import java.io.File
import java.util.Stack

class FileBrowseFragment : GuidedStepSupportFragment(), IDispatchKeyEvent {

    /**
     * Falls back to an empty list when there is no activity or extra, in which case only folders
     * are listed.
     */
    val extensionList: ArrayList<String> by lazy {
        activity?.intent?.getStringArrayListExtra("extension_list") ?: arrayListOf()
    }

    init {
        activity?.let { it.intent.getStringArrayListExtra("extension_list") }
    }

    private var currentPath = ""
    private val idStack = Stack<Long>()
    private var currentDepth = 0;

    override fun onCreateGuidance(savedInstanceState: Bundle?): Guidance {
        return Guidance(
            activity?.getString(R.string.filemanager_choose_file) ?: "",
            "",
            extensionList.joinToString(
                separator = ",",
                postfix = " ${activity?.getString(R.string.filemanager_ext_limited) ?: ""}"
            ),
            activity?.getDrawable(R.drawable.baseline_folder_24)
        )
    }

    /**
     * Row ids are 0 for internal storage and 1, 2, … for each mount path, so an id equals its row
     * position. Depth and path are reset because the root rows carry absolute names.
     */
    fun createBaseActions() : List<GuidedAction> {
        var idx:Int = 0
        val actionList:MutableList<GuidedAction> = mutableListOf(
            GuidedAction.Builder(context)
                .id(idx.toLong())
                .icon(context?.getDrawable(R.drawable.baseline_folder_24))
                .title("Internal Storage")
                .hasNext(true)
                .build()
        )
        idx++
        MOLTvManager.getInstance().storageInfoList?.takeIf { it.isNotEmpty() }?.forEach {
            actionList.add(
                GuidedAction.Builder(context)
                    .id(idx.toLong())
                    .icon(context?.getDrawable(R.drawable.baseline_folder_24))
                    .title(it.mountPath)
                    .hasNext(true)
                    .build()
            )
            idx++
        }
        currentDepth = 0;
        currentPath = ""
        return actionList
    }

    override fun onCreateActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
        createBaseActions().takeIf { it.isNotEmpty() }?.forEach {
            actions.add(it)
        }
        super.onCreateActions(actions, savedInstanceState)
    }

    /**
     * Exact, case-sensitive match against File.extension, which has no dot, e.g. "mp4".
     */
    fun checkExtension(fileExtension: String): Boolean {
        extensionList.forEach {
            if (it == fileExtension) {
                return true
            }
        }
        return false
    }

    fun fetchFolder(base: String, source: String? = null) {
        debugLog("fetchFolder >> $base")
        guidanceStylist.titleView.text = base.substringAfterLast("/")
        guidanceStylist.descriptionView.text = base
        val folder = File(base)
        val list = mutableListOf<GuidedAction>()
        if (folder.exists() && folder.isDirectory) {
            // With maxDepth(1) the walk yields the folder itself first and then its direct
            // children. That first entry gets idx 0, is shown as "..", and is a directory, so
            // clicking it goes through hasNext into prev().
            val items = folder.walkTopDown().maxDepth(1).filter { it.isDirectory || checkExtension(it.extension) }
            var idx = 0
            items.forEach {
                list.add(
                    GuidedAction.Builder(context)
                        .id(idx.toLong())
                        .icon(
                            if (it.isDirectory) {
                                context?.getDrawable(R.drawable.baseline_folder_24)
                            } else {
                                context?.getDrawable(R.drawable.baseline_file_24)
                            }
                        )
                        .title(if (idx == 0) ".." else it.name)
                        .hasNext(it.isDirectory)
                        .build()
                )
                idx++
            }
            // When the path is missing or not a directory the old actions stay, though the title
            // and description above were already changed.
            super.setActions(list)
        }
    }

    fun prev() {
        // Depth 1 means a root entry is open, so stepping back rebuilds the root list instead of
        // trimming the path.
        if(currentDepth == 1) {
            super.setActions(createBaseActions())
        } else {
            // E.g. "/storage/emulated/0/Movies" at depth 2 becomes "/storage/emulated/0" at depth
            // 1.
            val path = currentPath.substringBeforeLast("/")
            fetchFolder(path)
            currentPath = path
            currentDepth--
        }
        // Pops the id pushed when this level was entered; since ids equal positions, the
        // previously clicked row is selected again.
        this.setSelectedActionPosition(idStack.pop().toInt())
        debugLog("idStack >> $idStack")
    }

    fun next(folderName: String) {
        val moveTo: String
        // Root mount paths start with '/' and currentPath is "" at root, so "/mnt/usb" becomes
        // "/mnt/usb" unchanged; names inside a folder are joined with "/".
        if(folderName == "Internal Storage") {
            moveTo = Environment.getExternalStorageDirectory().path
        } else if (folderName[0] == '/') {
            moveTo = currentPath + folderName.substring(0)
        } else {
            moveTo = "${currentPath}/${folderName}"
        }
        fetchFolder(moveTo)
        currentPath = moveTo
        currentDepth++
        this.setSelectedActionPosition(0)
    }

    override fun onGuidedActionClicked(action: GuidedAction?) {
        action?.run {
            if (hasNext()) {
                if(title == "..") {
                    prev()
                } else {
                    // Pushed before next() changes the list, so prev() can restore the selection.
                    idStack.add(id)
                    next(title.toString())
                }
            } else {
                activity?.let { it ->
                    val intent = Intent()
                    // The file is in the folder being shown, so currentPath plus its title gives
                    // its full path.
                    intent.putExtra("path", "${currentPath}/${title}")
                    it.setResult(Activity.RESULT_OK, intent)
                    it.finish()
                }
            }
        }
        super.onGuidedActionClicked(action)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Inside a folder, back steps up one level and consumes the key; at root it finishes the
        // activity and returns false.
        if (currentDepth != 0) {
            prev()
            return true
        } else {
            activity?.finish()
        }
        return false
    }

    companion object {
        val TAG = "FileBrowseFragment"

        fun debugLog(msg: String) {
            Clog.d(TAG, msg)
        }
    }
}
