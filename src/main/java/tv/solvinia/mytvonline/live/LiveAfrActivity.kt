package tv.solvinia.mytvonline.live

import tv.solvinia.mytvonline.MyTvOnlineApp
import tv.solvinia.mytvonline.afr.AfrActivity
import tv.solvinia.mytvonline.afr.FrameRateGetter

/**
 * Returns null, so only the app's live player supplies the frame rate.
 */
class LiveAfrActivity : AfrActivity() {
    override val frameRateGetter: FrameRateGetter
        get() = (application as MyTvOnlineApp).livePlayer

    override val frameRateGetterSub: FrameRateGetter?
        get() = null

    companion object
}
