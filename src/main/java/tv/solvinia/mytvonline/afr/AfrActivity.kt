package tv.solvinia.mytvonline.afr

/**
 * The AFR base of the playback activities (live, VOD, cloud timeshift): frame-rate switching with
 * the ExoPlayer track events.
 */
abstract class AfrActivity : ExoAfrActivity()
