// Stand-in for the forked ExoPlayer: the video view: a surface, a shutter until the first frame (fork: shutter listener), subtitles.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.PlaybackPreparer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.video.VideoListener;

public class PlayerView extends FrameLayout {

    /** Fork: told when the shutter over the video shows or hides. */
    public interface OnShutterListener {
        void onShutterVisibilityChanged(int visibility);
    }

    private final AspectRatioFrameLayout contentFrame;
    private final View surfaceView;
    private final View shutterView;
    private final SubtitleView subtitleView;
    private final ComponentListener componentListener = new ComponentListener();
    private Player player;
    private PlaybackPreparer playbackPreparer;
    private OnShutterListener onShutterListener;

    public PlayerView(Context context) {
        this(context, null);
    }

    public PlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ViewGroup.LayoutParams matchParent = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        contentFrame = new AspectRatioFrameLayout(context);
        surfaceView = new SurfaceView(context);
        shutterView = new View(context);
        shutterView.setBackgroundColor(Color.BLACK);
        subtitleView = new SubtitleView(context);
        contentFrame.addView(surfaceView, matchParent);
        contentFrame.addView(shutterView, matchParent);
        addView(contentFrame, matchParent);
        addView(subtitleView, matchParent);
    }

    /**
     * The surface and subtitle views are never attached to the player in this stub; ExoPlayer's
     * PlayerView makes its surface the player's video output and routes cues to its SubtitleView.
     */
    public void setPlayer(Player player) {
        if (this.player == player) {
            return;
        }
        if (this.player != null) {
            this.player.removeListener(componentListener);
            if (this.player instanceof SimpleExoPlayer) {
                ((SimpleExoPlayer) this.player).removeVideoListener(componentListener);
            }
        }
        this.player = player;
        setShutterVisibility(VISIBLE);
        if (player != null) {
            player.addListener(componentListener);
            if (player instanceof SimpleExoPlayer) {
                ((SimpleExoPlayer) player).addVideoListener(componentListener);
            }
        }
    }

    public Player getPlayer() {
        return player;
    }

    public void setUseController(boolean useController) {
        // no controller is drawn
    }

    public void setResizeMode(int resizeMode) {
        contentFrame.setResizeMode(resizeMode);
    }

    public int getResizeMode() {
        return contentFrame.getResizeMode();
    }

    public void setShutterBackgroundColor(int color) {
        shutterView.setBackgroundColor(color);
    }

    public void setOnShutterListener(OnShutterListener listener) {
        onShutterListener = listener;
    }

    public void setPlaybackPreparer(PlaybackPreparer playbackPreparer) {
        this.playbackPreparer = playbackPreparer;
    }

    public SubtitleView getSubtitleView() {
        return subtitleView;
    }

    public View getVideoSurfaceView() {
        return surfaceView;
    }

    /**
     * This stub toggles the surface's visibility; ExoPlayer's onResume and onPause act only on a
     * GLSurfaceView-based surface.
     */
    public void onResume() {
        surfaceView.setVisibility(VISIBLE);
    }

    public void onPause() {
        surfaceView.setVisibility(INVISIBLE);
    }

    private void setShutterVisibility(int visibility) {
        shutterView.setVisibility(visibility);
        if (onShutterListener != null) {
            onShutterListener.onShutterVisibilityChanged(visibility);
        }
    }

    /**
     * Video size changes are not handled, so the content frame's aspect ratio is never set, unlike
     * in ExoPlayer's view.
     */
    private final class ComponentListener implements Player.EventListener, VideoListener {

        @Override
        public void onRenderedFirstFrame() {
            setShutterVisibility(INVISIBLE);
        }

        /** Without a selected video track the shutter shows. */
        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            for (int i = 0; i < trackSelections.length; i++) {
                TrackSelection selection = trackSelections.get(i);
                if (selection != null && MimeTypes.getTrackType(selection.getSelectedFormat().sampleMimeType)
                        == C.TRACK_TYPE_VIDEO) {
                    return;
                }
            }
            setShutterVisibility(VISIBLE);
        }
    }
}
