/*
 * Feeds synthetic DVB transport streams into the library's extractors and checks what the SI side
 * reports. The scan tests send PAT/PMT, NIT and SDT to DvbtScanExtractor and collect its service
 * results and done signal. The other tests use MultiProgramTsExtractor to check track output for
 * one program, EPG updates after TDT and EIT, and seeking in a recording. SI parsing runs on the
 * monitor's handler thread, so each step idles that Looper through Robolectric, sometimes for
 * timed delays, before the assertions.
 */
package tv.solvinia.mytvonline.exolib.extractor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.util.Pair;

import com.google.android.exoplayer2.util.MimeTypes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tv.solvinia.mytvonline.exolib.Dtv;
import tv.solvinia.mytvonline.exolib.FakeExtractorOutput;
import tv.solvinia.mytvonline.exolib.TsPackets;

@RunWith(RobolectricTestRunner.class)
public class DvbSiTest {

    /**
     * Each int is cut to its low 8 bits, so values above 0xFF lose their high bits.
     */
    static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    /**
     * ISO-8859-1 gives one byte per character, so name.length() equals the byte count.
     */
    static byte[] text(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    /** Two programs: 1 with video 0x101 and audio 0x102 (+ teletext 0x103), 2 with audio 0x201. */
    static TsPackets psi() {
        // Language descriptor: code "deu" and an audio type of 0.
        byte[] deu = TsPackets.descriptor(0x0A, TsPackets.concat(text("deu"), bytes(0)));
        // Teletext descriptor: the language code, then the two type and page bytes.
        byte[] ttx = TsPackets.descriptor(0x56, TsPackets.concat(text("deu"), bytes(0x11, 0x88)));
        // PAT with transport stream id 1. Program 1 has its PMT on 0x100 with H.264 (0x1B), MPEG
        // audio (0x03) and private PES (0x06) streams; program 2 has its PMT on 0x200.
        return new TsPackets()
                .section(0, TsPackets.pat(1, 1, 0x100, 2, 0x200))
                .section(0x100, TsPackets.pmt(1, 0, 0x101,
                        new int[][] {{0x1B, 0x101}, {0x03, 0x102}, {0x06, 0x103}},
                        new byte[][] {null, deu, ttx}))
                .section(0x200, TsPackets.pmt(2, 0, 0x201, new int[][] {{0x03, 0x201}}, null));
    }

    /**
     * An SDT service entry: the service id, then 0xFC (reserved bits, both EIT flags clear), then
     * the 12-bit descriptor loop length. The service descriptor inside holds the type, a 4-byte
     * provider name and the service name.
     */
    static byte[] service(int serviceId, int type, String name) {
        byte[] d = TsPackets.descriptor(0x48, TsPackets.concat(
                bytes(type, 4), text("Prov"), bytes(name.length()), text(name)));
        return TsPackets.concat(bytes(serviceId >> 8, serviceId, 0xFC, 0x80 | (d.length >> 8), d.length), d);
    }

    /** A channel scan reads NIT (LCN) and SDT (names) and reports each service with its PMT PIDs. */
    @Test
    public void scanReportsServicesWithNamesNumbersAndPids() throws Exception {
        Uri tuneUri = Uri.parse("dvbt://0.0.0/474000000");
        DvbtScanExtractor extractor = new DvbtScanExtractor();
        extractor.setTuneInformation(tuneUri);
        List<SiMonitor.Service> services = new ArrayList<>();
        List<Uri> done = new ArrayList<>();
        extractor.addListener(new SiMonitor.SiListener() {
            @Override
            public void scanServiceResult(Uri uri, SiMonitor.Service service) {
                services.add(service);
            }

            @Override
            public void scanDone(Uri uri) {
                done.add(uri);
            }
        });
        extractor.init(new FakeExtractorOutput());
        Looper si = extractor.siMonitor.handlerThread.getLooper();
        // Runs whatever init posted to the SI thread before any data arrives.
        shadowOf(si).idle();

        // Service list: service 1 of type 1 and service 2 of type 2.
        byte[] serviceList = TsPackets.descriptor(0x41, bytes(0, 1, 1, 0, 2, 2));
        byte[] terrestrial = TsPackets.descriptor(0x5A, bytes(0x02, 0xD3, 0xB5, 0x20, 0x1F, 0x1F, 0x00, 0xFF, 0xFF, 0xFF, 0xFF));
        // LCN entries: service id, then a 16-bit word whose low 10 bits are the channel number;
        // 0xFC05 & 0x3FF = 5 for service 1 and 6 for service 2.
        byte[] lcn = TsPackets.descriptor(0x83, bytes(0, 1, 0xFC, 5, 0, 2, 0xFC, 6));
        byte[] tsDescriptors = TsPackets.concat(serviceList, terrestrial, lcn);
        // Transport stream 1 on original network 0x2000, followed by its descriptor loop.
        byte[] tsLoop = TsPackets.concat(bytes(0, 1, 0x20, 0, 0xF0 | (tsDescriptors.length >> 8), tsDescriptors.length), tsDescriptors);
        // Actual-network NIT for network 0x3001, with an empty network descriptor loop.
        byte[] nit = TsPackets.longSection(0x40, 0x3001, 0,
                TsPackets.concat(bytes(0xF0, 0, 0xF0 | (tsLoop.length >> 8), tsLoop.length), tsLoop));
        // PSI first so the PMT PIDs are known; the NIT travels on PID 0x10.
        FakeExtractorOutput.extract(extractor,
                TsPackets.concat(psi().toByteArray(), new TsPackets().section(0x10, nit).toByteArray()), true);
        shadowOf(si).idle();

        // Actual SDT for transport stream 1, original network 0x2000, then the reserved byte.
        byte[] sdt = TsPackets.longSection(0x42, 1, 0, TsPackets.concat(bytes(0x20, 0, 0xFF),
                service(1, 0x01, "Das Erste HD"), service(2, 0x02, "Radio Eins")));
        FakeExtractorOutput.extract(extractor, new TsPackets().section(0x11, sdt).toByteArray(), true);
        shadowOf(si).idle();

        assertEquals(2, services.size());
        // The services come back in SDT order, each with its number taken from the NIT.
        SiMonitor.Service tv = services.get(0);
        assertEquals("Das Erste HD", tv.serviceName);
        assertEquals(5, tv.majorNumber);
        assertEquals(0x101, tv.videoPid);
        assertEquals(0x102, tv.audioPid);
        // The teletext stream 0x103 counts as one teletext entry.
        assertEquals(1, tv.nttx);
        SiMonitor.Service radio = services.get(1);
        assertEquals("Radio Eins", radio.serviceName);
        assertEquals(6, radio.majorNumber);
        assertEquals(0x201, radio.audioPid);
        assertEquals(1, done.size());
        extractor.release();
    }

    /** An SDT sent in two sections (0 and 1 of last 1) reports the services of both, then done once. */
    @Test
    public void scanReadsEverySectionOfTheSdt() throws Exception {
        DvbtScanExtractor extractor = new DvbtScanExtractor();
        extractor.setTuneInformation(Uri.parse("dvbt://0.0.0/474000000"));
        List<String> names = new ArrayList<>();
        int[] done = new int[1];
        extractor.addListener(new SiMonitor.SiListener() {
            @Override
            public void scanServiceResult(Uri uri, SiMonitor.Service service) {
                names.add(service.serviceName);
            }

            @Override
            public void scanDone(Uri uri) {
                done[0]++;
            }
        });
        extractor.init(new FakeExtractorOutput());
        Looper si = extractor.siMonitor.handlerThread.getLooper();
        shadowOf(si).idle();
        FakeExtractorOutput.extract(extractor, psi().toByteArray(), true);
        // No NIT: the SDT filter starts when the NIT wait times out.
        shadowOf(si).idleFor(Duration.ofSeconds(20));

        TsPackets sdt = new TsPackets();
        for (int section = 0; section <= 1; section++) {
            byte[] s = TsPackets.longSection(0x42, 1, 0, TsPackets.concat(bytes(0x20, 0, 0xFF),
                    section == 0 ? service(1, 0x01, "Das Erste HD") : service(2, 0x02, "Radio Eins")));
            // Overwrites section_number and last_section_number, so the CRC written by longSection
            // is stale and is recomputed below.
            s[6] = (byte) section;
            s[7] = 1;
            ByteBuffer.wrap(s).putInt(s.length - 4, TsPackets.crc32(s, s.length - 4));
            // One section at a time, each handled before the next arrives.
            int from = sdt.size();
            sdt.section(0x11, s);
            // Only the bytes of the newly added packet are fed.
            FakeExtractorOutput.extract(extractor, Arrays.copyOfRange(sdt.toByteArray(), from, sdt.size()), true);
            shadowOf(si).idle();
        }
        // Extra time lets any pending timers fire, so a second scanDone would show up in the
        // count.
        shadowOf(si).idleFor(Duration.ofSeconds(5));

        assertEquals(Arrays.asList("Das Erste HD", "Radio Eins"), names);
        assertEquals(1, done[0]);
        extractor.release();
    }

    /** Stream info known before the PMT gives the program's video track from the first packets. */
    @Test
    public void preKnownStreamInfoGivesTracks() throws Exception {
        // Index 0 is given stream type 0x1B on PID 0x101 before any PMT, so the video track can be
        // set up without waiting for the PMT.
        MultiProgramTsExtractor extractor = (MultiProgramTsExtractor) new MultiProgramTsExtractor.Factory()
                .setTuneInformation(new Dtv.Uri.Factory(2, 474000000L).build())
                .setProgram(1)
                .setPreEsInfo(0, Pair.create(0x1B, 0x101))
                .createExtractors()[0];
        FakeExtractorOutput output = new FakeExtractorOutput();
        extractor.init(output);

        TsPackets ts = psi();
        // PCR 0, video stream id 0xE0, and a PTS of 9000 ticks, which is 0.1 s at 90 kHz.
        ts.pes(0x101, 0, 0xE0, 9000, new byte[40]);
        FakeExtractorOutput.extract(extractor, ts.toByteArray(), true);

        assertTrue(output.tracksEnded);
        assertEquals(1, output.tracks.get(0x101).sampleTimesUs.size());
        extractor.release();
    }

    /**
     * A 16-bit MJD date, then hour, minute and second as BCD, so callers pass hours like 0x12.
     */
    static byte[] mjdUtc(int mjd, int hour, int minute) {
        return bytes(mjd >> 8, mjd, hour, minute, 0);
    }

    /**
     * Live DVB keeps to the selected program's streams, and once the broadcast time is known EIT
     * events of that time bring an EPG update.
     */
    @Test
    public void liveProgramGetsItsTracksAndEitUpdates() throws Exception {
        MultiProgramTsExtractor extractor = (MultiProgramTsExtractor) new MultiProgramTsExtractor.Factory()
                .setTuneInformation(new Dtv.Uri.Factory(2, 474000000L).build())
                .setProgram(1)
                .createExtractors()[0];
        FakeExtractorOutput output = new FakeExtractorOutput();
        extractor.init(output);
        int[] epgUpdates = new int[1];
        // The listener is an inner class of this extractor instance and counts EPG update calls.
        extractor.siMonitor.setListener(extractor.new SiListener() {
            @Override
            public void onUpdateEpg() {
                epgUpdates[0]++;
            }
        });

        TsPackets ts = psi();
        ts.pes(0x101, 0, 0xE0, 9000, new byte[40]);
        ts.pes(0x102, 0xC0, 9000, new byte[40]);
        ts.pes(0x201, 0xC0, 9000, new byte[40]);
        FakeExtractorOutput.extract(extractor, ts.toByteArray(), true);

        assertTrue(output.tracksEnded);
        // Program 1's three streams become tracks, keyed by PID; program 2's 0x201 is left out.
        assertEquals(3, output.tracks.size());
        assertEquals(1, output.tracks.get(0x101).sampleTimesUs.size());
        assertEquals("deu", output.tracks.get(0x102).format.language);
        assertEquals(MimeTypes.APPLICATION_TTX, output.tracks.get(0x103).format.sampleMimeType);
        assertNull(output.tracks.get(0x201));

        // The TDT filter starts 2 s after init; the EIT filter once the TDT is read.
        Looper si = extractor.siMonitor.handlerThread.getLooper();
        shadowOf(si).idleFor(Duration.ofSeconds(2));
        // TDT (table 0x70, short form, section length 5) with the time 12:00 on MJD 60000.
        byte[] tdt = TsPackets.concat(bytes(0x70, 0x70, 5), mjdUtc(60000, 0x12, 0x00));
        FakeExtractorOutput.extract(extractor, new TsPackets().section(0x14, tdt).toByteArray(), true);
        shadowOf(si).idle();

        // Short event descriptor: language, an 11-byte name ("Tagesschau" plus '!'), and an empty
        // text.
        byte[] title = TsPackets.descriptor(0x4D, TsPackets.concat(
                text("deu"), bytes(11), text("Tagesschau"), bytes('!'), bytes(0)));
        ByteArrayOutputStream event = new ByteArrayOutputStream();
        // Event 7 starts at 11:50 on the same day and runs 01:00:00 (BCD) with running status 4,
        // so it covers the TDT time of 12:00.
        event.write(bytes(0, 7), 0, 2);
        event.write(mjdUtc(60000, 0x11, 0x50), 0, 5);
        event.write(bytes(0x01, 0x00, 0x00, 0x80 | (title.length >> 8), title.length), 0, 5);
        event.write(title, 0, title.length);
        // Present/following EIT (0x4E) for service 1 on transport stream 1 and network 0x2000,
        // with segment last section 0 and last table 0x4E.
        byte[] eit = TsPackets.longSection(0x4E, 1, 0, TsPackets.concat(
                bytes(0, 1, 0x20, 0, 0, 0x4E), event.toByteArray()));
        FakeExtractorOutput.extract(extractor, new TsPackets().section(0x12, eit).toByteArray(), true);
        shadowOf(si).idleFor(Duration.ofSeconds(2));

        assertEquals(1, epgUpdates[0]);
        extractor.release();
    }

    /** A recorded file of known length gets its duration from the PMT's PCR PID and is seekable. */
    @Test
    public void fileOfKnownLengthIsSeekable() throws Exception {
        MultiProgramTsExtractor extractor = (MultiProgramTsExtractor) new MultiProgramTsExtractor.Factory()
                .setTuneInformation(new Dtv.Uri.Factory(2, 474000000L).build())
                .setProgram(1)
                .createExtractors()[0];
        FakeExtractorOutput output = new FakeExtractorOutput();
        extractor.init(output);
        TsPackets ts = psi();
        // 101 PES packets 9000 ticks (0.1 s) apart, each carrying a PCR equal to its PTS. The last
        // PCR, 100 × 9000 = 900000 ticks, is 10 s at 90 kHz.
        for (int i = 0; i <= 100; i++) {
            ts.pes(0x101, i * 9000L, 0xE0, i * 9000L, new byte[40]);
        }
        FakeExtractorOutput.extract(extractor, ts.toByteArray(), false);

        assertTrue(output.seekMap.isSeekable());
        // The expected 10 s duration is the PCR span, with 0.1 s tolerance.
        assertEquals(10_000_000, output.seekMap.getDurationUs(), 100_000);
        extractor.release();
    }
}
