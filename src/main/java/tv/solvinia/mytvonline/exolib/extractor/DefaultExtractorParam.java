/*
 * Default TS extractor settings for non-DVB streams: isDvb is false, reverse PTS handling is on,
 * flags start at 1 and forceLive is false, with a chaining flag setter; DvbExtractorParam
 * overrides the DVB answers.
 */
package tv.solvinia.mytvonline.exolib.extractor;

public class DefaultExtractorParam {

    public int tsExtractorFlags = 1;
    public boolean forceLive = false;

    public boolean isDvb() {
        return false;
    }

    public boolean isDefault() {
        return true;
    }

    public int getTsExtractorFlags() {
        return tsExtractorFlags;
    }

    public boolean getTsReversePTSHandling() {
        return true;
    }

    public boolean isForceLive() {
        return forceLive;
    }

    public DefaultExtractorParam setTsExtractorFlags(int flags) {
        tsExtractorFlags = flags;
        return this;
    }
}
