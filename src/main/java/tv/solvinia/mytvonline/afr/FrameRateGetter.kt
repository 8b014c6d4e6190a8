/*
 * Source polled on a worker thread for the video's frame rate.
 */
package tv.solvinia.mytvonline.afr

interface FrameRateGetter {
    fun getFrameRate(): Double
}
