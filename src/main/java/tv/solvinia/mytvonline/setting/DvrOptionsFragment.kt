/*
 * Concrete DVR options fragment whose time-shift callback does nothing.
 */
package tv.solvinia.mytvonline.setting

class DvrOptionsFragment : BaseDvrOptionsFragment() {
    override fun onTimeShiftEnabled() {
    }

    companion object
}
