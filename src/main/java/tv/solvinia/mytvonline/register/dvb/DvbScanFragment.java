/*
 * Runs the terrestrial tuner scan setup screen: the user picks a country and a frequency entry,
 * toggles a network option, watches live signal level and quality, then moves on to a search
 * screen. On create it reads a MolServerInfo from the arguments and connects through
 * ConnectionsManager when DvbManager.checkCountry accepts it. View setup restores the saved mode
 * and option indexes from that info, builds the frequency list for the country, and pushes scan
 * parameters to MOLTvManager. While started, a UiHandler polls the signal once a second and
 * animates two progress bars. The country index, mode index, mTPList and mModeTextArr are shared
 * state that must stay aligned, so mode index i above 0 maps to mTPList entry i-1.
 */
package tv.solvinia.mytvonline.register.dvb;

import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import tv.solvinia.formulerlib.config.TAppState;
import tv.solvinia.formulerlib.model.MolServerInfo;
import tv.solvinia.mytvonline.common.dialog.CommonDialog;
import tv.solvinia.mytvonline.common.dialog.ListDialog;
import tv.solvinia.mytvonline.common.dialog.TwoButtonDialog;
import tv.solvinia.mytvonline.common.manager.ConnectionsManager;
import tv.solvinia.mytvonline.common.model.ListDialogItem;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.common.util.MolUtils;
import tv.solvinia.mytvonline.common.view.CommonTitleView;
import tv.solvinia.mytvonline.live.manager.LiveManager;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.tuner.BaseDvbManager;
import tv.solvinia.mytvonline.tuner.DvbManager;
import tv.solvinia.mytvonline.tuner.FrequencyData;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;

public class DvbScanFragment extends Fragment implements View.OnClickListener, View.OnFocusChangeListener
{
	private CommonTitleView mCommonTitleView;
	private RelativeLayout mSelectCountryContainer;
	private TextView mSelectCountryValueView;
	private RelativeLayout mModeContainer;
	private TextView mModeValueView;
	private RelativeLayout mNetworkOptionContainer;
	private Switch mNetworkOptionSwitch;
	/**
	 * The single dialog being tracked. Each show method dismisses the previous one first, and each
	 * dismiss listener clears this field.
	 */
	private DialogFragment mDialog;
	private Button mScanningBtn;

	private RelativeLayout mBeepOptionContainer;
	private Switch mBeepOptionSwitch;
	private ProgressBar mLevelProgress;
	private ObjectAnimator mLevelAni;
	private TextView mLevelTextView;
	private ProgressBar mQualityProgress;
	private ObjectAnimator mQualityAni;
	private TextView mQualityTextView;

	private MolServerInfo mMolServerInfo;

	private String[] mCountryTextArr;
	/**
	 * Holds one more entry than mTPList. Index 0 is the auto label and index i describes mTPList
	 * entry i-1, so mModeIdx indexes this array directly.
	 */
	private String[] mModeTextArr;

	/**
	 * These indexes are persisted in MolServerInfo as numeric strings. 0 means auto for the mode
	 * and off for the two switches.
	 */
	private int mSelectedCountryIdx;
	private int mModeIdx;
	private int mNetworkOptionIdx;
	private int mBeepOptionIdx;
	/**
	 * Filled in by initData. The tuner id falls back to 0 when MOLTvManager returns no tuner
	 * bundle.
	 */
	private int mSelectedTunerId = 0;
	private int mTunerCon = 0;
	private int mAntenna5VId = 0;
	/**
	 * Points at the array behind the open list dialog. Click callbacks act only while it is
	 * non-null.
	 */
	private String[] mDialogItemList;
	private ArrayList<TerrestrialTPData> mTPList;

	private Handler mHandler = new UiHandler(this);

	/**
	 * Holds the fragment through a WeakReference, so queued messages do not keep it strongly
	 * reachable.
	 */
	private static class UiHandler extends Handler
	{
		/**
		 * The only message type. Each time it is handled, the fragment re-queues it one second
		 * later, which forms the polling loop.
		 */
		static final int TUNE_STATE_CHANGED = 1000;

		WeakReference<DvbScanFragment> weakFragment;

		UiHandler(DvbScanFragment fragment)
		{
			this.weakFragment = new WeakReference<>(fragment);
		}

		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case TUNE_STATE_CHANGED:
				weakFragment.get().handleTuneStateChanged();
				break;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Clog.r("DvbScanFragment", "onCreate");
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		// The fragment must be created with an arguments bundle, because args is dereferenced
		// directly. The server info under this key drives every saved option.
		mMolServerInfo = args.getParcelable("param_mol_server_info");

		// The DVB connection is made only when DvbManager.checkCountry accepts the server info.
		// changeCountry later reconnects unconditionally.
		if (DvbManager.checkCountry(mMolServerInfo))
		{
			ConnectionsManager.getInstance().connectDvb(getActivity(), mMolServerInfo);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Clog.r("DvbScanFragment", "onCreateView");
		LiveManager.getInstance().changeAppState(TAppState.STATE_DVBTScanMenu);

		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_dvb_scan, container, false);
		view.setBackground(MolUtils.getWallpaper(getContext()));
		// initView must run before onViewCreated, because initData and initUI write to the views
		// it looks up.
		initView(view);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		Clog.r("DvbScanFragment", "onViewCreated");
		super.onViewCreated(view, savedInstanceState);

		// initData runs first so the index fields and label arrays are ready before initUI
		// attaches the click and focus listeners.
		initData();
		initUI();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		Clog.r("DvbScanFragment", "onActivityCreated");
		super.onActivityCreated(savedInstanceState);
		// Under ATSC the country row is hidden, so initial focus goes to the mode row instead.
		if (DvbManager.get().isAtsc())
		{
			mModeContainer.requestFocus();
		}
		else
		{
			mSelectCountryContainer.requestFocus();
		}
	}

	@Override
	public void onStart()
	{
		Clog.r("DvbScanFragment", "onStart");
		super.onStart();
		// Retunes on every start, using the current country and mode indexes with the same mapping
		// the mode dialog uses.
		tune(mSelectedCountryIdx, mModeIdx);

		// Prevents a second polling chain from starting, which would double the refresh rate after
		// a stop and restart.
		if (!mHandler.hasMessages(UiHandler.TUNE_STATE_CHANGED))
		{
			mHandler.sendEmptyMessage(UiHandler.TUNE_STATE_CHANGED);
		}
	}

	@Override
	public void onResume()
	{
		Clog.r("DvbScanFragment", "onResume");
		super.onResume();
		// Pairs with onPause, which makes the same call with 0 for the same tuner.
		MOLTvManager.getInstance().appGetSignalLevel(mSelectedTunerId, 1);
	}

	@Override
	public void onPause()
	{
		Clog.r("DvbScanFragment", "onPause");
		super.onPause();
		MOLTvManager.getInstance().appGetSignalLevel(mSelectedTunerId, 0);
	}

	@Override
	public void onStop()
	{
		Clog.r("DvbScanFragment", "onStop");
		super.onStop();
		// Clearing the queue ends the polling loop. onStart posts a fresh message to restart it.
		mHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onDestroyView()
	{
		Clog.r("DvbScanFragment", "onDestroyView");
		// Sends the same call shape that changeBeepOption(0) uses, with beep set to 0.
		MOLTvManager.getInstance().appSignalBeep(mSelectedTunerId, 0, 1);
		super.onDestroyView();
	}

	@Override
	public void onDestroy()
	{
		Clog.r("DvbScanFragment", "onDestroy");
		super.onDestroy();
	}

	private void initData()
	{
		mCountryTextArr = ConnectionsDvbActivity.getSelectCountryItems(getActivity());
		mSelectedCountryIdx = BaseDvbManager.getCountry().getValue();

		if (mMolServerInfo != null)
		{
			// Saved values are parsed as ints, and a non-numeric string throws
			// NumberFormatException. For example, "2" selects the second frequency entry.
			mModeIdx = (mMolServerInfo.getDvbT2Mode() != null) ? Integer.parseInt(mMolServerInfo.getDvbT2Mode()) : 0;
			mNetworkOptionIdx = (mMolServerInfo.getDvbT2NetworkOption() != null) ? Integer.parseInt(mMolServerInfo.getDvbT2NetworkOption()) : 0;
			// The beep index is read from the server info's EPG mode field.
			mBeepOptionIdx = (mMolServerInfo.getEpgMode() != null) ? Integer.parseInt(mMolServerInfo.getEpgMode()) : 0;
		}
		else
		{
			mModeIdx = 0;
			mNetworkOptionIdx = 0;
			mBeepOptionIdx = 0;
		}

		mSelectedTunerId = getTunerId();
		mTunerCon = MOLTvManager.getInstance().getConfig(67);
		mAntenna5VId = MOLTvManager.getInstance().getConfig(66);

		// The order matters here. mTPList must exist before getModeItems builds the labels, and
		// the labels must exist before changeMode calls getModeText.
		mTPList = getTPList(mSelectedCountryIdx);
		mModeTextArr = getModeItems();
		changeMode(mModeIdx);

		// Besides setting the switch, this sends the beep setting to MOLTvManager for the selected
		// tuner.
		changeBeepOption(mBeepOptionIdx);

		mSelectCountryValueView.setText(getCountryText());
		mModeValueView.setText(getModeText());
		// changeNetworkOption also calls setTScanParam, so the restored mode and network option
		// reach the tuner once during setup.
		changeNetworkOption(mNetworkOptionIdx);

		Clog.r("DvbScanFragment", "initData mSelectedCountryIdx = " + mSelectedCountryIdx);
		Clog.r("DvbScanFragment", "initData mModeIdx = " + mModeIdx);
		Clog.r("DvbScanFragment", "initData mNetworkOptionIdx = " + mNetworkOptionIdx);
		Clog.r("DvbScanFragment", "initData mBeepOptionIdx = " + mBeepOptionIdx);
		Clog.r("DvbScanFragment", "initData mSelectedTunerId = " + mSelectedTunerId);
		Clog.r("DvbScanFragment", "initData mTunerCon = " + mTunerCon);
		Clog.r("DvbScanFragment", "initData mAntenna5VId = " + mAntenna5VId);
	}

	private void initView(ViewGroup view)
	{
		mCommonTitleView = (CommonTitleView) view.findViewById(R.id.common_title_container);

		mSelectCountryContainer = (RelativeLayout) view.findViewById(R.id.select_country_layout);
		mSelectCountryValueView = (TextView) view.findViewById(R.id.select_country_value);

		mModeContainer = (RelativeLayout) view.findViewById(R.id.mode_layout);
		mModeValueView = (TextView) view.findViewById(R.id.mode_value);

		mNetworkOptionContainer = (RelativeLayout) view.findViewById(R.id.network_option_layout);
		mNetworkOptionSwitch = (Switch) view.findViewById(R.id.network_option_switch);

		mBeepOptionContainer = (RelativeLayout) view.findViewById(R.id.beep_option_layout);
		mBeepOptionSwitch = (Switch) view.findViewById(R.id.beep_option_switch);
		// The beep row is hidden whatever the broadcast standard.
		mBeepOptionContainer.setVisibility(View.GONE);

		// Under ATSC the country and network rows are hidden. onClick also ignores clicks on them.
		if (DvbManager.get().isAtsc())
		{
			mSelectCountryContainer.setVisibility(View.GONE);
			mNetworkOptionContainer.setVisibility(View.GONE);
		}

		mScanningBtn = (Button) view.findViewById(R.id.scanning_btn);

		mLevelTextView = (TextView) view.findViewById(R.id.dvb_signal_level_value);
		mLevelProgress = (ProgressBar) view.findViewById(R.id.dvb_signal_level_progress);
		mQualityTextView = (TextView) view.findViewById(R.id.dvb_signal_quality_value);
		mQualityProgress = (ProgressBar) view.findViewById(R.id.dvb_signal_quality_progress);
	}

	private void initUI()
	{
		// The labels show 0% until the first poll reports real values.
		mLevelTextView.setText("0%");
		mQualityTextView.setText("0%");

		mCommonTitleView.setTitleText(getString(R.string.tuner) + " " + getString(R.string.dvb_scan));
		mCommonTitleView.setTitleEventListener(new CommonTitleView.ITitleEventListener()
		{
			@Override
			public void onBackBtnClicked()
			{
				// Back closes the whole host activity, not only this fragment.
				getActivity().finish();
			}
		});

		mSelectCountryValueView.setText(getCountryText());
		mModeValueView.setText(getModeText());

		mSelectCountryContainer.setOnClickListener(this);
		mSelectCountryContainer.setOnFocusChangeListener(this);
		mModeContainer.setOnClickListener(this);
		mModeContainer.setOnFocusChangeListener(this);
		mNetworkOptionContainer.setOnClickListener(this);
		mBeepOptionContainer.setOnClickListener(this);
		mScanningBtn.setOnClickListener(this);
	}

	private String getCountryText()
	{
		// An out-of-range index or a missing array yields the localized error string instead of
		// throwing.
		if (mCountryTextArr == null || mCountryTextArr.length == 0 || mSelectedCountryIdx < 0 || mSelectedCountryIdx >= mCountryTextArr.length)
		{
			return getString(R.string.error);
		}

		return mCountryTextArr[mSelectedCountryIdx];
	}

	private String[] getModeItems()
	{
		// Returns null for an empty frequency list. getModeText then shows the error string, and
		// the mode dialog gets a null item list.
		if (mTPList == null || mTPList.size() == 0)
		{
			return null;
		}

		// The array is one larger than the list so that slot 0 can hold the auto entry. Three
		// channels give four labels.
		String[] tpArr = new String[mTPList.size() + 1];
		tpArr[0] = getString(R.string.dvb_mode_auto);

		for (int i = 0; i < mTPList.size(); i++)
		{
			TerrestrialTPData data = mTPList.get(i);
			String chNum = "Ch." + data.getChannel();
			// getTPList always passes a chIdx of 0, so entries built there carry no suffix.
			if (data.getChIdx() != 0)
			{
				chNum = chNum + "-" + data.getChIdx();
			}

			// Example: channel 21, frequency 4740 and bandwidth 8 produce "Ch.21\t474.0MHZ\t8M".
			String str = String.format("%s\t%sMHZ\t%sM", chNum, getStrFreq(data.getFrequency()), data.getBandWidth());
			Clog.r("DvbScanFragment", "getModeItems[" + i + "] = " + str);
			tpArr[i + 1] = str;
		}

		return tpArr;
	}

	private String getModeText()
	{
		if (mModeTextArr == null || mModeTextArr.length == 0 || mModeIdx < 0 || mModeIdx >= mModeTextArr.length)
		{
			return getString(R.string.error);
		}

		return mModeTextArr[mModeIdx];
	}

	private void dismissDialog()
	{
		if (mDialog != null)
		{
			mDialog.dismiss();
			mDialog = null;
		}
	}

	private ArrayList<ListDialogItem> buildListDialogItemList(String[] itemList)
	{
		if (itemList == null || itemList.length == 0)
		{
			return null;
		}

		ArrayList<ListDialogItem> list = new ArrayList<>();

		for (int i = 0; i < itemList.length; i++)
		{
			String item = itemList[i];
			// Items are numbered by their array position, so a selected position indexes the
			// source array directly.
			list.add(new ListDialogItem(i, 1, item));
		}

		return list;
	}

	private void showCountryConfirmDialog()
	{
		dismissDialog();

		String title = getString(R.string.warning);
		String message = getString(R.string.dvb_country_warning);
		TwoButtonDialog dialog = new TwoButtonDialog(title, message, null, getString(R.string.ok), getString(R.string.cancel), 1, new CommonDialog.IButtonEventListener()
		{
			@Override
			public void onButtonClicked(int id)
			{
				// Only button id 0 goes on to the country list. Any other id just closes the
				// warning.
				if (id == 0)
				{
					showCountrySelectDialog();
				}
			}
		});
		dialog.showDialog(getFragmentManager(), "TwoButtonDialog", getActivity());
		// The listener is attached after showing, and it clears mDialog on any dismissal path.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				mDialog = null;
			}
		});

		mDialog = dialog;
	}

	private void showCountrySelectDialog()
	{
		dismissDialog();

		String title = getString(R.string.dvb_select_country);
		mDialogItemList = mCountryTextArr;
		// The current country index is passed in as the preselected row.
		ListDialog dialog = new ListDialog(null, null, title, buildListDialogItemList(mCountryTextArr), mSelectedCountryIdx, new CommonDialog.IButtonEventListener()
		{
			@Override
			public void onButtonClicked(int position)
			{
				if (mDialogItemList != null)
				{
					// Selecting a row applies the country at once. handleChangeCountryDone then
					// dismisses this dialog.
					changeCountry(position);
				}
			}
		});

		dialog.setHoldLastSelectMode(true);

		dialog.showDialog(getFragmentManager(), "ListDialog", getActivity());
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				mDialog = null;
			}
		});

		mDialog = dialog;
	}

	private void showGroupChannelDialog()
	{
	}

	private void showModeDialog()
	{
		dismissDialog();

		String title = getString(R.string.dvb_frequency);
		mDialogItemList = mModeTextArr;
		// The current mode index is passed in as the preselected row, so index 0 highlights auto.
		ListDialog dialog = new ListDialog(null, null, title, buildListDialogItemList(mModeTextArr), mModeIdx, new CommonDialog.IButtonEventListener()
		{
			@Override
			public void onButtonClicked(int position)
			{
				if (mDialogItemList != null)
				{
					// changeMode must run first, because setTScanParam and tune both read the
					// updated mModeIdx.
					changeMode(position);
					setTScanParam();
					tune(mSelectedCountryIdx, mModeIdx);
					// mDialog refers to this dialog, since showModeDialog stores it before any
					// click can arrive.
					mDialog.dismiss();
				}
			}
		});

		dialog.setHoldLastSelectMode(true);

		dialog.showDialog(getFragmentManager(), "ListDialog", getActivity());
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				mDialog = null;
			}
		});

		mDialog = dialog;
	}

	private void toggleNetworkOption()
	{
		// Inverts the switch: a checked switch yields 0 (off), and an unchecked one yields 1 (on).
		changeNetworkOption(mNetworkOptionSwitch.isChecked() ? 0 : 1);
	}

	private void toggleBeepOption()
	{
		changeBeepOption(mBeepOptionSwitch.isChecked() ? 0 : 1);
	}

	private void changeMode(int option)
	{
		Clog.r("DvbScanFragment", "changeMode position = " + option);
		mModeIdx = option;
		mModeValueView.setText(getModeText());
	}

	private void handleTuneStateChanged()
	{
		int signalStrength = DvbManager.getSignalStrength();
		int signalQuality = DvbManager.getQualityStrength();
		// Negative readings are clamped to 0 before display.
		refreshSignal(Math.max(signalStrength, 0), Math.max(signalQuality, 0));
		// Re-queues itself so the signal refreshes every second until onStop clears the queue.
		mHandler.sendEmptyMessageDelayed(UiHandler.TUNE_STATE_CHANGED, 1000);
	}

	private void tune(int mode, int chNum)
	{
		Clog.d("DvbScanFragment", "tune countryIndex: " + mode + ", modeIndex: " + chNum);
		// mode index 0 is "auto"; channel entries start at index 1
		int channelIndex = chNum >= 1 ? chNum - 1 : 0;
		// Here mode carries the country index and chNum the mode index, as the log line labels
		// them. Mode index 3 tunes list entry 2, and auto tunes entry 0.
		List<FrequencyData.FrequencyChannel> frequencyChannels = DvbManager.getChannels(mode);
		// An index past the list end, including any index on an empty list, returns without
		// tuning.
		if (channelIndex >= frequencyChannels.size())
		{
			return;
		}
		DvbManager.get().tune(frequencyChannels.get(channelIndex), 1);
	}

	private void changeNetworkOption(int option)
	{
		mNetworkOptionIdx = option;
		if (option == 0)
		{
			mNetworkOptionSwitch.setChecked(false);
		}
		else
		{
			mNetworkOptionSwitch.setChecked(true);
		}

		setTScanParam();
	}

	private void changeBeepOption(int option)
	{
		mBeepOptionIdx = option;
		if (option == 0)
		{
			mBeepOptionSwitch.setChecked(false);
		}
		else
		{
			mBeepOptionSwitch.setChecked(true);
		}

		// Any option other than 0 turns the beep on.
		int beep_on = (option == 0) ? 0 : 1;
		MOLTvManager.getInstance().appSignalBeep(mSelectedTunerId, beep_on, 1);
	}

	private void setTScanParam()
	{
		// In auto mode (index 0) the call sends mode 0, chNum 5 and freq -1. Otherwise it sends
		// mode 1 with the selected entry's channel and frequency.
		int mode = 1;
		int chNum = 5;
		int freq = -1;
		int networkOption = mNetworkOptionIdx;

		if (mModeIdx > 0)
		{
			// Mode index 2 reads mTPList entry 1, following the same offset used by the labels.
			TerrestrialTPData data = getTpData(mModeIdx - 1);
			chNum = data.getChannel();
			freq = data.getFrequency();
		}
		else
		{
			mode = 0;
		}

		Clog.r("DvbScanFragment", "changeMode mode = " + mode);
		Clog.r("DvbScanFragment", "changeMode chNum = " + chNum);
		Clog.r("DvbScanFragment", "changeMode freq = " + freq);
		Clog.r("DvbScanFragment", "changeMode mSelectedTunerId = " + mSelectedTunerId);
		Clog.r("DvbScanFragment", "changeMode mTunerCon = " + mTunerCon);
		Clog.r("DvbScanFragment", "changeMode mAntenna5VId = " + mAntenna5VId);
		Clog.r("DvbScanFragment", "changeMode networkOption = " + networkOption);

		// Passes the selected tuner, the value read from config 66, and the current network option
		// together with the mode, channel and frequency.
		MOLTvManager.getInstance().appSetTScanParam(mode, mSelectedTunerId, chNum, freq, 1, mAntenna5VId, networkOption, 0, 0);
	}

	private void startLevelAni(int value)
	{
		// Skips starting an animation when the bar already shows the target value.
		if (mLevelProgress.getProgress() == value)
		{
			return;
		}

		// Animates from the current progress to the target over 500 ms, replacing the reference to
		// any earlier animator.
		mLevelAni = ObjectAnimator.ofInt(mLevelProgress, "progress", mLevelProgress.getProgress(), value);
		mLevelAni.setDuration(500);
		mLevelAni.start();
	}

	private void startQualityAni(int value)
	{
		if (mQualityProgress.getProgress() == value)
		{
			return;
		}

		mQualityAni = ObjectAnimator.ofInt(mQualityProgress, "progress", mQualityProgress.getProgress(), value);
		mQualityAni.setDuration(500);
		mQualityAni.start();
	}

	public boolean isLoading()
	{
		// The host activity must be a ConnectionsDvbActivity, because the cast fails otherwise.
		ConnectionsDvbActivity activity = (ConnectionsDvbActivity) getActivity();
		return activity.isLoading();
	}

	private TerrestrialTPData getTpData(int index)
	{
		if (mTPList == null || mTPList.size() == 0)
		{
			return null;
		}

		// Callers pass mModeIdx - 1, which stays in range while mModeIdx indexes mModeTextArr.
		return mTPList.get(index);
	}

	private int getTunerId()
	{
		Bundle bundle = MOLTvManager.getInstance().appGetTScanTuner();
		if (bundle == null)
		{
			return 0;
		}

		// Reads the tuner id from the bundle MOLTvManager returns.
		return bundle.getInt("selected_tuner_id");
	}

	private String getStrFreq(int freq)
	{
		// Divides by ten to get one decimal place, so 4740 becomes "474.0".
		return String.valueOf(freq / 10.0);
	}

	private void refreshSignal(int level, int quality)
	{
		mLevelTextView.setText(level + "%");
		mQualityTextView.setText(quality + "%");
		// The text shows the raw value while the bar gets ten times it. A level of 57 shows "57%"
		// and targets a bar progress of 570.
		startLevelAni(level * 10);
		startQualityAni(quality * 10);
	}

	private void changeCountry(int position)
	{
		mSelectedCountryIdx = position;
		// Stores the country through BaseDvbManager, which is the same source initData reads the
		// index from.
		BaseDvbManager.setCountry(mSelectedCountryIdx);

		// A new country invalidates the old frequency entry, so the mode resets to auto and is
		// saved before the lists are rebuilt.
		mModeIdx = 0;
		updateOption(mModeIdx, mNetworkOptionIdx);

		mTPList = getTPList(mSelectedCountryIdx);
		mModeTextArr = getModeItems();

		// Reconnects with the updated server info, then refreshes the labels and closes the
		// dialog.
		ConnectionsManager.getInstance().connectDvb(getActivity(), mMolServerInfo);
		handleChangeCountryDone();
	}

	private ArrayList<TerrestrialTPData> getTPList(int country_idx)
	{
		ArrayList<TerrestrialTPData> tpList = new ArrayList<TerrestrialTPData>();

		for (FrequencyData.FrequencyChannel channel : DvbManager.getChannels(country_idx))
		{
			// Each channel becomes a transponder entry with chIdx 0, keeping its number, frequency
			// and bandwidth.
			tpList.add(new TerrestrialTPData(channel.getChannelNumber(), 0, channel.getFrequency(), channel.getBandwidth()));
		}

		return tpList;
	}

	private void handleChangeCountryDone()
	{
		ConnectionsDvbActivity activity = (ConnectionsDvbActivity) getActivity();
		// Hides the host activity's loading indicator.
		activity.hideLoading();

		changeMode(0);
		mSelectCountryValueView.setText(getCountryText());
		mModeValueView.setText(getModeText());
		// Re-applies the network option, which also pushes scan parameters for the reset auto
		// mode.
		changeNetworkOption(mNetworkOptionIdx);

		if (mDialog != null)
		{
			mDialog.dismiss();
			mDialog = null;
		}
	}

	private void startScan()
	{
		// The current choices are saved into the server info before it is bundled for the search
		// fragment.
		updateOption(mModeIdx, mNetworkOptionIdx);
		Bundle bundle = new Bundle();
		bundle.putParcelable("param_mol_server_info", mMolServerInfo);

		ConnectionsDvbActivity activity = (ConnectionsDvbActivity) getActivity();
		activity.changeFragment("DvbSearchFragment", bundle, true);

		// Runs after the fragment change is requested.
		DvbManager.get().refreshPicon();
	}

	private void updateOption(int mode, int networkOption)
	{
		// Updates the shared MolServerInfo in place, then sends its id, mode, network option,
		// pincode and group channel number to MOLTvManager.
		mMolServerInfo.setDvbT2Mode(String.valueOf(mode));
		mMolServerInfo.setDvbT2NetworkOption(String.valueOf(networkOption));
		MOLTvManager.getInstance().molUpdateDvbT2Server4Scan(mMolServerInfo.getId(), mMolServerInfo.getDvbT2Mode(), mMolServerInfo.getDvbT2NetworkOption(), mMolServerInfo.getPincode(), mMolServerInfo.getGroupChannelNumber());
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.select_country_layout:
			if (DvbManager.get().isAtsc())
			{
				return;
			}

			// When live channels already exist, a warning appears first. Confirming it opens the
			// country list.
			if (LiveManager.getInstance().hasChannels())
			{
				showCountryConfirmDialog();
			}
			else
			{
				showCountrySelectDialog();
			}
			break;

		case R.id.group_channel_layout:
			showGroupChannelDialog();
			break;

		case R.id.mode_layout:
			showModeDialog();
			break;

		case R.id.network_option_layout:
			// Under ATSC the network row is hidden, and clicks on it are ignored here as well.
			if (DvbManager.get().isAtsc())
			{
				return;
			}

			toggleNetworkOption();
			break;

		case R.id.beep_option_layout:
			toggleBeepOption();
			break;

		case R.id.scanning_btn:
			// Saves the current options and switches to the search fragment.
			startScan();
			break;

		default:
			break;
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus)
	{
		// Only the country and mode rows have a value label to recolor. Other views leave textView
		// null, and nothing changes.
		TextView textView = null;

		switch (v.getId())
		{
		case R.id.select_country_layout:
			textView = mSelectCountryValueView;
			break;

		case R.id.mode_layout:
			textView = mModeValueView;
			break;

		default:
			break;
		}

		if (textView != null)
		{
			if (hasFocus)
			{
				textView.setTextColor(getResources().getColor(R.color.dvb_t2_scan_item_value_text, null));
			}
			else
			{
				textView.setTextColor(getResources().getColor(R.color.dvb_t2_scan_item_value_text, null));
			}
		}
	}
}
