/*
 * Builds and applies ExoPlayer audio and subtitle choices for cloud timeshift playback, and stores
 * the chosen track per channel. init must run first, because the database helper, context and
 * track name provider it creates are used by the other instance methods. getTrackItems lists the
 * options: Auto, every track of every group, and Off for subtitles. restoreTrack chooses one of
 * these from the stored choice, then the configured default language, then, for subtitles only, a
 * closed-caption track or Off. It passes the choice to setTrackToPlayer, which turns it into a
 * controller call. The remaining helpers format properties of the selected format as text.
 */
package tv.solvinia.mytvonline.timeshift.exo;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.ui.TrackNameProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import tv.solvinia.formulerlib.model.ServiceInfo;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.exoplayer.model.Track;
import tv.solvinia.mytvonline.exoplayer.policies.PlaybackController;
import tv.solvinia.mytvonline.exoplayer.policies.extension.FlexibleTrackNameProvider;
import tv.solvinia.mytvonline.live.channeldb.ChannelDbHelper;
import tv.solvinia.mytvonline.live.channeldb.ChannelOptDbInfo;
import tv.solvinia.mytvonline.live.player.ExoOptionsItem;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;

public class ExoCloudTimeshiftTrackUtils {
    /**
     * These fields are set in init and read by the track, database and naming methods below.
     */
    private Context mContext;
    private int mDbId;
    private ServiceInfo mServiceInfo;
    private ChannelDbHelper mChannelDbHelper;
    private TrackNameProvider mTrackNameProvider;

    public void init(Context context, int dbId, ServiceInfo serviceInfo) {
        this.mContext = context;
        this.mDbId = dbId;
        this.mServiceInfo = serviceInfo;
        this.mChannelDbHelper = new ChannelDbHelper(this.mContext);
        this.mTrackNameProvider = new FlexibleTrackNameProvider(context.getResources());
    }

    /**
     * After this the database and context-based methods need init to be called again.
     */
    public void release() {
        if ( mChannelDbHelper != null ){
            mChannelDbHelper.close();
            mChannelDbHelper = null;
        }
        mContext = null;
    }

    /**
     * For a text renderer with one group of two formats the list is Auto, the two tracks and Off,
     * four items in all. Each track item keeps its group index i and track index j so that
     * setTrackToPlayer can build a SelectionOverride from them.
     */
    public List<ExoOptionsItem> getTrackItems(PlaybackController playbackController, int rendererType) {
        TrackGroupArray trackGroups = playbackController.getTrackGroups(rendererType);
        List<ExoOptionsItem> items = new ArrayList<>();

        // add auto
        items.add(0, ExoOptionsItem.getAutoInstance(this.mContext, rendererType));

        for ( int i = 0; !trackGroups.isEmpty() && i < trackGroups.length; i++) {
            TrackGroup trackGroup = trackGroups.get(i);
            for ( int j = 0; trackGroup != null && j < trackGroup.length; j++ ) {
                Format format = trackGroup.getFormat(j);

                // An empty or missing language becomes Locale(""), whose display language is an
                // empty string.
                String lang = new Locale((TextUtils.isEmpty(format.language))?"":format.language).getDisplayLanguage();
                // The closed-caption flag can only be true for text tracks.
                items.add(new ExoOptionsItem(format.id, rendererType, rendererType, i, j, lang, getTrackName(format), (rendererType == C.TRACK_TYPE_TEXT) && FlexibleTrackNameProvider.isClosedCaption(format)));
            }
        }

        // add off
        if ( rendererType == C.TRACK_TYPE_TEXT ) {
            items.add(ExoOptionsItem.getOffInstance(this.mContext, rendererType));
        }

        return items;
    }

    // Maps ExoPlayer renderer types to the app's Track types.
    private int parseRendererTypeToTrackType (int rendererType) {
        switch (rendererType) {
            case C.TRACK_TYPE_AUDIO:
                return 451;
            case C.TRACK_TYPE_VIDEO:
                return 450;
            case C.TRACK_TYPE_TEXT:
                return 452;
        }
        return -1;
    }

    /**
     * Auto resolves the configured language to a format and then to a Track by that format's id.
     * Off builds an off Track. Any other item with a real track index becomes a group/track
     * override. Returns false when no branch changes the track, for example a track index of -1.
     */
    public boolean setTrackToPlayer(PlaybackController playbackController, ExoOptionsItem item, int rendererType) {
        boolean isTrackChanged = false;
        Clog.r("ExoCloudTimeshiftTrackUtils", "setTrackToPlayer track idx:"+item.getTrackIndex());
        if ( item.isAuto() ) {
            // player currently has no auto language, but we know it
            String lang = getSettingsLanguageName(rendererType);
            Clog.r("ExoCloudTimeshiftTrackUtils", "setTrackToPlayer lang:"+lang);
            // lang is null when the configured language index is out of range.
            Format format = playbackController.findFormatByDisplayName(rendererType, lang);
            if (format != null) {
                int trackType = parseRendererTypeToTrackType(rendererType);
                Track track = playbackController.findTrackById(trackType, format.id);
                if ( track != null ) {
                    isTrackChanged = playbackController.setTrack(track);
                }
            } else {
                Clog.d("ExoCloudTimeshiftTrackUtils", "setTrackToPlayer has no auto language - no action");
            }
        } else if ( item.isOff() ) {
            int trackType = parseRendererTypeToTrackType(rendererType);
            isTrackChanged = playbackController.setTrack(Track.createOffTrack(trackType, this.mContext.getResources()));
        } else if (item.getTrackIndex() != -1) {
            isTrackChanged = playbackController.setTrack(rendererType, new DefaultTrackSelector.SelectionOverride(item.getGroupIndex(), item.getTrackIndex()));
        }
        return isTrackChanged;
    }

    /**
     * The item's own renderer type picks the column, not the argument: text goes to the subtitle
     * column and every other type goes to the audio column.
     */
    public boolean setTrackToDb(ExoOptionsItem item, int rendererType){
        boolean value = false;

        if ( item.getRendererType() == C.TRACK_TYPE_TEXT ) {
            value = mChannelDbHelper.setOptSubtitle(mDbId, mServiceInfo.getUniqueId(),item.getId());
        } else {
            value = mChannelDbHelper.setOptAudioTrack(mDbId, mServiceInfo.getUniqueId(),item.getId());
        }
        Clog.d("ExoCloudTimeshiftTrackUtils", "saveTrack - " + item + " - saved: " + value);
        return value;
    }

    /**
     * Returns null for renderer types other than text and audio, and when no row is stored for
     * this channel.
     */
    public String getStoredTrackId(int rendererType) {
        String optId = null;
        ChannelOptDbInfo channelOptDbInfo = mChannelDbHelper.getChannelOpt(mDbId, mServiceInfo.getUniqueId());
        if (rendererType == C.TRACK_TYPE_TEXT) {
            if ( channelOptDbInfo != null ) {
                optId = channelOptDbInfo.getSubtitle();
            }
        } else if (rendererType == C.TRACK_TYPE_AUDIO) {
            if ( channelOptDbInfo != null ) {
                optId = channelOptDbInfo.getAudioTrack();
            }
        }
        return optId;
    }

    public void restoreTrack(PlaybackController playbackController, int rendererType) {
        if ( rendererType == C.TRACK_TYPE_TEXT ) {
            restoreSubtitleTrack(playbackController);
        } else {
            restoreAudioTrack(playbackController);
        }
    }

    /**
     * A stored "ID_AUTO" or no stored choice both fall back to matching the configured language,
     * and any other stored id must match an item id. When nothing matches, the player is left
     * unchanged.
     */
    private void restoreAudioTrack(PlaybackController playbackController) {
        List<ExoOptionsItem> trackItems = getTrackItems(playbackController, C.TRACK_TYPE_AUDIO);
        String optId = getStoredTrackId(C.TRACK_TYPE_AUDIO);
        String displayName = getSettingsLanguageName(C.TRACK_TYPE_AUDIO);
        ExoOptionsItem exoOptionsItem;

        if ( optId != null ) {
            if ( "ID_AUTO".equals(optId) ) {
                exoOptionsItem = getExoOptionsItemByLanguage(displayName, trackItems);
            } else {
                exoOptionsItem = getExoOptionsItemById(optId, trackItems);
            }
        } else {
            exoOptionsItem = getExoOptionsItemByLanguage(displayName, trackItems);
        }

        if ( exoOptionsItem != null ) {
            boolean ret = setTrackToPlayer(playbackController, exoOptionsItem, C.TRACK_TYPE_AUDIO);
            Clog.r("ExoCloudTimeshiftTrackUtils", "restoreAudioTrack - stored: " + optId + ", settings: " + displayName
                    + ", set track: " + exoOptionsItem.getDisplayName()
                    + ", ret: " + ret);
        } else {
            Clog.r("ExoCloudTimeshiftTrackUtils", "restoreAudioTrack - couldn't found matched track. do noting");
        }
    }

    /**
     * Unlike audio, this always ends by applying some item, with Off as the last fallback.
     */
    private void restoreSubtitleTrack(PlaybackController playbackController) {
        List<ExoOptionsItem> trackItems = getTrackItems(playbackController, C.TRACK_TYPE_TEXT);
        String optId = getStoredTrackId(C.TRACK_TYPE_TEXT);
        String displayName = getSettingsLanguageName(C.TRACK_TYPE_TEXT);
        ExoOptionsItem exoOptionsItem = null;

        // A stored "ID_OFF" is applied directly without searching the list.
        if (optId != null) {
            if ("ID_OFF".equals(optId)) {
                exoOptionsItem = ExoOptionsItem.getOffInstance(this.mContext, C.TRACK_TYPE_TEXT);
            } else if ("ID_AUTO".equals(optId)) {
                if ( displayName != null ) {
                    exoOptionsItem = getExoOptionsItemByLanguage(displayName, trackItems);
                }
            } else {
                exoOptionsItem = getExoOptionsItemById(optId, trackItems);
            }
        } else {
            if ( displayName != null ) {
                exoOptionsItem = getExoOptionsItemByLanguage(displayName, trackItems);
            }
        }

        // Only when nothing else matched and closed captions are enabled in config, the first
        // closed-caption track in the list is used.
        if ( exoOptionsItem == null && MOLTvManager.getInstance().isCcConfigEnabled() ) {
            for ( ExoOptionsItem item : trackItems ) {
                if ( item.isCc() ) {
                    exoOptionsItem = item;
                    break;
                }
            }
        }

        if ( exoOptionsItem == null ) {
            exoOptionsItem = ExoOptionsItem.getOffInstance(this.mContext, C.TRACK_TYPE_TEXT);
        }

        boolean ret = setTrackToPlayer(playbackController, exoOptionsItem, C.TRACK_TYPE_TEXT);
        Clog.r("ExoCloudTimeshiftTrackUtils", "restoreSubtitleTrack - stored: " + optId + ", settings: " + displayName
                + ", is cc on: " + MOLTvManager.getInstance().isCcConfigEnabled() + ", set track: " + exoOptionsItem.getDisplayName()
                + ", ret: " + ret);
    }

    /**
     * When the provider answers "unknown", a codec name taken from the sample MIME type is used
     * instead, provided there is one.
     */
    private String getTrackName(Format format) {
        String name = mTrackNameProvider.getTrackName(format);
        if (name.equalsIgnoreCase("unknown")) {
            if (format.sampleMimeType != null) {
                name = FlexibleTrackNameProvider.parseApplicationMimeTypeToCodecName(format.sampleMimeType);
            }
        }
        return name;
    }

    private String getSettingsLanguageName(int rendererType) {
        String[] languageList = mContext.getResources().getStringArray(R.array.language_set);

        // config keys: 43 for the default subtitle language, 41 for the default audio language
        int type;
        if (rendererType == C.TRACK_TYPE_TEXT) {
            type = 43;
        } else {
            type = 41;
        }
        // The config value indexes the language_set array, so a value of 2 selects its third
        // entry. Negative or too-large values give null.
        int idx = MOLTvManager.getInstance().getConfig(type);
        if ( idx >= 0 && idx < languageList.length )
            return languageList[idx];

        return null;
    }

    /**
     * Case-insensitive match that returns the first item whose language equals the given name, or
     * null.
     */
    private ExoOptionsItem getExoOptionsItemByLanguage(String language, List<ExoOptionsItem> trackItems) {
        for (int i = 0; i < trackItems.size(); i++) {
            if (trackItems.get(i).getLanguage().equalsIgnoreCase(language)) {
                return trackItems.get(i);
            }
        }
        return null;
    }

    /**
     * Exact id match that returns the first hit or null.
     */
    private ExoOptionsItem getExoOptionsItemById(String optId, List<ExoOptionsItem> trackItems) {
        for ( int i = 0; i < trackItems.size(); i++ ) {
            if ( optId.equals(trackItems.get(i).getId()) ) {
                return trackItems.get(i);
            }
        }
        return null;
    }

    /**
     * Gives the pixel width-to-height ratio as a float string, for example "1.0", or the localized
     * unknown text.
     */
    public String getAspectRatio(Context context, TrackSelection trackSelection) {
        String unknown = context.getResources().getString(R.string.unknown);
        return (trackSelection == null) ? unknown : (trackSelection.getSelectedFormat() != null) ? Float.toString(trackSelection.getSelectedFormat().pixelWidthHeightRatio)
                : unknown;
    }

    /**
     * Gives width and height joined by "x", for example "1920x1080".
     */
    public String getVideoResolution(Context context, TrackSelection trackSelection) {
        String unknown = context.getResources().getString(R.string.unknown);
        return (trackSelection == null) ? unknown : (trackSelection.getSelectedFormat() != null) ? trackSelection.getSelectedFormat().width + "x" + trackSelection.getSelectedFormat().height
                : unknown;
    }

    public String getSampleMimeType(Context context, TrackSelection trackSelection) {
        String unknown = context.getResources().getString(R.string.unknown);
        return (trackSelection == null) ? unknown : (trackSelection.getSelectedFormat() != null) ? mTrackNameProvider.getTrackName(trackSelection.getSelectedFormat())
                : unknown;
    }

    public double getFrameRate(PlaybackController playbackController) {
        return playbackController.getFrameRate();
    }

    /**
     * 0 stretches the video to fill the view, and any other value keeps its aspect ratio and fits
     * it.
     */
    public static void setRatio(PlayerView exoPlayerView, int ratio) {
        exoPlayerView.setResizeMode((ratio == 0) ? AspectRatioFrameLayout.RESIZE_MODE_FILL : AspectRatioFrameLayout.RESIZE_MODE_FIT);
    }
}
