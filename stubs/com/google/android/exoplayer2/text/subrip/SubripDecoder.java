// Stand-in for the forked ExoPlayer: parses SubRip (SRT) text into timed cues (fork: not final).
package com.google.android.exoplayer2.text.subrip;

import android.text.Html;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.SimpleSubtitleDecoder;
import com.google.android.exoplayer2.text.Subtitle;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SubripDecoder extends SimpleSubtitleDecoder {

    private static final String TIME = "(?:(\\d+):)?(\\d+):(\\d+)[,.](\\d+)";
    private static final Pattern TIMING = Pattern.compile("\\s*" + TIME + "\\s*-->\\s*" + TIME + ".*");
    private static final Pattern BRACE_TAG = Pattern.compile("\\{\\\\.*?\\}");

    public SubripDecoder() {
        super("SubripDecoder");
    }

    /** Each block: an optional index line, a timing line, text lines up to a blank line. */
    @Override
    protected Subtitle decode(byte[] bytes, int length, boolean reset) {
        String text = new String(bytes, 0, length, StandardCharsets.UTF_8).replace("\uFEFF", "");
        String[] lines = text.split("\r\n|\r|\n", -1);
        List<Cue> cues = new ArrayList<>();
        List<Long> times = new ArrayList<>();
        for (int i = 0; i < lines.length; i++) {
            Matcher matcher = TIMING.matcher(lines[i]);
            // Any line matching the timing pattern starts a cue, whether or not an index line
            // comes before it; ExoPlayer's SubripDecoder reads the index line first and skips the
            // block when that line is not a number.
            if (!matcher.matches()) {
                continue;
            }
            StringBuilder cueText = new StringBuilder();
            while (i + 1 < lines.length && !lines[i + 1].trim().isEmpty()) {
                if (cueText.length() > 0) {
                    cueText.append("<br>");
                }
                // Brace tags are only removed here, so a cue keeps the default placement;
                // ExoPlayer's decoder reads alignment tags such as {\an8} to set the cue's
                // position.
                cueText.append(BRACE_TAG.matcher(lines[++i].trim()).replaceAll(""));
            }
            times.add(timeUs(matcher, 1));
            times.add(timeUs(matcher, 5));
            cues.add(new Cue(Html.fromHtml(cueText.toString())));
            cues.add(null);
        }
        long[] cueTimesUs = new long[times.size()];
        for (int i = 0; i < cueTimesUs.length; i++) {
            cueTimesUs[i] = times.get(i);
        }
        return new SubripSubtitle(cues.toArray(new Cue[0]), cueTimesUs);
    }

    private static long timeUs(Matcher matcher, int group) {
        String hours = matcher.group(group);
        long ms = (hours == null ? 0 : Long.parseLong(hours)) * 3600_000
                + Long.parseLong(matcher.group(group + 1)) * 60_000
                + Long.parseLong(matcher.group(group + 2)) * 1000
                + Long.parseLong(matcher.group(group + 3));
        return ms * 1000;
    }

    /** Cue i shows from cueTimesUs[i] until the next time; null entries end a cue. */
    private static final class SubripSubtitle implements Subtitle {

        private final Cue[] cues;
        private final long[] cueTimesUs;

        SubripSubtitle(Cue[] cues, long[] cueTimesUs) {
            this.cues = cues;
            this.cueTimesUs = cueTimesUs;
        }

        @Override
        public int getNextEventTimeIndex(long timeUs) {
            for (int i = 0; i < cueTimesUs.length; i++) {
                if (cueTimesUs[i] > timeUs) {
                    return i;
                }
            }
            return C.INDEX_UNSET;
        }

        @Override
        public int getEventTimeCount() {
            return cueTimesUs.length;
        }

        @Override
        public long getEventTime(int index) {
            return cueTimesUs[index];
        }

        @Override
        public List<Cue> getCues(long timeUs) {
            int index = -1;
            for (int i = 0; i < cueTimesUs.length && cueTimesUs[i] <= timeUs; i++) {
                index = i;
            }
            return index == -1 || cues[index] == null
                    ? Collections.emptyList() : Collections.singletonList(cues[index]);
        }
    }
}
