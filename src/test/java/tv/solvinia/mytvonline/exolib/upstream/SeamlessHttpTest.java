package tv.solvinia.mytvonline.exolib.upstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.extractor.DataSpecHolder;
import com.google.android.exoplayer2.extractor.DefaultExtractorInput;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.PositionHolder;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import tv.solvinia.mytvonline.exolib.FakeExtractorOutput;
import tv.solvinia.mytvonline.exolib.LocalHttp;
import tv.solvinia.mytvonline.exolib.TsPackets;
import tv.solvinia.mytvonline.exolib.extractor.SolviniaTsExtractor;
import tv.solvinia.mytvonline.exolib.util.CommonFuture;
import tv.solvinia.mytvonline.exolib.util.NotifyConnector;

@RunWith(RobolectricTestRunner.class)
public class SeamlessHttpTest {

    static byte[] hour(int firstPes) {
        TsPackets ts = new TsPackets()
                .section(0, TsPackets.pat(1, 1, 0x100))
                .section(0x100, TsPackets.pmt(1, 0, 0x101, new int[][] {{0x1B, 0x101}}, null));
        for (int i = firstPes; i < firstPes + 20; i++) {
            ts.pes(0x101, i * 3600L, 0xE0, i * 3600L, new byte[100]);
        }
        return ts.toByteArray();
    }

    /** At the end of one catch-up file the next one given by the listener plays on seamlessly. */
    @Test
    public void nextFileFollowsTheFirst() throws Exception {
        try (LocalHttp http = new LocalHttp().serve("/h1.ts", hour(0), true).serve("/h2.ts", hour(20), true)) {
            SequentialDataSourceListener listener = new SequentialDataSourceListener() {
                int nextAsked;

                @Override
                public boolean onEndOfStream(Uri uri) {
                    return true;
                }

                @Override
                public CommonFuture<Uri> getNextStream() {
                    if (nextAsked++ > 0) {
                        return null;
                    }
                    CommonFuture<Uri> next = new CommonFuture<>();
                    next.put(Uri.parse(http.url("/h2.ts")));
                    return next;
                }
            };
            NotifyConnector<List> connector = new NotifyConnector<>();
            DataSource source = new SolviniaSeamlessHttpDataSource.Factory("test-agent", null, listener, false)
                    .setNotifyConnector(connector).createDataSource();
            Extractor extractor = new SolviniaTsExtractor.Factory().setNotifyConnector(connector)
                    .createExtractors()[0];
            FakeExtractorOutput output = new FakeExtractorOutput();
            extractor.init(output);

            // As the loader does: a seek that carries a DataSpec reopens with that spec.
            DataSpec dataSpec = new DataSpec(Uri.parse(http.url("/h1.ts")));
            PositionHolder position = new PositionHolder();
            DataSpecHolder next = new DataSpecHolder();
            int opens = 0;
            int result;
            do {
                opens++;
                source.open(new DataSpec(dataSpec.uri, position.position, C.LENGTH_UNSET, null));
                DefaultExtractorInput input = new DefaultExtractorInput(source, position.position, C.LENGTH_UNSET);
                do {
                    result = extractor.read(input, position, next);
                } while (result == Extractor.RESULT_CONTINUE);
                source.close();
                if (next.dataspec != null) {
                    dataSpec = next.dataspec;
                    next.dataspec = null;
                }
            } while (result == Extractor.RESULT_SEEK);

            assertEquals(2, opens);
            List<Long> times = output.tracks.get(0x101).sampleTimesUs;
            assertEquals(40, times.size());
            for (int i = 1; i < times.size(); i++) {
                long step = times.get(i) - times.get(i - 1);
                assertTrue("step " + i + " is " + step, step >= 0 && step <= 40_000);
            }
        }
    }
}
