/*
 * Covers FlexibleTrackNameProvider with formats that carry no sample MIME type: such a format must
 * not count as a closed caption, and a container format known only by its codecs string is
 * labelled UNKNOWN.
 */
package tv.solvinia.mytvonline.exoplayer.policies.extension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.android.exoplayer2.Format;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Track labels and caption detection for formats without a sample MIME type. */
@RunWith(RobolectricTestRunner.class)
public class FlexibleTrackNameProviderTest {

    @Test
    public void aFormatWithoutSampleMimeTypeIsNoCaption() {
        // The sample format has a null sample MIME type and the language en, and isClosedCaption
        // must answer false for it.
        assertFalse(FlexibleTrackNameProvider.isClosedCaption(Format.createSampleFormat("1", null, "en")));
    }

    @Test
    public void aVideoTrackKnownOnlyByItsCodecsIsNamedUnknown() {
        // Only the codecs string avc1.64001f, the bitrate and the 1280 by 720 size describe this
        // format, and with no sample MIME type the provider is expected to return the literal
        // UNKNOWN.
        Format video = Format.createContainerFormat("1", null, null, "avc1.64001f", 2000000, 1280, 720, 25f);
        assertEquals("UNKNOWN", new FlexibleTrackNameProvider(RuntimeEnvironment.getApplication().getResources())
                .getTrackName(video));
    }
}
