/*
 * Plays a list of recording files through the application's shared PVR controller and shows a
 * fading control bar with a seek bar, transport buttons and option buttons. Controller callbacks
 * arrive on OnPvrListener and are posted as messages to UiHandler, which updates the seek bar, the
 * trick-mode overlay and the play/pause icon, and moves on to the next file when playback stops.
 * Playlist position lives in nextIndex (the file to play next) and playIndex (the file last
 * started). Next and previous only change nextIndex and call gotoLivePosition, and the stop
 * handler picks up the new index. Left/right seeks are shown at once and sent to the controller
 * one second after the last key press.
 */
package tv.solvinia.mytvonline.rec.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.storage.StorageEventListener;
import android.os.storage.StorageManager;
import android.os.storage.VolumeInfo;
import android.util.Log;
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

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.leanback.widget.BrowseFrameLayout;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import tv.solvinia.formulerlib.config.TTrickMode;
import tv.solvinia.mytvonline.IDispatchKeyEvent;
import tv.solvinia.mytvonline.MyTvOnlineApp;
import tv.solvinia.mytvonline.afr.IAfrFragment;
import tv.solvinia.mytvonline.alarm.AlarmManager;
import tv.solvinia.mytvonline.common.dialog.CommonDialog;
import tv.solvinia.mytvonline.common.dialog.ListDialog;
import tv.solvinia.mytvonline.common.dialog.TwoButtonDialog;
import tv.solvinia.mytvonline.common.manager.PrefManager;
import tv.solvinia.mytvonline.common.model.ListDialogItem;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.common.util.MolUtils;
import tv.solvinia.mytvonline.common.view.CommonTitleView;
import tv.solvinia.mytvonline.common.view.MenuIconButton;
import tv.solvinia.mytvonline.live.manager.LiveManager;
import tv.solvinia.mytvonline.live.page.LiveStreamInfoIcon;
import tv.solvinia.mytvonline.live.player.pvr.OnPvrListener;
import tv.solvinia.mytvonline.live.player.pvr.PlaybackStatus;
import tv.solvinia.mytvonline.live.player.pvr.PlaybackTime;
import tv.solvinia.mytvonline.live.player.pvr.PvrController;
import tv.solvinia.mytvonline.live.player.pvr.RecordingStatus;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;

/**
 * Receives key events through IDispatchKeyEvent rather than overriding an Activity method, and
 * exposes the AFR icon views through IAfrFragment.
 */
public class RecordingsPlayerFragment extends Fragment implements View.OnClickListener, IDispatchKeyEvent, IAfrFragment {

	private static final String TAG = "RecordingsPlayerFragment";

	/**
	 * Message codes handled by UiHandler; MSG_PVR_MODE_SEEK also serves as the "seek in progress"
	 * marker checked by isSeeking.
	 */
	private static final int MSG_HIDE_CONTOLL_BAR  	   = 1;
	private static final int MSG_PVR_MODE_SEEK         = 18;
	private static final int MSG_PVR_UPDATE_STATUS     = 32;
	private static final int MSG_PVR_UPDATE_SEEK       = 33;
	private static final int MSG_STOP_FILE_PLAY        = 48;

	private RelativeLayout mRootContainer;
	private BrowseFrameLayout mBrowseFrame;
	private RelativeLayout mUIContainer;
	private LinearLayout mActionContainer;
	private View mActionTopViw;
	private RelativeLayout mControllerView;
	private LinearLayout mOptionView;

	private CommonTitleView mTitleView;

	private RelativeLayout mSettingAniContainer;
	private ImageView mSettingAniImg;
	private TextView mSettingAniText;

	private LiveStreamInfoIcon mIconAfr;

	private SeekBar mSeekBar;

	private TextView mCurrentTimeView;
	private TextView mTotalTimeView;

	private FrameLayout mPrevBtn;
	private FrameLayout mRewindBtn;
	private FrameLayout mPlayPauseBtn;
	private ImageView mPlayPauseImgView;
	private FrameLayout mForwordBtn;
	private FrameLayout mNextBtn;

	private MenuIconButton mAudioTrackBtn;
	private MenuIconButton mAudioModeBtn;
	private MenuIconButton mSubtitlesBtn;
	private MenuIconButton mJumpIntervalBtn;

	private Animation mFadeInAni;
	private Animation mFadeOutAni;
	private Animation mSettingAni;
	private Animation mShowControlAni;
	private Animation mHideControlAni;

	private DialogFragment mOptionDialog;

	/**
	 * Milliseconds the control bar stays up after the last showControlBar call, and the
	 * setting-overlay duration.
	 */
	private int mControlBarTimeout = 5000;
	private int mSettingAniTimeout = 2000;

	private int seekInterval = 10;
	/**
	 * Last speed reported by the controller; the MEDIA_PLAY key checks it to decide whether to
	 * return to normal speed.
	 */
	private int speed = 0;

	private PvrController mPvrController;

	/**
	 * Set when left/right opens a hidden control bar, so that the fade-in end focuses the seek bar
	 * instead of play/pause.
	 */
	private boolean mInitSeek = false;

	/**
	 * Seek target shown to the user but not yet confirmed by a controller time update; repeated
	 * skips start from it, so presses add up.
	 */
	private PlaybackTime pendingPlaybackTime = null;

	/**
	 * Paths from the "param_file_list" argument; clearing it makes the next stop callback finish
	 * the activity.
	 */
	private ArrayList<String> fileList = new ArrayList<>();
	/**
	 * nextIndex is the file to start on the next stop callback; playIndex is the file
	 * startFilePlay last started. Both are -1 until onStart runs.
	 */
	private int nextIndex = -1;
	private int playIndex = -1;

	/**
	 * Seek step in seconds read from preferences; 0 or less means getAutoTime decides the step.
	 */
	private int jumpInterval = 10;

	Toast mToast = null;

	private PrefManager mPref;

	private enum RecordingsOptions {
		AUDIO_TRACK,
		AUDIO_MODE,
		SUBTITLE,
		JUMP_INTERVAL,
	}

	DialogFragment optionDialog = null;

	/**
	 * Holds the fragment weakly so that queued messages do not keep a destroyed fragment
	 * reachable, and dispatches each message code to its handler method on the main thread.
	 */
	private static class UiHandler extends Handler {
		WeakReference<RecordingsPlayerFragment> weakFragment;

		UiHandler(RecordingsPlayerFragment fragment) {
			this.weakFragment = new WeakReference<RecordingsPlayerFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_HIDE_CONTOLL_BAR:
					weakFragment.get().hideControlBar();
					break;
				case MSG_PVR_UPDATE_SEEK: {
					weakFragment.get().handlePvrUpdateSeek((PlaybackTime)msg.obj);
					break;
				}
				case MSG_PVR_UPDATE_STATUS: {
					PlaybackStatus status = (PlaybackStatus)msg.obj;
					weakFragment.get().handlePvrUpdateStatus(status.getTrickMode(), status.getSpeed());
					break;
				}
				case MSG_PVR_MODE_SEEK:
					if (msg.obj instanceof PlaybackTime) {
						weakFragment.get().handlePvrModeSeek((PlaybackTime)msg.obj);
					}
					break;
				case MSG_STOP_FILE_PLAY:
					weakFragment.get().handlePvrStopPlayback();
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Every posted or delayed message goes through this handler, and onStop removes all of them at
	 * once.
	 */
	private Handler mHandler = new UiHandler(this);

	/**
	 * Runs when the one-second seek delay ends. It raises a target below the begin time to the
	 * begin time, jumps to the live position when the target is past the max time, and otherwise
	 * seeks to the target.
	 */
	private void handlePvrModeSeek(PlaybackTime pt)
	{
		if (pt != null) {
			int progress = pt.getCurrentTimeSec();

			Clog.r(TAG, "handlePvrModeSeek progress " + progress);

			if (pt.getBeginTimeSec() > progress) {
				progress = pt.getBeginTimeSec();
			}
			if (pt.getMaxTimeSec() < progress)
			{
				mPvrController.setPlaybackPositionToLive();
			} else {
				mPvrController.setPlaybackPosition(progress, -1);
			}
		}
	}

	/**
	 * When the control bar has finished fading in, focus goes to the seek bar for a left/right
	 * entry and to play/pause otherwise; mInitSeek is then reset so the choice lasts for one
	 * showing only.
	 */
	private final Animation.AnimationListener mFadeInAniListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {
			if (mInitSeek) {
				mSeekBar.requestFocus();
			} else {
				mPlayPauseBtn.requestFocus();
			}
			mInitSeek = false;
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}
	};

	private final Animation.AnimationListener mSettingAniListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {
			mSettingAniContainer.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}
	};

	/**
	 * With an animated hide, the container is hidden only once the fade-out ends, and focus
	 * returns to the root so that keys still reach this screen.
	 */
	private Animation.AnimationListener mFadeOutAniListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {
			mUIContainer.setVisibility(View.GONE);
			mRootContainer.requestFocus();
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}
	};

	/**
	 * Controller callbacks are not handled directly. Each one is wrapped in a message so that the
	 * views are only changed from the handler.
	 */
	private OnPvrListener mOnPvrListener = new OnPvrListener() {
		@Override
		public void onPlaybackSpeedChanged(int trickMode, int pvrState, int speed, int engineId) {
			mHandler.sendMessage(mHandler.obtainMessage(MSG_PVR_UPDATE_STATUS,
					new PlaybackStatus(trickMode, pvrState, speed, engineId)));
		}

		@Override
		public void onTimeShiftTimeUpdated(PlaybackTime pt) {
			// While a delayed seek is queued, controller times would move the seek bar back to the
			// old position, so they are dropped.
			if (isSeeking()) {
				Clog.r(TAG, "onTimeShiftTimeUpdate ignored cause by Pvr seeking");
				return;
			}

			// The first update after the seek message has run means the seek landed, so later
			// skips start from real controller time again.
			if (pendingPlaybackTime != null) {
				pendingPlaybackTime = null;

				Clog.r(TAG, "seek finished: " + pt);
			}

			mHandler.sendMessage(mHandler.obtainMessage(MSG_PVR_UPDATE_SEEK, pt));
		}

		@Override
		public void onPlaybackStopped(int trickMode, int playMode, int speed, int engineId, int prePlayMode) {
			// A stop is the point where the playlist advances. Natural end, next/previous and exit
			// all pass through handlePvrStopPlayback.
			mHandler.sendEmptyMessage(MSG_STOP_FILE_PLAY);
		}
	};

	/**
	 * Screen-off ends the player activity; screen-on is only logged.
	 */
	private final BroadcastReceiver mPowerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				getActivity().finish();
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				Log.w(TAG, "recevie Intent.ACTION_SCREEN_ON");
	        }
		}
	};

	private StorageEventListener mStorageEventListener = new StorageEventListener() {
		@Override
		public void onVolumeStateChanged(VolumeInfo vol, int oldState, int newState) {
			// The played file belongs to the volume when its path starts with the volume path.
			// Volumes that do not hold the current file are ignored.
			final String path = vol.path;
			final String playPath = (fileList != null && playIndex >= 0 && playIndex < fileList.size())
					? fileList.get(playIndex) : null;

			Clog.r(TAG, "onVolumeStateChanged vol:" + vol + ", oldState:" + oldState + ", newState:" + newState);
			Clog.r(TAG, "onVolumeStateChanged path:" + path + ", play path:" + playPath);

			if (playPath == null || path == null || !playPath.startsWith(path)) {
				return;
			}

			if (oldState != newState) {
				// the volume holding the played file is being ejected
				if (newState == VolumeInfo.STATE_EJECTING) {
					finish();
				}
			}
		}
	};

	/* ========== start of Interface : IAfrFragment ========== */
	@Override
	public ImageView getAfrIconView() {
		// Both AFR views come from mIconAfr, which initUI sets, so these must not be called before
		// onCreateView.
		return mIconAfr.getImageView();
	}

	@Override
	public ImageView getAfrFrameRateIconView() {
		return mIconAfr.getImageViewFrameRate();
	}
	/* ========== end of Interface : IAfrFragment ========== */

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Closed captions are switched off for this player, so the subtitle dialog lists subtitle
        // tracks unless the flag is turned on elsewhere.
        LiveManager.getInstance().setSupportCC(false);

        mPref = PrefManager.getInstance();

        initData();
        loadAnimation();

        // The controller is shared through the application; the listener registered here is
        // removed in onDestroy.
        mPvrController = ((MyTvOnlineApp)getActivity().getApplication()).getPvrController();
        mPvrController.registerOnPvrListener(mOnPvrListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_playback_player, container, false);

		initUI(rootView);

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);

		// Registered against the activity here and unregistered in onDestroyView, so the two calls
		// stay paired with the view's lifetime.
		getActivity().registerReceiver(mPowerReceiver, filter);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

		// Shows the controls once when the screen opens, starting the auto-hide timer.
		showControlBar();
    }

	@Override
	public void onStart() {
		super.onStart();
		StorageManager sm = (StorageManager) getActivity().getSystemService(Context.STORAGE_SERVICE);
		// The storage listener lives from onStart to onStop.
		sm.registerListener(mStorageEventListener);


		// Every start restarts the list at its first file; with an empty list nothing is started.
		if (fileList != null && fileList.size() > 0) {
			nextIndex = 0;

			Clog.r(TAG, "onStart - Play File : " + fileList.get(nextIndex));
			startFilePlay(nextIndex);
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		StorageManager sm = (StorageManager) getActivity().getSystemService(Context.STORAGE_SERVICE);
		sm.unregisterListener(mStorageEventListener);

		// Drops the pending hide and any queued seek, so a seek waiting its one-second delay is
		// lost when the fragment stops.
		mHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onResume() {
		super.onResume();

		Clog.r(TAG, "onResume");
		// Reapplies the stored video format (default 2) and reloads the jump interval each time
		// the screen returns.
		MOLTvManager.getInstance().appAvSetVFormat(mPref.getInt("pref_live_video_format", 2));

		jumpInterval = PrefManager.getInstance().getInt("pref_pvr_timeshift_interval", 0);
	}

    @Override
    public void onDestroyView() {
        stopControlTimer();

		getActivity().unregisterReceiver(mPowerReceiver);

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mPvrController.unregisterOnPvrListener(mOnPvrListener);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.previous_container:
				// On the first file, previous restarts it from position 0; otherwise nextIndex
				// steps back and the stop callback starts that file.
				if (nextIndex == 0) {
					mPvrController.setPlaybackPosition(0, -1);
				} else {
					nextIndex--;
					mPvrController.gotoLivePosition();
				}
				break;

			case R.id.rewind_container:
				mPvrController.setTrickMode(TTrickMode.TRICKMODE_Rewind);
				break;

			case R.id.play_pause_container:
				// In normal mode this sends -1, otherwise 0; the meaning of each status value is
				// defined by PvrController.
				if (mPvrController.getTrickMode() == TTrickMode.TRICKMODE_Normal) {
					mPvrController.setPlaybackStatus(-1);
				} else {
					mPvrController.setPlaybackStatus(0);
				}
				break;

			case R.id.forward_container:
				mPvrController.setTrickMode(TTrickMode.TRICKMODE_Forward);
				break;

			case R.id.next_container:
				// Past the last file nextIndex still grows but no stop is requested. When the
				// current file later ends, handlePvrStopPlayback sees an index outside the list
				// and finishes the activity.
				nextIndex++;

				if (nextIndex < fileList.size()) {
					mPvrController.gotoLivePosition();
				}
				break;

			case R.id.audiotrack_container:
				showOptionMenu(RecordingsOptions.AUDIO_TRACK);
				break;

			case R.id.audiomode_container:
				showOptionMenu(RecordingsOptions.AUDIO_MODE);
				break;

			case R.id.subtitles_container:
				showOptionMenu(RecordingsOptions.SUBTITLE);
				break;

			case R.id.jump_interval_container:
				showOptionMenu(RecordingsOptions.JUMP_INTERVAL);
				break;

			default:
				break;
		}
	}

	/**
	 * The control bar is hidden without animation before any dialog is opened, so only one of the
	 * two is on screen. Any earlier dialog is dismissed first.
	 */
	private void showOptionMenu(RecordingsOptions nID) {

		hideControlBar(false);

		if (mOptionDialog != null) {
			mOptionDialog.dismiss();
			mOptionDialog = null;
		}

		switch (nID) {
			case AUDIO_TRACK:
				showAudioTrackDialog();
				break;
			case AUDIO_MODE:
				showAudioModeDialog();
				break;
			case SUBTITLE:
				showSubtitleListDialog();
				break;
			case JUMP_INTERVAL :
				showJumpIntervalDialog();
				break;
			default:
				break;
		}
	}

	/**
	 * The field is kept after dismissal and is replaced on the next showOptionMenu.
	 */
	private void hideOptionDialog() {
		if (mOptionDialog != null) {
			mOptionDialog.dismiss();
		}
	}
	private void showAudioTrackDialog() {
		final ArrayList<ListDialogItem> itemList = new ArrayList<>();
		int idx = 0;

		// The returned bundle holds the selected track as "audio_track_idx" and the names as
		// "item_list". Each item's id is its list position, which is passed back to
		// appSetAudioTrack.
		Bundle track = MOLTvManager.getInstance().appGetAudioTrack();

		if (track != null) {
			idx = track.getInt("audio_track_idx");
			ArrayList<Bundle> list = track.getParcelableArrayList("item_list");
			for (int i = 0; i < list.size(); i++) {
				itemList.add(new ListDialogItem(i, 1, list.get(i).getString("audio_track")));
			}
			track.clear();
		}

		// With no tracks there is nothing to choose from, so no dialog opens.
		if (itemList.size() == 0) return;

		if (mOptionDialog != null && mOptionDialog.isVisible()) {
			mOptionDialog.dismiss();
			mOptionDialog = null;
		}

		String title = getString(R.string.vod_player_option_title);

		CommonDialog dialog = new ListDialog(null, null, title, itemList, idx, new CommonDialog.IButtonEventListener() {
			@Override
			public void onButtonClicked(int position) {
				if (position >= 0 && position < itemList.size()) {
					ListDialogItem item = itemList.get(position);
					int ret = MOLTvManager.getInstance().appSetAudioTrack(item.getId());
					// Only a return of 0 counts as success and shows the toast.
					if (ret == 0) {
						Toast.makeText(getActivity(), getString(R.string.audio_track) + " " + item.getStrValue1(), Toast.LENGTH_LONG).show();
					}
				}
				hideOptionDialog();
			}
		});

		showOptionDialog(dialog, "ListDialog");
	}

	private void showAudioModeDialog() {
		final ArrayList<ListDialogItem> itemList = new ArrayList<>();
		int idx = 0;

		Bundle mode = MOLTvManager.getInstance().appGetSoundMode();

		// The four modes are fixed. The id of each item (0 stereo to 3 right) is passed straight
		// to appSetSoundMode, and the bundle only gives the current selection.
		if (mode != null) {
			itemList.add(new ListDialogItem(0, 1, getString(R.string.audio_mode_stereo)));
			itemList.add(new ListDialogItem(1, 1, getString(R.string.audio_mode_mono)));
			itemList.add(new ListDialogItem(2, 1, getString(R.string.audio_mode_left)));
			itemList.add(new ListDialogItem(3, 1, getString(R.string.audio_mode_right)));

			idx = mode.getInt("sound_mode_idx");
		}

		if (itemList.size() == 0) return;

		if (mOptionDialog != null && mOptionDialog.isVisible()) {
			mOptionDialog.dismiss();
			mOptionDialog = null;
		}

		String title = getString(R.string.vod_player_option_title);

		CommonDialog dialog = new ListDialog(null, null, title, itemList, idx, new CommonDialog.IButtonEventListener() {
			@Override
			public void onButtonClicked(int position) {
				if (position >= 0 && position < itemList.size()) {
					ListDialogItem item = itemList.get(position);
					int ret = MOLTvManager.getInstance().appSetSoundMode(item.getId());
					if (ret == 0) {
						Toast.makeText(getActivity(), getString(R.string.audio_mode) + " " + item.getStrValue1(), Toast.LENGTH_LONG).show();
					}
				}
				hideOptionDialog();
			}
		});

		showOptionDialog(dialog, "ListDialog");
	}

	private void showSubtitleListDialog(){
		final ArrayList<ListDialogItem> itemList = new ArrayList<>();

		int idx = 0;
		boolean isSupportCC = LiveManager.getInstance().isSupportCC();
		// In CC mode the list comes from resources, and item 0 stands for captions on: idx is 0
		// when CC is enabled and 1 otherwise.
		if(isSupportCC){
			String[] items = getResources().getStringArray(R.array.closed_caption_option);
			idx = 0;
			if(!MOLTvManager.getInstance().isCcConfigEnabled()){
				idx = 1;
			}
			for (int i=0; i<items.length; i++) {
				itemList.add(new ListDialogItem(i, 1, items[i]));
			}
		}else{
			Bundle track = MOLTvManager.getInstance().appGetSubtitleTrack();

			if (track != null) {
				idx = track.getInt("subtitle_idx");
				// Outside CC mode, the track names come from "subtitle_list" and the current track
				// from "subtitle_idx".
				String[] list = track.getStringArray("subtitle_list");
				for (int i = 0; i < list.length; i++) {
					itemList.add(new ListDialogItem(i, 1, list[i]));
				}
				track.clear();
			}
		}

		if (itemList.size() == 0) return;

		if (mOptionDialog != null && mOptionDialog.isVisible()) {
			mOptionDialog.dismiss();
			mOptionDialog = null;
		}

		String title = getString(R.string.vod_player_option_title);

		CommonDialog dialog = new ListDialog(null, null, title, itemList, idx, new CommonDialog.IButtonEventListener() {
			@Override
			public void onButtonClicked(int position) {
				if (position >= 0 && position < itemList.size()) {
					ListDialogItem item = itemList.get(position);

					int ret = 0;
					boolean isSupportCC = LiveManager.getInstance().isSupportCC();
					if(isSupportCC){
						int ccIndex = item.getId();
						// Choosing item 0 enables captions and sets CC track 1; any other item
						// disables them and sets track 0. Nothing is sent when the choice matches
						// the current state.
						boolean isChangeSP = ccIndex == 0;
						int track = isChangeSP? 1 : 0;
						if(isChangeSP != MOLTvManager.getInstance().isCcConfigEnabled()) {
							MOLTvManager.getInstance().setCcConfigEnable(isChangeSP);
							MOLTvManager.getInstance().appCCSetTrack(track);
						}
					} else {
						ret = MOLTvManager.getInstance().appSetSubtitleTrack(item.getId());
					}
					// In CC mode ret stays 0, so the toast always appears.
					if (ret == 0) {
						Toast.makeText(getActivity(), getString(R.string.subtitle) + " " + item.getStrValue1(), Toast.LENGTH_LONG).show();
					}
				}
				hideOptionDialog();
			}
		});

		showOptionDialog(dialog, "ListDialog");
	}

	private void showJumpIntervalDialog() {
		final ArrayList<ListDialogItem> itemList = new ArrayList<>();

		int idx = 0;
		// Builds one item per PlaybackStatus.JUMP_INTERVAL entry with the seconds as id. 0 shows
		// "auto", 30 shows "30" plus the seconds label and 120 shows "2" plus the minutes label.
		// The entry equal to the stored preference is preselected.
		int interval = PrefManager.getInstance().getInt("pref_pvr_timeshift_interval", 0);
		for (int i = 0; i < PlaybackStatus.JUMP_INTERVAL.length; i++) {
			int value = PlaybackStatus.JUMP_INTERVAL[i];
			String text = null;

			if (value == 0) {
				text = getString(R.string.auto);
			} else {
				if (value < 60) {
					text = String.format("%d%s", value, getString(R.string.sec));
				} else {
					text = String.format("%d%s", value / 60, getString(R.string.min));
				}
			}
			itemList.add(new ListDialogItem(value, 1, text));

			if (value == interval) {
				idx = i;
			}
		}

		if (itemList.size() == 0) return;

		if (mOptionDialog != null && mOptionDialog.isVisible()) {
			mOptionDialog.dismiss();
			mOptionDialog = null;
		}

		String title = getString(R.string.vod_player_option_title);

		CommonDialog dialog = new ListDialog(null, null, title, itemList, idx, new CommonDialog.IButtonEventListener() {
			@Override
			public void onButtonClicked(int position) {
				String text = null;

				if (position >= 0 && position < itemList.size()) {
					ListDialogItem item = itemList.get(position);
					int value = item.getId();

					// Saved to preferences and copied into jumpInterval, so the new step applies
					// at once and onResume reloads it.
					PrefManager.getInstance().putInt("pref_pvr_timeshift_interval", value);

					if (value == 0) {
						text = getString(R.string.auto);
					} else {
						if (value < 60) {
							text = String.format("%d%s", value, getString(R.string.sec));
						} else {
							text = String.format("%d%s", value / 60, getString(R.string.min));
						}
					}
					jumpInterval = value;

					Toast.makeText(getActivity(), getString(R.string.jump_interval) + " " + text, Toast.LENGTH_LONG).show();
				}

				hideOptionDialog();
			}
		});

		showOptionDialog(dialog, "ListDialog");
	}

	/**
	 * Every dialog passed here is a CommonDialog, because the casts below require it. It is kept
	 * in mOptionDialog so that later calls can dismiss it.
	 */
	private void showOptionDialog(DialogFragment dialog, String tag) {
		mOptionDialog = dialog;

		if (mOptionDialog != null) {
			((CommonDialog)mOptionDialog).disableBlur();
			((CommonDialog)mOptionDialog).showDialog(getActivity().getSupportFragmentManager(), tag, getActivity());
		}
	}

	/* ========== start of Interface : IDispatchKeyEvent ========== */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		// The first switch only decides whether the control bar should appear or its timer
		// restart; the second one performs the key's action.
		if (event == null) {
			return false;
		}

		int action = event.getAction();
		int key = event.getKeyCode();
		int keyFlag = event.getFlags();
		Clog.d(TAG, "dispatchKeyEvent keyAction = " + action);
		Clog.d(TAG, "dispatchKeyEvent keyCode = " + key);
		Clog.d(TAG, "dispatchKeyEvent keyFlag = " + keyFlag);

		switch (action) {
			case KeyEvent.ACTION_DOWN :
				switch (key) {
					case KeyEvent.KEYCODE_MEDIA_REWIND:
					case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
					case KeyEvent.KEYCODE_MEDIA_NEXT:
					case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
					case KeyEvent.KEYCODE_MEDIA_PLAY:
					case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
					case KeyEvent.KEYCODE_ENTER :
					case KeyEvent.KEYCODE_DPAD_CENTER:
					case KeyEvent.KEYCODE_DPAD_UP:
					case KeyEvent.KEYCODE_DPAD_DOWN:
						showControlBar();
						break;

					case KeyEvent.KEYCODE_DPAD_LEFT:
					case KeyEvent.KEYCODE_DPAD_RIGHT:
						// Only left/right arriving while the bar is hidden set mInitSeek, so the
						// fade-in focuses the seek bar.
						if (mUIContainer.getVisibility() == View.GONE) {
							mInitSeek = true;
						}

						showControlBar();
						break;
				}
				break;
		}

		switch (action) {
			case KeyEvent.ACTION_DOWN:

				switch (key) {

					case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:

						mPvrController.setTrickMode(TTrickMode.TRICKMODE_Forward);
						return true;

					case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:

						mPvrController.setPlaybackStatus(1);
						return true;

					case KeyEvent.KEYCODE_MEDIA_STOP:
						showExitDialog();
						return true;

					case KeyEvent.KEYCODE_MEDIA_REWIND:
						mPvrController.setTrickMode(TTrickMode.TRICKMODE_Rewind);
						return true;

					case KeyEvent.KEYCODE_DPAD_LEFT:
					case KeyEvent.KEYCODE_DPAD_RIGHT:
						// Left/right seek only while the seek bar has focus; elsewhere they fall
						// through to normal focus movement. A pending target is used first so that
						// quick presses add up.
						if (mSeekBar.hasFocus()) {
							return skipTo(pendingPlaybackTime == null ? mPvrController.getTimeShiftPlaybackTime() : pendingPlaybackTime, key);
						}
						break;

					case KeyEvent.KEYCODE_MEDIA_NEXT: {
						nextIndex++;

						if (nextIndex < fileList.size()) {
							mPvrController.gotoLivePosition();
						}
						return true;
					}

					case KeyEvent.KEYCODE_MEDIA_PREVIOUS: {
						if (nextIndex == 0) {
							mPvrController.setPlaybackPosition(0, -1);
						} else {
							nextIndex--;
							mPvrController.gotoLivePosition();
						}
						return true;
					}
					case KeyEvent.KEYCODE_BACK:
					case KeyEvent.KEYCODE_ESCAPE: {

						// Back first hides the visible control bar; a second back with the bar
						// hidden asks before leaving.
						if (mUIContainer.isShown() == false) {
							showExitDialog();
						} else {
							hideControlBar();
						}

						return true;
					}

					case KeyEvent.KEYCODE_MEDIA_PLAY: {
						if (mUIContainer.isShown() == true) {
							// Only while the controls are visible does play return a trick-mode
							// speed to normal; the key is consumed either way.
							if (!PlaybackStatus.isSpeedNormal(speed)) {
								mPvrController.setPlaybackStatus(0);
							}
						}
						return true;
					}

					case KeyEvent.KEYCODE_F6: {
						long sleepUpdateTime = AlarmManager.getInstance().getUpdateSleepTime();
						long now = System.currentTimeMillis();
						long sleepTime = AlarmManager.getInstance().getSleepTime();
						long remainTime = 0;
						String logText = null;

						SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

						Clog.r(TAG, "Sleep Time now : " + df.format(now));
						Clog.r(TAG, "Sleep Time sleepTime : " + df.format(sleepTime));

						// A first press, or a press more than 5 s after the last one, only shows
						// the remaining sleep minutes. Presses within 5 s step the timer.
						if (sleepUpdateTime == 0 || now > sleepUpdateTime + 5000) {
							AlarmManager.getInstance().updateSleepTime(now);

							long timeDiff = sleepTime - now;
							if (timeDiff <= 0) {
								remainTime = 0;
							} else {
								remainTime = timeDiff / 60000;
							}
						} else {
							long timeDiff = sleepTime - now;
							long min = timeDiff / 60000;

							// Stepping rounds the remaining minutes down to a multiple of ten and
							// adds ten, wrapping at 130. For example, 37 min gives 40, 125 min
							// gives 130 % 130 = 0, which is Off, and under 10 min or no timer
							// gives 10.
							remainTime = 10;

							if (timeDiff > 0) {
								if (min >= 10) {
									remainTime = (min - min % 10 + 10) % 130;
								}
							}
							// The value passed is one minute more than remainTime, in
							// milliseconds. Off (0) passes -1, which disables the timer.
							AlarmManager.getInstance().setSleepTime(remainTime > 0 ? 60000 + remainTime * 60000 : -1);
						}

						if (remainTime > 0) {
							logText = "Sleep : " + remainTime + " Min ";
						} else {
							logText = "Sleep : Off";
						}

						MolUtils.showToast(getActivity(), logText, Toast.LENGTH_LONG);
						return true;
					}

				}
				break;

			case KeyEvent.ACTION_UP:
				// On key-up the media keys are consumed, so their release is not handled again
				// elsewhere; F5 is handled here rather than on key-down.
				switch (key) {

					case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
					case KeyEvent.KEYCODE_MEDIA_PLAY:
					case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
					case KeyEvent.KEYCODE_MEDIA_STOP:
					case KeyEvent.KEYCODE_MEDIA_REWIND:
					case KeyEvent.KEYCODE_MEDIA_NEXT:
					case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
					case KeyEvent.KEYCODE_PROG_RED:

						return true;

					case KeyEvent.KEYCODE_F5:
						toggleVFormat();
						int type = mPref.getInt("pref_live_video_format", 2);
						String[] vformat = getActivity().getResources().getStringArray(R.array.vformat_list);
						// Cancelling the previous toast keeps repeated F5 presses from queuing one
						// toast after another.
						if (mToast != null) {
							mToast.cancel();
						}
						mToast = Toast.makeText(getActivity(), getString(R.string.vformat, vformat[type]), Toast.LENGTH_LONG);
						mToast.show();
						break;

					default:
						break;
				}
				break;
		}

		return false;
	}

	/**
	 * Switches the stored format between 2 and 0. Any value other than 2 becomes 2, and the new
	 * value is saved before it is applied.
	 */
	public static void toggleVFormat(){
		int vformat = PrefManager.getInstance().getInt("pref_live_video_format", 2);
		vformat = (vformat == 2) ? 0 : 2;
		PrefManager.getInstance().putInt("pref_live_video_format", vformat);
		MOLTvManager.getInstance().appAvSetVFormat(vformat);
	}
	/* ========== end of Interface : IDispatchKeyEvent ========== */

	public void startFilePlay (int index) {
		// Only records the index and updates the title; no play call is made here. The title uses
		// nextIndex, and every caller in this class passes nextIndex as index.
		Clog.r(TAG, "startFilePlay : " + fileList.get(index));
		mTitleView.setTitleText(new File(fileList.get(nextIndex)).getName());

		playIndex = index;
	}

	private void initData() {
		// Without arguments fileList stays the empty list from its declaration; a bundle without
		// the key sets it to null.
		Bundle bundle = getArguments();

		if (bundle != null) {
			fileList = bundle.getStringArrayList("param_file_list");

			if (fileList == null || fileList.size() == 0) {
				Clog.r(TAG, "RecordingsPlayerFragment onCraete file ???");
			} else {
				for (int i = 0; i < fileList.size(); i++) {
					Clog.r(TAG, "RecordingsPlayerFragment onCraete file : " + fileList.get(i));
				}
			}

		}
	}

	private void initUI(View v) {
		mRootContainer = v.findViewById(R.id.root_container);

		mBrowseFrame = v.findViewById(R.id.browse_frame);

		mBrowseFrame.setOnChildFocusListener(new BrowseFrameLayout.OnChildFocusListener() {
			@Override
			public void onRequestChildFocus(View child, View focused) {

			}

			@Override
			public boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
				return false;
			}
		});

		mUIContainer = v.findViewById(R.id.ui_container);
		mUIContainer.setVisibility(View.GONE);

		mActionContainer = v.findViewById(R.id.action_container);
		mActionTopViw = v.findViewById(R.id.action_top_view);

		mTitleView =  v.findViewById(R.id.top_title_container);
		mTitleView.setTitleEventListener(new CommonTitleView.ITitleEventListener() {
			@Override
			public void onBackBtnClicked() {
				// Clears the list before leaving playback, so the stop callback that follows finds
				// it empty and finishes the activity.
				fileList.clear();
				mPvrController.gotoLivePosition();
			}
		});

		mSettingAniContainer = v.findViewById(R.id.setting_ani_container);
		mSettingAniImg = v.findViewById(R.id.setting_image);
		mSettingAniText = v.findViewById(R.id.setting_text);

		mIconAfr = v.findViewById(R.id.icon_afr);

		// The controller row and, after it in initOptionButton, the option row are inflated
		// separately and added to mActionContainer in that order.
		mControllerView = (RelativeLayout)LayoutInflater.from(getActivity()).inflate(R.layout.vod_player_control, mActionContainer, false);
		mSeekBar = mControllerView.findViewById(R.id.seek_bar);
		mCurrentTimeView = mControllerView.findViewById(R.id.current_time);
		mTotalTimeView = mControllerView.findViewById(R.id.total_time);
		mPrevBtn = mControllerView.findViewById(R.id.previous_container);
		mPrevBtn.setOnClickListener(this);
		mRewindBtn = mControllerView.findViewById(R.id.rewind_container);
		mRewindBtn.setOnClickListener(this);
		mPlayPauseBtn = mControllerView.findViewById(R.id.play_pause_container);
		mPlayPauseBtn.setOnClickListener(this);
		mPlayPauseImgView = mControllerView.findViewById(R.id.play_pause_icon);
		mForwordBtn = mControllerView.findViewById(R.id.forward_container);
		mForwordBtn.setOnClickListener(this);
		mNextBtn = mControllerView.findViewById(R.id.next_container);
		mNextBtn.setOnClickListener(this);

		mSeekBar.setThumb(getResources().getDrawable(R.drawable.selector_player_thumb, null));
		mSeekBar.setFocusable(true);
		mSeekBar.setFocusableInTouchMode(true);
		mSeekBar.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				Clog.r(TAG, "onFocusChange");
			}
		});

		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				Clog.d(TAG, "onProgressChanged progress = " + progress);
				Clog.d(TAG, "onProgressChanged fromUser = " + fromUser);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				Clog.r(TAG, "onStartTrackingTouch");
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				Clog.r(TAG, "onStopTrackingTouch");
			}
		});

		RelativeLayout vod_player_title_icon_container = mTitleView.findViewById(R.id.common_title_icon_container);
		// Up from every transport button and down from the title icon go to the seek bar, so focus
		// always meets the seek bar between the two.
		vod_player_title_icon_container.setNextFocusDownId(mSeekBar.getId());

		mPrevBtn.setNextFocusUpId(mSeekBar.getId());
		mRewindBtn.setNextFocusUpId(mSeekBar.getId());
		mPlayPauseBtn.setNextFocusUpId(mSeekBar.getId());
		mForwordBtn.setNextFocusUpId(mSeekBar.getId());
		mNextBtn.setNextFocusUpId(mSeekBar.getId());

		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)mActionTopViw.getLayoutParams();
		params.height = getResources().getDimensionPixelSize(R.dimen.vod_player_control_vod_empty_view_height);
		mActionTopViw.setLayoutParams(params);

		LinearLayout.LayoutParams player_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		player_params.topMargin = 0;
		player_params.leftMargin = getResources().getDimensionPixelSize(R.dimen.vod_player_margin_left);
		player_params.width = getResources().getDimensionPixelSize(R.dimen.vod_player_control_width);
		player_params.height = getResources().getDimensionPixelSize(R.dimen.vod_player_control_height);

		mControllerView.setLayoutParams(player_params);
		mActionContainer.addView(mControllerView);

		initOptionButton();
	}

	private void initOptionButton() {

		mOptionView = (LinearLayout)LayoutInflater.from(getActivity()).inflate(R.layout.recordings_player_option, mActionContainer, false);

		mAudioTrackBtn = mOptionView.findViewById(R.id.audiotrack_container);
		mAudioTrackBtn.setIcon(R.drawable.ic_audiotrack);
		mAudioTrackBtn.setText(getString(R.string.audio_track));
		mAudioTrackBtn.setOnClickListener(this);

		mAudioModeBtn = mOptionView.findViewById(R.id.audiomode_container);
		mAudioModeBtn.setIcon(R.drawable.ic_audiotrack);
		mAudioModeBtn.setText(getString(R.string.audio_mode));
		mAudioModeBtn.setOnClickListener(this);

		mSubtitlesBtn = mOptionView.findViewById(R.id.subtitles_container);
		mSubtitlesBtn.setIcon(R.drawable.ic_subtitles);
		mSubtitlesBtn.setText(getString(R.string.subtitle));
		mSubtitlesBtn.setOnClickListener(this);
		
		mJumpIntervalBtn = mOptionView.findViewById(R.id.jump_interval_container);
		mJumpIntervalBtn.setIcon(R.drawable.ic_jump_interval);
		mJumpIntervalBtn.setText(getString(R.string.vod_jump_interval));
		mJumpIntervalBtn.setOnClickListener(this);

		int height = getResources().getDimensionPixelOffset(R.dimen.vod_player_option_height);

		LinearLayout.LayoutParams options_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
		mOptionView.setLayoutParams(options_params);

		mActionContainer.addView(mOptionView);
	}

	private void loadAnimation() {
		AnimationUtils aniTools = new AnimationUtils();
		mFadeInAni = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
		mFadeInAni.setAnimationListener(mFadeInAniListener);
		mFadeOutAni = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
		mFadeOutAni.setAnimationListener(mFadeOutAniListener);
		mSettingAni = AnimationUtils.loadAnimation(getActivity(), R.anim.recordings_play_setting_ani);
		mSettingAni.setAnimationListener(mSettingAniListener);

		aniTools = new AnimationUtils();
		mShowControlAni = AnimationUtils.loadAnimation(getActivity(), R.anim.show_player_control_bar);

		aniTools = new AnimationUtils();
		mHideControlAni = AnimationUtils.loadAnimation(getActivity(), R.anim.hide_player_control_bar);
	}


	/**
	 * Each call restarts the 5 s hide timer. The fade-in animations run only when the bar was
	 * hidden, so repeated keys just extend the timer.
	 */
	private void showControlBar() {
		Clog.r(TAG, "showControlBar");
		stopControlTimer();

		mHandler.sendEmptyMessageDelayed(MSG_HIDE_CONTOLL_BAR, mControlBarTimeout);

		if (mUIContainer.getVisibility() == View.GONE) {
			mUIContainer.setVisibility(View.VISIBLE);
			mUIContainer.startAnimation(mFadeInAni);

			mControllerView.startAnimation(mShowControlAni);
			mOptionView.startAnimation(mShowControlAni);
		}
	}

	private void hideControlBar() {
		hideControlBar(true);
	}

	/**
	 * With animation, hiding waits for the fade-out listener; without it, the views are hidden and
	 * focus moves at once.
	 */
	private void hideControlBar(boolean withAnim) {
		stopControlTimer();

		if (withAnim) {
			mUIContainer.startAnimation(mFadeOutAni);

			mControllerView.startAnimation(mHideControlAni);
			mOptionView.startAnimation(mHideControlAni);
		} else {
			mUIContainer.setVisibility(View.GONE);
			mRootContainer.requestFocus();
		}
	}

	private void showSettingAni(int mode, int speed) {
		Clog.r(TAG, "showSettingAni");

		String speedString = PlaybackStatus.speedToString(speed);
		mSettingAniText.setText(speedString);

		// Resets any mirroring left by showSettingJumpAni before the trick icon is set.
		mSettingAniImg.setScaleX(1.0f);

		int id = getTrickResId(mode);
		if (id != -1) {
			mSettingAniImg.setImageResource(id);
		} else {
			mSettingAniImg.setImageDrawable(null);
		}

		mSettingAniContainer.setVisibility(View.VISIBLE);
		mSettingAniContainer.startAnimation(mSettingAni);
	}

	private void showSettingJumpAni(boolean isRewind, int seek) {
		Clog.r(TAG, "showSettingJumpAni isRewind = " + isRewind);
		Clog.r(TAG, "showSettingJumpAni seek = " + seek);

		String seekString = seek + "";

		mSettingAniText.setText(seekString);

		if (isRewind) {
			mSettingAniImg.setScaleX(1.0f);
			mSettingAniImg.setImageResource(R.drawable.ic_jump_interval_ani);
		} else {
			// The same icon is mirrored horizontally for forward jumps.
			mSettingAniImg.setScaleX(-1.0f);
			mSettingAniImg.setImageResource(R.drawable.ic_jump_interval_ani);
		}

		mSettingAniContainer.setVisibility(View.VISIBLE);
		mSettingAniContainer.startAnimation(mSettingAni);
	}

	private void stopControlTimer() {
		mHandler.removeMessages(MSG_HIDE_CONTOLL_BAR);
	}

	public int getJumpInterval() {
		// Example: with jumpInterval 0 and a seek bar max of 1800 s, the step is 1800 / 30 = 60 s.
		return jumpInterval <= 0 ? getAutoTime() : jumpInterval;
	}

	public int getAutoTime() {
		// Before initUI has run there is no seek bar, and the step is 0.
		if (mSeekBar == null) {
			return 0;
		}
		// One thirtieth of the range, never less than 10 s. A max of 200 gives 6, which is raised
		// to 10.
		int autoTime = mSeekBar.getMax() / 30;
		if (autoTime > 10) {
			return autoTime;
		} else {
			return 10;
		}
	}

	private void showExitDialog() {
		TwoButtonDialog dialog = new TwoButtonDialog(getString(R.string.exit), getString(R.string.vod_player_exit_message), null, getString(R.string.ok), getString(R.string.cancel), 0, null);

		dialog.setButtonEventListener(new CommonDialog.IButtonEventListener() {
			@Override
			public void onButtonClicked(int position) {
				if (position == 0) {
					// On OK the list is cleared before leaving the playback position and closing,
					// so a stop callback cannot start another file. Any other button only closes
					// the dialog.
					fileList.clear();
					mPvrController.gotoLivePosition();
					getActivity().finish();
				}
				dialog.dismiss();
			}
		});

		dialog.disableBlur();
		dialog.showDialog(getActivity().getSupportFragmentManager(), "TwoButtonDialog", getActivity());
	}

	private void handlePvrUpdateSeek(PlaybackTime playbackTime) {

		// The bar works in seconds from the begin time. For example, begin 1000, current 1090 and
		// max 1600 give progress 90 of 600.
		int curpos = playbackTime.getCurrentTimeSec() - playbackTime.getBeginTimeSec();
		int maxpos = playbackTime.getMaxTimeSec() - playbackTime.getBeginTimeSec();

		if (curpos < 0) {
			curpos = 0;
		} else {
			if (curpos > maxpos) {
				curpos = maxpos;
			}
		}

		Clog.r(TAG, "handlePvrUpdateSeek : " +  curpos + " " + maxpos);

		mSeekBar.setMax(maxpos);
		mSeekBar.setProgress(curpos);
		// Secondary progress at the max fills the whole bar as the available range.
		mSeekBar.setSecondaryProgress(maxpos);

		mCurrentTimeView.setText(RecordingStatus.recordingTimeToString(curpos));
		mTotalTimeView.setText(RecordingStatus.recordingTimeToString(maxpos));
	}

	private void handlePvrUpdateStatus(int mode, int speed) {

		this.speed = speed;

		Clog.r(TAG, "handlePvrUpdateStatus trickMode = " + mode);
		Clog.r(TAG, "handlePvrUpdateStatus speed = " + speed);

		/* Update trick ani */
		if (mode == TTrickMode.TRICKMODE_Rewind ||
				mode == TTrickMode.TRICKMODE_Forward ||
				mode == TTrickMode.TRICKMODE_Slow) {
			showSettingAni(mode, speed);
		} else {
			mSettingAniContainer.setVisibility(View.GONE);
		}

		// Normal speed shows the pause icon; any trick speed shows the play icon.
		if (PlaybackStatus.isSpeedNormal(speed)) {
			mPlayPauseImgView.setImageResource(R.drawable.ic_pause);
		} else {
			mPlayPauseImgView.setImageResource(R.drawable.ic_play);
		}
	}

	private void handlePvrStopPlayback() {

		Clog.r(TAG, "handlePvrStopPlayback");

		// Equal indices mean the file ended on its own, so the list advances. If next or previous
		// already moved nextIndex, that index is used as it is. Example: playIndex 2 and a
		// previous press leave nextIndex at 1, and file 1 starts.
		if (playIndex == nextIndex) {
			nextIndex++;
		}

		if (fileList == null || fileList.size() == 0) {
			getActivity().finish();
		} else {

			// An index outside the list, such as one left by next on the last file, ends the
			// activity instead of playing.
			if (nextIndex > -1 && nextIndex < fileList.size()) {
				startFilePlay(nextIndex);
			} else {
				getActivity().finish();
			}
		}
	}

	private boolean skipTo(PlaybackTime pt, int direction) {
		boolean forwardmenupopup = false;
		boolean rewind = false;
		int seekTime = 0;

		switch (direction) {
			case KeyEvent.KEYCODE_DPAD_LEFT: {
				rewind = true;
				forwardmenupopup = true;

				// Example: current 100, begin 0 and step 30 give 70. A result below begin is
				// clamped to begin, and one past the max, going right, is clamped to the max.
				seekTime = pt.getCurrentTimeSec() - getJumpInterval();
				if (seekTime < pt.getBeginTimeSec()) {
					seekTime = pt.getBeginTimeSec();
				}

				break;
			}
			case KeyEvent.KEYCODE_DPAD_RIGHT: {
				rewind = false;
				forwardmenupopup = true;

				seekTime = pt.getCurrentTimeSec() + getJumpInterval();
				if (seekTime > pt.getMaxTimeSec()) {
					seekTime = pt.getMaxTimeSec();
				}
				break;
			}
			default:
				Clog.r(TAG, "unsupported direction: " + parseDirectionToString(direction) + " / " + direction);
				break;
		}

		showSettingJumpAni(rewind ? true : false, getJumpInterval());

		// The target is a new PlaybackTime. It becomes the pending position and is shown at once,
		// so the bar moves before the controller seeks.
		pt = new PlaybackTime(pt.getEngineId(), pt.getMode(), pt.getBeginTimeSec(), seekTime, pt.getMaxTimeSec());
		pendingPlaybackTime = pt;
		handlePvrUpdateSeek(pt);

		// Each press replaces the queued seek, so only the last target is sent, one second after
		// the final press.
		if (mHandler.hasMessages(MSG_PVR_MODE_SEEK)) {
			mHandler.removeMessages(MSG_PVR_MODE_SEEK);
		}

		mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_PVR_MODE_SEEK, pt), 1000);

		return forwardmenupopup;
	}

	/**
	 * True from a skip until its delayed seek runs or onStop clears the queue.
	 */
	private boolean isSeeking() {
		return mHandler.hasMessages(MSG_PVR_MODE_SEEK);
	}

	/**
	 * Runs when the volume holding the file is ejected. The empty list makes any later stop
	 * callback finish the activity as well.
	 */
	private void finish() {
		fileList.clear();
		mPvrController.gotoLivePosition();
		getActivity().finish();
	}

	private int getTrickResId(int mode) {
		int id = -1;

		// Slow motion shares the fast-forward icon; any other mode gets -1, and the overlay image
		// is then cleared.
		switch (mode) {
			case TTrickMode.TRICKMODE_Rewind:
				id = R.drawable.ic_fast_rewind;
				break;
			case TTrickMode.TRICKMODE_Forward:
			case TTrickMode.TRICKMODE_Slow:
				id = R.drawable.ic_fast_forward;
				break;
		}

		return id;
	}

	private static final String parseDirectionToString(int direction) {
		switch (direction) {
			case KeyEvent.KEYCODE_DPAD_LEFT:
				return "LEFT";
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				return "RIGHT";
			default:
				break;
		}

		return "UNKNOWN";
	}
}
