/*
 * Runs a TV playback screen. It builds a presenter for the play type given in its arguments and
 * places the presenter's player view in a container. It then acts as the presenter's view, turning
 * callbacks for position, loading, metadata, errors, playlist changes and track restrictions into
 * changes on screen. Remote keys arrive through dispatchKeyEvent, which may first bring up the
 * control overlay and then maps each key to a presenter call, a dialog or the sleep timer. The
 * overlay fades in and out and hides itself after a timeout that onStart reads from preferences.
 * The dialog field tracks one dialog at a time: showDialog dismisses the previous one first, and
 * finishWithResult ends the activity, passing back the current URI, play index and episode id.
 */
package tv.solvinia.mytvonline.exoplayer;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.leanback.widget.BrowseFrameLayout;
import androidx.leanback.widget.HorizontalGridView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import tv.solvinia.mytvonline.IDispatchKeyEvent;
import tv.solvinia.mytvonline.afr.AfrActivity;
import tv.solvinia.mytvonline.afr.FrameRateGetter;
import tv.solvinia.mytvonline.afr.IAfrFragment;
import tv.solvinia.mytvonline.alarm.AlarmManager;
import tv.solvinia.mytvonline.common.dialog.BaseDialog;
import tv.solvinia.mytvonline.common.dialog.CommonDialog;
import tv.solvinia.mytvonline.common.dialog.TrackRestrictedDialog;
import tv.solvinia.mytvonline.common.manager.PrefManager;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.common.util.MolUtils;
import tv.solvinia.mytvonline.common.view.CommonTitleView;
import tv.solvinia.mytvonline.common.view.MenuIconButton;
import tv.solvinia.mytvonline.exoplayer.model.PlaybackMaterial;
import tv.solvinia.mytvonline.exoplayer.model.Track;
import tv.solvinia.mytvonline.exoplayer.policies.PlaybackController;
import tv.solvinia.mytvonline.exoplayer.presenter.PlaybackPresenterBuilder;
import tv.solvinia.mytvonline.exoplayer.ui.adapter.PlaylistAdapter;
import tv.solvinia.mytvonline.exoplayer.ui.dialog.ExitDialogWrapper;
import tv.solvinia.mytvonline.exoplayer.ui.dialog.NextPlayDialogWrapper;
import tv.solvinia.mytvonline.exoplayer.ui.dialog.checkbox.ResumePlaybackDialogWrapper;
import tv.solvinia.mytvonline.exoplayer.ui.dialog.error.PlaylistErrorDialogWrapper;
import tv.solvinia.mytvonline.exoplayer.ui.dialog.error.VodErrorDialogWrapper;
import tv.solvinia.mytvonline.exoplayer.ui.dialog.list.BaseListDialogWrapper;
import tv.solvinia.mytvonline.exoplayer.ui.dialog.list.FeedbackDialogWrapper;
import tv.solvinia.mytvonline.exoplayer.ui.dialog.list.JumpIntervalDialogWrapper;
import tv.solvinia.mytvonline.exoplayer.ui.dialog.list.TrackDialogWrapper;
import tv.solvinia.mytvonline.exoplayer.ui.view.PlaybackNotificationLayout;
import tv.solvinia.mytvonline.live.page.LiveStreamInfoIcon;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.vod.VodManager;
import tv.solvinia.mytvonline.vod.dialog.VodPlayerInfoDialog;

/**
 * Implements the presenter's view contract (BaseView), the activity's key dispatch hook, click
 * handling for the overlay buttons, and the auto-frame-rate hooks that give the host activity the
 * icon views and the current frame rate.
 */
public class ContentsPlaybackFragment extends Fragment
        implements View.OnClickListener, IDispatchKeyEvent, BaseView, IAfrFragment, FrameRateGetter {

    private static final String TAG = "ContentsPlaybackFragment";

    private static final String VOD_PLAYER_INFO_DIALOG_TAG = "VodPlayerInfoDialog";

    /**
     * Shared by every list dialog: tracks, aspect ratio, jump interval and feedback. Because
     * showDialog dismisses the tracked dialog first, only one of them is up at a time.
     */
    private static final String LIST_DIALOG_TAG = "ListDialog";

    /**
     * Used for the resume dialog, and also passed as the tag for the exit and playlist error
     * dialogs.
     */
    private static final String RESUME_PLAYBACK_TAG = "TwoButtonDialog";

    private static final String ERROR_DIALOG_TAG = "OneButtonDialog";

    private static final String TRACK_RESTRICTED_TAG = "TrackRestrictedDialog";

    /**
     * Track type keys passed to the playback controller and presenter to pick the video, audio or
     * text track list. TEXT also lets populateTrack add the online subtitle row.
     */
    private static final int TRACK_TYPE_VIDEO = 450;

    private static final int TRACK_TYPE_AUDIO = 451;

    private static final int TRACK_TYPE_TEXT = 452;

    /**
     * Created in onCreate from the play type and set to null in onDestroy. Every callback and key
     * handler goes through it, so none may run after onDestroy.
     */
    private BasePlaybackPresenter presenter;

    /**
     * Read from the presenter right after onInitialize. It decides which option buttons appear,
     * whether the Info key works, and whether Enter on the seek buttons acts on release with fast
     * playback.
     */
    protected BasePlaybackPresenter.Configuration configuration;

    /**
     * The one dialog currently shown through showDialog, or null. hideDialog and the dismiss
     * listeners reset it, and the Info key opens the info dialog only while it is null.
     */
    protected DialogFragment dialog;

    private FrameLayout playerViewContainer;

    /**
     * The whole overlay. Its visibility, VISIBLE or GONE, is the state that showControlBar,
     * hideControlBar and the Back key test, and it only changes when a fade animation ends or on
     * the non-animated hide.
     */
    private RelativeLayout uiContainer;

    private ViewGroup loadingView;

    private BrowseFrameLayout browseFrameContainer;

    private CommonTitleView titleView;

    private LiveStreamInfoIcon afrContainer;

    private TextView currentPositionView;

    private TextView durationView;

    private SeekBar seekBar;

    private FrameLayout rewindContainer;

    private FrameLayout forwardContainer;

    private FrameLayout playPauseContainer;

    private PlaybackNotificationLayout playbackNotificationLayout;

    private TextView playlistTitle;

    private HorizontalGridView playlistGridView;

    private PlaylistAdapter playlistAdapter;

    /**
     * Vertical stack that populateActionContainer fills with the EPG header, transport controls,
     * option buttons and playlist, in that order. scrollController scrolls it.
     */
    private LinearLayout actionContainer;

    private RelativeLayout epgContainer;

    private RelativeLayout controllerContainer;

    private LinearLayout optionContainer;

    private LinearLayout playlistContainer;

    private FrameLayout previousContainer;

    private FrameLayout nextContainer;

    /**
     * Spacer above the action stack. Each metadata callback sets its height: the VOD height for
     * titles, the EPG height for channels.
     */
    private View actionPaddingView;

    private View rootView;

    /**
     * Play type from the "param_play_type" argument, or 0 when the fragment has no arguments. It
     * selects which presenter onCreate builds.
     */
    protected int playType;

    /**
     * Runs the overlay auto-hide. onDestroyView clears its queue and onDestroy drops it.
     */
    Handler handler = new Handler();

    /**
     * OSD timeout in seconds, read again in each onStart. A value of zero or less turns the
     * auto-hide off.
     */
    private long mTimeoutHideControllbarSec;

    /**
     * Auto-hide task. It calls the animated hideControlBar.
     */
    Runnable timeoutRunnable = this::hideControlBar;

    /**
     * Scrolls the action stack whenever focus moves inside the browse frame, so the focused row
     * comes into view.
     */
    private BrowseFrameLayout.OnChildFocusListener browseFrameChildFocusListener =
            new BrowseFrameLayout.OnChildFocusListener() {
                @Override
                public void onRequestChildFocus(View child, View focused) {
                    scrollController();
                }

                @Override
                public boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
                    // Returning false leaves the first focus search inside the frame to the
                    // default behaviour.
                    return false;
                }
    };

    private Animation showAnimation, hideAnimation;

    private Animation fadeInAnimation, fadeOutAnimation;

    /**
     * The overlay only becomes VISIBLE when the fade-in ends. The seek bar then takes focus, so
     * Left and Right seek at once.
     */
    private Animation.AnimationListener fadeInListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            uiContainer.setVisibility(View.VISIBLE);
            seekBar.requestFocus();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    /**
     * When the fade-out ends the overlay is GONE and focus goes back to the root view, so keys no
     * longer land on hidden buttons.
     */
    private Animation.AnimationListener fadeOutListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            uiContainer.setVisibility(View.GONE);
            rootView.requestFocus();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    /**
     * Builds the presenter for the play type and registers this fragment with it before any view
     * exists. onCreateView relies on the presenter being ready by then.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        playType = getArguments() != null? getArguments().getInt("param_play_type"): 0;
        Animation scaleSmallAnimation = AnimationUtils.loadAnimation(requireActivity(), R.anim.scale_1_0);
        scaleSmallAnimation.setFillAfter(true);

        Animation scaleLargeAnimation = AnimationUtils.loadAnimation(requireActivity(), R.anim.scale_1_1);
        scaleLargeAnimation.setFillAfter(true);

        presenter = new PlaybackPresenterBuilder()
                .setType(playType)
                .build();

        presenter.onCreate(this);
    }

    /**
     * Inflates the player screen and wires it to the presenter. The order matters: onInitialize
     * must run before the player view and configuration are read, and configuration must be set
     * before populateActionContainer, because the option row is built from its supported options.
     * Each transport button sends Up focus to the seek bar.
     */
    @SuppressLint("RestrictedApi")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_contents_player, container, false);
        presenter.onInitialize(getArguments());

        playerViewContainer = rootView.findViewById(R.id.playback_controller_container);
        playerViewContainer.setVisibility(View.VISIBLE);
        // The presenter's player view fills this container. onControllerChanged replaces it when
        // the controller changes.
        playerViewContainer.addView(presenter.getPlayerView());

        configuration = presenter.getConfiguration();

        browseFrameContainer = rootView.findViewById(R.id.browse_frame);
        browseFrameContainer.setOnChildFocusListener(browseFrameChildFocusListener);

        uiContainer = rootView.findViewById(R.id.ui_container);

        actionContainer = rootView.findViewById(R.id.action_container);
        actionPaddingView = rootView.findViewById(R.id.action_top_view);

        populateActionContainer();

        loadingView = rootView.findViewById(R.id.loading_bar_container);

        currentPositionView = rootView.findViewById(R.id.current_time);
        durationView = rootView.findViewById(R.id.total_time);
        seekBar = rootView.findViewById(R.id.seek_bar);

        forwardContainer = rootView.findViewById(R.id.forward_container);
        forwardContainer.setNextFocusUpId(seekBar.getId());
        forwardContainer.setOnClickListener(this);

        rewindContainer = rootView.findViewById(R.id.rewind_container);
        rewindContainer.setNextFocusUpId(seekBar.getId());
        rewindContainer.setOnClickListener(this);

        nextContainer = rootView.findViewById(R.id.next_container);
        nextContainer.setNextFocusUpId(seekBar.getId());
        nextContainer.setOnClickListener(this);

        previousContainer = rootView.findViewById(R.id.previous_container);
        previousContainer.setNextFocusUpId(seekBar.getId());
        previousContainer.setOnClickListener(this);

        playPauseContainer = rootView.findViewById(R.id.play_pause_container);
        playPauseContainer.setNextFocusUpId(seekBar.getId());
        playPauseContainer.setOnClickListener(this);

        playbackNotificationLayout = rootView.findViewById(R.id.notification);

        titleView = rootView.findViewById(R.id.top_title_container);
        // The title's event hides the overlay with animation and then asks whether to exit.
        titleView.setTitleEventListener(() -> {
            hideControlBar();
            showExitDialog();
        });

        afrContainer = rootView.findViewById(R.id.icon_afr);

        RelativeLayout iconRootView = titleView.findViewById(R.id.common_title_icon_container);
        // Pressing Right on the title icon keeps focus there, and pressing Down moves to the seek
        // bar.
        iconRootView.setNextFocusRightId(iconRootView.getId());
        iconRootView.setNextFocusDownId(seekBar.getId());

        fadeInAnimation = AnimationUtils.loadAnimation(requireActivity(), R.anim.fade_in);
        fadeInAnimation.setAnimationListener(fadeInListener);

        fadeOutAnimation = AnimationUtils.loadAnimation(requireActivity(), R.anim.fade_out);
        fadeOutAnimation.setAnimationListener(fadeOutListener);

        showAnimation = AnimationUtils.loadAnimation(requireActivity(), R.anim.show_player_control_bar);
        hideAnimation = AnimationUtils.loadAnimation(requireActivity(), R.anim.hide_player_control_bar);

        playlistTitle = rootView.findViewById(R.id.episode_title);
        playlistGridView = rootView.findViewById(R.id.episode_gridview);
        playlistGridView.setHorizontalSpacing(getResources().getDimensionPixelOffset(R.dimen.vod_player_episode_list_item_horizontal_spacing));

        playlistAdapter = new PlaylistAdapter(presenter);
        // Clicking a playlist item starts playback at its position. Moving the selection only
        // tells the presenter which item has focus.
        playlistAdapter.setOnItemClickListener((position, item) -> presenter.onPlayByIndex(position));

        playlistGridView.setAdapter(playlistAdapter);
        playlistGridView.setOnChildSelectedListener((parent, view, position, id) -> presenter.onPlaylistFocusChanged(position));
        // An old index of -1 means there is no earlier item to redraw.
        updateNowPlaying(-1, presenter.getCurrentPlayIndex());

        // A missing playlist, or one with zero or one item, hides the playlist title and row. Two
        // episodes or more show them.
        int visibleValue = View.GONE;
        if (presenter.hasPlaylist() && presenter.getPlaylistSize() > 1) {
            visibleValue = View.VISIBLE;
        }

        playlistTitle.setVisibility(visibleValue);
        playlistGridView.setVisibility(visibleValue);
        return rootView;
    }

    /**
     * Reads the OSD timeout before starting the presenter, so the first showControlBar uses the
     * current preference.
     */
    @Override
    public void onStart() {
        super.onStart();
        mTimeoutHideControllbarSec = PrefManager.getOsdTimeoutSec();
        presenter.onStart();
    }

    /**
     * Any open dialog is dismissed when the fragment pauses, and the tracked field is cleared.
     */
    @Override
    public void onPause() {
        super.onPause();
        hideDialog();
    }

    @Override
    public void onStop() {
        super.onStop();
        presenter.onStop();
    }

    /**
     * Pending auto-hide posts are removed before the presenter releases its player, so the timeout
     * cannot touch views after they are torn down.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        handler.removeCallbacksAndMessages(null);
        presenter.onRelease();
    }

    /**
     * The presenter and handler are dropped only after the presenter's own onDestroy has run.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        presenter.onDestroy();
        presenter = null;
        handler = null;
    }

    /**
     * Hands the AFR code the image views held by the stream info icon: this one and the frame-rate
     * view below.
     */
    @Override
    public ImageView getAfrIconView() {
        return afrContainer.getImageView();
    }

    @Override
    public ImageView getAfrFrameRateIconView() {
        return afrContainer.getImageViewFrameRate();
    }

    /**
     * Frame rate as the presenter reports it, used by the AFR side through FrameRateGetter.
     */
    @Override
    public double getFrameRate() {
        return presenter.getFrameRate();
    }

    public void onFrameRendererEnabled(boolean enabled) {
        presenter.onFrameRendererEnabled(enabled);
    }

    /**
     * Opens the text track list, the same list the Subtitles option shows.
     */
    @Override
    public void showTextTrack() {
        showTracks(TRACK_TYPE_TEXT);
    }

    @Override
    public void onSubtitleDownloaded(String filePath) {
        presenter.onSubtitleDownloaded(filePath);
    }

    /**
     * Normal speed (1) shows nothing. Other speeds show the fast-forward or rewind icon with a
     * speed label, for example 0.5 gives x0.5 and 4.0 gives x4.
     */
    @Override
    public void onFastPlaybackStarted(int action, float speed) {
        if (speed == 1) {
            return;
        }
        playbackNotificationLayout.startNotification(getFastActionDrawable(action), speedToString(speed));
    }

    /**
     * The button shows the pause icon while playing and the play icon while paused.
     */
    @Override
    public void onPlayingStatusChanged(boolean isPlaying) {
        final ImageView playPauseIcon = playPauseContainer.findViewById(R.id.play_pause_icon);
        playPauseIcon.setImageResource(isPlaying ? R.drawable.ic_pause : R.drawable.ic_play);
    }

    /**
     * The values are milliseconds. They go straight into the seek bar as int progress, buffered
     * progress and max, and both labels are formatted with formatTimeSignature.
     */
    @Override
    public void onPositionUpdated(long position, long bufferedPosition, long duration) {
        seekBar.setProgress((int) position);
        seekBar.setSecondaryProgress((int) bufferedPosition);
        seekBar.setMax((int) duration);
        currentPositionView.setText(formatTimeSignature(position));
        durationView.setText(formatTimeSignature(duration));
    }

    /**
     * The interval arrives in milliseconds and is shown as whole seconds: 30000 shows 30, and 1500
     * shows 1.
     */
    @Override
    public void onJumpIntervalPerformed(int action, long interval) {
        Clog.d(TAG, "** onJumpIntervalPerformed: " + PlaybackController.parsePlaybackDirectionToString(action)
                + " interval: " + interval + " **");
        playbackNotificationLayout.startNotification(getJumpActionBitmap(action),
                Long.toString(interval / 1000L));
    }

    /**
     * The loading view's visibility is only set when it actually changes.
     */
    @Override
    public void onLoading(boolean isLoading) {
        final int visibleValue = isLoading ? View.VISIBLE : View.GONE;
        if (visibleValue != loadingView.getVisibility()) {
            loadingView.setVisibility(visibleValue);
        }
    }

    /**
     * Single-title layout: VOD spacer height, EPG header hidden, and the name as the only title
     * text.
     */
    @Override
    public void onMetadataUpdated(String name) {
        Log.d(TAG, "onMetadataUpdated " + " vodName: " + name);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) actionPaddingView.getLayoutParams();
        params.height = getResources().getDimensionPixelSize(R.dimen.vod_player_control_vod_empty_view_height);
        actionPaddingView.setLayoutParams(params);
        epgContainer.setVisibility(View.GONE);
        titleView.showTitle(false);
        titleView.setTitleText(name);
    }

    /**
     * Series layout. The title reads the season, the episode number and an optional episode name,
     * the second title line shows the series name, and the season name labels the playlist. An
     * empty season name becomes the season string plus 1. For example, season "S2", episode 3 and
     * name "Pilot" give "S2 - 3 (Pilot)"; with no episode name the title is "S2 - 3".
     */
    @Override
    public void onMetadataUpdated(String vodName, String seasonsName, int episodeNumber, String episodeName) {
        Log.d(TAG, "onMetadataUpdated " +
                " vodName: " + vodName +
                " seasonName: " + seasonsName +
                " episodeNumber: " + episodeNumber +
                " episodeName: " + episodeName);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) actionPaddingView.getLayoutParams();
        params.height = getResources().getDimensionPixelSize(R.dimen.vod_player_control_vod_empty_view_height);
        actionPaddingView.setLayoutParams(params);
        epgContainer.setVisibility(View.GONE);
        titleView.showTitle(true);
        if (TextUtils.isEmpty(seasonsName)) {
            seasonsName = getString(R.string.vod_player_online_subtitle_season) + " " + 1;
        }
        StringBuilder episodeBuilder = new StringBuilder();
        episodeBuilder.append(seasonsName);
        episodeBuilder.append(" - ");
        episodeBuilder.append(episodeNumber);

        if (!TextUtils.isEmpty(episodeName)) {
            episodeBuilder.append(" (");
            episodeBuilder.append(episodeName);
            episodeBuilder.append(")");
        }
        playlistTitle.setText(seasonsName);
        titleView.setTitleText(episodeBuilder.toString());
        titleView.setTitleText2(vodName);
    }

    /**
     * Channel layout: EPG spacer height, EPG header shown and the top title hidden. Glide loads
     * the logo with a cross-fade and shows the TV icon on error. The header reads number and name,
     * for example "5. News", with the program name below, and the playlist is labelled as the
     * program list.
     */
    @Override
    public void onMetadataUpdated(String epgName, String channelNum, String channelName, String imageUrl) {
        Log.d(TAG, "onMetadataUpdated " + " epgName: " + epgName + " channelNum: " + channelNum + " channelName: " + channelName);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) actionPaddingView.getLayoutParams();
        params.height = getResources().getDimensionPixelSize(R.dimen.vod_player_control_epg_empty_view_height);
        actionPaddingView.setLayoutParams(params);
        epgContainer.setVisibility(View.VISIBLE);
        titleView.hideTitle(true);
        final ImageView epgImg = epgContainer.findViewById(R.id.epg_img);
        final TextView channelTitle = epgContainer.findViewById(R.id.epg_channel_title);
        final TextView epgTitle = epgContainer.findViewById(R.id.epg_vod_title);

        RequestBuilder<Drawable> requestBuilder = Glide.with(requireActivity())
                .load(imageUrl)
                .transition(DrawableTransitionOptions.withCrossFade())
                .error(R.drawable.live_icon_tv);

        requestBuilder.into(epgImg);
        channelTitle.setText(channelNum + ". " + channelName);
        epgTitle.setText(epgName);
        playlistTitle.setText(R.string.program);
    }

    /**
     * Chooses the dialog from the reason and the playlist. Reason 1927 shows the VOD error dialog,
     * and 1928 leaves at once with a result. Otherwise a null or empty list, or a failure on the
     * last item, shows the VOD error dialog, and a failure on any earlier item shows the playlist
     * error dialog. For example, with five items index 4 gives the VOD dialog and index 2 the
     * playlist dialog.
     */
    @Override
    public void onErrorOccurred(int reason, PlaybackMaterial material) {
        Log.d(TAG, "** onErrorOccurred reason: " + PlaybackControllerException.parseErrorReasonToString(reason));
        ArrayList list = material.list;
        int playIndex = material.playIndex;

        if (reason == 1927) {
            showVodErrorDialog();
        } else if (reason == 1928) {
            finishWithResult();
        } else if (null == list) {
            showVodErrorDialog();
        } else if (list.isEmpty()) {
            showVodErrorDialog();
        } else if (playIndex >= list.size() - 1) {
            showVodErrorDialog();
        } else {
            showPlaylistErrorDialog();
        }
    }

    /**
     * Clears the container and puts the new controller's player view in place of the old one.
     */
    @Override
    public void onControllerChanged(PlaybackController replacement) {
        playerViewContainer.removeAllViews();
        playerViewContainer.addView(replacement.getPlayerView());
    }

    /**
     * A positive rate starts AFR with that rate; zero or below starts it with no rate. The host
     * activity must be an AfrActivity.
     */
    @Override
    public void onAutoFrameRatePrepared(double frameRate) {
        Clog.r(TAG, "onAutoFrameRatePrepared: " + frameRate + "hz");
        if (frameRate > 0) {
            ((AfrActivity) requireActivity()).startAfr(frameRate);
        } else {
            ((AfrActivity) requireActivity()).startAfr();
        }
    }

    /**
     * Maps the page number to its first episode index through the series data, then lets the
     * adapter place the page's items from that index. For example, if page 2 starts at episode 20,
     * the items fill from index 20.
     */
    @Override
    public void onPlaylistUpdated(int pageNum, ArrayList playlist) {
        int startIndex = VodManager.get().mStkSeriesData.getFirstEpisodeIndex(pageNum);

        playlistAdapter.replace(startIndex, playlist);
    }

    /**
     * Moves the now-playing marker from the old item to the new one.
     */
    @Override
    public void onPlayIndexChanged(int oldIndex, int newIndex) {
        updateNowPlaying(oldIndex, newIndex);
    }

    @Override
    public Context getViewContext() {
        return requireContext();
    }

    @Override
    public void onFinishPlayer() {
        finishWithResult();
    }

    @Override
    public void onAuthenticationFinished(String username, String password) {

    }

    /**
     * Dismisses the tracked dialog first, then tracks the new one. Every dialog passed in must be
     * a BaseDialog, because blur is turned off through that type. A CommonDialog gets the listener
     * that clears the field on dismiss and is shown through its own method; any other dialog is
     * shown with DialogFragment.show under the given tag.
     */
    @Override
    public void showDialog(DialogFragment dialog, String tag) {
        hideDialog();
        this.dialog = dialog;

        FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();

        ((BaseDialog) this.dialog).disableBlur();

        if (this.dialog instanceof CommonDialog) {
            CommonDialog commonDialog = (CommonDialog) this.dialog;
            commonDialog.setOnDismissListener(onButtonDialogDismissListener);
            commonDialog.showDialog(fragmentManager, tag, requireActivity());
        } else if (this.dialog != null) {
            this.dialog.show(fragmentManager, tag);
        }
    }

    /**
     * Dismisses and forgets the tracked dialog. When no dialog is open it does nothing.
     */
    @Override
    public void hideDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public ViewGroup getPlayerViewContainer() {
        return playerViewContainer;
    }

    /**
     * Clears the tracked dialog when a CommonDialog closes, so later showDialog calls and Info key
     * checks see that no dialog is open.
     */
    protected DialogInterface.OnDismissListener onButtonDialogDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            ContentsPlaybackFragment.this.dialog = null;
        }
    };

    /**
     * Same reset, handed to the info dialog.
     */
    protected DialogInterface.OnDismissListener onDialogDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            ContentsPlaybackFragment.this.dialog = null;
        }
    };

    /**
     * Builds the track-restricted dialog with a dismiss listener that clears the tracked dialog,
     * then shows it through showDialog.
     */
    @Override
    public void onTrackRestricted(String mimeType) {
        Clog.d(TAG, "onTrackRestricted - mimeType: " + mimeType
                + ", ask: " + PrefManager.getInstance().isAskSwCodecEnabled());

        BaseDialog dialog = new TrackRestrictedDialog(getActivity());
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                ContentsPlaybackFragment.this.dialog = null;
            }
        });
        showDialog(dialog, TRACK_RESTRICTED_TAG);
    }

    /**
     * Builds the list for one track type and shows it, returning early when the controller's
     * tracks are not ready yet. Clicking the online subtitle row starts the online search.
     * Clicking any other row applies that track, and a failed apply shows a toast with the track's
     * name.
     */
    private void showTracks(int list) {
        final PlaybackController controller = presenter.getPlaybackController();
        if (!controller.isTrackReady()) {
            Clog.r(TAG, "show track failed cause by track not ready yet");
            return;
        }
        // The controller's current track decides which row starts selected.
        final List<Track> tracks = controller.getTracks(list);
        final Track currentTrack = controller.getCurrentTrack(list);
        final List<Track> data = new ArrayList<>();
        final int activated = populateTrack(list, data, tracks, currentTrack);

        BaseListDialogWrapper.OnListDialogEventListener<Track> listener = new BaseListDialogWrapper.OnListDialogEventListener<Track>() {

            @Override
            public void onItemClicked(Track item, int position) {

                // 1926 marks the online subtitle search entry
                if (item.getUsage() == 1926) {
                    presenter.onOnlineSubtitleStart();
                } else {
                    boolean result = presenter.onApplyTrack(item);

                    if (!result) {
                        Toast.makeText(ContentsPlaybackFragment.this.requireContext(), "Failed to change " + item.getName(), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onButtonClicked(int viewId) {

            }
        };

        TrackDialogWrapper dialogWrapper = new TrackDialogWrapper(requireContext(), listener);
        DialogFragment dialog = dialogWrapper.build(data, activated);
        showDialog(dialog, LIST_DIALOG_TAG);
    }

    /**
     * Fills dest in display order and returns the row matching the current track. An Off row comes
     * first when the type can be turned off; otherwise a None row comes first when there are no
     * tracks. Then each source track follows with its inferred name, and for text with online
     * subtitles the search row comes last. The index is the first row whose format id equals the
     * current one: 0 with no current track, and dest's size when nothing matches. For example Off,
     * A, B with B current returns 2.
     */
    private int populateTrack(int list, List<Track> dest, List<Track> source, Track current) {
        if (presenter.isTrackOffSupported(list)) {
            dest.add(Track.createOffTrack(list, getResources()));
        } else if (source == null || source.isEmpty()) {
            dest.add(Track.createNoneTrack(list, getResources()));
        }

        if (source != null) {
            for (Track track : source) {
                // A new Track is built from each source track, with the presenter's inferred name
                // as its name.
                Track populatedTrack = new Track.Builder()
                        .clone(track)
                        .setName(presenter.inferTrackName(track))
                        .build();

                dest.add(populatedTrack);
            }
        }

        if (list == TRACK_TYPE_TEXT && presenter.isOnlineSubtitleSupported()) {
            dest.add(Track.createOnlineSubtitleTrack(list, getResources()));
        }

        int activated = 0;
        if (current != null) {
            for (Track track : dest) {
                if (Objects.equals(track.getFormatId(), current.getFormatId())) {
                    break;
                }
                activated++;
            }
        }
        return activated;
    }

    /**
     * Row 0 is fit and row 1 is fill. The choice is saved to "pref_live_video_format", 2 for row 0
     * and 0 otherwise, and then applied to the player. The dialog opens on row 0 when the current
     * mode is fit, otherwise on row 1.
     */
    private void showAspectRatioDialog() {
        BaseListDialogWrapper.OnListDialogEventListener<String> listener = new BaseListDialogWrapper.OnListDialogEventListener<String>() {
            @Override
            public void onItemClicked(String item, int position) {
                PrefManager.getInstance().putInt("pref_live_video_format", position == 0 ? 2 : 0);
                presenter.onApplyAspectRatio(position == 0 ? AspectRatioFrameLayout.RESIZE_MODE_FIT : AspectRatioFrameLayout.RESIZE_MODE_FILL);
            }

            @Override
            public void onButtonClicked(int viewId) {

            }
        };

        FeedbackDialogWrapper dialogWrapper = new FeedbackDialogWrapper(requireContext(), listener);

        List<String> aspectRatios = Arrays.asList(getResources().getStringArray(R.array.vod_option_aspect_ratio));

        int activated = presenter.getAspectRatioMode() == AspectRatioFrameLayout.RESIZE_MODE_FIT ? 0 : 1;

        DialogFragment dialog = dialogWrapper.build(aspectRatios, activated);
        showDialog(dialog, LIST_DIALOG_TAG);
    }

    /**
     * Lists every JumpInterval value and opens on the current interval's id as the selected row,
     * so ids line up with the order of values(). Choosing one applies it and closes the dialog.
     */
    private void showJumpIntervalDialog() {
        BaseListDialogWrapper.OnListDialogEventListener<BasePlaybackPresenter.JumpInterval> listener = new BaseListDialogWrapper.OnListDialogEventListener<BasePlaybackPresenter.JumpInterval>() {
            @Override
            public void onItemClicked(BasePlaybackPresenter.JumpInterval item, int position) {
                presenter.onApplyJumpInterval(item);
                hideDialog();
            }

            @Override
            public void onButtonClicked(int viewId) {

            }
        };
        JumpIntervalDialogWrapper dialogWrapper = new JumpIntervalDialogWrapper(requireContext(), listener);
        List<BasePlaybackPresenter.JumpInterval> options = Arrays.asList(BasePlaybackPresenter.JumpInterval.values());
        DialogFragment dialog = dialogWrapper.build(options, presenter.getCurrentJumpInterval().id);
        showDialog(dialog, LIST_DIALOG_TAG);
    }

    /**
     * Sends the chosen row's position as feedback, shows a toast with the complaint message or
     * "Send Fail" depending on the result, then closes the dialog. Row 0 starts selected.
     */
    private void showFeedbackDialog() {
        BaseListDialogWrapper.OnListDialogEventListener<String> listener = new BaseListDialogWrapper.OnListDialogEventListener<String>() {
            @Override
            public void onItemClicked(String item, int position) {
                boolean result = presenter.onFeedback(position);
                String message = result ? getString(R.string.complain_msg) : "Send Fail";
                MolUtils.showToast(ContentsPlaybackFragment.this.requireActivity(), message, Toast.LENGTH_SHORT);
                hideDialog();
            }

            @Override
            public void onButtonClicked(int viewId) {

            }
        };

        FeedbackDialogWrapper dialogWrapper = new FeedbackDialogWrapper(requireContext(), listener);
        List<String> options = Arrays.asList(getResources().getStringArray(R.array.vod_option_feedback_menu));
        DialogFragment dialog = dialogWrapper.build(options, 0);
        showDialog(dialog, LIST_DIALOG_TAG);
    }

    /**
     * Gathers the poster, title, description, audio and video track names, frame rate, resolution,
     * aspect ratio, bitrate and controller name, and shows them in the info dialog. That dialog
     * clears the tracked dialog when dismissed.
     */
    private void showInfoDialog() {
        final String posterUrl = presenter.getCurrentPosterUrl();
        final String title = presenter.getCurrentTitle();
        final String audioCodec = presenter.inferTrackName(presenter.getPlaybackController().getCurrentTrack(TRACK_TYPE_AUDIO));
        final String frameRate = Double.toString(presenter.getPlaybackController().getFrameRate());
        final String videoCodec = presenter.inferTrackName(presenter.getPlaybackController().getCurrentTrack(TRACK_TYPE_VIDEO));
        final String resolution = getResolutionToString(presenter.getPlaybackController().getResolution());
        final String ratio = getAspectRatioToString(presenter.getPlaybackController().getAspectRatio());
        final String bitrate = Long.toString(presenter.getPlaybackController().getBitrate());
        final String overview = presenter.getCurrentDescription();
        final String controllerName = getResources().getString(presenter.getControllerAliasResId());

        VodPlayerInfoDialog dialog = VodPlayerInfoDialog.newVodPlayerDialog(
                posterUrl, title, overview, audioCodec, frameRate, videoCodec,
                resolution, ratio, bitrate, controllerName, onDialogDismissListener);

        showDialog(dialog, VOD_PLAYER_INFO_DIALOG_TAG);
    }

    /**
     * Offers the item after the current one: the main title joined to the next item's title, with
     * the next item's poster. Button 924 plays the next item, 925 leaves with a result, and every
     * button closes the dialog.
     */
    private void showNextPlayDialog() {
        NextPlayDialogWrapper dialogWrapper = new NextPlayDialogWrapper(requireContext(), viewId -> {
            switch (viewId) {
                case 924:
                    presenter.onNext();
                    break;
                case 925:
                    finishWithResult();
                    break;
                default:
                    break;
            }
            hideDialog();
        });

        String replacedTitle = presenter.getMainTitle() + " - " + presenter.getTitleByIndex(presenter.getCurrentPlayIndex() + 1);
        String posterUrl = presenter.getPosterUrlByIndex(presenter.getCurrentPlayIndex() + 1);

        DialogFragment dialog = dialogWrapper.build(replacedTitle, posterUrl);
        showDialog(dialog, "VodNextPlayDialog");
    }

    /**
     * Button 924 calls onPlayWithHistory with 0 and button 925 with 1. The second argument is true
     * unless "don't ask again" is ticked. The dialog is built from the stored position cast to
     * int.
     */
    @Override
    public void showResumePlaybackDialog(BasePlaybackPresenter.HistoryInfo data, boolean needToFinish) {
        ResumePlaybackDialogWrapper dialogWrapper = new ResumePlaybackDialogWrapper(requireContext(), (viewId, isDontAskAgain) -> {
            switch (viewId) {
                case 924:
                    presenter.onPlayWithHistory(0, !isDontAskAgain, data);
                    break;
                case 925:
                    presenter.onPlayWithHistory(1, !isDontAskAgain, data);
                    break;
                default:
                    break;
            }
            hideDialog();
        });
        BaseDialog dialog = dialogWrapper.build((int) data.currentPosition);

        // On Back release the player closes when needToFinish is set. Returning false still lets
        // the dialog handle Back itself.
        dialog.setOnKeyListener((dialogInterface, keyCode, event) -> {
            if ((event.getAction() != KeyEvent.ACTION_UP) || (event.getKeyCode() != KeyEvent.KEYCODE_BACK)) {
                return false;
            }
            if (needToFinish) {
                finishWithResult();
            }
            return false;
        });
        showDialog(dialog, RESUME_PLAYBACK_TAG);
    }

    /**
     * onPreExit runs for every button. Only 924 then ends the activity, and the dialog closes
     * either way.
     */
    private void showExitDialog() {
        ExitDialogWrapper dialogWrapper = new ExitDialogWrapper(requireContext(), viewId -> {
            presenter.onPreExit();
            switch (viewId) {
                case 924:
                    finishWithResult();
                    break;
                default:
                    break;
            }
            hideDialog();
        });
        DialogFragment dialog = dialogWrapper.build();

        showDialog(dialog, RESUME_PLAYBACK_TAG);
    }

    /**
     * Button 924 moves to the next item and 925 leaves with a result; every button closes the
     * dialog.
     */
    private void showPlaylistErrorDialog() {
        PlaylistErrorDialogWrapper dialogWrapper = new PlaylistErrorDialogWrapper(requireContext(), viewId -> {
            switch (viewId) {
                case 924:
                    presenter.onNext();
                    break;
                case 925:
                    finishWithResult();
                    break;
            }
            hideDialog();
        });
        DialogFragment dialog = dialogWrapper.buildErrorDialog();

        showDialog(dialog, RESUME_PLAYBACK_TAG);
    }

    /**
     * Only button 925 leaves the player. Any other button just closes the dialog.
     */
    private void showVodErrorDialog() {
        VodErrorDialogWrapper dialogWrapper = new VodErrorDialogWrapper(requireContext(), viewId -> {
            switch (viewId) {
                case 925:
                    finishWithResult();
                    break;
                default:
                    break;
            }
            hideDialog();
        });

        DialogFragment dialog = dialogWrapper.buildErrorDialog();
        showDialog(dialog, ERROR_DIALOG_TAG);
    }

    /**
     * Restarts the auto-hide timer on every call, so each qualifying key keeps the overlay up for
     * the full timeout; for example, a 5 s setting gives a 5000 ms delay. It returns early when
     * the overlay is already visible or the fade-in is still running, since the overlay only turns
     * VISIBLE when the fade ends.
     */
    @Override
    public void showControlBar() {
        handler.removeCallbacks(timeoutRunnable);
        if (mTimeoutHideControllbarSec > 0) {
            handler.postDelayed(timeoutRunnable, mTimeoutHideControllbarSec * 1000L);
        }
        if (uiContainer.getVisibility() == View.VISIBLE) {
            return;
        }

        if (fadeInAnimation.hasStarted() && !fadeInAnimation.hasEnded()) {
            return;
        }

        uiContainer.startAnimation(fadeInAnimation);
        actionContainer.startAnimation(showAnimation);
    }

    @Override
    public void hideControlBar() {
        hideControlBar(true);
    }

    /**
     * Cancels the auto-hide first. Nothing else happens when the overlay is already GONE or a
     * fade-out is running. Without animation the overlay hides and the root takes focus at once;
     * showOption uses this before it opens a dialog.
     */
    public void hideControlBar(boolean animation) {
        handler.removeCallbacks(timeoutRunnable);
        if (uiContainer.getVisibility() == View.GONE) {
            return;
        }

        if (fadeOutAnimation.hasStarted() && !fadeOutAnimation.hasEnded()) {
            return;
        }

        if (animation) {
            uiContainer.startAnimation(fadeOutAnimation);
            actionContainer.startAnimation(hideAnimation);
        } else {
            uiContainer.setVisibility(View.GONE);
            rootView.requestFocus();
        }
    }

    @Override
    public void showVodNextPlayDialog() {
        showNextPlayDialog();
    }

    /**
     * Option buttons open their dialog through showOption, while next, previous and play/pause go
     * to the presenter. Rewind and forward buttons reach the default case here, because
     * handleEnterKeyEvent handles Enter on them.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.jump_interval_container:
                showOption(BasePlaybackPresenter.Options.JUMP_INTERVAL);
                break;
            case R.id.aspectratio_container:
                showOption(BasePlaybackPresenter.Options.ASPECT_RATIO);
                break;
            case R.id.audiotrack_container:
                showOption(BasePlaybackPresenter.Options.AUDIO_TRACK);
                break;
            case R.id.subtitles_container:
                showOption(BasePlaybackPresenter.Options.SUBTITLE);
                break;
            case R.id.subtitle_encoding_container:
                showOption(BasePlaybackPresenter.Options.SUBTITLE_ENCODING);
                break;
            case R.id.info_container:
                showOption(BasePlaybackPresenter.Options.INFO);
                break;
            case R.id.feedback_container:
                showOption(BasePlaybackPresenter.Options.FEEDBACK);
                break;
            case R.id.next_container:
                presenter.onNext();
                break;
            case R.id.previous_container:
                presenter.onPrevious();
                break;
            case R.id.play_pause_container:
                togglePlayPause();
                break;
            default:
                break;
        }
    }

    /**
     * Keys listed in needToControlBar first show or extend the overlay, on both press and release.
     * Each key then goes to its handler. The return value tells the activity whether the key was
     * consumed, and unknown keys return false.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (needToControlBar(event)) {
            showControlBar();
        }
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_F6:
                return handleSleepKeyEvent(event);
            case KeyEvent.KEYCODE_MEDIA_RECORD:
                return handleRecordKeyEvent(event);
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                return handleEnterKeyEvent(event);
            // key code -4 is handled as a stop key as well
            case -4:
            case KeyEvent.KEYCODE_MEDIA_STOP:
                return handleStopKeyEvent(event);
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                return handlePlayKeyEvent(event);
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                return handlePauseKeyEvent(event);
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                return handleNextKeyEvent(event);
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                return handlePrevKeyEvent(event);
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                return handleFastForwardKeyEvent(event);
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                return handleFastBackKeyEvent(event);
            case KeyEvent.KEYCODE_INFO:
                return handleInfoKeyEvent(event);
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return handleRightKeyEvent(event);
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return handleLeftKeyEvent(event);
            case KeyEvent.KEYCODE_BACK:
                return handleBackKeyEvent(event);
            default:
                return false;
        }
    }

    /**
     * Record is consumed and does nothing.
     */
    private boolean handleRecordKeyEvent(KeyEvent event) {
        return true;
    }

    /**
     * With a fast forward or fast rewind action configured, Enter on the seek buttons acts on
     * release and starts fast playback. Without one, it acts on press and jumps by the interval.
     * Enter anywhere else is not consumed, so the focused view gets its normal click.
     */
    private boolean handleEnterKeyEvent(KeyEvent event) {
        boolean forwardAction = configuration.hasAction(BasePlaybackPresenter.Actions.FAST_FORWARD)
                || configuration.hasAction(BasePlaybackPresenter.Actions.FAST_REWIND);
        boolean consumed = false;
        // with fast actions the key is handled on release, otherwise on press
        int expectedAction = forwardAction ? KeyEvent.ACTION_UP : KeyEvent.ACTION_DOWN;
        if (expectedAction == event.getAction()) {
            if (forwardContainer.hasFocus()) {
                forwardAction = expectedAction != KeyEvent.ACTION_DOWN;
                if (forwardAction) {
                    presenter.onFastForward();
                } else {
                    presenter.onForward();
                }
                consumed = true;
            } else if (rewindContainer.hasFocus()) {
                forwardAction = expectedAction != KeyEvent.ACTION_DOWN;
                if (forwardAction) {
                    presenter.onFastRewind();
                } else {
                    presenter.onRewind();
                }
                consumed = true;
            }
        }
        return consumed;
    }

    /**
     * Works only when the configuration lists the INFO option. It opens the info dialog on press,
     * and only while no dialog is tracked.
     */
    private boolean handleInfoKeyEvent(KeyEvent event) {
        if (!configuration.hasOption(BasePlaybackPresenter.Options.INFO)) {
            Clog.r(TAG, "this player INFO does not supported");
            return false;
        }

        if (event.getAction() == KeyEvent.ACTION_DOWN && dialog == null) {
            showInfoDialog();
            return true;
        }
        return false;
    }

    /**
     * F6 steps or shows the sleep timer on press.
     */
    private boolean handleSleepKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            sleep();
            return true;
        }
        return false;
    }

    /**
     * Stop keys are consumed on both press and release, but only the press opens the exit dialog.
     */
    private boolean handleStopKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            showExitDialog();
        }
        return true;
    }

    /**
     * Play and Play/Pause both toggle playback on press.
     */
    private boolean handlePlayKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            presenter.onTogglePlayPause();
        }
        return true;
    }

    private boolean handlePauseKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            togglePlayPause();
        }
        return true;
    }

    private boolean handleNextKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            presenter.onNext();
        }
        return true;
    }

    private boolean handlePrevKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            presenter.onPrevious();
        }
        return true;
    }

    /**
     * The media fast-forward and rewind keys jump by the interval on press; they do not start fast
     * playback.
     */
    private boolean handleFastForwardKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            presenter.onForward();
        }
        return true;
    }

    private boolean handleFastBackKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            presenter.onRewind();
        }
        return true;
    }

    /**
     * Right seeks forward only on press while the seek bar has focus. Otherwise the key is not
     * consumed and focus moves as usual; Left below works the same way.
     */
    private boolean handleRightKeyEvent(KeyEvent event) {
        final boolean onSeekBar = event.getAction() == KeyEvent.ACTION_DOWN
                && seekBar.hasFocus();
        if (onSeekBar) {
            presenter.onForward();
        }
        return onSeekBar;
    }

    private boolean handleLeftKeyEvent(KeyEvent event) {
        final boolean onSeekBar = event.getAction() == KeyEvent.ACTION_DOWN
                && seekBar.hasFocus();
        if (onSeekBar) {
            presenter.onRewind();
        }
        return onSeekBar;
    }

    /**
     * Back on press hides a visible overlay, or opens the exit dialog when the overlay is hidden.
     * Release is not consumed.
     */
    private boolean handleBackKeyEvent(@NonNull KeyEvent event) {
        final boolean consumed = event.getAction() == KeyEvent.ACTION_DOWN;
        if (consumed) {
            if (uiContainer.getVisibility() == View.VISIBLE) {
                hideControlBar();
            } else {
                showExitDialog();
            }
        }
        return consumed;
    }

    private void togglePlayPause() {
        presenter.onTogglePlayPause();
    }

    /**
     * Selects the new index in the row, marks it as now playing, and redraws the old and new items
     * so the marker moves.
     */
    @SuppressLint("RestrictedApi")
    private void updateNowPlaying(int oldIndex, int newIndex) {
        playlistGridView.setSelectedPosition(newIndex);
        playlistAdapter.setNowPlayingPosition(newIndex);

        if (-1 != oldIndex) {
            playlistAdapter.notifyItemChanged(oldIndex);
        }

        playlistAdapter.notifyItemChanged(newIndex);
    }

    /**
     * Hides the overlay without animation and dismisses any dialog before opening the chosen
     * dialog.
     */
    private void showOption(BasePlaybackPresenter.Options option) {
        hideControlBar(false);
        hideDialog();

        switch (option) {
            case JUMP_INTERVAL:
                showJumpIntervalDialog();
                break;
            case AUDIO_TRACK:
                showTracks(TRACK_TYPE_AUDIO);
                break;
            case SUBTITLE:
                showTracks(TRACK_TYPE_TEXT);
                break;
            case ASPECT_RATIO:
                showAspectRatioDialog();
                break;
            case INFO:
                showInfoDialog();
                break;
            case FEEDBACK:
                showFeedbackDialog();
                break;
            default:
                break;
        }
    }

    /**
     * Media transport keys, Enter and the four D-pad directions bring up the overlay. Back, Info,
     * Stop, F6 and all other keys do not.
     */
    private boolean needToControlBar(@NonNull KeyEvent event) {
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return true;
            default:
                return false;
        }
    }

    /**
     * First press, or a press more than 5 s after the stored update time: the time is stored and
     * the remaining minutes are only shown, or "Off" if the timer has passed. A press within 5 s
     * steps the timer: whole remaining minutes are rounded down to a multiple of ten, then 10 is
     * added and the result wraps at 130. For example, 37 min gives 40 and 125 min gives 130 % 130
     * = 0, which turns the timer off. Under 10 min, or no time left, gives 10.
     */
    private void sleep() {
        AlarmManager alarmManager = AlarmManager.getInstance();
        long startTime = alarmManager.getUpdateSleepTime();
        long currentTime = System.currentTimeMillis();
        long endTime = alarmManager.getSleepTime();

        // A press counts as a step only when an update time is stored and the press comes within
        // 5000 ms of it.
        boolean isValidSleepStart = startTime != 0 && currentTime <= startTime + 5000;
        long sleepMinute = 0;

        if (isValidSleepStart) {
            long sleepRemainTime = endTime - currentTime;
            // Whole minutes left, rounded down: 37.9 minutes gives 37.
            long sleepRemainMinute = sleepRemainTime / 60000;

            if (sleepRemainTime > 0 && sleepRemainMinute >= 10) {
                sleepMinute = sleepRemainMinute - (sleepRemainMinute % 10) + 10;
                sleepMinute %= 130;
            } else {
                sleepMinute = 10;
            }
            // Stores the chosen minutes plus one minute, in milliseconds; for example, 40 gives
            // 2,460,000. A result of 0 stores -1 instead.
            alarmManager.setSleepTime(sleepMinute > 0 ? sleepMinute * 60_000 + 60_000 : -1);
        } else {
            // Outside the window the press only restarts the window and reports the minutes left,
            // or 0 when the time has passed.
            alarmManager.updateSleepTime(currentTime);
            long sleepRemainTime = endTime - currentTime;

            if (sleepRemainTime > 0) {
                sleepMinute = sleepRemainTime / 60000;
            }
        }

        String msg;

        if (sleepMinute > 0) {
            msg = "Sleep : " + sleepMinute + " Min ";
        } else {
            msg = "Sleep : Off";
        }
        MolUtils.showToast(requireActivity(), msg, Toast.LENGTH_LONG);
    }

    /**
     * Splits milliseconds into hours, minutes and seconds: 3725000 gives 01:02:05. Zero or
     * negative input gives 00:00:00.
     */
    private String formatTimeSignature(long millis) {
        String timeString = "00:00:00";
        if (millis > 0) {
            timeString = String.format(Locale.US, "%02d:%02d:%02d",
                    TimeUnit.MILLISECONDS.toHours(millis),
                    TimeUnit.MILLISECONDS.toMinutes(millis) -
                            TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
                    TimeUnit.MILLISECONDS.toSeconds(millis) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));
        }
        return timeString;
    }

    /**
     * Action 924 gets the fast-forward icon and any other action the rewind icon.
     */
    private Drawable getFastActionDrawable(int action) {
        final Resources.Theme theme = requireContext().getTheme();
        Drawable result;
        if (action == 924) {
            result = getResources().getDrawable(R.drawable.ic_fast_forward, theme);
        } else {
            result = getResources().getDrawable(R.drawable.ic_fast_rewind, theme);
        }
        return result;
    }

    /**
     * Renders the jump vector icon to a bitmap. Action 924 mirrors it, 925 keeps it as is, and the
     * result is wrapped as a drawable.
     */
    private Drawable getJumpActionBitmap(int action) {
        Bitmap bitmap = MolUtils.vectorToBitmap(requireActivity(), R.drawable.ic_jump_interval_ani);
        switch (action) {
            case 924:
                // mirror the icon horizontally for the forward direction
                Matrix matrix = new Matrix();
                matrix.setScale(-1, 1);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
            // Action 924 falls through to this break after mirroring. Any action other than 924 or
            // 925 throws.
            case 925:
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + action);
        }
        return new BitmapDrawable(getResources(), bitmap);
    }

    /**
     * Speeds below 1 show one decimal, so 0.5 gives x0.5. Other speeds are rounded to a whole
     * number, so 1.5 gives x2.
     */
    @SuppressLint("DefaultLocale")
    private String speedToString(float speed) {
        String result;
        if (speed < 1.0f) {
            result = String.format("x%.1f", speed);
        } else {
            result = "x" + Math.round(speed);
        }
        return result;
    }

    /**
     * The call order sets the top-to-bottom order of the rows in the action stack.
     */
    private void populateActionContainer() {
        buildEpgContainer();
        buildControlContainer();
        buildOptionContainer();
        buildPlaylistContainer();
    }

    /**
     * Inflated without a parent, then given the control width, centred, and given a bottom margin
     * before being added as the first row.
     */
    private void buildEpgContainer() {
        LayoutInflater inflater = LayoutInflater.from(requireContext());
        epgContainer = (RelativeLayout) inflater.inflate(R.layout.vod_player_epg_title, null, false);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.width = getResources().getDimensionPixelSize(R.dimen.vod_player_control_width);
        params.bottomMargin = getResources().getDimensionPixelSize(R.dimen.vod_player_control_epg_margin_top);
        epgContainer.setLayoutParams(params);
        actionContainer.addView(epgContainer);
    }

    private void buildControlContainer() {
        LayoutInflater inflater = LayoutInflater.from(requireContext());
        controllerContainer = (RelativeLayout) inflater.inflate(R.layout.vod_player_control, null, false);
        LinearLayout.LayoutParams passParams = new LinearLayout.LayoutParams(
                getResources().getDimensionPixelSize(R.dimen.vod_player_control_width),
                getResources().getDimensionPixelSize(R.dimen.vod_player_control_height));
        passParams.gravity = Gravity.CENTER_HORIZONTAL;
        controllerContainer.setLayoutParams(passParams);
        actionContainer.addView(controllerContainer);
    }

    /**
     * Shows only the supported options and links their Left/Right focus in enum order, so hidden
     * buttons are skipped. For example, with A, B and C where B is unsupported, Right on A goes to
     * C and Left on C goes to A. NONE has no button and is skipped; every other option needs a
     * button with its view id in the layout.
     */
    private void buildOptionContainer() {
        LayoutInflater inflater = LayoutInflater.from(requireContext());
        optionContainer = (LinearLayout) inflater.inflate(R.layout.vod_player_option, null, false);
        LinearLayout.LayoutParams passParams = new LinearLayout.LayoutParams(
                getResources().getDimensionPixelSize(R.dimen.vod_player_control_width),
                getResources().getDimensionPixelSize(R.dimen.vod_player_option_height));
        passParams.gravity = Gravity.CENTER_HORIZONTAL;
        optionContainer.setLayoutParams(passParams);

        BasePlaybackPresenter.Options[] options = BasePlaybackPresenter.Options.values();
        Set<BasePlaybackPresenter.Options> supportedOption = configuration.getSupportOptions();

        View preview = null;

        for (BasePlaybackPresenter.Options option : options) {

            if (BasePlaybackPresenter.Options.NONE.equals(option)) {
                continue;
            }

            MenuIconButton button = optionContainer.findViewById(option.viewId);
            boolean visible = supportedOption.contains(option);

            if (visible) {
                button.setIcon(option.drawableId);
                button.setText(getString(option.titleId));
                button.setOnClickListener(this);

                if (preview != null) {
                    preview.setNextFocusRightId(button.getId());
                    button.setNextFocusLeftId(preview.getId());
                }
                preview = button;
            }
            button.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        actionContainer.addView(optionContainer);
    }

    /**
     * Attaches the playlist layout as the last row of the action stack.
     */
    private void buildPlaylistContainer() {
        LayoutInflater inflater = LayoutInflater.from(requireContext());
        playlistContainer = (LinearLayout) inflater.inflate(R.layout.vod_player_horizontal_grid, actionContainer, true);
    }

    /**
     * Focus in the transport controls scrolls the stack to the top, and focus in the playlist row
     * scrolls it to 270 px, over 100 ms. Focus elsewhere, such as the option row, leaves the
     * scroll as it is.
     */
    private void scrollController() {
        ObjectAnimator animator = null;
        if (null != controllerContainer && null != controllerContainer.getFocusedChild()) {
            animator = ObjectAnimator.ofInt(actionContainer, "scrollY", 0);
        } else if (null != playlistGridView && null != playlistGridView.getFocusedChild()) {
            animator = ObjectAnimator.ofInt(actionContainer, "scrollY", 270);
        }
        if (null != animator) {
            animator.setDuration(100);
            animator.start();
        }
    }

    /**
     * A ratio of 0 is shown as unknown; any other value is printed as a float.
     */
    private String getAspectRatioToString(float aspectRatio) {
        if (aspectRatio == 0f) {
            return getResources().getString(R.string.unknown);
        }
        return Float.toString(aspectRatio);
    }

    /**
     * Either side being 0 gives unknown. Otherwise the result is width*height, for example
     * 1920*1080.
     */
    private String getResolutionToString(Pair<Integer, Integer> resolution) {
        if (resolution.first == 0 || resolution.second == 0) {
            return getResources().getString(R.string.unknown);
        } else {
            return String.valueOf(resolution.first) + "*" + String.valueOf(resolution.second);
        }
    }

    /**
     * Returns the current URI, play index and episode id to the caller with result code 924, then
     * finishes the activity.
     */
    private void finishWithResult() {
        Intent intent = new Intent();

        intent.putExtra("ended_uri", presenter.getCurrentUri());
        intent.putExtra("ended_playqueue_index", presenter.getCurrentPlayIndex());
        intent.putExtra("ended_episode_id", presenter.getCurrentEpisodeId());

        requireActivity().setResult(924, intent);
        requireActivity().finish();
    }
}
