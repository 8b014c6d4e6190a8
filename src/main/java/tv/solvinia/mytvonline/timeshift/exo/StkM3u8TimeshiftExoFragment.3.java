package tv.solvinia.mytvonline.timeshift.exo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.leanback.widget.BrowseFrameLayout;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.TransferListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import tv.solvinia.mytvonline.IDispatchKeyEvent;
import tv.solvinia.mytvonline.afr.FrameRateGetter;
import tv.solvinia.mytvonline.afr.IAfrFragmentOnce;
import tv.solvinia.mytvonline.common.constant.VodPlayerConstants$CloudTimeShiftOptions;
import tv.solvinia.mytvonline.common.constant.VodPlayerConstants$ControlButton;
import tv.solvinia.mytvonline.common.constant.VodPlayerConstants$PlaybackState;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.common.view.MenuIconButton;
import tv.solvinia.mytvonline.epg.model.Epg;
import tv.solvinia.mytvonline.epg.model.EpgWeek;
import tv.solvinia.mytvonline.exolib.extractor.SolviniaTsExtractor;
import tv.solvinia.mytvonline.exolib.upstream.SolviniaSeamlessHttpDataSource;
import tv.solvinia.mytvonline.exolib.upstream.SequentialDataSourceListener;
import tv.solvinia.mytvonline.exolib.util.CommonFuture;
import tv.solvinia.mytvonline.exolib.util.NotifyConnector;
import tv.solvinia.mytvonline.exoplayer.policies.PlaybackController;
import tv.solvinia.mytvonline.exoplayer.policies.PlaybackControllerFactory;
import tv.solvinia.mytvonline.real.R;

/**
 * Timeshift player fragment for one channel's stream. The day's playback position maps onto a
 * 24-hour seek bar, and the EPG title shown comes from the programme airing at that position.
 */
public class StkM3u8TimeshiftExoFragment extends Fragment
        implements View.OnClickListener, IDispatchKeyEvent, View.OnFocusChangeListener, IAfrFragmentOnce, FrameRateGetter {

    private BrowseFrameLayout mBrowseFrame;
    private FrameLayout mPrevBtn;
    private FrameLayout mRewindBtn;
    private FrameLayout mPlayPauseBtn;
    private FrameLayout mForwordBtn;
    private FrameLayout mNextBtn;

    private SeekBar mSeekBar;
    private TextView mTotalTimeView;
    private TextView mCurrentTimeView;

    private FrameLayout mExoPlayerView;
    private TextView mDebugTextView;

    private MenuIconButton mAudioTrackBtn;
    private MenuIconButton mAspectRatio;
    private MenuIconButton mSubtitlesBtn;
    private MenuIconButton mJumpIntervalBtn;
    private MenuIconButton mInfoBtn;

    private RelativeLayout mEpgTitleView;

    private Epg mEpgInfo;

    private String mM3uUrl;
    private String mM3uUrlPrefix;
    private int mTimeOffsetHour;

    private long mFirstPlayRequestTimeMs;

    private long mRequestTimeMs;

    private int mTodayPositionMs;

    private String mM3uFileNameHeader;
    private String mM3uFileNameTail;
    private String mM3uFileExtension;

    private String mM3uFileName;

    private long mDateTimeMs;

    private String mLastUpdateUrl;


    private Map<String, ArrayList<Epg>> mEpgItemMap4EpgDate;

    private Map<String, EpgWeek> mEpgWeekMap;

    private ArrayList<Epg> mEpgList;
    private String mDate;

    private VodPlayerConstants$PlaybackState mPlaybackState = VodPlayerConstants$PlaybackState.IDLE;

    private VodPlayerConstants$CloudTimeShiftOptions mOptionPosition = VodPlayerConstants$CloudTimeShiftOptions.AUDIO_TRACK;

    private VodPlayerConstants$ControlButton mControlBtnPosition = VodPlayerConstants$ControlButton.PLAY_PAUSE;
    private String mM3uToken;
    private int mLastReqPlayState;

    PlaybackController mPlaybackController;
    private StkM3uExoPlayerListener mExoPlayerListener;

    private StkM3uExoTransferListener mExoTransferListener;

    private String mExoUserAgent;
    private PowerManager.WakeLock mWakeLock;
    private int mEpgCheckCount4Seek;
    private long mPlayTimeMs;
    private MediaSource mMediaSource;
    private int mReqPosition;
    private String mNoInfoStr;
    private SequentialDataSourceListener mSequentialListener;
    private String mLastPlayUrl;

    private void initUI() {
        mBrowseFrame.setOnChildFocusListener(new BrowseFrameLayout.OnChildFocusListener() {
            @Override
            public boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
                Clog.r("StkM3u8TimeshiftExoFragment", "onRequestFocusInDescendants direction = " + direction + " rect: " + previouslyFocusedRect);
                // Returning false lets the frame fall back to its normal descendant focus request.
                return false;
            }

            @Override
            public void onRequestChildFocus(View view, View view1) {
                scrollController();
            }
        });

        mBrowseFrame.setOnFocusSearchListener(new BrowseFrameLayout.OnFocusSearchListener() {
            @Override
            public View onFocusSearch(View focused, int direction) {
                // Returning null leaves the search to the frame's default focus handling. Only the
                // vertical moves between the seek bar, the transport row and the option row are
                // redirected, so each row returns to its last focused button.
                int id = focused.getId();

                if (direction == View.FOCUS_DOWN) {
                    switch (id) {
                        case R.id.previous_container:
                        case R.id.rewind_container:
                        case R.id.play_pause_container:
                        case R.id.forward_container:
                        case R.id.next_container:
                            Clog.r("StkM3u8TimeshiftExoFragment", "onFocusSearch option = " + mOptionPosition.ordinal());
                            return getLastFocusedOptionBtn();
                        case R.id.seek_bar:
                            return getLastFocusedControlBtn();
                    }
                } else if (direction == View.FOCUS_UP) {
                    switch (id) {
                        case R.id.audiotrack_container:
                        case R.id.audiomode_container:
                        case R.id.subtitles_container:
                        case R.id.jump_interval_container:
                            Clog.r("StkM3u8TimeshiftExoFragment", "onFocusSearch btn = " + mControlBtnPosition.ordinal());
                            return getLastFocusedControlBtn();
                    }
                }

                return null;
            }
        });

        // Pressing up from any transport button always lands on the seek bar, whichever button
        // sits under it.
        mPrevBtn.setNextFocusUpId(mSeekBar.getId());
        mRewindBtn.setNextFocusUpId(mSeekBar.getId());
        mPlayPauseBtn.setNextFocusUpId(mSeekBar.getId());
        mForwordBtn.setNextFocusUpId(mSeekBar.getId());
        mNextBtn.setNextFocusUpId(mSeekBar.getId());

        mPlayPauseBtn.setOnClickListener(this);
        // Rewind and forward stay focusable, but clicks on them are cleared so they never reach
        // onClick.
        mRewindBtn.setOnClickListener(null);
        mForwordBtn.setOnClickListener(null);

        mAudioTrackBtn.setOnClickListener(this);
        mAspectRatio.setOnClickListener(this);
        mSubtitlesBtn.setOnClickListener(this);
        mJumpIntervalBtn.setOnClickListener(this);
        mInfoBtn.setOnClickListener(this);

        mSeekBar.setOnFocusChangeListener(this);
        mPlayPauseBtn.setOnFocusChangeListener(this);
        mRewindBtn.setOnFocusChangeListener(this);
        mForwordBtn.setOnFocusChangeListener(this);

        mAudioTrackBtn.setExternalFocusListener(this);
        mAspectRatio.setExternalFocusListener(this);
        mSubtitlesBtn.setExternalFocusListener(this);
        mJumpIntervalBtn.setExternalFocusListener(this);
        mInfoBtn.setExternalFocusListener(this);

        mSeekBar.setFocusable(true);
        mSeekBar.setFocusableInTouchMode(true);
        mSeekBar.setSecondaryProgress(0);
        mSeekBar.setProgress(0);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Clog.r("StkM3u8TimeshiftExoFragment", "onStartTrackingTouch");
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Clog.r("StkM3u8TimeshiftExoFragment", "onStopTrackingTouch");
            }
        });

        // 24 hours in milliseconds
        mTotalTimeView.setText(formatTimeSignatureMilliSec(86400000));
        mCurrentTimeView.setText("");
    }

    private void parseServerUrl(String url) {
        mM3uUrl = url;
        // The prefix keeps the trailing "/". With no "/" in the URL it is empty and the whole URL
        // becomes the file name.
        mM3uUrlPrefix = mM3uUrl.substring(0, mM3uUrl.lastIndexOf("/") + 1);
        Clog.r("StkM3u8TimeshiftExoFragment", "parseServerUrl prefix = " + mM3uUrlPrefix);

        mM3uFileName = mM3uUrl.substring(mM3uUrl.lastIndexOf("/") + 1);
        Clog.r("StkM3u8TimeshiftExoFragment", "parseServerUrl 1 fileName = " + mM3uFileName);

        // Anything after the first "?" is kept as the token and stripped from the name. With no
        // query the token is the empty string, never null.
        String[] split = mM3uFileName.split("\\?");
        mM3uFileName = split[0];

        if (split.length > 1) {
            mM3uToken = split[1];
        } else {
            mM3uToken = "";
        }

        // If the file name has no ".", lastIndexOf returns -1 and substring(-1) throws
        // StringIndexOutOfBoundsException.
        mM3uFileExtension = mM3uFileName.substring(mM3uFileName.lastIndexOf("."));

        Clog.r("StkM3u8TimeshiftExoFragment", "parseServerUrl 2 fileName = " + mM3uFileName);
        Clog.r("StkM3u8TimeshiftExoFragment", "parseServerUrl extension = " + mM3uFileExtension);
        Clog.d("StkM3u8TimeshiftExoFragment", "parseServerUrl 2 token = " + mM3uToken);

        Date dateNow = new Date();
        long dateTimeMs = dateNow.getTime();
        Clog.r("StkM3u8TimeshiftExoFragment", "initData dateTimeMs = " + dateTimeMs);

        // file name format: header-<request time in seconds>-tail
        long requestTimeS;
        // The file name must have at least three "-" separated parts with a numeric middle one.
        // Otherwise the index access throws ArrayIndexOutOfBoundsException or Long.parseLong
        // throws NumberFormatException, and neither is caught here.
        String[] timeInfos = mM3uFileName.split("-");
        mM3uFileNameHeader = timeInfos[0];
        mM3uFileNameTail = timeInfos[2];

        requestTimeS = Long.parseLong(timeInfos[1]);

        // The name carries seconds, so a middle part of "1000" becomes 1,000,000 ms before the
        // seconds are trimmed.
        mRequestTimeMs = (requestTimeS * 1000L);

        mRequestTimeMs = removeSecond(mRequestTimeMs);

        Clog.r("StkM3u8TimeshiftExoFragment", "parseServerUrl header = " + mM3uFileNameHeader);
        Clog.r("StkM3u8TimeshiftExoFragment", "parseServerUrl tail = " + mM3uFileNameTail);

        Clog.r("StkM3u8TimeshiftExoFragment", "parseServerUrl req time ms = " + mRequestTimeMs);
        Clog.r("StkM3u8TimeshiftExoFragment", "parseServerUrl sever timeMs = " + requestTimeS);

        mTimeOffsetHour = (int) (requestTimeS - (dateTimeMs / 1000)) / (60 * 60 * 1000);
        Clog.r("StkM3u8TimeshiftExoFragment", "parseServerUrl time offset = " + mTimeOffsetHour);
    }

    private Epg getEpgInfo(long timeMs) {
        return getEpgInfo(timeMs, 0);
    }

    /**
     * Mode 2 tries the current list, then the next day. Any other mode tries the previous day
     * instead, and mode 0 then also tries the next day. A NullPointerException anywhere, such as a
     * null mDate map lookup, yields null.
     */
    private Epg getEpgInfo(long timeMs, int mode) {
        try {
            Epg epg = getEpgInfo(timeMs, mEpgList);
            if (epg != null) return epg;

            String date;
            if (mode == 2) {
                date = getNextDate(mDate);
            } else {
                date = getPrevDate(mDate);
            }

            if (date != null) {
                if (mEpgWeekMap != null) {
                    EpgWeek egpWeek = mEpgWeekMap.get(date);
                    if (egpWeek != null && egpWeek.getDate() != null) {
                        Clog.r("StkM3u8TimeshiftExoFragment", "getEpgInfo other 1 egp date = " + egpWeek.getDate());
                        ArrayList<Epg> epgList = mEpgItemMap4EpgDate.get(egpWeek.getDate());
                        if (epgList != null && epgList.size() > 0)
                            epg = getEpgInfo(timeMs, epgList);
                    }
                }
            }


            if (epg != null) return epg;

            if (epg == null && mode == 0) {
                date = getNextDate(mDate);

                if (date != null) {
                    if (mEpgWeekMap != null) {
                        EpgWeek egpWeek = mEpgWeekMap.get(date);
                        if (egpWeek != null && egpWeek.getDate() != null) {
                            Clog.r("StkM3u8TimeshiftExoFragment", "getEpgInfo other 2 egp date = " + egpWeek.getDate());
                            ArrayList<Epg> epgList = mEpgItemMap4EpgDate.get(egpWeek.getDate());
                            if (epgList != null && epgList.size() > 0)
                                epg = getEpgInfo(timeMs, epgList);
                        }
                    }
                }
            }

            return epg;
        } catch (NullPointerException e) {
            e.printStackTrace();
            Clog.r("StkM3u8TimeshiftExoFragment", "getEpgInfo epg is null");
        }

        return null;
    }

    private Epg getEpgInfo(long timeMs, ArrayList<Epg> epgList) {
        if (epgList != null && epgList.size() > 0) {
            for (Epg e : epgList) {
                long start = e.getStartTimeMs();
                long end = e.getEndTimeMs();

                // The range is half-open, [start, end), so a time equal to one programme's end
                // falls into the following programme. The first match in list order wins.
                if (start <= timeMs && end > timeMs) {
                    Clog.r("StkM3u8TimeshiftExoFragment", "getEpgInfo name = " + e.getName());
                    return e;
                }
            }
        } else {
            Clog.r("StkM3u8TimeshiftExoFragment", "getEpgInfo epg is null");
            return null;
        }

        return null;
    }

    private void setupEpgUI(Epg epg, RelativeLayout viewHolderView) {
        TextView dateTV = viewHolderView.findViewById(R.id.epg_date);
        TextView titleTV = viewHolderView.findViewById(R.id.epg_vod_title);

        String noEpgInfoStr = mNoInfoStr;
        // When no programme is found, the title falls back to mNoInfoStr while the date line still
        // shows mDate.
        String title = noEpgInfoStr;
        if (epg != null) {
            title = mEpgInfo.getName();
        }

        titleTV.setText(title);
        dateTV.setText(mDate);
    }

    private void updateEpgUI() {
        updateEpgUI(0);
    }

    private void updateEpgUI(int mode) {
        // The looked-up time is the base mDateTimeMs plus the in-day position. A position of
        // 5,400,000 ms lands 90 minutes after the base.
        long time = mDateTimeMs + mTodayPositionMs;
        mEpgInfo = getEpgInfo(time, mode);
        setupEpgUI(mEpgInfo, mEpgTitleView);
    }

    private final BroadcastReceiver mPowerReceiver;

    /**
     * This needs the fragment to be attached, because getActivity() is dereferenced directly. The
     * receiver is registered on the activity, so it must be unregistered against the same activity
     * or the registration leaks.
     */
    private void powerControllerInit() {
        PowerManager powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off. It is tagged with this
        // class's name.
        mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getCanonicalName());

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);

        getActivity().registerReceiver(mPowerReceiver, intentFilter);
    }

    private void initPlayer() {
        mExoPlayerListener = new StkM3uExoPlayerListener();
        mExoTransferListener = new StkM3uExoTransferListener();

        mPlaybackController = new PlaybackControllerFactory()
                .setContext(getActivity())
                .setType(926)
                .setBufferPerformance(326)
                .create();

        mExoPlayerView.addView(mPlaybackController.getPlayerView());
        ((PlayerView) mPlaybackController.getPlayerView()).setShutterBackgroundColor(Color.TRANSPARENT);
        // This pairs with unregisterListener in releasePlayer. Keep the two in step.
        mPlaybackController.registerListener(mExoPlayerListener);

        mPlaybackController.startDebug(mDebugTextView);
    }

    /**
     * The listener is detached before release so no callback arrives after the fields are nulled.
     * A second call does nothing, and nulling the controller makes the next playVideo build a new
     * one.
     */
    private void releasePlayer() {
        if (mPlaybackController != null) {
            mPlaybackController.stopDebug();
            mPlaybackController.unregisterListener(mExoPlayerListener);
            mPlaybackController.release();
            mExoPlayerListener = null;
            mExoTransferListener = null;
            mPlaybackController = null;
            mMediaSource = null;
        }
    }

    private MediaSource buildMediaSource(String url) {
        Uri uri = Uri.parse(url);

        // One connector instance is shared by the data source factory and the extractor factory,
        // linking the two. Each built media source gets its own.
        NotifyConnector<List> notifyConnector = new NotifyConnector<>();

        // Create a data source factory.
        DataSource.Factory dataSourceFactory =
                new SolviniaSeamlessHttpDataSource.Factory(mExoUserAgent,
                        /* listener= */ null,
                        mSequentialListener, true)
                        .setNotifyConnector(notifyConnector);

        // This is the MediaSource representing the media to be played.
        SolviniaTsExtractor.Factory factory = new SolviniaTsExtractor.Factory();
        factory.setNotifyConnector(notifyConnector);
        // DefaultDataSourceFactory handles file, asset and content URIs itself and sends network
        // URIs to the wrapped HTTP factory.
        return new ProgressiveMediaSource.Factory(new DefaultDataSourceFactory(getActivity(), dataSourceFactory), factory)
                .createMediaSource(uri);
    }

    private void playVideo(int position) {
        Clog.r("StkM3u8TimeshiftExoFragment", "playVideo position = " + position);
        Clog.r("StkM3u8TimeshiftExoFragment", "playVideo mPlaybackState = " + mPlaybackState);

        Clog.r("StkM3u8TimeshiftExoFragment", "playVideo url:" + mLastPlayUrl);
        Clog.r("StkM3u8TimeshiftExoFragment", "playVideo play request time:" + mRequestTimeMs);

        // The player is created lazily, so playVideo also works after releasePlayer.
        if (mPlaybackController == null) {
            initPlayer();
        }
        initPlayVod();

        // This snapshots the request time that this playback session started from.
        mFirstPlayRequestTimeMs = mRequestTimeMs;

        // Clears any earlier requested position. The position argument is only logged.
        mReqPosition = -1;

        mMediaSource = buildMediaSource(mLastPlayUrl);
        mPlaybackController.start(Long.MIN_VALUE + 1, mMediaSource);
    }

    private void stopVideo() {
        Clog.r("StkM3u8TimeshiftExoFragment", "stopVideo");
        mReqPosition = -1;
        mPlaybackState = VodPlayerConstants$PlaybackState.IDLE;
        updatePlayButton(mPlaybackState);
    }

    private void play() {
        // State and button are updated before resume, so the UI already shows PLAYING when player
        // callbacks arrive.
        mPlaybackState = VodPlayerConstants$PlaybackState.PLAYING;
        updatePlayButton(mPlaybackState);
        mPlaybackController.resume();

        showControlBar();
        restartSeekBar();
    }

    private void pause() {
        mPlaybackController.pause();
        mPlaybackState = VodPlayerConstants$PlaybackState.PAUSED;
        updatePlayButton(mPlaybackState);
        // Pausing stops the control-bar timer, and play restarts the bar and seek bar updates.
        stopControlTimer();
    }

    private void initPlayVod() {
        mPlayTimeMs = 0;
        mEpgCheckCount4Seek = 0;
    }

    /**
     * If no next URL exists, the future is returned without a value and mLastUpdateUrl keeps its
     * old URL.
     */
    private CommonFuture updateNextVodUrl() {
        CommonFuture<Uri> future = new CommonFuture<>();
        String nextPlayUrl = getNextUrl();
        Clog.r("StkM3u8TimeshiftExoFragment", "updateNextVodUrl url:" + nextPlayUrl);
        if (!TextUtils.isEmpty(nextPlayUrl)) {
            mLastUpdateUrl = nextPlayUrl;
            future.put(Uri.parse(nextPlayUrl));
        } else {
            Clog.r("StkM3u8TimeshiftExoFragment", "updateNextVodUrl mLastReqPlayState:" + mLastReqPlayState);
            // Only a state of 0 is moved to 2. Other states are left unchanged.
            if (mLastReqPlayState == 0) {
                mLastReqPlayState = 2;
            }
        }

        return future;
    }

    /**
     * Every callback is a no-op, and this instance is not handed to the data source factory built
     * here.
     */
    public class StkM3uExoTransferListener implements TransferListener {

        @Override
        public void onTransferInitializing(DataSource source, DataSpec dataSpec, boolean isNetwork) {
        }

        @Override
        public void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork) {
        }

        @Override
        public void onBytesTransferred(DataSource source, DataSpec dataSpec, boolean isNetwork, int bytesTransferred) {
        }

        @Override
        public void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork) {
        }
    }
}
