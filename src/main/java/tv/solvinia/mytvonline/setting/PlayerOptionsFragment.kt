/*
 * Declares a settings fragment that adds only an empty companion to BasePlayerOptionsFragment.
 */
package tv.solvinia.mytvonline.setting

class PlayerOptionsFragment : BasePlayerOptionsFragment() {
    companion object
}
