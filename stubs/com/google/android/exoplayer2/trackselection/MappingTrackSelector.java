// Stand-in for the forked ExoPlayer: maps each track group to the first renderer of its type, then selects per renderer.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;

import java.util.ArrayList;
import java.util.List;

public abstract class MappingTrackSelector extends TrackSelector {

    public static final class MappedTrackInfo {

        private final int[] rendererTrackTypes;
        private final TrackGroupArray[] rendererTrackGroups;
        private final int[][][] rendererFormatSupports;

        MappedTrackInfo(int[] rendererTrackTypes, TrackGroupArray[] rendererTrackGroups,
                int[][][] rendererFormatSupports) {
            this.rendererTrackTypes = rendererTrackTypes;
            this.rendererTrackGroups = rendererTrackGroups;
            this.rendererFormatSupports = rendererFormatSupports;
        }

        public int getRendererCount() {
            return rendererTrackTypes.length;
        }

        public int getRendererType(int rendererIndex) {
            return rendererTrackTypes[rendererIndex];
        }

        public TrackGroupArray getTrackGroups(int rendererIndex) {
            return rendererTrackGroups[rendererIndex];
        }

        /** The RendererCapabilities.FORMAT_* support of one track. */
        public int getTrackSupport(int rendererIndex, int groupIndex, int trackIndex) {
            return rendererFormatSupports[rendererIndex][groupIndex][trackIndex]
                    & RendererCapabilities.FORMAT_SUPPORT_MASK;
        }
    }

    private MappedTrackInfo currentMappedTrackInfo;

    public final MappedTrackInfo getCurrentMappedTrackInfo() {
        return currentMappedTrackInfo;
    }

    @Override
    public final TrackSelectionArray selectTracks(RendererCapabilities[] renderers, TrackGroupArray trackGroups) {
        int count = renderers.length;
        List<List<TrackGroup>> groups = new ArrayList<>();
        List<List<int[]>> supports = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            groups.add(new ArrayList<>());
            supports.add(new ArrayList<>());
        }
        for (int g = 0; g < trackGroups.length; g++) {
            TrackGroup group = trackGroups.get(g);
            for (int r = 0; r < count; r++) {
                int[] support = new int[group.length];
                int best = 0;
                for (int t = 0; t < group.length; t++) {
                    support[t] = supportsFormat(renderers[r], group, t);
                    best = Math.max(best, support[t] & RendererCapabilities.FORMAT_SUPPORT_MASK);
                }
                // A group goes to the first renderer that supports any of its tracks above
                // FORMAT_UNSUPPORTED_TYPE, and a group that no renderer takes is dropped;
                // ExoPlayer's MappingTrackSelector picks the renderer with the highest support
                // level and keeps unmapped groups in MappedTrackInfo.
                if (best > RendererCapabilities.FORMAT_UNSUPPORTED_TYPE) {
                    groups.get(r).add(group);
                    supports.get(r).add(support);
                    break;
                }
            }
        }
        int[] types = new int[count];
        TrackGroupArray[] rendererGroups = new TrackGroupArray[count];
        int[][][] formatSupports = new int[count][][];
        for (int r = 0; r < count; r++) {
            // Track types come only from Renderer instances, with -1 for any other capabilities;
            // ExoPlayer reads getTrackType from every RendererCapabilities.
            types[r] = renderers[r] instanceof com.google.android.exoplayer2.Renderer
                    ? ((com.google.android.exoplayer2.Renderer) renderers[r]).getTrackType() : -1;
            rendererGroups[r] = new TrackGroupArray(groups.get(r).toArray(new TrackGroup[0]));
            formatSupports[r] = supports.get(r).toArray(new int[0][]);
        }
        currentMappedTrackInfo = new MappedTrackInfo(types, rendererGroups, formatSupports);
        return new TrackSelectionArray(selectTracks(currentMappedTrackInfo));
    }

    /** The selection of each renderer of the mapping, null for none. */
    protected abstract TrackSelection[] selectTracks(MappedTrackInfo mappedTrackInfo);

    private static int supportsFormat(RendererCapabilities renderer, TrackGroup group, int track) {
        try {
            return renderer.supportsFormat(group.getFormat(track));
        } catch (ExoPlaybackException e) {
            return RendererCapabilities.FORMAT_UNSUPPORTED_TYPE;
        }
    }
}
