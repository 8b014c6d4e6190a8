// Stand-in for the forked ExoPlayer: selects per renderer the override, or the first group (text: a default-flagged one).
package com.google.android.exoplayer2.trackselection;

import android.content.Context;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;

import java.util.HashMap;
import java.util.Map;

public class DefaultTrackSelector extends MappingTrackSelector {

    /** Chooses track index trackIndices of group groupIndex. */
    public static final class SelectionOverride {

        public final int groupIndex;
        public final int[] tracks;
        public final int length;

        public SelectionOverride(int groupIndex, int... tracks) {
            this.groupIndex = groupIndex;
            this.tracks = tracks.clone();
            this.length = tracks.length;
        }
    }

    public static final class Parameters {

        public final int tunnelingAudioSessionId;
        private final SparseBooleanArray rendererDisabledFlags;
        private final SparseArray<Map<TrackGroupArray, SelectionOverride>> selectionOverrides;

        Parameters(int tunnelingAudioSessionId, SparseBooleanArray rendererDisabledFlags,
                SparseArray<Map<TrackGroupArray, SelectionOverride>> selectionOverrides) {
            this.tunnelingAudioSessionId = tunnelingAudioSessionId;
            this.rendererDisabledFlags = rendererDisabledFlags;
            this.selectionOverrides = selectionOverrides;
        }

        public boolean getRendererDisabled(int rendererIndex) {
            return rendererDisabledFlags.get(rendererIndex);
        }

        public SelectionOverride getSelectionOverride(int rendererIndex, TrackGroupArray groups) {
            Map<TrackGroupArray, SelectionOverride> overrides = selectionOverrides.get(rendererIndex);
            return overrides == null ? null : overrides.get(groups);
        }

        public boolean hasSelectionOverride(int rendererIndex, TrackGroupArray groups) {
            Map<TrackGroupArray, SelectionOverride> overrides = selectionOverrides.get(rendererIndex);
            return overrides != null && overrides.containsKey(groups);
        }

        public ParametersBuilder buildUpon() {
            return new ParametersBuilder(this);
        }
    }

    public static final class ParametersBuilder {

        private int tunnelingAudioSessionId = C.AUDIO_SESSION_ID_UNSET;
        private final SparseBooleanArray rendererDisabledFlags;
        private final SparseArray<Map<TrackGroupArray, SelectionOverride>> selectionOverrides;

        /**
         * The context is not read in this stub; ExoPlayer's builder uses it for defaults such as
         * the viewport size taken from the display.
         */
        public ParametersBuilder(Context context) {
            rendererDisabledFlags = new SparseBooleanArray();
            selectionOverrides = new SparseArray<>();
        }

        private ParametersBuilder(Parameters parameters) {
            tunnelingAudioSessionId = parameters.tunnelingAudioSessionId;
            rendererDisabledFlags = parameters.rendererDisabledFlags.clone();
            selectionOverrides = new SparseArray<>();
            for (int i = 0; i < parameters.selectionOverrides.size(); i++) {
                selectionOverrides.put(parameters.selectionOverrides.keyAt(i),
                        new HashMap<>(parameters.selectionOverrides.valueAt(i)));
            }
        }

        public ParametersBuilder setTunnelingAudioSessionId(int tunnelingAudioSessionId) {
            this.tunnelingAudioSessionId = tunnelingAudioSessionId;
            return this;
        }

        public ParametersBuilder setRendererDisabled(int rendererIndex, boolean disabled) {
            rendererDisabledFlags.put(rendererIndex, disabled);
            return this;
        }

        public ParametersBuilder setSelectionOverride(int rendererIndex, TrackGroupArray groups,
                SelectionOverride override) {
            Map<TrackGroupArray, SelectionOverride> overrides = selectionOverrides.get(rendererIndex);
            if (overrides == null) {
                overrides = new HashMap<>();
                selectionOverrides.put(rendererIndex, overrides);
            }
            overrides.put(groups, override);
            return this;
        }

        public ParametersBuilder clearSelectionOverrides(int rendererIndex) {
            selectionOverrides.remove(rendererIndex);
            return this;
        }

        public Parameters build() {
            SparseArray<Map<TrackGroupArray, SelectionOverride>> overrides = new SparseArray<>();
            for (int i = 0; i < selectionOverrides.size(); i++) {
                overrides.put(selectionOverrides.keyAt(i), new HashMap<>(selectionOverrides.valueAt(i)));
            }
            return new Parameters(tunnelingAudioSessionId, rendererDisabledFlags.clone(), overrides);
        }
    }

    private final TrackSelection.Factory trackSelectionFactory;
    private volatile Parameters parameters;

    public DefaultTrackSelector(Context context) {
        this(context, new AdaptiveTrackSelection.Factory());
    }

    public DefaultTrackSelector(Context context, TrackSelection.Factory trackSelectionFactory) {
        this.trackSelectionFactory = trackSelectionFactory;
        this.parameters = new ParametersBuilder(context).build();
    }

    public Parameters getParameters() {
        return parameters;
    }

    public void setParameters(Parameters parameters) {
        this.parameters = parameters;
        // This stub invalidates on every call, even when the parameters are equal; ExoPlayer's
        // selector invalidates only when the new parameters differ from the current ones.
        invalidate();
    }

    public void setParameters(ParametersBuilder parametersBuilder) {
        setParameters(parametersBuilder.build());
    }

    @Override
    protected TrackSelection[] selectTracks(MappedTrackInfo info) {
        // tunnelingAudioSessionId is never read during selection in this stub; ExoPlayer's
        // selector uses it to turn on tunneling for the audio and video renderers.
        Parameters params = parameters;
        TrackSelection[] selections = new TrackSelection[info.getRendererCount()];
        for (int r = 0; r < selections.length; r++) {
            TrackGroupArray groups = info.getTrackGroups(r);
            if (params.getRendererDisabled(r) || groups.length == 0) {
                continue;
            }
            if (params.hasSelectionOverride(r, groups)) {
                // A null override selects nothing for the renderer.
                SelectionOverride override = params.getSelectionOverride(r, groups);
                selections[r] = override != null && override.groupIndex < groups.length
                        ? trackSelectionFactory.createTrackSelection(groups.get(override.groupIndex), override.tracks)
                        : null;
                continue;
            }
            for (int g = 0; g < groups.length && selections[r] == null; g++) {
                TrackGroup group = groups.get(g);
                boolean text = info.getRendererType(r) == C.TRACK_TYPE_TEXT;
                // Only track 0 of the first matching group is taken, and the format support in
                // MappedTrackInfo is never checked; ExoPlayer's DefaultTrackSelector scores tracks
                // by support, language, flags and bitrate and can select several tracks for
                // adaptation.
                if (!text || (group.getFormat(0).selectionFlags & C.SELECTION_FLAG_DEFAULT) != 0) {
                    selections[r] = trackSelectionFactory.createTrackSelection(group, 0);
                }
            }
        }
        return selections;
    }
}
