/*
 * Selection callbacks that the settings fragments send to the hosting activity.
 */
package tv.solvinia.mytvonline.setting

interface OnItemEventListener {
    fun onItemSelected(position: Int, item: SettingsItem)

    fun onTitleIconSelected()
}
