/*
 * Plays a Source through LibVLC behind the PlaybackController interface, whose model and track
 * types come from ExoPlayer. One LibVLC instance and one MediaPlayer are built lazily and draw
 * into a VLCVideoLayout, which getPlayerView hands to the caller. start builds the Media and
 * installs an event listener that turns VLC events into listener callbacks and state changes kept
 * in currentState: 5 on start, 7 on the first Playing, then ENDED. The track methods map the codes
 * 450, 451 and 452 onto VLC's video, audio and SPU lists and wrap each entry as a Track whose
 * formatId is the VLC track id. release frees the player and LibVLC, so it must be the last call.
 */
package tv.solvinia.mytvonline.vlcplayer

import android.content.Context
import android.provider.Settings
import android.util.Pair
import android.view.View
import android.widget.TextView
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelection
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import java.util.concurrent.atomic.AtomicInteger
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.util.VLCVideoLayout
import tv.solvinia.mytvonline.afr.AmlogicDisplayManager
import tv.solvinia.mytvonline.common.util.Clog
import tv.solvinia.mytvonline.exoplayer.PlaybackControllerException
import tv.solvinia.mytvonline.exoplayer.model.Source
import tv.solvinia.mytvonline.exoplayer.model.Track
import tv.solvinia.mytvonline.exoplayer.policies.PlaybackController
import tv.solvinia.mytvonline.exoplayer.policies.extension.UserAgentManager
import tv.solvinia.mytvonline.real.R

// Track types used by this controller: 450 video, 451 audio, 452 subtitle.
class VlcControllerImpl(val context: Context) : PlaybackController {
    companion object {
        val TAG = VlcControllerImpl::class.java.simpleName
        /**
         * Checked against the suffix of the URI's last path segment in start; the match is exact
         * and case-sensitive, so "AVI" keeps hardware decoding.
         */
        private val NEED_SOFT_DECODER_EXT_LIST = listOf("avi", "mpg", "mpeg")
    }

    /**
     * Being a HashSet, registering the same listener twice keeps one entry, and registerListener
     * then returns false.
     */
    private val playbackListeners by lazy { HashSet<PlaybackController.OnPlaybackListener>() }

    private val playerLayout by lazy {
        VLCVideoLayout(context)
    }

    /**
     * Built once and shared by the player; after release() the lazy holder still returns the freed
     * instance, so the controller cannot be restarted.
     */
    private val libVlc by lazy {
        val args = arrayListOf(
            "-vvv",
            "--http-reconnect",
        )
        // The first argument is the application name and the second is the HTTP User-Agent sent on
        // stream requests.
        LibVLC(context, args).apply {
            val userAgt = UserAgentManager.getInstance()
            setUserAgent("MyTvOnline2", userAgt.userAgent.agent)
        }
    }

    /**
     * The init block reads this property, so both the player and LibVLC are created as soon as the
     * controller is constructed.
     */
    internal val player by lazy {
        MediaPlayer(libVlc)
    }

    /**
     * getAndSet returns the replaced state and stores the new one in a single step, which gives
     * listeners a matching previous and new pair.
     */
    internal val currentState = AtomicInteger(Player.STATE_IDLE)

    /**
     * Last position seen in a TimeChanged event; 0 means no new position has arrived since start,
     * which is what triggers the frame-rate callback.
     */
    var currentTimeMs: Long = 0L

    private var debugTextView: TextView? = null

    /**
     * start hands this Media to the player and then drops its own reference, yet getDuration,
     * getBitrate, isTrackReady and findVlcTrackByTrackType still read it.
     */
    private var media: Media? = null

    init {
        // Attaches the layout's surface with no display manager, with subtitle rendering on and
        // without a TextureView; resume repeats this call if the views have come off.
        player.attachViews(playerLayout, null, true, false)
        // A missing setting reads as 0, so digital audio output is enabled unless the setting
        // exists and is non-zero.
        Settings.Global.getInt(context.contentResolver, "encoded_surround_output", 0)
            .let {
                if (it == 0) {
                    player.setAudioDigitalOutputEnabled(true)
                }
            }
    }

    /**
     * A null listener gives false; otherwise the result is that of HashSet.add.
     */
    override fun registerListener(listener: PlaybackController.OnPlaybackListener?) =
        listener?.let { playbackListeners.add(it) } ?: false

    override fun unregisterListener(listener: PlaybackController.OnPlaybackListener?) =
        listener?.let { playbackListeners.remove(it) } ?: false

    /**
     * Only the first source is used. A null first source does nothing but still returns true, and
     * an empty vararg throws an index error.
     */
    override fun start(startTimeMs: Long, vararg sources: Source?): Boolean {
        sources[0]?.let { source ->
            Clog.d(TAG, " start >> $source")
            media = Media(libVlc, source.redirectUri)
            source.redirectUri.lastPathSegment?.run {
                // Takes the text after the last dot: "movie.avi" gives "avi" and turns hardware
                // decoding off, while "clip" has no dot, so lastIndexOf is -1 and the whole
                // segment is compared.
                substring(lastIndexOf(".") + 1).let {
                    if (it in NEED_SOFT_DECODER_EXT_LIST) {
                        media?.setHWDecoderEnabled(false, false)
                    }
                }
            }
            player.media = media
            // Called only after the player has taken the media, so the player keeps its own
            // reference to it.
            media?.release()
            // Listeners receive the previous state first and 5 second.
            val previousState = currentState.getAndSet(5)
            notifyListener {
                it.onPlayerStateChanged(
                    previousState,
                    5
                )
            }
            player.play()
            // Reset so that the first TimeChanged event of this media counts as new.
            currentTimeMs = 0

            // This replaces any listener left by an earlier start; the lambda captures this call's
            // startTimeMs and source.
            player.setEventListener { mediaPlayerEvent ->
                when (mediaPlayerEvent.type) {
                    MediaPlayer.Event.MediaChanged -> Clog.d(TAG, "MediaChanged")
                    MediaPlayer.Event.Opening -> Clog.d(TAG, "Opening")
                    MediaPlayer.Event.ESAdded -> Clog.d(TAG, "EsAdded")
                    MediaPlayer.Event.ESSelected -> Clog.d(TAG, "ESSelected")
                    MediaPlayer.Event.Playing -> {
                        Clog.d(TAG, "Playing startTimeMs $startTimeMs ms")
                        // Only the first Playing event after start finds state 5. That event
                        // seeks, moves the state to 7 and adds the subtitle, while Playing events
                        // after a pause only report playing status.
                        if (getState() == 5) {
                            // TIME_UNSET means there is no start position; any other value goes
                            // through seekTo, which caps it at the duration.
                            if (C.TIME_UNSET != startTimeMs) {
                                seekTo(startTimeMs)
                            }
                            val previousState = currentState.getAndSet(7)
                            notifyListener {
                                it.onPlayerStateChanged(
                                    previousState,
                                    7
                                )
                            }
                            source.subtitleInfo?.uri?.let {
                                // The subtitle file path is added as a slave, and true selects it
                                // at once.
                                player.addSlave(
                                    Media.Slave.Type.Subtitle,
                                    it.path,
                                    true
                                )
                            }
                        }
                        notifyListener { it.onPlayingStatusChanged(true) }
                    }

                    MediaPlayer.Event.Paused -> {
                        Clog.d(TAG, "Paused")
                        notifyListener { it.onPlayingStatusChanged(false) }
                    }

                    MediaPlayer.Event.LengthChanged -> {
                        Clog.d(TAG, "LengthChanged")
                        // The length arrives in milliseconds, the same unit getPosition uses.
                        notifyListener { it.onDurationUpdated(mediaPlayerEvent.lengthChanged) }
                    }

                    MediaPlayer.Event.Vout -> {
                        // A count of 0 means VLC has no video output yet, so the video track is
                        // switched back on to request one.
                        if (mediaPlayerEvent.voutCount == 0) {
                            Clog.d(
                                TAG,
                                "player video output not ready. request video track enable"
                            )
                            player.setVideoTrackEnabled(true)
                        }
                    }

                    MediaPlayer.Event.EndReached -> {
                        Clog.d(TAG, "EndReached")
                        val previousState = currentState.getAndSet(Player.STATE_ENDED)
                        notifyListener {
                            it.onPlayerStateChanged(
                                previousState,
                                Player.STATE_ENDED
                            )
                        }
                    }

                    MediaPlayer.Event.EncounteredError -> {
                        Clog.d(TAG, "EncounteredError")
                        // Every VLC error becomes the same exception with a fixed reason code; no
                        // VLC detail is passed on.
                        val exoPlaybackException =
                            PlaybackControllerException.Builder().setControllerType(getControllerType())
                                .serErrorReason(1924).build()
                        notifyListener { it.onErrorOccurred(exoPlaybackException) }
                    }

                    MediaPlayer.Event.TimeChanged -> {
                        // Repeated equal times are ignored. The frame-rate callback fires when the
                        // time moves away from 0, which normally happens once per start.
                        if (currentTimeMs != mediaPlayerEvent.timeChanged) {
                            if (currentTimeMs == 0L) {
                                notifyListener { it.onFrameRateLocked(getFrameRate()) }
                            }
                            currentTimeMs = mediaPlayerEvent.timeChanged
                        }
                    }
                    else -> {

                    }
                }
            }
        }
        return true
    }

    /**
     * The set is iterated directly, so a callback must not register or unregister listeners while
     * it runs.
     */
    internal fun notifyListener(function: (listener: PlaybackController.OnPlaybackListener) -> Unit) {
        playbackListeners.forEach { function(it) }
    }


    /**
     * This overload always throws; playback only starts through the Source overload.
     */
    override fun start(startTimeMs: Long, mediaSource: MediaSource): Boolean {
        throw Exception("Do not use this constructor")
    }

    override fun setSpeed(trackType: Int, rate: Float) {
    }

    override fun release() {
        player.release()
        libVlc.release()
    }

    override fun getState() = currentState.get()

    /**
     * Returns the position that was actually set, after capping.
     */
    override fun seekTo(position: Long): Long {
        getValidatedPosition(position).let {
            player.setTime(it)
            return it
        }
    }

    /**
     * Caps only from above: with a duration of 60000, a position of 90000 becomes 60000, and
     * negative values pass unchanged. With no media the duration is 0, so any positive position
     * becomes 0.
     */
    override fun getValidatedPosition(position: Long): Long {
        duration.let {
            if (position > it) {
                return it
            } else {
                return position
            }
        }
    }

    override fun getPosition() = player.time

    override fun getDuration() = media?.duration ?: 0L

    override fun resume() {
        with(player) {
            // The same layout is reattached before play when the surface has come off.
            if (!vlcVout.areViewsAttached()) {
                player.attachViews(playerLayout, null, true, false)
            }
            play()
        }
    }

    override fun pause() {
        player.pause()
    }

    fun isPlaying() = player.isPlaying

    override fun setAspectRatioMode(mode: Int) {
        Clog.d(TAG, "setAspectRatioMode >> $mode  currentRatio ${player.aspectRatio}")

        when (mode) {
            // Forces the ratio to the view's pixel size, for example "1920:1080", which stretches
            // the video to fill it; a layout not yet measured gives "0:0".
            AspectRatioFrameLayout.RESIZE_MODE_FILL -> {
                player.aspectRatio = "${playerLayout.width}:${playerLayout.height}"
            }
            AspectRatioFrameLayout.RESIZE_MODE_FIT -> {
                // Null lets VLC use the source's own ratio.
                player.aspectRatio = null
            }
            else -> {}
        }
    }

    override fun getAspectRatioMode(): Int {
        Clog.d(TAG, "getAspectRatioMode >> ${player.aspectRatio}")

        // Any ratio other than null, including ones set outside this class, is reported as FILL.
        return when {
            player.aspectRatio == null -> AspectRatioFrameLayout.RESIZE_MODE_FIT
            else -> AspectRatioFrameLayout.RESIZE_MODE_FILL
        }
    }

    /**
     * Returns the play position, the same value as getPosition.
     */
    override fun getBufferedPosition(): Long {
        return player.time
    }

    override fun startDebug(debugTextView: TextView?) {
        this.debugTextView = debugTextView
    }

    override fun stopDebug() {
        TODO("Not yet implemented")
    }

    override fun getPlayerView(): View = playerLayout

    override fun getTrackGroups(trackType: Int): TrackGroupArray {
        TODO("Not yet implemented")
    }

    override fun getCurrentTrackSelection(trackType: Int): TrackSelection {
        TODO("Not yet implemented")
    }

    override fun getTrackName(format: Format?): String {
        TODO("Not yet implemented")
    }

    override fun setTrack(trackType: Int, override: DefaultTrackSelector.SelectionOverride?): Boolean {
        TODO("Not yet implemented")
    }

    /**
     * Returns null for unknown codes, and callers treat that as unsupported; VLC may also return
     * null when it lists no tracks.
     */
    private fun getDescriptions(trackType: Int): Array<MediaPlayer.TrackDescription>? {
        return when (trackType) {
            450 -> player.videoTracks
            451 -> player.audioTracks
            452 -> player.spuTracks
            else -> null
        }
    }

    override fun setTrack(track: Track): Boolean {
        val formatId = track.formatId
        if (formatId.isNullOrEmpty()) {
            return false
        }

        // formatId holds a VLC track id as text, for example "2" gives 2; text that is not a
        // number throws NumberFormatException.
        val style = formatId.toInt()
        val descriptions = getDescriptions(track.trackType) ?: return false
        // The id must be in VLC's current list for this type, otherwise the call returns false;
        // the found entry is only used as an existence check.
        val trackDescription = descriptions.find { it.id == style } ?: return false

        when (track.trackType) {
            450 -> player.setVideoTrack(style)
            451 -> player.setAudioTrack(style)
            452 -> player.setSpuTrack(style)
            else -> return false
        }
        return true
    }

    override fun findFormatByDisplayName(trackType: Int, displayName: String?): Format? {
        TODO("Not yet implemented")
    }

    override fun setTrackEnabled(trackType: Int, enable: Boolean): Boolean {
        // Only video can be switched on or off, so audio and subtitle codes return false even when
        // tracks exist.
        getDescriptions(trackType) ?: return false
        when (trackType) {
            450 -> player.setVideoTrackEnabled(enable)
            else -> return false
        }
        return true
    }

    override fun isTrackReady(): Boolean {
        // True once the media has a track at index 1, which means at least two elementary streams.
        return media?.getTrack(1) != null
    }

    override fun isTrackOffSupported(trackType: Int): Boolean {
        val ret = when (trackType) {
            452 -> {
                // For subtitles this is true only when VLC lists no SPU tracks; every other type
                // gives false.
                getTracks(trackType).isEmpty()
            }
            else -> {
                false
            }
        }
        return ret
    }

    override fun isFastActionRunning(): Boolean {
        return false
    }

    override fun getBitrate(): Long {
        val stats = media?.stats ?: return 0L
        // Scales the VLC input bitrate by 8 and by 1000, so 0.5 gives 4000; with no media the
        // result is 0.
        return (stats.inputBitrate * 8 * 1000).toLong()
    }

    override fun getSpeed(): Float {
        return player.rate
    }

    override fun getSpeed(trackType: Int): Float {
        return player.rate
    }

    /**
     * formatId stores the VLC id as text, which setTrack and getCurrentTrack parse back into an
     * Int.
     */
    private fun makeTrackByDescription(
        trackType: Int,
        description: MediaPlayer.TrackDescription?
    ): Track? {
        description ?: return null
        Clog.d(
            TAG,
            "makeTrack >> $trackType  ${description.id}  ${description.name}"
        )
        val track = Track.Builder()
            .setUsage(1925)
            .setFormatId(description.id.toString())
            .setTrackType(trackType)
            .setName(description.name)
            .build()
        return track
    }

    /**
     * Same shape as makeTrackByDescription, but the name comes from the media track's original
     * codec instead of VLC's display name.
     */
    private fun makeTrackByMedia(trackType: Int, description: Media.Track): Track? {
        val track = Track.Builder()
            .setUsage(1925)
            .setFormatId(description.id.toString())
            .setTrackType(trackType)
            .setName(description.originalCodec)
            .build()
        return track
    }

    override fun getTracks(trackType: Int): List<Track> {
        val trackGroup = mutableListOf<Track>()

        getDescriptions(trackType)?.forEach { description ->
            makeTrackByDescription(trackType, description)?.let { trackGroup.add(it) }
        }
        return trackGroup
    }

    /**
     * Returns the first media track of the matching kind in media order, which is not necessarily
     * the selected one; unknown codes give null.
     */
    private fun findVlcTrackByTrackType(trackType: Int): Media.Track? {
        media ?: return null
        for (index in 0 until media!!.trackCount) {
            val track = media!!.getTrack(index)
            when (trackType) {
                450 -> {
                    if (track.type != Media.Track.Type.Video) {
                        continue
                    }
                    return track
                }
                451 -> {
                    if (track.type != Media.Track.Type.Audio) {
                        continue
                    }
                    return track
                }
                452 -> {
                    if (track.type != Media.Track.Type.Text) {
                        continue
                    }
                    return track
                }
            }
        }
        return null
    }

    override fun getCurrentTrack(trackType: Int): Track? {
        //  여기서 id 비교를 해서 결정을 해야한다.
        var currentTrackDes: Track? =
            getDescriptions(trackType)?.find { it.id == getCurrentVlcTrackId(trackType) }
                ?.let {
                    makeTrackByDescription(trackType, it)
                }

        // The codec-named track from the media wins only when its id equals the selected id. For
        // example, if audio id 1 is selected and the first audio track has id 1, it is returned;
        // if id 2 is selected, the description-based track is returned, and null when neither
        // matches.
        val vlcTrack = findVlcTrackByTrackType(trackType)
        val currentTrack = vlcTrack?.let { makeTrackByMedia(trackType, it) }

        val currentVlcTrackId = getCurrentVlcTrackId(trackType)
        return if (currentTrack?.formatId?.toIntOrNull() == currentVlcTrackId) {
            currentTrack
        } else {
            currentTrackDes
        }
    }

    /**
     * Unknown codes give -1.
     */
    private fun getCurrentVlcTrackId(trackType: Int): Int {
        return when (trackType) {
            450 -> player.videoTrack
            451 -> player.audioTrack
            452 -> player.spuTrack
            else -> -1
        }
    }


    override fun getTrackName(track: Track?): String {
        Clog.d(TAG, "getTrackName >> ${track?.trackType}")

        // A null track gets the localized "unknown" text, while a track without a name gets an
        // empty string.
        if (track == null) {
            return context.getString(R.string.unknown)
        }
        return track.name ?: ""
    }

    override fun findTrackByIso639(trackType: Int, iso639: String?): Track? {
        TODO("Not yet implemented")
    }

    override fun findTrackByDisplayName(trackType: Int, displayName: String?): Track? {
        TODO("Not yet implemented")
    }

    override fun findTrackById(trackType: Int, id: String?): Track? {
        TODO("Not yet implemented")
    }

    override fun getClosedCaption(): Track? {
        TODO("Not yet implemented")
    }

    override fun getFrameRate(): Double {
        // With no current video track the result is 0.0 without asking the decoder.
        val currentVideoTrack = player.currentVideoTrack ?: return 0.0
        // Uses the rate reported by the Amlogic decoder first; if that is 0, it falls back to
        // VLC's num/den. Both are Ints, so 30000/1001 gives 29 before standardizing.
        return AmlogicDisplayManager().videoDecoderStatus.frameRate.takeIf { it != 0f }?.let {
            PlaybackController.parseFrameRateToStandard(it.toInt())
        } ?: currentVideoTrack.frameRateDen.takeIf { it != 0 }?.let {
            PlaybackController.parseFrameRateToStandard(currentVideoTrack.frameRateNum / it)
        } ?: 0.0
    }

    override fun getResolution(): Pair<Int, Int> {
        // Gives (0, 0) until VLC reports a current video track.
        val currentVideoTrack = player.currentVideoTrack ?: return Pair(0, 0)
        return Pair(currentVideoTrack.width, currentVideoTrack.height)
    }

    override fun getAspectRatio(): Float {
        Clog.d(TAG, "getAspectRatio")
        return 0f
    }

    override fun restoreSource(source: Source?, vararg changedTrackTypes: Int): Boolean {
        Clog.d(TAG, "restoreSource >> $source   $changedTrackTypes")
        var restored = false
        // The result reflects the last track type in the list
        for (trackType in changedTrackTypes) {
            when (trackType) {
                451 -> {
                    restored = true
                }
                452 -> {
                    // For subtitles the result is that of addSlave; with no subtitle URI the value
                    // from the previous item stays.
                    source?.subtitleInfo?.uri?.let {
                        restored = player.addSlave(
                            Media.Slave.Type.Subtitle,
                            it.path,
                            true
                        )
                    }
                }
                else -> restored = false
            }
        }

        return restored
    }

    /**
     * Mirrors isPlaying, so it is false while paused or buffering.
     */
    override fun isPlayWhenReady() = isPlaying()

    override fun getAliasResId() = R.string.vlc_alias

    /**
     * The same constant is placed in every error built in start.
     */
    override fun getControllerType() = 927

}
