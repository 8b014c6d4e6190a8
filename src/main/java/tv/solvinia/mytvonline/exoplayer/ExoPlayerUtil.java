/*
 * Turns audio or text track selection on and off in an ExoPlayer DefaultTrackSelector, and reports
 * which format is currently selected. offTrack first captures the selected track with
 * getSelectedTrackByTrackType, then passes a Track built to switch the type off to setTrack, which
 * rebuilds the selector's parameters. Both rely on findRendererIndexByType, which lists only
 * renderers of the requested type that have track groups. Nothing changes while the selector has
 * no current mapped track info. Only audio and text pass isSupportedTrackType.
 */
package tv.solvinia.mytvonline.exoplayer;

import android.text.TextUtils;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector.SelectionOverride;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector.MappedTrackInfo;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.exoplayer.model.Track;
import tv.solvinia.mytvonline.live.player.ExoOptionsItem;

public class ExoPlayerUtil {
	public static Track offAudioTrack(DefaultTrackSelector trackSelector, TrackSelectionArray
			trackSelections) {
		return offTrack(trackSelector, trackSelections, C.TRACK_TYPE_AUDIO);
	}

	public static Track offTrack(DefaultTrackSelector trackSelector, TrackSelectionArray trackSelections, int trackType) {
		// Unsupported types return null before the selector is read or changed.
		if(!isSupportedTrackType(trackType)) {
			Clog.r("ExoPlayerUtil", "offExoTrack - not supported: " + ExoOptionsItem.typeToString(trackType));
			return null;
		}

		Track track = null;

		// The mapped info is null until the selector has mapped tracks for the current media; in
		// that case nothing is disabled and null is returned.
		MappedTrackInfo trackInfo = trackSelector.getCurrentMappedTrackInfo();
		if(trackInfo != null) {
			// The selection is read before it is disabled, so the caller gets the track that was
			// playing (or null) and can pass it back to setTrack later to restore it.
			track = getSelectedTrackByTrackType(trackInfo, trackSelections, trackType);
			// disable track
			Track disableTrack = new Track.Builder()
					.setUsage(1924)
					.setRendererType(trackType)
					.create();

			// Only usage and renderer type are set on this Track; setTrack uses the renderer type
			// to choose which renderers to reconfigure.
			setTrack(trackSelector, disableTrack);
		} else {
			Clog.d("ExoPlayerUtil", "offExoTrack - failed");
		}

		return track;
	}

	public static void setTrack(DefaultTrackSelector trackSelector, Track trackItem) {
		int trackType = trackItem.getRendererType();
		if(!isSupportedTrackType(trackType)) {
			Clog.r("ExoPlayerUtil", "offExoTrack - not supported: " + ExoOptionsItem.typeToString(trackType));
		}

		// build trackSelector
		MappedTrackInfo trackInfo = trackSelector.getCurrentMappedTrackInfo();
		// Without mapped info no parameters are built, so the call has no effect.
		if(trackInfo != null) {
			int selectRendererIndex = trackItem.getRendererIndex();

			DefaultTrackSelector.ParametersBuilder builder = trackSelector.getParameters().buildUpon();

			List<Integer> list = findRendererIndexByType(trackType, trackInfo);
			for(int rendererIndex : list) {
				builder.clearSelectionOverrides(rendererIndex);
				// Overrides are cleared on every renderer of the type so old group and format
				// choices do not survive. Example: audio renderers at 1 and 3 with
				// selectRendererIndex 3 leave 1 disabled and 3 enabled; a track that is off
				// disables both.
				builder.setRendererDisabled(rendererIndex, selectRendererIndex != rendererIndex || trackItem.isTrackOff());
			}

			// A negative renderer index on a track that is not off has no target, so the method
			// returns before setParameters and every change made to the builder is dropped.
			if(selectRendererIndex > -1 && !trackItem.isTrackOff()) {
				SelectionOverride override = new SelectionOverride(trackItem.getGroupIndex(), trackItem.getFormatIndex());
				builder.setSelectionOverride(
						selectRendererIndex,
						trackInfo.getTrackGroups(selectRendererIndex),
						override);
			} else if(trackItem.isTrackOff()) {
				Clog.d("ExoPlayerUtil", "setTrackItem - don't need to set SelectionOverride");
			} else {
				Clog.d("ExoPlayerUtil", "setTrackItem - failed - invalid track index");
				return;
			}

			// The new parameters take effect only here.
			trackSelector.setParameters(builder);
		}
	}

	/**
	 * Walks the matching renderers in index order, then their groups and formats, and returns the
	 * first format contained in that renderer's current selection; null when none is selected.
	 */
	public static Track getSelectedTrackByTrackType(MappedTrackInfo trackInfo, TrackSelectionArray trackSelections, int trackType) {
		Track selectedTrack = null;

		List<Integer> rendererIndexList = findRendererIndexByType(trackType, trackInfo);
		for(int rendererIndex : rendererIndexList) {
			TrackGroupArray trackGroups = trackInfo.getTrackGroups(rendererIndex);
			if(trackGroups != null) {
				// TrackSelectionArray is indexed by renderer; an entry can be null, which
				// isTrackSelected treats as not selected.
				TrackSelection selection = trackSelections.get(rendererIndex);

				for(int groupIndex = 0; groupIndex < trackGroups.length; groupIndex++) {
					TrackGroup group = trackGroups.get(groupIndex);
					if(group != null) {
						for(int formatIndex = 0; formatIndex < group.length; formatIndex++) {
							Format format = group.getFormat(formatIndex);
							if(isTrackSelected(selection, group, formatIndex)) {
								Clog.d("ExoPlayerUtil", "getSelectedTrackByTrackType - trackIndex : " + formatIndex);
								String language = (!TextUtils.isEmpty(format.language)) ? format.language : "";
								Locale currentLocale = new Locale(language);
								String currentLang = currentLocale.getDisplayLanguage();
								selectedTrack = new Track.Builder()
										.setFormat(format)
										.setUsage(1925)
										.setRendererType(trackType)
										.setRendererIndex(rendererIndex)
										.setGroupIndex(groupIndex)
										.setFormatIndex(formatIndex)
										.setName(format.sampleMimeType)
										.create();

								return selectedTrack;
							}
						}
					}
				}
			}
		}

		return selectedTrack;
	}

	private static List<Integer> findRendererIndexByType(int containedType, MappedTrackInfo trackInfo) {
		List<Integer> list = new ArrayList<>();

		// A null trackInfo makes the loop run zero times, so callers get an empty list.
		for(int i = 0; trackInfo != null && i < trackInfo.getRendererCount(); ++i) {
			if(containedType == trackInfo.getRendererType(i)) {
				TrackGroupArray trackGroups = trackInfo.getTrackGroups(i);
				// Renderers of the right type but with no groups are left out, so they are never
				// disabled or searched.
				if(trackGroups != null && trackGroups.length > 0) {
					list.add(Integer.valueOf(i));
				}
			}
		}

		return list;
	}

	private static boolean isTrackSelected(TrackSelection selection, TrackGroup group, int trackIndex) {
		// The group is compared by reference, so the selection must come from the same mapping as
		// the group; indexOf gives -1 when the format index is not part of the selection.
		return selection != null && selection.getTrackGroup() == group && selection.indexOf(trackIndex) != -1;
	}

	public static boolean isSupportedTrackType(int trackType) {
		return trackType == C.TRACK_TYPE_AUDIO || trackType == C.TRACK_TYPE_TEXT;
	}
}
