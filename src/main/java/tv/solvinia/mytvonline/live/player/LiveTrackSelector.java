/*
 * Extends ExoPlayer's DefaultTrackSelector to list and switch audio and subtitle tracks for the
 * live player. getTrackItems and getTrackItemsSize walk every renderer of the requested type in
 * the current mapped track info. Each track format becomes an ExoOptionsItem, and the one matching
 * the current selection is marked active. setTrackItem and setTrackEnabled rebuild the selector
 * parameters, clearing overrides and enabling or disabling renderers before applying them. Each of
 * these depends on getCurrentMappedTrackInfo, which stays null until the player has mapped its
 * tracks.
 */
package tv.solvinia.mytvonline.live.player;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.TrackNameProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.exoplayer.policies.extension.FlexibleTrackNameProvider;
import tv.solvinia.mytvonline.live.model.DefaultItem;

public class LiveTrackSelector extends DefaultTrackSelector {
    private TrackNameProvider mTrackNameProvider;

    public LiveTrackSelector(Context context) {
        super(context);

        // Parameters are replaced with fresh defaults right after construction, with the tunneling
        // session id unset.
        clearParameters(context);
        mTrackNameProvider = new FlexibleTrackNameProvider(context.getResources());
    }

    /**
     * Returns an empty list before tracks are mapped but null for types other than audio and text,
     * so callers must handle both results.
     */
    List<DefaultItem> getTrackItems(int rendererType,
                                    TrackSelectionArray currentSelections) {
        List<DefaultItem> items = new ArrayList<>();

        MappedTrackInfo mappedTrackInfo = getCurrentMappedTrackInfo();
        if (mappedTrackInfo == null) {
            Clog.r("LiveTrackSelector", "getTrackItems - track initialize not yet");
            return items;
        }

        if (!isSupportedTrackType(rendererType)) {
            Clog.r("LiveTrackSelector", "getTrackItemsSize - not supported: " + ExoOptionsItem.typeToString(rendererType));
            return null;
        }

        List<Integer> rendererIndexes = findRendererIndexesByType(rendererType, mappedTrackInfo);
        for (int rendererIndex : rendererIndexes) {
            TrackGroupArray trackGroupArray = rendererIndex > -1 ? mappedTrackInfo.getTrackGroups(rendererIndex) : null;
            if (trackGroupArray == null) {
                continue;
            }

            // The selection array is indexed by renderer, matching the indexes used in
            // mappedTrackInfo.
            TrackSelection currentSelection = currentSelections != null ? currentSelections.get(rendererIndex) : null;
            boolean currentSelectionFound = false;

            for (int groupIndex = 0; groupIndex < trackGroupArray.length; groupIndex++) {
                TrackGroup trackGroup = trackGroupArray.get(groupIndex);
                if (trackGroup == null) {
                    continue;
                }

                for (int trackIndex = 0; trackIndex < trackGroup.length; trackIndex++) {
                    Format format = trackGroup.getFormat(trackIndex);

                    // A missing language falls back to an empty code rather than null, because the
                    // Locale constructor rejects null.
                    String language = !TextUtils.isEmpty(format.language) ? format.language : "";
                    String languageName = new Locale(language).getDisplayLanguage();

                    // The closed-caption flag can be true only for text tracks.
                    ExoOptionsItem item = new ExoOptionsItem(format.id,
                            rendererType, rendererIndex, groupIndex, trackIndex,
                            languageName, getTrackName(format),
                            (rendererType == C.TRACK_TYPE_TEXT && FlexibleTrackNameProvider.isClosedCaption(format)));

                    // Matches by format id and marks only the first match per renderer, so a
                    // repeated id later in the same renderer stays inactive.
                    if (currentSelection != null && !currentSelectionFound &&
                            Objects.equals(currentSelection.getSelectedFormat().id, format.id)) {
                        item.setActivated(true);
                        currentSelectionFound = true;
                    }

                    items.add(item);
                }
            }
        }

        return items;
    }

    /**
     * Counts the same tracks getTrackItems would list, returning 0 both before mapping and for
     * unsupported types.
     */
    int getTrackItemsSize(int rendererType) {
        MappedTrackInfo mappedTrackInfo = getCurrentMappedTrackInfo();
        if (mappedTrackInfo == null) {
            Clog.r("LiveTrackSelector", "getTrackItemsSize - track initialize not yet");
            return 0;
        }

        if (!isSupportedTrackType(rendererType)) {
            Clog.r("LiveTrackSelector", "getTrackItemsSize - not supported: " + ExoOptionsItem.typeToString(rendererType));
            return 0;
        }

        int totalTrackCount = 0;
        final List<Integer> rendererIndexes = findRendererIndexesByType(rendererType, mappedTrackInfo);
        for (int rendererIndex : rendererIndexes) {
            TrackGroupArray trackGroupArray = rendererIndex > -1
                    ? mappedTrackInfo.getTrackGroups(rendererIndex) : null;
            if (trackGroupArray == null) {
                continue;
            }

            for (int groupIndex = 0; groupIndex < trackGroupArray.length; groupIndex++) {
                final TrackGroup trackGroup = trackGroupArray.get(groupIndex);
                if (trackGroup == null) {
                    continue;
                }

                totalTrackCount += trackGroup.length;
            }
        }

        return totalTrackCount;
    }

    /**
     * Applies a user's choice. Each renderer of the item's type has its overrides cleared and is
     * disabled, unless it is the chosen renderer and the item is not off. A fixed override is then
     * added for a concrete track. Returns false, applying nothing, when tracks are not mapped or a
     * concrete item has a negative renderer index.
     */
    boolean setTrackItem(ExoOptionsItem trackItem) {
        Clog.d("LiveTrackSelector", "setTrackItem - " + trackItem);

        MappedTrackInfo mappedTrackInfo = getCurrentMappedTrackInfo();
        if (mappedTrackInfo == null) {
            Clog.d("LiveTrackSelector", "setTrackItem - failed - empty mappedTrackInfo");
            return false;
        }

        ParametersBuilder builder = getParameters().buildUpon();

        List<Integer> rendererIndexes = findRendererIndexesByType(trackItem.getRendererType(), mappedTrackInfo);
        for (int rendererIndex : rendererIndexes) {
            if (rendererIndex < 0) {
                continue;
            }

            // Example: with audio renderers 1 and 2 and an item on renderer 2, renderer 1 is
            // disabled and 2 is enabled; an off item disables both.
            boolean isDeselectedByOff = trackItem.isOff() || (rendererIndex != trackItem.getRendererIndex());
            Clog.d("LiveTrackSelector", "setTrackItem - renderer index : " + rendererIndex);
            builder.clearSelectionOverrides(rendererIndex);
            builder.setRendererDisabled(rendererIndex, isDeselectedByOff);
        }

        int rendererIndex = trackItem.getRendererIndex();
        // An auto item leaves its renderer enabled with no override, so the default selection
        // logic picks the track.
        if (rendererIndex >= 0 && !trackItem.isAuto() && !trackItem.isOff()) {
            SelectionOverride selectionOverride = new SelectionOverride(trackItem.getGroupIndex(),
                    trackItem.getTrackIndex());
            // The override selects track trackIndex within group groupIndex of that renderer's
            // groups.
            builder.setSelectionOverride(rendererIndex, mappedTrackInfo.getTrackGroups(rendererIndex), selectionOverride);
        } else if (trackItem.isAuto() || trackItem.isOff()) {
            // auto and off need no selection override
            Clog.d("LiveTrackSelector", "setTrackItem - don't need to set SelectionOverride");
        } else {
            Clog.d("LiveTrackSelector", "setTrackItem - failed - invalid track index");
            return false;
        }

        // Parameters are set only after every check passes, so a false return leaves the selector
        // unchanged.
        setParameters(builder);
        return true;
    }

    /**
     * Enables or disables the first renderer of the type that has track groups, and drops its
     * overrides.
     */
    void setTrackEnabled(int type, boolean enabled) {
        Clog.r("LiveTrackSelector", "setTrackEnabled - rendererType: " + type
                + ", enabled : " + enabled);

        MappedTrackInfo mappedTrackInfo = getCurrentMappedTrackInfo();

        int rendererIndex = findRendererIndexByType(type, mappedTrackInfo);

        DefaultTrackSelector.ParametersBuilder parametersBuilder = getParameters().buildUpon();

        parametersBuilder.clearSelectionOverrides(rendererIndex)
                .setRendererDisabled(rendererIndex, !enabled);

        setParameters(parametersBuilder);
    }

    /**
     * Collects every renderer index of the type that has at least one track group; the list is
     * empty when info is null.
     */
    private List<Integer> findRendererIndexesByType(int type, MappedTrackInfo info) {
        List<Integer> indexArray = new ArrayList<>();
        for (int i = 0; info != null && i < info.getRendererCount(); i++) {
            if (type == info.getRendererType(i)) {
                TrackGroupArray groupArray = info.getTrackGroups(i);
                if (groupArray != null && groupArray.length > 0) {
                    indexArray.add(i);
                }
            }
        }
        return indexArray;
    }

    /**
     * Single-index form: returns the first matching renderer that has groups, or -1 when there is
     * none or info is null.
     */
    private int findRendererIndexByType(int type, MappedTrackInfo info) {
        for (int i = 0; info != null && i < info.getRendererCount(); i++) {
            if (type == info.getRendererType(i) && info.getTrackGroups(i).length > 0) {
                return i;
            }
        }
        return -1;
    }

    private String getTrackName(Format format) {
        // When the provider returns "unknown" in any letter case, a codec name is derived from the
        // sample MIME type instead; with no MIME type, "unknown" is kept.
        String trackName = mTrackNameProvider.getTrackName(format);
        if (trackName.equalsIgnoreCase("unknown")) {
            if (format.sampleMimeType != null) {
                trackName = FlexibleTrackNameProvider.parseApplicationMimeTypeToCodecName(format.sampleMimeType);
            }
        }

        return trackName;
    }

    /**
     * Replaces all parameters with fresh defaults from the context and an unset tunneling session
     * id, discarding earlier overrides and disabled renderers.
     */
    public void clearParameters(Context context) {
        ParametersBuilder parametersBuilder = new DefaultTrackSelector.ParametersBuilder(context);
        parametersBuilder.setTunnelingAudioSessionId(C.AUDIO_SESSION_ID_UNSET);
        setParameters(parametersBuilder.build());
    }

    /**
     * Only audio and text tracks are listed, counted or selected by type.
     */
    private static boolean isSupportedTrackType(int type) {
        return type == C.TRACK_TYPE_AUDIO || type == C.TRACK_TYPE_TEXT;
    }
}
