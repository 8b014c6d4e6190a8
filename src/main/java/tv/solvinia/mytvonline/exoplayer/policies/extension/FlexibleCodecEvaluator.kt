package tv.solvinia.mytvonline.exoplayer.policies.extension

import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.util.Predicate
import java.io.File
import tv.solvinia.mytvonline.common.manager.PrefManager
import tv.solvinia.mytvonline.common.util.Clog
import tv.solvinia.mytvonline.exoplayer.model.CodecConfiguration

class FlexibleCodecEvaluator(
        private val codecConfiguration: CodecConfiguration,
        private val listener: AudioRestrictedListener
) : Predicate<Format> {
    /**
     * Returns false only for a flagged AC3 or DTS family type whose codec file is missing, so
     * every other format passes. The file is checked again on each call.
     */
    override fun evaluate(input: Format): Boolean {
        if (codecConfiguration.useAc3Evaluate && input.sampleMimeType?.let { isAc3(it) } == true) {
            return File(codecConfiguration.externalCodecPath).exists()
        }
        if (codecConfiguration.useDtsEvaluate && input.sampleMimeType?.let { isDts(it) } == true) {
            return File(codecConfiguration.externalCodecPath).exists()
        }
        return true
    }

    /**
     * Nothing is reported unless the preference is on.
     */
    fun onTrackGroupChanged(trackGroupArray: TrackGroupArray) {
        if (PrefManager.getInstance().isAskSwCodecEnabled) {
            for (i in 0 until trackGroupArray.length) {
                val trackGroup = trackGroupArray[i]
                for (formatIndex in 0 until trackGroup.length) {
                    val format = trackGroup.getFormat(formatIndex)
                    // Only the first restricted format with a MIME type is reported, then the scan
                    // stops. Formats without a MIME type are never reported.
                    if (!evaluate(format)) {
                        trackGroup.getFormat(formatIndex).sampleMimeType?.let {
                            listener.onCodecRestricted(it)
                            return
                        }
                    }
                }
            }

        } else {
            Clog.d(TAG, "onTrackRestricted - user wan`t ask codec downloaded")
        }
    }

    /**
     * Exact, case-sensitive match, so a type with extra parameters or other casing counts as
     * neither family.
     */
    private fun isAc3(mimeType: String) = when (mimeType) {
        "audio/ac3",
        "audio/eac3",
        "audio/eac3-joc",
        "audio/true-hd" -> {
            true
        }
        else -> {
            false
        }
    }

    private fun isDts(mimeType: String) = when (mimeType) {
        "audio/dtshd",
        "audio/dtshd;profile=lbr",
        "audio/dts.hd" -> {
            true
        }
        else -> {
            false
        }
    }

    interface AudioRestrictedListener {
        fun onCodecRestricted(mimeType: String)
    }

    companion object {
        private const val TAG = "FlexibleAudioCodecEvaluator"
    }
}
