// Stand-in for the forked ExoPlayer: an HLS master playlist (variants and alternative renditions).
package com.google.android.exoplayer2.source.hls.playlist;

import com.google.android.exoplayer2.Format;

import java.util.Collections;
import java.util.List;

public final class HlsMasterPlaylist extends HlsPlaylist {

    /** One #EXT-X-STREAM-INF entry, or one #EXT-X-MEDIA rendition with a URI. */
    public static final class Variant {

        public final String url;
        public final Format format;
        public final String groupId;
        public final String name;

        public Variant(String url, Format format, String groupId, String name) {
            this.url = url;
            this.format = format;
            this.groupId = groupId;
            this.name = name;
        }
    }

    public final List<Variant> variants;
    public final List<Variant> audios;
    public final List<Variant> subtitles;

    public HlsMasterPlaylist(String baseUri, List<String> tags, List<Variant> variants,
            List<Variant> audios, List<Variant> subtitles) {
        super(baseUri, tags);
        this.variants = Collections.unmodifiableList(variants);
        this.audios = Collections.unmodifiableList(audios);
        this.subtitles = Collections.unmodifiableList(subtitles);
    }
}
