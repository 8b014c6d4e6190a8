/*
 * Builds the online subtitle settings list and sends each click to an OnlineSubtitlePolicy. The
 * policy is given an inner view object, so the dialogs and sign-in results it produces come back
 * into this fragment. The first item is either sign-in or sign-out, chosen from the stored
 * credentials. updateSignItem later swaps that item in place when the account state changes. The
 * policy is initialized in onStart and released in onStop, so it is active only while the fragment
 * is started.
 */
package tv.solvinia.mytvonline.setting

import android.content.Context

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import java.util.ArrayList

import tv.solvinia.mytvonline.common.dialog.CommonDialog
import tv.solvinia.mytvonline.common.dialog.TwoButtonDialog
import tv.solvinia.mytvonline.common.manager.ConnectionsManager
import tv.solvinia.mytvonline.common.manager.PrefManager
import tv.solvinia.mytvonline.common.util.Clog
import tv.solvinia.mytvonline.onlineSubtitle.OnlineSubtitleBaseView
import tv.solvinia.mytvonline.onlineSubtitle.OnlineSubtitlePolicy
import tv.solvinia.mytvonline.onlineSubtitle.dialog.OnlineSubtitleDialogFragment
import tv.solvinia.mytvonline.real.R

class OnlineSubtitleOptionsFragment : BaseSettingsFragment() {
    companion object {
        private const val ITEM_ID_SIGN_IN = 10000
        private const val ITEM_ID_SIGN_OUT = 10001
        private const val ITEM_ID_SIGN_UP = 10002
        private const val ITEM_ID_CLEAR_CACHE = 10003
        private const val ITEM_ID_PREFERRED_LANGUAGES = 10004
        private const val TAG = "OnlineSubtitleOptionsFragment"
    }

    /**
     * Created on first access, which onStart triggers. The policy holds the inner view, so its
     * getViewContext calls requireContext and needs the fragment to be attached.
     */
    private val onlineSubtitlePolicy by lazy {
        OnlineSubtitlePolicy(OnlineSubtitleBaseViewImpl())
    }
    /**
     * Holds the one dialog opened through the view. showDialog and hideDialog dismiss it before
     * replacing or clearing it, so at most one stays open.
     */
    private var currentDialogFragment: DialogFragment? = null

    /**
     * Bridges the policy to this fragment: it shows and hides dialogs, and passes authentication
     * results on to updateSignItem. The download, text track and loading callbacks do nothing
     * here.
     */
    private inner class OnlineSubtitleBaseViewImpl : OnlineSubtitleBaseView {
        override fun getViewContext(): Context = this@OnlineSubtitleOptionsFragment.requireContext()
        override fun showDialog(dialogFragment: DialogFragment, tag: String?) {
            // Dismissing the previous dialog first keeps dialogs from stacking when the policy
            // opens one from inside another.
            if (currentDialogFragment != null) {
                currentDialogFragment!!.dismiss()
                currentDialogFragment = null
            }
            // Only OnlineSubtitleDialogFragment and CommonDialog are shown here, each with its own
            // show method. Any other subtype is not shown but is still recorded as current below.
            when (dialogFragment) {
                is OnlineSubtitleDialogFragment -> dialogFragment.show(requireFragmentManager(), dialogFragment.getDialogTag())
                is CommonDialog -> {
                    dialogFragment.showDialog(requireFragmentManager(), tag, requireActivity())
                }
            }
            currentDialogFragment = dialogFragment
        }

        override fun hideDialog() {
            if (currentDialogFragment != null) {
                currentDialogFragment!!.dismiss()
                currentDialogFragment = null
            }
        }

        override fun onSubtitleDownloaded(subtitlePath: String?) {}
        override fun onAuthenticationFinished(userName: String?, password: String?) {
            // Only the password's presence is logged: an empty or null password logs as empty,
            // anything else as four asterisks.
            Clog.d(TAG, "onAuthenticationFinished - userName: $userName, password: ${if (password.isNullOrEmpty()) "" else "****"}")
            Clog.d(TAG, "onAuthenticationFinished - pref - userName: ${PrefManager.getInstance().getString("pref_online_subtitle_user_name", "")}, password: ${if (PrefManager.getInstance().getString("pref_online_subtitle_password", "").isNullOrEmpty()) "" else "****"}")

            // Both values must be non-empty to count as signed in. For example, userName "a" with
            // password "" gives false, so the sign-in item stays.
            val isSignedIn = !userName.isNullOrEmpty() && !password.isNullOrEmpty()
            updateSignItem(isSignedIn)
        }

        override fun showTextTrack() {}
        override fun onLoading(on: Boolean) {}
    }


    override fun onStart() {
        super.onStart()
        onlineSubtitlePolicy.initialize()
    }

    override fun onStop() {
        super.onStop()
        onlineSubtitlePolicy.release()
    }

    override fun newItems(): ArrayList<SettingsItem> {
        val items = ArrayList<SettingsItem>()

        // The first item depends on both stored prefs being non-empty. updateSignItem relies on
        // this item staying at index 0.
        val userName = mPref.getString("pref_online_subtitle_user_name", "")
        items.add(
            if (userName.isEmpty() || mPref.getString("pref_online_subtitle_password", "").isEmpty()) {
                newSingInItem()
            } else {
                newSignOutItem()
            }
        )

        items.add(SettingsItem(
            ITEM_ID_SIGN_UP,
            0,
            getString(R.string.settings_title_sign_up),
            getString(R.string.settings_detail_online_subtitle_sign_up),
            -1
        ))

        // Clear cache is listed only when the server is connected and isDvbT2 is false.
        if (ConnectionsManager.getInstance().isServerConnected() && ConnectionsManager.getInstance().isDvbT2().not()) {
            items.add(
                SettingsItem(
                    ITEM_ID_CLEAR_CACHE,
                    0,
                    getString(R.string.settings_title_clear_subtitle_cache),
                    "",
                    -1
                )
            )
        }

        items.add(SettingsItem(
            ITEM_ID_PREFERRED_LANGUAGES,
            0,
            getString(R.string.settings_title_preferred_languages),
            "",
            -1
        ))

        return items
    }

    override fun onItemClicked(item: SettingsItem) {
        when (item.id) {
            // Pre-fills the sign-in dialog with the stored credentials, which may be empty
            // strings.
            ITEM_ID_SIGN_IN -> onlineSubtitlePolicy.showSignInDialog(
                PrefManager.getInstance().getString("pref_online_subtitle_user_name", ""),
                PrefManager.getInstance().getString("pref_online_subtitle_password", "")
            )
            ITEM_ID_SIGN_OUT -> {
                val dlgFragment = TwoButtonDialog(
                    getString(R.string.warning),
                    getString(R.string.online_subtitle_ask_sign_out),
                    null,
                    getString(R.string.ok),
                    getString(R.string.cancel),
                    1,
                    object : CommonDialog.IButtonEventListener {
                        // Index 0 is the OK button. Cancel or any other index leaves the account
                        // untouched.
                        override fun onButtonClicked(which: Int) {
                            when (which) {
                                // 0: OK button
                                0 -> {
                                    // Clears the account through the policy, then switches the
                                    // first row back to sign-in without waiting for a callback.
                                    onlineSubtitlePolicy.clearAccount()
                                    updateSignItem(false)
                                }
                                else -> {}
                            }
                        }
                    }
                )
                showDialog(dlgFragment, "TwoButtonDialog")
            }
            ITEM_ID_SIGN_UP -> {
                onlineSubtitlePolicy.showSignUpDialog()
            }
            ITEM_ID_CLEAR_CACHE -> {
                onlineSubtitlePolicy.showClearCacheDialog()
            }
            ITEM_ID_PREFERRED_LANGUAGES -> { onlineSubtitlePolicy.showSelectLanguageDialog() }
        }
    }

    override fun onTitleIconClicked() {
        // Pops every back stack entry down to and including the one named TAG, which closes this
        // screen.
        fragmentManager!!.popBackStackImmediate(TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    override fun handleMenuKey() {
        // Do nothing
    }

    override fun getIconId(): Int = R.drawable.ic_arrow_left

    override fun getTitleId(): Int = R.string.online_subtitle

    private fun newSignOutItem() = SettingsItem(
        ITEM_ID_SIGN_OUT,
        0,
        getString(R.string.settings_title_sign_out),
        getString(
            R.string.settings_detail_online_subtitle_sign_out,
            mPref.getString(
                "pref_online_subtitle_user_name", ""
            )
        ),
        -1
    )

    private fun newSingInItem(): SettingsItem {
        return SettingsItem(
            ITEM_ID_SIGN_IN,
            0,
            getString(R.string.settings_title_sign_in),
            getString(R.string.settings_detail_online_subtitle_sign_in),
            -1
        )
    }

    /**
     * Replaces only the row at index 0, and only when it does not already match the requested
     * state. For example, with isSignedIn true and row 0 being sign-in, it becomes sign-out; if
     * row 0 is already sign-out, nothing is replaced. The list must not be empty.
     */
    fun updateSignItem(isSignedIn: Boolean) {
        if (isSignedIn) {
            if ((items[0] as SettingsItem).id == ITEM_ID_SIGN_IN) {
                items.removeAt(0)
                items.add(0, newSignOutItem())
            }
        } else {
            if ((items[0] as SettingsItem).id == ITEM_ID_SIGN_OUT) {
                items.removeAt(0)
                items.add(0, newSingInItem())
            }
        }

        // The adapter is notified even when no row changed.
        mRecyclerAdapter.notifyDataSetChanged()
    }
}
