/*
 * Hosts the settings screen: a list pane filled with RootFragment and a detail pane whose title
 * and text follow the selected list item through itemEventListener. Key events go through a fixed
 * chain: they are blocked entirely while the loading overlay shows, then offered to the list
 * fragment, then to dispatchKeyEventInternal, and finally to the default handling. The app state
 * is set again on every resume.
 */
package tv.solvinia.mytvonline.setting

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.RelativeLayout

import androidx.annotation.CallSuper

import tv.solvinia.formulerlib.config.TAppState
import tv.solvinia.mytvonline.BaseActivity
import tv.solvinia.mytvonline.IDispatchKeyEvent
import tv.solvinia.mytvonline.common.util.Clog
import tv.solvinia.mytvonline.common.util.MolUtils
import tv.solvinia.mytvonline.live.manager.LiveManager
import tv.solvinia.mytvonline.real.R
import tv.solvinia.mytvonline.setting.dialog.ModifyMacDialogFragment
import tv.solvinia.mytvonline.setting.fragment.SettingDetailFragment

abstract class BaseSettingsActivity : BaseActivity() {

    /**
     * Set in onCreate. While it is visible, dispatchKeyEvent swallows every key, so each
     * showProgress(true) needs a matching showProgress(false) or the screen stops responding.
     */
    lateinit var progress: RelativeLayout
    private var macDialog: ModifyMacDialogFragment? = null

    @CallSuper
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_settings)

        val baseLayout = findViewById<View>(R.id.base_layout) as RelativeLayout
        baseLayout.background = MolUtils.getWallpaper(this)

        progress = baseLayout.findViewById(R.id.setting_loading_progress)

        // Reading detailFragment here runs its lazy initializer. itemEventListener later updates
        // this same instance.
        supportFragmentManager.beginTransaction()
            .replace(R.id.setting_list_container, RootFragment())
            .replace(R.id.setting_detail_container, detailFragment)
            .commit()
    }

    override fun onResume() {
        super.onResume()
        LiveManager.getInstance().changeAppState(TAppState.STATE_OTT_Setting)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Block KeyEvent while loading
        if (progress.isShown) {
            return true
        }

        // Pass KeyEvent to the fragment
        val fragment = supportFragmentManager.findFragmentById(R.id.setting_list_container)
        // Only a fragment implementing IDispatchKeyEvent is asked, and a true result ends the
        // chain.
        if (fragment is IDispatchKeyEvent && (fragment as IDispatchKeyEvent).dispatchKeyEvent(
                event
            )
        ) {
            return true
        }

        if (dispatchKeyEventInternal(event)) {
            return true
        }

        return super.dispatchKeyEvent(event)
    }

    @CallSuper
    open fun dispatchKeyEventInternal(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_VOLUME_MUTE -> return true
            }
        } else {
            when (event.keyCode) {
                KeyEvent.KEYCODE_ESCAPE -> {
                    finish()
                    return true
                }
            }
        }

        return false
    }

    fun showProgress(show: Boolean) {
        progress.visibility = if (show) View.VISIBLE else View.GONE
    }

    private val detailFragment: SettingDetailFragment by lazy {
        SettingDetailFragment()
    }

    fun showModifyMacDialog(prefix: String) {
        // Dismisses any earlier dialog first, so at most one MAC dialog stays open and tracked.
        macDialog?.dismiss()
        macDialog = ModifyMacDialogFragment.getInstance(prefix).apply {
            show(
                supportFragmentManager, "ModifyMacDialog"
            )
        }
    }

    /**
     * Mirrors the list selection into the detail pane. Selecting the title icon clears both texts.
     */
    val itemEventListener = object : OnItemEventListener {
        override fun onItemSelected(position: Int, item: SettingsItem) {
            Clog.d(TAG, "onItemSelected - position: $position, $item")
            detailFragment.setTitleText(item.title)
            detailFragment.setDetailText(item.detail)
        }

        override fun onTitleIconSelected() {
            Clog.d(TAG, "onTitleIconSelected")
            detailFragment.setTitleText("")
            detailFragment.setDetailText("")
        }
    }

    companion object {
        private const val TAG = "SettingsActivity"
    }
}
