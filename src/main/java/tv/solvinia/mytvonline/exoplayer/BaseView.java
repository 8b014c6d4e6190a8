/*
 * Callback surface that playback code calls to update the player screen: control-bar and dialog
 * visibility, position, speed and playing status, playlist and metadata updates, errors, loading
 * state and end of playback. It extends OnlineSubtitleBaseView and redeclares some of its methods.
 */
package tv.solvinia.mytvonline.exoplayer;

import android.content.Context;
import android.view.ViewGroup;

import java.util.ArrayList;

import tv.solvinia.mytvonline.exoplayer.model.PlaybackMaterial;
import tv.solvinia.mytvonline.exoplayer.policies.PlaybackController;
import tv.solvinia.mytvonline.onlineSubtitle.OnlineSubtitleBaseView;

public interface BaseView extends OnlineSubtitleBaseView {
    @Override
    Context getViewContext();
    void hideControlBar();
    void showControlBar();
    ViewGroup getPlayerViewContainer();
    void onControllerChanged(final PlaybackController controller);
    void showResumePlaybackDialog(BasePlaybackPresenter.HistoryInfo info, boolean singlePick);
    @Override
    void hideDialog();
    void showVodNextPlayDialog();
    void onTrackRestricted(String reason);
    void onAutoFrameRatePrepared(double bestRate);
    void onMetadataUpdated(String metaTitle);
    /**
     * The metadata overloads differ only in how the date is given: separate time and date strings
     * here, a numeric year in the next one.
     */
    void onMetadataUpdated(String metaTitle, String metaTime, String metaDate, String metaGenre);
    void onMetadataUpdated(String metaTitle, String metaTime, int metaYear, String metaGenre);
    void onPositionUpdated(long currentPos, long duration, long bufferedPos);
    void onJumpIntervalPerformed(int second, long seekPosition);
    void onFastPlaybackStarted(int indicatorIdx, float speed);
    void onPlayingStatusChanged(boolean playing);
    void onPlaylistUpdated(int playlistIndex, ArrayList<? extends PlaybackMaterial> playlist);
    void onPlayIndexChanged(int playlistIndex, int currentPlayIndex);
    void onFinishPlayer();
    void onErrorOccurred(int errorCode, PlaybackMaterial currentMaterial);
    @Override
    void onLoading(boolean loading);
}
