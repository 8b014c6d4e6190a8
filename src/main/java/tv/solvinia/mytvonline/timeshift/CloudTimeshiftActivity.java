/*
 * Reads the launch extras, checks them, shows a blocking loading bar and then builds one playback
 * fragment for the requested type. Type 1 first runs an HLSCheckThread. When that check reports a
 * change, its callback parses the playlist text, picks a track, rewrites mUrl and switches mType
 * to 3. Every path ends with message 1 on mHandler, which calls initFragment to fill the fragment
 * arguments and replace the container. Key events and frame rate queries then go to that fragment,
 * and its loading helpers let the fragment control the shared loading bar.
 */
package tv.solvinia.mytvonline.timeshift;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ui.PlayerView;

import java.util.Locale;

import tv.solvinia.formulerlib.config.TAppState;
import tv.solvinia.formulerlib.model.ServiceInfo;
import tv.solvinia.mytvonline.IDispatchKeyEvent;
import tv.solvinia.mytvonline.MyTvOnlineApp;
import tv.solvinia.mytvonline.afr.AfrActivity;
import tv.solvinia.mytvonline.afr.FrameRateGetter;
import tv.solvinia.mytvonline.common.manager.PrefManager;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.common.util.MolUtils;
import tv.solvinia.mytvonline.epg.model.Epg;
import tv.solvinia.mytvonline.live.manager.LiveManager;
import tv.solvinia.mytvonline.live.player.PlayerType;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.timeshift.exo.ExoCloudTimeshiftTrackUtils;
import tv.solvinia.mytvonline.timeshift.exo.StkDateTimeshiftExoFragment;
import tv.solvinia.mytvonline.timeshift.exo.StkM3u8TimeshiftExoFragment;
import tv.solvinia.mytvonline.timeshift.exo.XtcTimeshiftExoFragment;

public class CloudTimeshiftActivity extends AfrActivity {
	/**
	 * Jump steps in milliseconds: 1, 3, 5 and 10 minutes, for example 1 * 60 * 1000 = 60000 ms.
	 */
	public static final int[] JUMP_INTERVAL = new int[] { 1 * 60 * 1000, 3 * 60 * 1000, 5 * 60 * 1000, 10 * 60 * 1000, };

	private Epg mStartEpg;
	private Epg mCurrentEpg;
	/**
	 * Launch mode from the param_type extra; 0 means it is missing and onCreate aborts. The type 1
	 * check can rewrite it to 3 before the fragment is chosen.
	 */
	private int mType;
	private ServiceInfo mServiceInfo;
	private int mStartPos;
	private int mDuration;
	/**
	 * Stream URL; replaced by the chosen variant's track URL when the type 1 check reports a
	 * variant playlist.
	 */
	private String mUrl;

	/**
	 * Text before the first space of the stream_info extra, used to pick the variant that matches
	 * or is nearest to the live stream's resolution.
	 */
	private String mLiveStreamResolution;

	/**
	 * Current playback fragment; it gets key events first and supplies the frame rate.
	 */
	private Fragment mFragment;
	private ProgressBar mLoadingBar;

	/**
	 * Pending playlist check for type 1, cleared when it completes or in onDestroy.
	 */
	private HLSCheckThread mHLSCheckThread;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		initData();

		// Without a type or a channel no fragment can be built, so the activity ends at once.
		if (mType == 0 || mServiceInfo == null) {
			Clog.e("CloudTimeshiftActivity", "default param error");
			Clog.e("CloudTimeshiftActivity", "type = " + mType);
			Clog.e("CloudTimeshiftActivity", "info = " + mServiceInfo);
			MolUtils.showToast(this, getString(R.string.server_timeshift_error), Toast.LENGTH_SHORT);
			finish();
			return;
		}

		// An empty URL is fatal only for types 1 and 2; types 3 and 4 continue without one.
		if (TextUtils.isEmpty(mUrl)) {
			if (mType == 1 || mType == 2) {
				Clog.e("CloudTimeshiftActivity", "url error");
				MolUtils.showToast(this, getString(R.string.server_timeshift_error), Toast.LENGTH_SHORT);
				finish();
				return;
			}
		}

		setContentView(R.layout.activity_server_timeshift);

		mLoadingBar = findViewById(R.id.timeshift_loading_bar);
		mLoadingBar.setVisibility(View.VISIBLE);
		// showLoading() also sets the bar's tag to true, which isBlockByLoading reads as blocking.
		showLoading();

		// type 1 first checks whether the stream is a variant playlist
		if (mType == 1) {
			checkHLS();
		} else {
			// Other types wait 1000 ms, then message 1 builds the fragment with a null variant.
			mHandler.sendEmptyMessageDelayed(1, 1000);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		LiveManager.getInstance().changeAppState(TAppState.STATE_Normal);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		if (mHLSCheckThread != null) {
			mHLSCheckThread.setCallback(null);
			mHLSCheckThread.setCancel();
			mHLSCheckThread = null;
		}
		// Dropping any queued message 1 keeps initFragment from running for a destroyed activity.
		mHandler.removeMessages(1);

		super.onDestroy();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The fragment sees each key first; only keys it does not consume reach the default
		// handling.
		if (mFragment != null && mFragment instanceof IDispatchKeyEvent) {
			IDispatchKeyEvent idispatch = (IDispatchKeyEvent)mFragment;
			if (idispatch.dispatchKeyEvent(event)) {
				return true;
			}
		}

		return super.dispatchKeyEvent(event);
	}

	private void initData() {
		Intent intent = getIntent();
		if (intent != null) {
			mType = intent.getIntExtra("param_type", 0);
			mServiceInfo = intent.getParcelableExtra("service_info");
			mCurrentEpg = (Epg)intent.getSerializableExtra("current_epg");
			mStartEpg = (Epg)intent.getSerializableExtra("start_epg");
			mStartPos = intent.getIntExtra("start", 0);
			mDuration = intent.getIntExtra("duration", 0);
			mUrl = intent.getStringExtra("url");

			String streamInfo = intent.getStringExtra("stream_info");
			if (!TextUtils.isEmpty(streamInfo)) {
				try {
					streamInfo = streamInfo.trim();
					// Keeps the text before the first space, e.g. "1920x1080 50fps" gives
					// "1920x1080". With no space, substring throws, the exception is logged and
					// the field keeps its previous value.
					mLiveStreamResolution = streamInfo.substring(0, streamInfo.indexOf(" "));
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				mLiveStreamResolution = null;
			}
			Clog.d("CloudTimeshiftActivity", "initData live stream resolution:" + mLiveStreamResolution);
		} else {
			mType = 0;
			mServiceInfo = null;
			mCurrentEpg = null;
			mStartEpg = null;
			mStartPos = 0;
			mDuration = 0;
			mUrl = null;

			mLiveStreamResolution = null;
		}
	}

	/**
	 * Builds the fragment for mType; param is the variant from the type 1 check, or null. A
	 * fragment exists only with the TV_EXO player and types 1 to 4; otherwise an error toast is
	 * shown and the activity finishes.
	 */
	private void initFragment(Object param) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		Bundle bundle = new Bundle();
		bundle.putParcelable("service_info", mServiceInfo);
		bundle.putSerializable("current_epg", mCurrentEpg);

		Fragment fragment = null;
		String tag = null;

		PlayerType type = ((MyTvOnlineApp)getApplication()).getLivePlayer().getPlayerType();
		if (type == PlayerType.TV_EXO) {
			if (mType == 4) {
				bundle.putSerializable("start_epg", mStartEpg);

				fragment = new XtcTimeshiftExoFragment();
				tag = "XtcTimeshiftExoFragment";
			} else if (mType == 2) {
				fragment = new StkM3u8TimeshiftExoFragment();
				tag = "StkM3u8TimeshiftExoFragment";
			} else if (mType == 3) {
				fragment = new StkM3u8TimeshiftExoFragment();
				tag = "StkM3u8TimeshiftExoFragment";
			} else if (mType == 1) {
				fragment = new StkDateTimeshiftExoFragment();
				tag = "StkDateTimeshiftExoFragment";
			}
		}

		if (mType == 1 || mType == 2 || mType == 3) {
			bundle.putInt("start", mStartPos);
			bundle.putInt("duration", mDuration);
			bundle.putString("url", mUrl);

			if (mType == 3) {
				// For a type 3 launch that did not pass through the check, param is null, so a
				// null variant is stored.
				bundle.putParcelable("variant", (CloudTimeshiftStkVariant)param);
				bundle.putString("live_stream_resolution", mLiveStreamResolution);
			}
		}

		if (fragment != null) {
			// The type is written here, after any rewrite, so a type changed to 3 by the check is
			// what the fragment reads.
			bundle.putInt("type", mType);
			fragment.setArguments(bundle);
			transaction.replace(R.id.fragment_container, fragment, tag);
			transaction.commit();

			mFragment = fragment;
		} else {
			MolUtils.showToast(this, getString(R.string.server_timeshift_error), Toast.LENGTH_SHORT);
			finish();
		}
	}

	/**
	 * Maps an ExoPlayer track type to its title string; any other type throws
	 * IllegalArgumentException.
	 */
	public static String getTrackTypeString(Resources resources, int trackType) {
		switch (trackType) {
			case C.TRACK_TYPE_AUDIO:
				return resources.getString(R.string.exo_track_selection_title_audio);
			case C.TRACK_TYPE_VIDEO:
				return resources.getString(R.string.exo_track_selection_title_video);
			case C.TRACK_TYPE_TEXT:
				return resources.getString(R.string.exo_track_selection_title_text);
			default:
				throw new IllegalArgumentException();
		}
	}

	@Override
	public FrameRateGetter getFrameRateGetter() {
		// When the fragment is not a FrameRateGetter, a getter that reports 0.0 is returned
		// instead of null.
		return (mFragment instanceof FrameRateGetter) ? (FrameRateGetter)mFragment : () -> 0.0;
	}

	@Override
	protected FrameRateGetter getFrameRateGetterSub() {
		return null;
	}

	public boolean isShowLoading() {
		return mLoadingBar.getVisibility() == View.VISIBLE;
	}

	/**
	 * Blocking means the bar is visible and its tag is true; a tag that is not a Boolean counts as
	 * blocking. showLoading(false) shows the bar without blocking.
	 */
	public boolean isBlockByLoading() {
		boolean blocked = true;
		if (mLoadingBar.getTag() instanceof Boolean) {
			blocked = (Boolean)mLoadingBar.getTag();
		}
		return isShowLoading() && blocked;
	}

	public void showLoading() {
		showLoading(true);
	}

	public void showLoading(boolean block) {
		mLoadingBar.setVisibility(View.VISIBLE);
		mLoadingBar.setTag(block);
	}

	public void hideLoading() {
		// The block tag is left unchanged; it only matters while the bar is visible.
		mLoadingBar.setVisibility(View.GONE);
	}

	/**
	 * Saves ratio as the live video format preference, then shows its name. ratio must index
	 * vformat_list, or the lookup throws before the player view is changed.
	 */
	public void setRatio(PlayerView playerView, int ratio) {
		PrefManager.getInstance().putInt("pref_live_video_format", ratio);

		String[] list = getResources().getStringArray(R.array.vformat_list);
		String vformat = getString(R.string.vformat, list[ratio]);
		Toast.makeText(this, vformat, Toast.LENGTH_LONG).show();
		ExoCloudTimeshiftTrackUtils.setRatio(playerView, ratio);
	}

	/**
	 * Message 1 runs initFragment with msg.obj as the variant. The handler is created along with
	 * the activity, so its messages run on the activity's thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				initFragment(msg.obj);
			}
		}
	};

	/**
	 * Starts the playlist check for type 1; its result may rewrite mUrl and mType before message 1
	 * builds the fragment.
	 */
	private void checkHLS() {
		mHLSCheckThread = new HLSCheckThread(mUrl, mType, new HLSCheckCallback() {
			@Override
			public void onComplete(boolean change, String m3uUrl, String m3uText) {
				Clog.r("CloudTimeshiftActivity", "onComplete isChange:" + change);
				Clog.r("CloudTimeshiftActivity", "onComplete m3uUrl:" + m3uUrl);
				Clog.r("CloudTimeshiftActivity", "onComplete m3uText:" + m3uText);

				CloudTimeshiftStkVariant variant = null;
				if (change) {
					variant = new CloudTimeshiftStkVariant(m3uText);

					String trackRelativeUrl;

					// Prefers the variant that matches or is nearest to the live resolution, and
					// falls back to the highest one.
					if (!TextUtils.isEmpty(mLiveStreamResolution)) {
						Clog.d("CloudTimeshiftActivity", "onComplete live stream resolution:" + mLiveStreamResolution);
						CloudTimeshiftStkVariantData data = variant.getVariant(mLiveStreamResolution);

						if (data != null) {
							Clog.r("CloudTimeshiftActivity", "onComplete find varint for live stream resolution");
							trackRelativeUrl = data.getTrack();
						} else {
							trackRelativeUrl = variant.getHighResolutionTrack();
						}
					} else {
						trackRelativeUrl = variant.getHighResolutionTrack();
					}

					// Every "3600" in the track path becomes "now".
					String trackUrl = trackRelativeUrl.replaceAll("3600", "now");
					int index = m3uUrl.lastIndexOf("/");

					// Joins the playlist URL, up to and including its last slash, with the track:
					// "a/b/list.m3u8" and "t_3600.m3u8" give "a/b/t_now.m3u8". With no slash,
					// index is -1 and only the track remains.
					mUrl = String.format(Locale.US, "%s%s", m3uUrl.substring(0, index + 1), trackUrl);
					mType = 3;

					Clog.r("CloudTimeshiftActivity", "onComplete index:" + index);
					Clog.r("CloudTimeshiftActivity", "onComplete trackUrl:" + trackUrl);
					Clog.r("CloudTimeshiftActivity", "onComplete newUrl:" + mUrl);
				}

				mHLSCheckThread = null;
				// Posts message 1 with the variant, which is null when nothing changed, so
				// fragment setup runs on the handler's thread 10 ms later.
				mHandler.sendMessageDelayed(mHandler.obtainMessage(1, variant), 10);
			}
		});
		mHLSCheckThread.start();
	}
}
