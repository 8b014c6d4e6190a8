/*
 * Shows one channel's programme guide as a column of dates beside a column of programmes. The user
 * can pick a date, read a programme's description, set alarms for future programmes and play
 * catch-up for past ones. Guide data comes either from the locally held channel EPG or from server
 * requests, chosen by server type. EpgManager callbacks check a session id and post the results to
 * UiHandler, whose handle* methods update the views on its looper. mEpgSingleArray holds the
 * programmes, epgDateArray holds one entry per day, and changeDate turns the selected date into
 * the programme list. dispatchKeyEvent maps remote keys to these actions.
 */
package tv.solvinia.mytvonline.live.page;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.leanback.widget.OnChildViewHolderSelectedListener;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import tv.solvinia.formulerlib.config.TAlarmType;
import tv.solvinia.formulerlib.model.ServiceInfo;
import tv.solvinia.mytvonline.BaseActivity;
import tv.solvinia.mytvonline.IDispatchKeyEvent;
import tv.solvinia.mytvonline.alarm.AlarmEditHelper;
import tv.solvinia.mytvonline.alarm.AlarmItem;
import tv.solvinia.mytvonline.alarm.AlarmManager;
import tv.solvinia.mytvonline.alarm.AlarmSettingDialog;
import tv.solvinia.mytvonline.common.dialog.PinDialogFragment;
import tv.solvinia.mytvonline.common.manager.ConnectionsManager;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.common.util.MolUtils;
import tv.solvinia.mytvonline.epg.CatchupRequestData;
import tv.solvinia.mytvonline.epg.CatchupVodData;
import tv.solvinia.mytvonline.epg.CatchupWeekData;
import tv.solvinia.mytvonline.epg.EpgManager;
import tv.solvinia.mytvonline.epg.OnEpgDescriptionListener;
import tv.solvinia.mytvonline.epg.adapter.EpgSingleAdapter;
import tv.solvinia.mytvonline.epg.model.Epg;
import tv.solvinia.mytvonline.epg.model.EpgDate;
import tv.solvinia.mytvonline.leanback.view.EpgSingleView;
import tv.solvinia.mytvonline.live.LiveActivity;
import tv.solvinia.mytvonline.live.adapter.SimpleTextAdapter;
import tv.solvinia.mytvonline.live.manager.BaseLiveManager;
import tv.solvinia.mytvonline.live.manager.LiveManager;
import tv.solvinia.mytvonline.real.R;

public class EpgSingleFragment extends Fragment implements IDispatchKeyEvent
{
    /**
     * Session ids that the EpgManager callbacks compare against, so that answers to older requests
     * are dropped. They are static, so every instance shares them. Each onCreate reseeds them from
     * hashCode with +1 and +2 so the three start distinct. Each request that returns an id
     * replaces the matching one.
     */
    private static int mSessionWeek;
    private static int mSessionCatchup;
    private static int mSessionCatchupVod;

    /**
     * Clock format for programme times, exposed through the static getter. onStart rebuilds it as
     * "H:mm" or "h:mm aa" from the device 24-hour setting, and it stays null until the first
     * onStart.
     */
    private static SimpleDateFormat sEpgSingleDateFormat;

    public static SimpleDateFormat getEpgSingleSimpleDateFormat()
    {
        return sEpgSingleDateFormat;
    }

    /**
     * Runs work on the looper of the thread that builds the fragment and holds the fragment only
     * weakly. Codes: 4 requests a description, 3 shows it, 0 brings the week table, 1 one day's
     * programmes, 16 the date list with arg1 as the date to select, 2 the catch-up stream. 256,
     * 257, 258 and 259 are the errors for the catch-up list, page, week and stream.
     */
    private static class UiHandler extends Handler
    {
        WeakReference<EpgSingleFragment> weakFragment;

        UiHandler(EpgSingleFragment frag)
        {
            weakFragment = new WeakReference<>(frag);
        }

        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 4:
                    weakFragment.get().handleRequestDesc((Epg) msg.obj);
                    break;
                case 3:
                    weakFragment.get().handleAnimateDesc((String) msg.obj);
                    break;

                case 0:
                    weakFragment.get().handleWeekUpdated((CatchupWeekData) msg.obj);
                    break;
                case 1:
                    weakFragment.get().handlePageUpdated((ArrayList<Epg>) msg.obj);
                    break;
                case 16:
                    weakFragment.get().handleCatchupUpdated((ArrayList<EpgDate>) msg.obj, msg.arg1);
                    break;
                case 2:
                    weakFragment.get().handleVodUpdated((CatchupVodData) msg.obj);
                    break;

                case 258:
                    weakFragment.get().handleWeekError();
                    break;
                case 257:
                    weakFragment.get().handlePageError();
                    break;
                case 256:
                    weakFragment.get().handleCatchupError();
                    break;
                case 259:
                    weakFragment.get().handleVodError();
                    break;
            }
        }
    }

    private Handler uiHandler = new UiHandler(this);
    /**
     * Id of the description request whose answer is still wanted. -1 marks a description that was
     * already in the Epg; OnEpgDescListenerImpl then matches it on session -1.
     */
    private int mLastRequestDescSession = -1;

    ServiceInfo mServiceInfo = null;
    String mSelectedDate = null;
    Epg mLastRequestVodEpg = null;

    private ImageButton backIcon;
    ImageView mChannelIcon;
    TextView mChannelName;
    RelativeLayout mLoadingLayout;
    RelativeLayout mRemindLayout;
    VerticalGridView mEpgListVerticalGrid;
    VerticalGridView mEpgDateVerticalGrid;

    ArrayList<Epg> mEpgSingleArray = new ArrayList<>();
    ArrayList<EpgDate> epgDateArray = new ArrayList<>();

    EpgSingleAdapter mEpgSingleAdapter;
    SimpleTextAdapter mEpgDateAdapter;

    /**
     * Day key in yyyy-MM-dd, US locale and the device time zone. It groups programmes by start day
     * and is compared with mSelectedDate and with today.
     */
    SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    /**
     * Hand-off from handleAnimateDesc to layoutListener: the focused row and its y before the
     * description was shown. Both are reset once the listener has run.
     */
    private float viewY = 0;
    private EpgSingleView focusView = null;

    /**
     * Runs once, after the focused row has laid out with its description visible, then removes
     * itself; it animates the rows so the change slides instead of jumping. offset is how far the
     * focused row moved. Rows up to and including the focused one start offset lower; rows after
     * it start height minus offset higher. Example: a row at y 300 moves to 250 and has a 120 px
     * description, so offset is 50. Earlier rows slide up from 50 px down, later rows slide down
     * from 70 px above.
     */
    ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
    {
        @Override
        public void onGlobalLayout()
        {
            if (focusView != null)
            {
                focusView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                int height = focusView.getEpgDescriptionHeight();
                float offset = viewY - focusView.getY();
                float extraOffset = height - offset;
                boolean bDescAppear = false;

                TranslateAnimation translate = new TranslateAnimation(0, 0, -height, 0);
                translate.setFillAfter(true);
                translate.setDuration(500);
                focusView.startAnimation(translate);

                for (int i = 0; i < mEpgListVerticalGrid.getChildCount(); i++)
                {
                    EpgSingleView view = (EpgSingleView) mEpgListVerticalGrid.getChildAt(i);
                    if (bDescAppear)
                    {
                        moveAnimation(view, (int) extraOffset);
                    }
                    else
                    {
                        moveAnimation(view, (int) -offset);
                    }

                    // The flag flips only after the focused row is handled, so the focused row
                    // still gets the earlier rows' move and only rows below it get extraOffset.
                    if (view.hasFocus())
                    {
                        bDescAppear = true;
                    }
                }

                viewY = 0;
                focusView = null;
            }
        }
    };

    /**
     * Alarm dialogs report saves and deletes here, and the programme list is redrawn after each
     * one.
     */
    private AlarmEditHelper mAlarmEditHelper = new AlarmEditHelper()
    {
        @Override
        public void handleAlarmSaved(AlarmItem alarmItem)
        {
            mEpgSingleAdapter.notifyDataSetChanged();
        }

        @Override
        public void handleAlarmDeleted(AlarmItem alarmItem)
        {
            mEpgSingleAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Slides view from offSet pixels above its place back into place over 500 ms and keeps the end
     * state; a negative offSet starts it below.
     */
    public void moveAnimation(View view, int offSet)
    {
        TranslateAnimation translate = new TranslateAnimation(0, 0, -offSet, 0);
        translate.setFillAfter(true);
        translate.setDuration(500);

        view.startAnimation(translate);
    }

    /**
     * Results from EpgManager. Each method first checks its session id, so answers tagged with
     * another request's id are dropped; those that match post a message for UiHandler.
     */
    private EpgManager.OnEpgUpdateListener mOnEpgUpdateListener = new EpgManager.OnEpgUpdateListener()
    {
        @Override
        public void onCatchupEpgUpdated(long svcId, int session, boolean isUpdatedLastPage,
                                        boolean isXtcCode, CatchupRequestData catchupRequestData)
        {
            Clog.r("EpgSingleFragment", "onCatchupEpgUpdated " + svcId + " " + isUpdatedLastPage + " " + isXtcCode);
            if (mSessionCatchup != session)
            {
                Clog.r("EpgSingleFragment", "onCatchupEpgUpdated mismatch session");
                return;
            }

            // Only the Xtream Code answer is used here. The whole schedule arrives at once, so the
            // date list is built now and posted with code 16, with the index of today's date in
            // arg1.
            if (isXtcCode)
            {
                Clog.r("EpgSingleFragment", "onCatchupEpgUpdated - Xtream Code");
                mEpgSingleArray.clear();
                mEpgSingleArray = catchupRequestData.getSingleEpgList();

                // A new EpgDate holding the programme index and day is added whenever the start
                // day differs from the previous programme's. Example: days A, A, B, B with today B
                // give EpgDate(0, A), EpgDate(2, B) and selectedPosition 1. A day that reappears
                // after another day gets a second entry.
                String curDate = null;
                String today = mFormat.format(System.currentTimeMillis());
                int selectedPosition = 0;
                epgDateArray.clear();
                for (int i = 0; i < mEpgSingleArray.size(); i++)
                {
                    Epg epg = mEpgSingleArray.get(i);
                    String date = mFormat.format(epg.getStartTimeMs());

                    if (!TextUtils.equals(curDate, date))
                    {
                        epgDateArray.add(new EpgDate(i, date));
                        if (TextUtils.equals(today, date))
                        {
                            selectedPosition = epgDateArray.size() - 1;
                        }
                        curDate = date;
                    }
                }

                uiHandler.sendMessage(uiHandler.obtainMessage(16, selectedPosition, 0, epgDateArray));
            }
        }

        // Answer to requestEpgPage for one date; handlePageUpdated installs the list.
        @Override
        public void onCatchupEpgPageUpdated(int orgNetId, int session, ArrayList<Epg> datas)
        {
            Clog.r("EpgSingleFragment", "onCatchupEpgPageUpdated " + orgNetId + " " + session);

            if (mSessionCatchup != session)
            {
                Clog.r("EpgSingleFragment", "onCatchupEpgPageUpdated mismatch session");
                return;
            }

            uiHandler.sendMessage(uiHandler.obtainMessage(1, datas));
        }

        // Answer to the week request made in onViewCreated for server type 0.
        @Override
        public void onCatchupEpgWeekUpdated(int orgNetId, int session, CatchupWeekData weektable)
        {
            Clog.r("EpgSingleFragment", "onCatchupEpgWeekUpdated " + orgNetId + " " + session);

            if (mSessionWeek != session)
            {
                Clog.r("EpgSingleFragment", "onCatchupEpgWeekUpdated mismatch session");
                return;
            }

            uiHandler.sendMessage(uiHandler.obtainMessage(0, weektable));
        }

        // The stream URL is paired here with EpgManager.extractCatchupEpg of the last requested
        // programme and the current list, so handleVodUpdated receives both in one object.
        @Override
        public void onCatchupVodUpdated(int orgNetId, int session, String vodUrl)
        {
            Clog.r("EpgSingleFragment", "onCatchupVodUpdated - dbId : " + orgNetId + ", session : " + session + ", url : " + vodUrl);

            if (mSessionCatchupVod == session)
            {
                CatchupVodData catchupVodData = new CatchupVodData(vodUrl, EpgManager.extractCatchupEpg(mLastRequestVodEpg, mEpgSingleArray));
                uiHandler.sendMessage(uiHandler.obtainMessage(2, catchupVodData));
            }
            else
            {
                Clog.r("EpgSingleFragment", "onCatchupVodUpdated mismatch session");
            }
        }

        // The error callbacks use the same session check. 256 and 257 share mSessionCatchup, 258
        // uses mSessionWeek and 259 uses mSessionCatchupVod.
        @Override
        public void onCatchupEpgError(int orgNetId, int session, long serviceId, String date)
        {
            Clog.r("EpgSingleFragment", "onCatchupEpgError - dbId : " + orgNetId + ", session : " + session);
            if (mSessionCatchup != session)
            {
                Clog.r("EpgSingleFragment", "onCatchupEpgUpdated mismatch session");
                return;
            }
            uiHandler.sendEmptyMessage(256);
        }

        @Override
        public void onCatchupEpgPageError(int orgNetId, int session)
        {
            Clog.r("EpgSingleFragment", "onCatchupEpgPageError");
            if (mSessionCatchup != session)
            {
                Clog.r("EpgSingleFragment", "onCatchupEpgPageUpdated mismatch session");
                return;
            }
            uiHandler.sendEmptyMessage(257);
        }

        @Override
        public void onCatchupEpgWeekError(int orgNetId, int session)
        {
            Clog.r("EpgSingleFragment", "onCatchupEpgWeekError");
            if (mSessionWeek != session)
            {
                Clog.r("EpgSingleFragment", "onCatchupEpgWeekUpdated mismatch session");
                return;
            }
            uiHandler.sendEmptyMessage(258);
        }

        @Override
        public void onCatchupVodError(int orgNetId, int session)
        {
            Clog.r("EpgSingleFragment", "onCatchupVodError - dbId : " + orgNetId + ", session : " + session);
            if (mSessionCatchupVod != session)
            {
                Clog.r("EpgSingleFragment", "onCatchupVodError mismatch session");
                return;
            }
            uiHandler.sendEmptyMessage(259);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Seeds the sessions from this instance, so answers tagged with another instance's seeds
        // no longer match; later requests overwrite them.
        mSessionWeek = this.hashCode();
        mSessionCatchup = mSessionWeek + 1;
        mSessionCatchupVod = mSessionCatchup + 1;

        // The fragment must be created with arguments holding a ServiceInfo under
        // KEY_SERVICE_INFO. The later lifecycle and key methods read mServiceInfo without a null
        // check.
        mServiceInfo = getArguments().getParcelable("KEY_SERVICE_INFO");
        // Refreshes AlarmManager's alarm list; onResume does the same each time the fragment
        // resumes.
        AlarmManager.getInstance().updateAlarmList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.fragment_epg_single, container, false);

        mChannelIcon = view.findViewById(R.id.epg_channel_icon);
        mChannelName = view.findViewById(R.id.epg_channel_name);

        backIcon = view.findViewById(R.id.back_icon);
        backIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Pops the back stack entry named EpgSingleFragment and everything above it, so
                // the fragment must be added under that name. dispatchKeyEvent closes the guide
                // the same way.
                getActivity().getSupportFragmentManager().popBackStack("EpgSingleFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        });
        // Down from the back icon goes to the date column. This pairs with DPAD_UP on the first
        // date, which returns focus to the icon.
        backIcon.setNextFocusDownId(R.id.epg_date_vertical_grid);

        mLoadingLayout = view.findViewById(R.id.epg_loading_progress);
        mRemindLayout = view.findViewById(R.id.epg_help_layout);
        mEpgDateVerticalGrid = view.findViewById(R.id.epg_date_vertical_grid);
        mEpgListVerticalGrid = view.findViewById(R.id.epg_vertical_grid);

        // On each selection change every row's description is hidden and a description request
        // (code 4) is posted 300 ms later. Pending codes 3 and 4 are removed first, so fast
        // scrolling only fetches for the row where it stops. The reminder hint is shown only while
        // the selected programme starts in the future.
        mEpgListVerticalGrid.setOnChildViewHolderSelectedListener(new OnChildViewHolderSelectedListener()
        {
            @Override
            public void onChildViewHolderSelected(@NonNull RecyclerView parent,
                                                  @Nullable RecyclerView.ViewHolder child, int position, int subposition)
            {
                for (int i = 0; i < mEpgListVerticalGrid.getChildCount(); i++)
                {
                    EpgSingleView epgView = (EpgSingleView) mEpgListVerticalGrid.getChildAt(i);
                    epgView.setEpgDescriptionVisibility(View.GONE);
                }

                if (position != -1)
                {
                    Epg epg = mEpgSingleAdapter.getItem(position);

                    uiHandler.removeMessages(3);
                    uiHandler.removeMessages(4);
                    uiHandler.sendMessageDelayed(uiHandler.obtainMessage(4, epg), 300);

                    if (epg.getStartTimeMs() > System.currentTimeMillis())
                    {
                        mRemindLayout.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        mRemindLayout.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });

        mEpgDateVerticalGrid.setVerticalSpacing(getResources().getDimensionPixelOffset(R.dimen.epg_signle_date_vertical_spacing));
        mEpgListVerticalGrid.setVerticalSpacing(getResources().getDimensionPixelOffset(R.dimen.epg_signle_epg_vertical_spacing));

        mChannelName.setText(mServiceInfo.getName());

        String iconUrl = LiveManager.getInstance().getIconUrl(mServiceInfo);
        // Glide shows the TV icon while loading and when the URL fails.
        Glide.with(getActivity()).load(iconUrl)
                .placeholder(R.drawable.live_icon_tv)
                .error(R.drawable.live_icon_tv)
                .into(mChannelIcon);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // The listener is added before any request below so that no answer is missed;
        // onDestroyView removes it.
        EpgManager.getInstance().addOnEpgUpdateListener(mOnEpgUpdateListener);

        int orgNetId = ConnectionsManager.getInstance().getDbId();
        int serverType = ConnectionsManager.getInstance().getServerType();

        // DVB channels and server type 20 use the locally held EPG. Otherwise dummy channels show
        // nothing, and type 1 requests the catch-up EPG with "*" as the date. Type 0 requests a
        // week table and then one day at a time. Any other type also uses the local EPG.
        if ((!mServiceInfo.isDvb()) && (serverType != 20))
        {
            if (BaseLiveManager.isDummyChannel(mServiceInfo))
            {
                // do nothing
            }
            else
            {
                switch (serverType)
                {
                    case 1:
                        Integer sessionId = EpgManager.getInstance().requestCatchupEpgSkipSchedule(orgNetId, mServiceInfo.getSvcId(), "*");
                        // With no id returned, the seeded session is kept; the loading view is
                        // shown either way.
                        if (sessionId != null)
                        {
                            mSessionCatchup = sessionId;
                        }
                        else
                        {
                            Clog.r("EpgSingleFragment", "failed to request catchup epg xtc");
                        }
                        mLoadingLayout.setVisibility(View.VISIBLE);
                        break;

                    case 0:
                        sessionId = EpgManager.getInstance().requestCatchupEpgWeek(orgNetId);
                        if (sessionId != null)
                        {
                            mSessionWeek = sessionId;
                        }
                        else
                        {
                            Clog.r("EpgSingleFragment", "failed to request catchup epg stk");
                        }
                        mLoadingLayout.setVisibility(View.VISIBLE);
                        break;

                    default:
                        handleParsing();
                        break;
                }
            }
        }
        else
        {
            handleParsing();
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Clog.d("EpgSingleFragment", "onStart");

        // Coming back to the activity while an adult channel's guide is open closes the guide
        // instead of showing it again.
        if (((LiveActivity) getActivity()).isCameBack() && mServiceInfo.isAdult())
        {
            Clog.d("EpgSingleFragment", "onStart - came back while adult info displayed - pop back stack");
            getActivity().getSupportFragmentManager().popBackStack("EpgSingleFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            return;
        }

        String pattern;

        // The time pattern follows the device 24-hour setting, and Locale.US fixes the AM/PM text.
        if (DateFormat.is24HourFormat(getContext()))
            pattern = "H:mm";
        else
            pattern = "h:mm aa";

        sEpgSingleDateFormat = new SimpleDateFormat(pattern, Locale.US);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Alarms can change while the fragment is not resumed, so the list is reloaded and the
        // rows redrawn.
        AlarmManager.getInstance().updateAlarmList();
        if (mEpgSingleAdapter != null)
        {
            mEpgSingleAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Drops queued and delayed messages, such as a pending description request. EpgManager
        // callbacks can still post new ones until onDestroyView removes the listener.
        uiHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Called when the parental PIN dialog closes; nothing happens when pinEqual is false. With the
     * right PIN the channel is marked unlocked, re-tuned if it is the channel playing now, and
     * then the catch-up stream is requested.
     */
    private void handleCatchupPinDismissed(boolean isEqual)
    {
        if (isEqual)
        {
            LiveManager.getInstance().setLockPinResult(mServiceInfo, true);

            if (LiveManager.getInstance().getChannelInfo().equals(mServiceInfo))
            {
                LiveManager.getInstance().changeChannel(mServiceInfo, LiveManager.getInstance().getGroup());
            }

            requestCatchupVod();
        }
    }

    /**
     * Returns true when the key is consumed. Before any programme adapter exists, no key is
     * handled. While loading, every key is swallowed and only a Back or Escape key-up closes the
     * guide. Left, Right, Back and Escape are swallowed on key-down and acted on at key-up.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        if (mEpgSingleAdapter == null)
        {
            return false;
        }

        if (mLoadingLayout.isShown())
        {
            if (event.getAction() == KeyEvent.ACTION_UP)
            {
                int keyCode = event.getKeyCode();
                if (keyCode == KeyEvent.KEYCODE_BACK ||
                        keyCode == KeyEvent.KEYCODE_ESCAPE)
                {
                    getActivity().getSupportFragmentManager().popBackStack("EpgSingleFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
            }
            return true;
        }

        if (event.getAction() == KeyEvent.ACTION_DOWN)
        {
            int keyCode = event.getKeyCode();
            switch (keyCode)
            {
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (mEpgListVerticalGrid.hasFocus())
                    {
                        // consume the key only when the list is empty
                        return mEpgSingleAdapter.getItemCount() <= 0;
                    }
                    else if (mEpgDateVerticalGrid.hasFocus())
                    {
                        // On the first date, or with no selection, Up moves focus to the back
                        // icon.
                        if (mEpgDateVerticalGrid.getSelectedPosition() <= 0)
                        {
                            backIcon.requestFocus();
                            return true;
                        }
                    }
                    break;

                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (mEpgListVerticalGrid.hasFocus())
                    {
                        // consume the key only when the list is empty
                        return mEpgSingleAdapter.getItemCount() <= 0;
                    }
                    break;

                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    return true;

                // Enter on a date loads that date. On a future programme it opens the alarm
                // dialog, for the existing alarm or a new recording alarm. On a started programme
                // it plays catch-up, after the recording and PIN checks, when the channel or the
                // programme has catch-up. Every programme-list case consumes the key.
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    if (mEpgDateVerticalGrid.hasFocus())
                    {
                        changeDate();
                        return true;
                    }
                    else if (mEpgListVerticalGrid.hasFocus())
                    {
                        int selectedPosition = mEpgListVerticalGrid.getSelectedPosition();
                        if (selectedPosition == -1)
                        {
                            return true;
                        }
                        long curTime = System.currentTimeMillis();
                        Epg selectedEpg = mEpgSingleAdapter.getItem(selectedPosition);

                        if (selectedEpg.getStartTimeMs() > curTime)
                        {
                            int alarmType = TAlarmType.Alarm_Recording;

                            AlarmItem alarmItem = AlarmManager.getInstance().getAlarm(selectedEpg);

                            if (alarmItem != null)
                            {
                                AlarmSettingDialog.showAlarmSettingDialog(alarmItem, getActivity(), mAlarmEditHelper);
                            }
                            else
                            {
                                int listID = ConnectionsManager.getInstance().getDbId();
                                alarmItem = AlarmManager.getInstance().createAlarmItem(listID, alarmType, selectedEpg,
                                        mServiceInfo, LiveManager.getInstance().getGroup());
                                AlarmSettingDialog.showAlarmSettingDialog(alarmItem, getActivity(), mAlarmEditHelper);
                            }
                            return true;
                        }
                        else if (mServiceInfo.isCatchup() || selectedEpg.isCatchup())
                        {
                            // Catch-up playback is refused with a warning while the activity is
                            // recording.
                            if (((LiveActivity)getActivity()).isRecording())
                            {
                                ((BaseActivity) getActivity()).showRecordWarningDialog();
                                return true;
                            }

                            // The PIN check comes before the stream request;
                            // handleCatchupPinDismissed continues only on a correct PIN.
                            if (LiveManager.getInstance().needPinCheck(mServiceInfo))
                            {
                                LiveActivity liveActivity = (LiveActivity)getActivity();
                                liveActivity.showPinDialog(getView(), new PinDialogFragment.OnPinDismissListener()
                                {
                                    @Override
                                    public void onDismiss(boolean pinEqual)
                                    {
                                        handleCatchupPinDismissed(pinEqual);
                                    }
                                }, null, PinDialogFragment.PinType.PARENTAL);
                            }
                            else
                            {
                                requestCatchupVod();
                            }
                        }
                        return true;
                    }
                    break;

                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_ESCAPE:
                    return true;

                case KeyEvent.KEYCODE_MEDIA_RECORD:
                case KeyEvent.KEYCODE_PROG_GREEN:
                    // Record sets a recording alarm and the green key a play alarm for the
                    // selected programme. Both keys are consumed even when nothing is done, and
                    // neither acts while Function is held.
                    if (!event.isFunctionPressed())
                    {
                        if (mEpgListVerticalGrid.hasFocus() && (mEpgSingleAdapter.getItemCount() > 0))
                        {
                            handleAlarmKeyEvent(mEpgListVerticalGrid.getSelectedPosition(),
                                    (event.getKeyCode() != KeyEvent.KEYCODE_PROG_GREEN) ? TAlarmType.Alarm_Recording : TAlarmType.Alarm_Play);
                        }
                    }
                    return true;

                default:
                    return false;
            }
        }
        else if (event.getAction() == KeyEvent.ACTION_UP)
        {
            int keyCode = event.getKeyCode();
            switch (keyCode)
            {
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_ESCAPE:
                    getActivity().getSupportFragmentManager().popBackStack("EpgSingleFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    return true;

                // Left moves from programmes to dates, and from the dates or the back icon it
                // closes the guide.
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (mEpgListVerticalGrid.hasFocus())
                    {
                        mEpgDateVerticalGrid.requestFocus();
                    }
                    else if (mEpgDateVerticalGrid.hasFocus() || backIcon.hasFocus())
                    {
                        getActivity().getSupportFragmentManager().popBackStack("EpgSingleFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        return true;
                    }
                    break;

                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    // Right on a date loads it, the same as Enter.
                    if (mEpgDateVerticalGrid.hasFocus())
                    {
                        changeDate();
                        return true;
                    }
                    break;
            }
        }

        return false;
    }

    private void handleAlarmKeyEvent(int selectedPosition, int alarmType)
    {
        // A position of -1 means the grid has no selection.
        if (selectedPosition <= -1)
        {
            Clog.r("EpgSingleFragment", "handleAlarmKeyEvent - invalid selectedPosition");
            return;
        }

        Epg selectedEpg = mEpgSingleAdapter.getItem(selectedPosition);
        mAlarmEditHelper.setAlarm(getActivity(), mServiceInfo, selectedEpg, alarmType);
    }

    /**
     * Applies the selected date. The date already shown only moves focus to the programmes; a new
     * date becomes mSelectedDate and the only activated item. DVB and server types 1, 10 and 20
     * filter mEpgSingleArray locally. Type 0 clears it and requests that day from the server, and
     * other types only redraw the dates.
     */
    private void changeDate()
    {
        int datePosition = mEpgDateVerticalGrid.getSelectedPosition();
        EpgDate date = (EpgDate) mEpgDateAdapter.getItem(datePosition);
        if (datePosition == -1)
        {
            return;
        }

        if (date == null || TextUtils.equals(date.getDate(), mSelectedDate))
        {
            mEpgListVerticalGrid.requestFocus();
            return;
        }

        mSelectedDate = date.getDate();

        // Exactly one EpgDate stays activated; the date adapter is redrawn at the end.
        for (int i = 0; i < mEpgDateAdapter.getItemCount(); i++)
        {
            ((EpgDate) mEpgDateAdapter.getItem(i)).setActivated(i == datePosition);
        }

        int serverType = ConnectionsManager.getInstance().getServerType();

        if ((mServiceInfo.isDvb()) || (serverType == 1)
                || (serverType == 10) || (serverType == 20))
        {
            long currentTime = System.currentTimeMillis();
            int selectedPosition = 0;
            ArrayList<Epg> sortList = new ArrayList<>();

            // Every programme is stamped with the channel's tpId, tsId and orgNetId, not only the
            // kept ones. Programmes on the selected day are kept in order. The one airing now,
            // with start < now < end, becomes the selection, else the first. Example: 20:00–21:00
            // and 21:00–22:00 at 21:30 give position 1.
            for (int i = 0; i < mEpgSingleArray.size(); i++)
            {
                Epg epg = mEpgSingleArray.get(i);
                epg.setTpId(mServiceInfo.getTpId());
                epg.setTsId(mServiceInfo.getTsId());
                epg.setOrgNetId(mServiceInfo.getOrgNetId());

                String epgDate = mFormat.format(epg.getStartTimeMs());
                if (TextUtils.equals(mSelectedDate, epgDate))
                {
                    sortList.add(epg);
                    if ((epg.getStartTimeMs() < currentTime) && (currentTime < epg.getEndTimeMs()))
                    {
                        selectedPosition = sortList.size() - 1;
                    }
                }
            }

            // A new adapter is built for each date, and focus moves to the list only when that day
            // has programmes.
            mEpgSingleAdapter = new EpgSingleAdapter(sortList);
            mEpgListVerticalGrid.setAdapter(mEpgSingleAdapter);
            if (sortList.size() > 0)
            {
                mEpgListVerticalGrid.requestFocus();
                mEpgListVerticalGrid.setSelectedPosition(selectedPosition);
            }
        }
        else if (serverType == 0)
        {
            mEpgSingleArray.clear();
            requestEpgPage();
        }

        mEpgDateAdapter.notifyDataSetChanged();
    }

    /**
     * Local-EPG path: hides the loading view, copies the channel EPG and builds one EpgDate per
     * start day. It selects today's date, or the first date when today is absent, and changeDate
     * fills in the programmes. With no EPG both adapters stay unset, so dispatchKeyEvent handles
     * no keys.
     */
    private void handleParsing()
    {
        mLoadingLayout.setVisibility(View.GONE);

        mEpgSingleArray.clear();
        ArrayList<Epg> list = EpgManager.getInstance().getChannelEpg(mServiceInfo);
        if (list != null)
        {
            mEpgSingleArray.addAll(list);

            String curDate = null;
            String today = mFormat.format(System.currentTimeMillis());
            int todayWeekIndex = 0;
            epgDateArray.clear();
            for (int i = 0; i < mEpgSingleArray.size(); i++)
            {
                Epg epg = mEpgSingleArray.get(i);

                String date = mFormat.format(epg.getStartTimeMs());

                if (!TextUtils.equals(curDate, date))
                {
                    epgDateArray.add(new EpgDate(i, date));
                    if (TextUtils.equals(today, date))
                    {
                        todayWeekIndex = epgDateArray.size() - 1;
                    }
                    curDate = date;
                }
            }

            // Date-column styling, the same as in handleCatchupUpdated and handleWeekUpdated.
            mEpgDateAdapter = new SimpleTextAdapter(epgDateArray);
            mEpgDateAdapter.setItemHeight(getResources().getDimensionPixelSize(R.dimen.epg_signle_item_date_height));
            mEpgDateAdapter.setItemTextSize(getResources().getDimensionPixelSize(R.dimen.epg_signle_item_date_text1));
            mEpgDateAdapter.setItemTextSize2(getResources().getDimensionPixelSize(R.dimen.epg_signle_item_date_text2));
            mEpgDateAdapter.setItemTextColorList(R.color.selector_epg_date_text1);
            mEpgDateAdapter.setItemTextColorList2(R.color.selector_epg_date_text2);
            mEpgDateAdapter.setItemBgRes(R.drawable.selector_epg_date_item_bg);
            mEpgDateVerticalGrid.setAdapter(mEpgDateAdapter);
            mEpgDateVerticalGrid.setSelectedPosition(todayWeekIndex);

            changeDate();
        }
    }

    /**
     * Asks the server for the programmes of mSelectedDate. The answer arrives through
     * onCatchupEpgPageUpdated as code 1, under the session stored in mSessionCatchup.
     */
    private void requestEpgPage()
    {
        Clog.r("EpgSingleFragment", "requestEpgPage - date : " + mSelectedDate);
        if (TextUtils.isEmpty(mSelectedDate))
        {
            return;
        }

        mLoadingLayout.setVisibility(View.VISIBLE);
        int orgNetId = ConnectionsManager.getInstance().getDbId();
        Integer sessionId = EpgManager.getInstance().requestCatchupEpgPage(orgNetId, mServiceInfo.getSvcId(), mSelectedDate);
        if (sessionId != null)
        {
            mSessionCatchup = sessionId;
        }
        else
        {
            Clog.r("EpgSingleFragment", "failed to request catchup epg page");
        }
    }

    /**
     * Runs 300 ms after a selection settles. A description already in the Epg goes straight to the
     * listener with session -1. Otherwise EpgManager is asked and its session is recorded, so a
     * reply for an earlier row no longer matches. With no id returned, the previous session is
     * kept.
     */
    private void handleRequestDesc(Epg selectedEpg)
    {
        Clog.r("EpgSingleFragment", "handleRequestDesc - selected epg description : " + selectedEpg.getDescription());
        if (selectedEpg.getDescription() != null && !selectedEpg.getDescription().isEmpty())
        {
            mLastRequestDescSession = -1;
            new OnEpgDescListenerImpl().onDescriptionUpdated(selectedEpg.getDescription(), mLastRequestDescSession);
        }
        else
        {
            Integer sessionID = EpgManager.getInstance().requestEpgDescription(mServiceInfo, selectedEpg, new OnEpgDescListenerImpl());
            if (sessionID != null)
            {
                mLastRequestDescSession = sessionID;
            }
        }
    }

    private class OnEpgDescListenerImpl implements OnEpgDescriptionListener
    {
        /**
         * Taken when the listener is made, so each request measures its own wait.
         */
        final long REQUEST_TIME = System.currentTimeMillis();

        @Override
        public void onDescriptionUpdated(String desc, int session)
        {
            // Example: a reply 80 ms after the request is shown 120 ms later, and one after 350 ms
            // is shown 200 ms later.
            if (mLastRequestDescSession == session)
            {
                // delay the description animation: the rest of 200 ms since the request, or 200 ms once that has passed
                long time = System.currentTimeMillis() - REQUEST_TIME;
                int delay = time < 200 ? (int) (200 - time) : 200;

                // Only the newest description is shown; an earlier queued one is dropped.
                uiHandler.removeMessages(3);
                uiHandler.sendMessageDelayed(uiHandler.obtainMessage(3, desc), delay);
            }
        }
    }

    /**
     * Puts the description on the focused row and hides it on the others. For the focused row it
     * stores the current y and adds layoutListener, which runs after the new layout and animates
     * the rows into place. With a null desc the row keeps its old text but is still shown.
     */
    private void handleAnimateDesc(String desc)
    {
        int selectedPosition = mEpgListVerticalGrid.getSelectedPosition();

        if (selectedPosition != -1)
        {
            for (int i = 0; i < mEpgListVerticalGrid.getChildCount(); i++)
            {
                EpgSingleView epgView = (EpgSingleView) mEpgListVerticalGrid.getChildAt(i);
                boolean hasFocus = epgView.hasFocus();
                if (hasFocus && desc != null)
                {
                    epgView.setEpgDescription(desc);
                }
                epgView.setEpgDescriptionVisibility(hasFocus ? View.VISIBLE : View.GONE);

                if (hasFocus)
                {
                    focusView = epgView;
                    viewY = epgView.getY();
                    epgView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
                }
            }
        }
    }

    /**
     * Stops picture-in-picture first. Catch-up programmes and programmes airing now request a
     * stream, with the loading view shown and the programme kept for handleVodUpdated. A future
     * programme's alarm is deleted if it has one, and a finished programme without catch-up does
     * nothing.
     */
    private void requestCatchupVod()
    {
        ((LiveActivity) getActivity()).stopPip();
        int orgNetId = ConnectionsManager.getInstance().getDbId();

        int selectedPosition = mEpgListVerticalGrid.getSelectedPosition();

        Clog.r("EpgSingleFragment", "requestCatchupVod E " + selectedPosition);
        Epg selectedEpg = mEpgSingleAdapter.getItem(selectedPosition);
        if (selectedPosition != -1)
        {
            long curTime = System.currentTimeMillis();

            Clog.r("EpgSingleFragment", "requestCatchupVod "
                    + selectedEpg.getName()
                    + " " + selectedEpg.isCatchup());
            if (selectedEpg.isCatchup())
            {
                mLoadingLayout.setVisibility(View.VISIBLE);
                mLastRequestVodEpg = selectedEpg;

                Integer sessionId = EpgManager.getInstance().requestCatchupVod(orgNetId, selectedEpg);
                if (sessionId != null)
                {
                    mSessionCatchupVod = sessionId;
                }
                else
                {
                    Clog.r("EpgSingleFragment", "failed to request catchup vod");
                }
            }
            else
            {
                if (curTime < selectedEpg.getStartTimeMs())
                {
                    AlarmItem alarmItem = AlarmManager.getInstance().getAlarm(selectedEpg);
                    if (alarmItem != null)
                    {
                        mAlarmEditHelper.deleteAlarm(alarmItem, getActivity());
                    }
                }
                else if (curTime > selectedEpg.getStartTimeMs() && curTime < selectedEpg.getEndTimeMs())
                {
                    mLoadingLayout.setVisibility(View.VISIBLE);
                    mLastRequestVodEpg = selectedEpg;

                    Integer sessionId = EpgManager.getInstance().requestCatchupVod(orgNetId, selectedEpg);
                    if (sessionId != null)
                    {
                        mSessionCatchupVod = sessionId;
                    }
                    else
                    {
                        Clog.r("EpgSingleFragment", "failed to request catchup vod");
                    }
                }
            }
        }

        Clog.r("EpgSingleFragment", "requestCatchupVod X ");
    }

    /**
     * Xtream Code path: installs the date list from onCatchupEpgUpdated with pos selected.
     * changeDate then filters mEpgSingleArray, already replaced in that callback, for the selected
     * day.
     */
    private void handleCatchupUpdated(ArrayList<EpgDate> epgList, int pos)
    {
        mEpgDateAdapter = new SimpleTextAdapter(epgList);
        mEpgDateAdapter.setItemHeight(getResources().getDimensionPixelSize(R.dimen.epg_signle_item_date_height));
        mEpgDateAdapter.setItemTextSize(getResources().getDimensionPixelSize(R.dimen.epg_signle_item_date_text1));
        mEpgDateAdapter.setItemTextSize2(getResources().getDimensionPixelSize(R.dimen.epg_signle_item_date_text2));
        mEpgDateAdapter.setItemTextColorList(R.color.selector_epg_date_text1);
        mEpgDateAdapter.setItemTextColorList2(R.color.selector_epg_date_text2);
        mEpgDateAdapter.setItemBgRes(R.drawable.selector_epg_date_item_bg);
        mEpgDateVerticalGrid.setAdapter(mEpgDateAdapter);
        mEpgDateVerticalGrid.setSelectedPosition(pos);

        changeDate();
        mLoadingLayout.setVisibility(View.GONE);
    }

    private void handleCatchupError()
    {
        mLoadingLayout.setVisibility(View.GONE);
    }

    /**
     * Server type 0 path: selects the first activated date, or the first date if none is, and
     * requests that day's programmes. A null table is handled as a week error.
     */
    private void handleWeekUpdated(CatchupWeekData weekTable)
    {
        if (weekTable != null)
        {
            int selectedDatePos = 0;

            Clog.r("EpgSingleFragment", "handleWeekUpdated - date size : " + weekTable.epgDateArray.size()
                    + ", week size : " + weekTable.epgWeekArray.size());
            for (int i = 0; i < weekTable.epgDateArray.size(); i++)
            {
                if (weekTable.epgDateArray.get(i).isActivated())
                {
                    selectedDatePos = i;
                    break;
                }
            }

            epgDateArray = weekTable.epgDateArray;
            mEpgDateAdapter = new SimpleTextAdapter(epgDateArray);
            mEpgDateAdapter.setItemHeight(getResources().getDimensionPixelSize(R.dimen.epg_signle_item_date_height));
            mEpgDateAdapter.setItemTextSize(getResources().getDimensionPixelSize(R.dimen.epg_signle_item_date_text1));
            mEpgDateAdapter.setItemTextSize2(getResources().getDimensionPixelSize(R.dimen.epg_signle_item_date_text2));
            mEpgDateAdapter.setItemTextColorList(R.color.selector_epg_date_text1);
            mEpgDateAdapter.setItemTextColorList2(R.color.selector_epg_date_text2);
            mEpgDateAdapter.setItemBgRes(R.drawable.selector_epg_date_item_bg);
            mEpgDateVerticalGrid.setAdapter(mEpgDateAdapter);
            mEpgDateVerticalGrid.setSelectedPosition(selectedDatePos);

            Clog.r("EpgSingleFragment", "handleWeekUpdated : "
                    + mServiceInfo.getSvcId() + " " + weekTable.epgWeekArray.get(selectedDatePos).getDate());
            // epgDateArray and epgWeekArray are read as parallel lists: the date to request comes
            // from epgWeekArray at the selected index.
            mSelectedDate = weekTable.epgWeekArray.get(selectedDatePos).getDate();
            mEpgSingleArray.clear();
            requestEpgPage();
        }
        else
        {
            handleWeekError();
        }
    }

    private void handleWeekError()
    {
        mLoadingLayout.setVisibility(View.GONE);
    }

    /**
     * Installs one day's programmes from the server. The selection is the last programme for which
     * isPlaying(now) holds, else the first. An empty list is handled as a page error.
     */
    private void handlePageUpdated(ArrayList<Epg> list)
    {
        mEpgSingleArray = list;
        Clog.r("EpgSingleFragment", "handlePageUpdated : " + mEpgSingleArray.size());

        if (mEpgSingleArray.size() > 0)
        {
            mEpgListVerticalGrid.setVisibility(View.VISIBLE);
            mEpgSingleAdapter = new EpgSingleAdapter(mEpgSingleArray);
            mEpgListVerticalGrid.setAdapter(mEpgSingleAdapter);

            long now = System.currentTimeMillis();
            int selectedPosition = 0;
            for (int i = 0; i < mEpgSingleArray.size(); i++)
            {
                Epg epg = mEpgSingleArray.get(i);
                if (epg.isPlaying(now))
                {
                    selectedPosition = i;
                }
            }
            mEpgListVerticalGrid.setSelectedPosition(selectedPosition);

            mLoadingLayout.setVisibility(View.GONE);
            mEpgListVerticalGrid.requestFocus();
        }
        else
        {
            handlePageError();
        }
    }

    /**
     * Leaves an empty programme list behind a fresh adapter, so dispatchKeyEvent still has an
     * adapter, and moves focus back to the dates.
     */
    private void handlePageError()
    {
        mEpgSingleArray = new ArrayList<>();
        mEpgSingleAdapter = new EpgSingleAdapter(mEpgSingleArray);
        mEpgListVerticalGrid.setAdapter(mEpgSingleAdapter);
        mEpgDateVerticalGrid.requestFocus();

        mLoadingLayout.setVisibility(View.GONE);
    }

    /**
     * Opens playback for mLastRequestVodEpg. Xtream Code servers go to time-shift through the
     * activity's mCloudTsManager; others start the VOD player with the stream URL, the programme
     * and the list built in onCatchupVodUpdated. A null result only hides the loading view.
     */
    private void handleVodUpdated(CatchupVodData data)
    {
        Clog.r("EpgSingleFragment", "handleVodUpdated");

        mLoadingLayout.setVisibility(View.GONE);
        if (data != null)
        {
            if (ConnectionsManager.getInstance().isXtreamCode())
            {
                ((LiveActivity) getActivity()).mCloudTsManager.gotoXtcTimeShiftFromCatchup(getActivity(), mServiceInfo, mLastRequestVodEpg);
            }
            else
            {
                MolUtils.startVodPlayerActivity(getActivity(), mLastRequestVodEpg.getName(), data.url,
                        3, mLastRequestVodEpg, data.epgList);
            }
        }
    }

    private void handleVodError()
    {
        mLoadingLayout.setVisibility(View.GONE);
    }

    @Override
    public void onDestroyView()
    {
        // Removes the listener added in onViewCreated and empties both lists; a new view rebuilds
        // them through onViewCreated.
        EpgManager.getInstance().removeOnEpgUpdateListener(mOnEpgUpdateListener);
        if (mEpgSingleArray != null)
        {
            mEpgSingleArray.clear();
        }

        if (epgDateArray != null)
        {
            epgDateArray.clear();
        }

        super.onDestroyView();
    }
}
