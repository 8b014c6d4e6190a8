/*
 * Declares a fragment that adds only an empty companion to BaseRootFragment.
 */
package tv.solvinia.mytvonline.setting

class RootFragment : BaseRootFragment() {
    companion object
}
