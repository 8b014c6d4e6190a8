/*
 * An immutable holder for an external codec path and two evaluation flags.
 */
package tv.solvinia.mytvonline.exoplayer.model

data class CodecConfiguration(
        val externalCodecPath: String,
        val useAc3Evaluate: Boolean,
        val useDtsEvaluate: Boolean
)
