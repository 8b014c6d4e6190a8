// Stand-in for the forked ExoPlayer: parses HLS master and media playlists.
package com.google.android.exoplayer2.source.hls.playlist;

import android.net.Uri;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.util.MimeTypes;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HlsPlaylistParser {

    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");

    public HlsPlaylist parse(Uri uri, InputStream inputStream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        List<String> lines = new ArrayList<>();
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (!line.isEmpty()) {
                lines.add(line);
            }
        }
        if (lines.isEmpty() || !lines.get(0).replace("\uFEFF", "").startsWith("#EXTM3U")) {
            // Here a missing header gives a plain ParserException, whereas ExoPlayer throws its
            // subclass UnrecognizedInputFormatException, which carries the URI.
            throw new ParserException("Input does not start with the #EXTM3U header.");
        }
        for (String l : lines) {
            if (l.startsWith("#EXT-X-STREAM-INF")) {
                return parseMaster(uri.toString(), lines);
            } else if (l.startsWith("#EXTINF") || l.startsWith("#EXT-X-TARGETDURATION")
                    || l.startsWith("#EXT-X-MEDIA-SEQUENCE") || l.startsWith("#EXT-X-ENDLIST")) {
                return parseMedia(uri.toString(), lines);
            }
        }
        throw new ParserException("Failed to parse the playlist, could not identify any tags.");
    }

    private static HlsMasterPlaylist parseMaster(String baseUri, List<String> lines) {
        List<String> tags = new ArrayList<>();
        List<HlsMasterPlaylist.Variant> variants = new ArrayList<>();
        List<HlsMasterPlaylist.Variant> audios = new ArrayList<>();
        List<HlsMasterPlaylist.Variant> subtitles = new ArrayList<>();
        String streamInf = null;
        for (String line : lines) {
            if (line.startsWith("#EXT-X-STREAM-INF")) {
                streamInf = line;
            } else if (line.startsWith("#EXT-X-MEDIA:")) {
                String type = attribute(line, "TYPE");
                String url = attribute(line, "URI");
                String name = attribute(line, "NAME");
                String language = attribute(line, "LANGUAGE");
                String groupId = attribute(line, "GROUP-ID");
                String mime = "SUBTITLES".equals(type) ? MimeTypes.TEXT_VTT : null;
                Format format = Format.createSampleFormat(name, mime, language);
                // Renditions of type CLOSED-CAPTIONS are dropped here, whereas ExoPlayer's parser
                // turns them into the master playlist's muxed caption formats.
                if ("AUDIO".equals(type) && url != null) {
                    audios.add(new HlsMasterPlaylist.Variant(url, format, groupId, name));
                } else if ("SUBTITLES".equals(type) && url != null) {
                    subtitles.add(new HlsMasterPlaylist.Variant(url, format, groupId, name));
                }
            } else if (line.startsWith("#")) {
                tags.add(line);
            } else if (streamInf != null) {
                String resolution = attribute(streamInf, "RESOLUTION");
                int width = Format.NO_VALUE;
                int height = Format.NO_VALUE;
                if (resolution != null && resolution.contains("x")) {
                    String[] size = resolution.split("x");
                    width = Integer.parseInt(size[0]);
                    height = Integer.parseInt(size[1]);
                }
                // A missing BANDWIDTH gives NO_VALUE here, whereas ExoPlayer's parser requires the
                // attribute and throws a ParserException without it.
                String bandwidth = attribute(streamInf, "BANDWIDTH");
                String frameRate = attribute(streamInf, "FRAME-RATE");
                Format format = Format.createContainerFormat(Integer.toString(variants.size()), null,
                        MimeTypes.APPLICATION_M3U8, attribute(streamInf, "CODECS"),
                        bandwidth == null ? Format.NO_VALUE : Integer.parseInt(bandwidth), width, height,
                        frameRate == null ? Format.NO_VALUE : Float.parseFloat(frameRate));
                variants.add(new HlsMasterPlaylist.Variant(line, format, attribute(streamInf, "AUDIO"), null));
                streamInf = null;
            }
        }
        return new HlsMasterPlaylist(baseUri, tags, variants, audios, subtitles);
    }

    private static HlsMediaPlaylist parseMedia(String baseUri, List<String> lines) throws ParserException {
        List<String> tags = new ArrayList<>();
        List<HlsMediaPlaylist.Segment> segments = new ArrayList<>();
        long mediaSequence = 0;
        long targetDurationUs = 0;
        boolean hasEndTag = false;
        long segmentDurationUs = 0;
        String segmentTitle = null;
        long startTimeUs = 0;
        int discontinuity = 0;
        try {
            for (String line : lines) {
                if (line.startsWith("#EXT-X-TARGETDURATION:")) {
                    targetDurationUs = Long.parseLong(value(line)) * 1_000_000;
                } else if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                    mediaSequence = Long.parseLong(value(line));
                } else if (line.startsWith("#EXT-X-ENDLIST")) {
                    hasEndTag = true;
                } else if (line.startsWith("#EXT-X-DISCONTINUITY") && !line.startsWith("#EXT-X-DISCONTINUITY-")) {
                    discontinuity++;
                } else if (line.startsWith("#EXTINF:")) {
                    String info = value(line);
                    int comma = info.indexOf(',');
                    segmentDurationUs = (long) (Double.parseDouble(comma < 0 ? info : info.substring(0, comma)) * 1_000_000);
                    segmentTitle = comma < 0 ? "" : info.substring(comma + 1);
                } else if (line.startsWith("#")) {
                    // Tags such as #EXT-X-KEY, #EXT-X-MAP and #EXT-X-BYTERANGE are only kept as
                    // text here, whereas ExoPlayer's parser applies them to the segments that
                    // follow.
                    tags.add(line);
                } else {
                    segments.add(new HlsMediaPlaylist.Segment(line, segmentTitle, segmentDurationUs,
                            startTimeUs, discontinuity));
                    startTimeUs += segmentDurationUs;
                    segmentDurationUs = 0;
                    segmentTitle = null;
                }
            }
        } catch (NumberFormatException e) {
            throw new ParserException(e);
        }
        return new HlsMediaPlaylist(baseUri, tags, mediaSequence, targetDurationUs, hasEndTag, segments);
    }

    private static String value(String line) {
        return line.substring(line.indexOf(':') + 1).trim();
    }

    private static String attribute(String line, String name) {
        Matcher matcher = ATTRIBUTE.matcher(line.substring(line.indexOf(':') + 1));
        while (matcher.find()) {
            if (matcher.group(1).equals(name)) {
                String value = matcher.group(2);
                return value.startsWith("\"") ? value.substring(1, value.length() - 1) : value;
            }
        }
        return null;
    }
}
