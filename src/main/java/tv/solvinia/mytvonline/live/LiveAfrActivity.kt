/*
 * Supplies AfrActivity with its frame-rate source: the application's live player, with no
 * secondary source.
 */
package tv.solvinia.mytvonline.live

import tv.solvinia.mytvonline.MyTvOnlineApp
import tv.solvinia.mytvonline.afr.AfrActivity
import tv.solvinia.mytvonline.afr.FrameRateGetter

open class LiveAfrActivity : AfrActivity() {
    override fun getFrameRateGetter(): FrameRateGetter =
        (application as MyTvOnlineApp).livePlayer

    override fun getFrameRateGetterSub(): FrameRateGetter? = null

    companion object
}
