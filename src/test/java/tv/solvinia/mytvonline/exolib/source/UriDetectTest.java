package tv.solvinia.mytvonline.exolib.source;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

import tv.solvinia.mytvonline.exolib.LocalHttp;
import tv.solvinia.mytvonline.exolib.TsPackets;
import tv.solvinia.mytvonline.exolib.util.Predicate;

@RunWith(RobolectricTestRunner.class)
public class UriDetectTest {

    static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** The detector sniffs what a URL serves; the predictor guesses from scheme and extension. */
    @Test
    public void mediaTypeFromContentAndFromUri() throws Exception {
        byte[] ts = new TsPackets().section(0, TsPackets.pat(1, 1, 0x100)).pcr(0x100, 0).toByteArray();
        try (LocalHttp http = new LocalHttp()) {
            http.serve("/master", text("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1280000\nlow/index.m3u8\n"), false)
                    .serve("/single", text("#EXTM3U\n#EXTINF:-1,Channel 1\n" + http.url("/live") + "\n"), false)
                    .serve("/live", ts, true)
                    .serve("/file", ts, false)
                    .serve("/manifest", text("<?xml version=\"1.0\"?>\n<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\"/>"), false);
            Predicate<UriDetectPredArgResult> detect = UriMediaTypeDetector.createUriDetectPredicate(null);

            assertEquals(2, detected(detect, http.url("/master")).resultMediaType());
            UriDetectPredArgResult single = detected(detect, http.url("/single"));
            assertEquals(4, single.resultMediaType());
            assertEquals(http.url("/live"), single.getUri().toString());
            assertEquals(4, detected(detect, http.url("/live")).resultMediaType());
            assertEquals(3, detected(detect, http.url("/file")).resultMediaType());
            assertEquals(0, detected(detect, http.url("/manifest")).resultMediaType());
            assertEquals(7, detected(detect, "udp://@239.1.1.1:1234").resultMediaType());
        }

        SmartUriPredictor predictor = SmartUriPredictor.getInstance(RuntimeEnvironment.getApplication());
        assertEquals(6, predictor.prediction(Uri.parse("dvbt://1.2.3/474000000")));
        assertEquals(5, predictor.prediction(Uri.parse("rtmp://host/app")));
        assertEquals(2, predictor.prediction(Uri.parse("http://host/live/ch1.m3u8?token=1")));
        assertEquals(3, predictor.prediction(Uri.parse("http://host/movie/a.mkv")));
        assertEquals(0, predictor.prediction(Uri.parse("https://host/a.mpd")));
        assertEquals(3, predictor.prediction(Uri.parse("http://host:8080/user/pass/1234")));
    }

    static UriDetectPredArgResult detected(Predicate<UriDetectPredArgResult> detect, String url) {
        UriDetectPredArgResult result = UriMediaTypeDetector.createArgResult(Uri.parse(url));
        detect.apply(result);
        return result;
    }
}
