/*
 * Picks one of two buffering strategies for the player from a device check made once in the
 * constructor, then forwards the player's load-control requests and settings to it. Callers take
 * two separate LoadControl instances from the chosen strategy, one for data loading and one for
 * rendering. Because both come from the same strategy object, settings passed through this class
 * reach both of them.
 */
package tv.solvinia.mytvonline.exolib;

import android.content.Context;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.util.MimeTypes;

import tv.solvinia.mytvonline.exolib.upstream.SolviniaBandwidthMeter;
import tv.solvinia.mytvonline.exolib.util.Exclude;
import tv.solvinia.mytvonline.exolib.util.SolviniaDatabase;

public class SolviniaLoadControlCenter {

    /**
     * Receives track selection results; the static helpers let an implementation test whether a
     * set of track groups carries video.
     */
    public abstract static class LoadControlCallback {

        public abstract void onTracksSelected(Renderer[] renderers,
                                              TrackGroupArray trackGroups,
                                              TrackSelectionArray trackSelections);

        /**
         * Scans every track of every group and returns on the first video format found; a null
         * array counts as having no video.
         */
        public static boolean hasVideoTrack(TrackGroupArray trackGroups) {
            if (trackGroups == null) {
                return false;
            }

            for (int i = 0; i < trackGroups.length; ++i) {
                final TrackGroup trackGroup = trackGroups.get(i);
                for (int trackIndex = 0; trackIndex < trackGroup.length; ++trackIndex) {
                    final Format format = trackGroup.getFormat(trackIndex);
                    if (isVideoFormat(format)) {
                        return true;
                    }
                }
            }

            return false;
        }

        /**
         * A declared sample MIME type decides on its own; without one, any format with a known
         * width counts as video, so a format with width 1280 and no MIME type returns true.
         */
        public static boolean isVideoFormat(Format format) {
            if (format.sampleMimeType != null) {
                return MimeTypes.isVideo(format.sampleMimeType);
            }
            return format.width != Format.NO_VALUE;
        }
    }

    public final boolean lowRamDevice;
    public final SolviniaLoadControl loadControl;

    public SolviniaLoadControlCenter(Context context,
                                     SolviniaBandwidthMeter.BaseBandwidthMeter solviniaBandwidthMeter,
                                     SolviniaDatabase.Directory directory,
                                     LoadControlCallback loadControlCallback) {

        // The assignment inside the condition stores the device check in the final field and
        // branches on it in one step. The low-RAM path uses 20.4 s as normal minimum, low minimum
        // and maximum buffer, 700 ms before first playback, 0 ms after a rebuffer and no back
        // buffer.
        if (lowRamDevice = Constant.isLowRamPlayerModel(context)) {
            loadControl = new SolviniaLowRamLoadControl(solviniaBandwidthMeter,
                    20400,
                    20400,
                    20400,
                    700,
                    0,
                    0,
                    false);
        } else {
            loadControl = new SolviniaDefaultLoadControl(solviniaBandwidthMeter, directory, loadControlCallback);
        }


        Exclude.checkApplication(context);
        Exclude.checkDevice(context);
        Exclude.checkHal(context);
    }

    public LoadControl getDataLoadControl() {
        return loadControl.getDataLoadControl();
    }

    public LoadControl getRenderLoadControl() {
        return loadControl.getRenderLoadControl();
    }

    /**
     * Maps a render stop to the strategy's buffering hook, which the low-RAM strategy leaves
     * empty.
     */
    public void onRenderStoped() {
        loadControl.onBuffering();
    }

    public void setFileSourceSetting(boolean fileSource) {
        loadControl.setFileSourceSetting(fileSource);
    }

    public void setStableSourceBufferSetting(boolean stableSourceBuffer) {
        loadControl.setStableSourceBufferSetting(stableSourceBuffer);
    }


}
