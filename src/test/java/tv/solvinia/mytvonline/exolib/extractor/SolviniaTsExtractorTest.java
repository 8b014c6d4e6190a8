/*
 * Builds an MPEG transport stream for one program (PAT and PMT sections on PIDs 0 and 0x100, one
 * stream of type 0x1B on PID 0x101), appends PES packets with chosen PCR and PTS values, and runs
 * it through the extractor into a fake output. Both tests then check the resulting timing: sample
 * steps across PCR jumps, and the duration across a PCR wrap.
 */
package tv.solvinia.mytvonline.exolib.extractor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.exoplayer2.extractor.Extractor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import tv.solvinia.mytvonline.exolib.FakeExtractorOutput;
import tv.solvinia.mytvonline.exolib.TsPackets;

@RunWith(RobolectricTestRunner.class)
public class SolviniaTsExtractorTest {
    /**
     * 2^33 ticks of the 90 kHz clock, where the 33-bit PCR wraps back to zero.
     */
    private static final long WRAP = 1L << 33;

    static TsPackets program() {
        return new TsPackets()
                .section(0, TsPackets.pat(1, 1, 0x100))
                .section(0x100, TsPackets.pmt(1, 0, 0x101, new int[][] {{0x1B, 0x101}}, null));
    }

    /**
     * A PCR that steps back more than 3 s, or on more than 30 s, restarts the readers, so sample
     * times go on from where they were instead of following the jump.
     */
    @Test
    public void pcrJumpsKeepSampleTimesContinuous() throws Exception {
        TsPackets ts = program();
        // 103 to 80 steps back 23 s and 82 to 150 steps on 68 s, so both jumps pass the limits.
        long[] pcrSeconds = {100, 101, 102, 103, 80, 81, 82, 150, 151, 152};
        for (long s : pcrSeconds) {
            // Each PTS sits 9000 ticks (0.1 s) after its PCR.
            ts.pes(0x101, s * 90000, 0xE0, s * 90000 + 9000, new byte[50]);
        }
        Extractor extractor = new SolviniaTsExtractor.Factory().createExtractors()[0];
        FakeExtractorOutput output = new FakeExtractorOutput();
        extractor.init(output);
        FakeExtractorOutput.extract(extractor, ts.toByteArray(), true);

        List<Long> times = output.tracks.get(0x101).sampleTimesUs;
        assertEquals(pcrSeconds.length, times.size());
        for (int i = 1; i < times.size(); i++) {
            long step = times.get(i) - times.get(i - 1);
            // Normal steps are 1 s, so a step that followed either jump would show up as -23 s or
            // +68 s.
            assertTrue("step " + i + " is " + step, step >= 0 && step <= 1_500_000);
        }
    }

    /** A VOD file whose PCR wraps past 2^33 still gets a duration near its real length. */
    @Test
    public void durationSpansPcrWrap() throws Exception {
        TsPackets ts = program();
        int packets = 20000;
        long durationTicks = 60 * 90000;
        // Starts 20 s before the wrap, so the 60 s stream wraps after a third of its length.
        long first = WRAP - 20 * 90000;
        for (int i = 0; i < packets; i++) {
            long pcr = (first + durationTicks * i / packets) % WRAP;
            // Every tenth packet gets a PCR; the others pass -1.
            ts.pes(0x101, i % 10 == 0 ? pcr : -1, 0xE0, pcr, new byte[50]);
        }
        Extractor extractor = new SolviniaTsExtractor.Factory().createExtractors()[0];
        FakeExtractorOutput output = new FakeExtractorOutput();
        extractor.init(output);
        FakeExtractorOutput.extract(extractor, ts.toByteArray(), false);

        long durationUs = output.seekMap.getDurationUs();
        // A 60 s stream must give a duration between 48 and 75 s.
        assertTrue("duration " + durationUs, durationUs > 48_000_000 && durationUs < 75_000_000);
    }
}
