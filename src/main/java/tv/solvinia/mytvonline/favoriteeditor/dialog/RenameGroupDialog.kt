/*
 * Reuses AddGroupDialog unchanged except for its title, and fills the text field with the current
 * group name after the parent has built the view.
 */
package tv.solvinia.mytvonline.favoriteeditor.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import tv.solvinia.mytvonline.real.R

class RenameGroupDialog(val mName: String) : AddGroupDialog() {

    override fun getTitle(): String = getString(R.string.rename_group)


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val v: View? = super.onCreateView(inflater, container, savedInstanceState)
        // Runs after super.onCreateView, which is expected to have initialised mEditText.
        mEditText.setText(mName)
        return v
    }


}
