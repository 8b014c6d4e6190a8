/*
 * Builds a two-level options overlay for live playback: a menu column of setting categories and a
 * second column with the choices for the chosen category. Picking a menu row, by click or D-pad
 * right, stores it in selectedMenu and calls showSubList, which fills the option grid, marks the
 * current value and hides the menu grid. Picking an option calls setOption, which applies the
 * value through the host LiveActivity or a manager singleton, shows a toast and returns to the
 * menu grid. Only one grid is visible at a time, and the back button, the back key and D-pad left
 * all switch back to the menu or pop the fragment. The host activity must be a LiveActivity, since
 * several paths cast to it.
 */
package tv.solvinia.mytvonline.live.page;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import tv.solvinia.mytvonline.IDispatchKeyEvent;
import tv.solvinia.mytvonline.alarm.AlarmManager;
import tv.solvinia.mytvonline.common.manager.ConnectionsManager;
import tv.solvinia.mytvonline.common.manager.PrefManager;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.common.util.MolUtils;
import tv.solvinia.mytvonline.leanback.view.LiveVerticalGridView;
import tv.solvinia.mytvonline.live.LiveActivity;
import tv.solvinia.mytvonline.live.adapter.SimpleTextAdapter;
import tv.solvinia.mytvonline.live.manager.LiveManager;
import tv.solvinia.mytvonline.live.model.DefaultItem;
import tv.solvinia.mytvonline.live.player.PlayerType;
import tv.solvinia.mytvonline.live.player.pvr.PlaybackStatus;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;

public class LiveOptionFragment extends Fragment implements IDispatchKeyEvent {

    /**
     * Holds the category rows; setMenuList rebuilds it, and dispatchKeyEvent reads it by position
     * to find the focused category.
     */
    private SimpleTextAdapter mMenuAdapter;
    /**
     * Replaced with a new adapter on each showSubList call, so it always holds the rows of the
     * category shown last.
     */
    private SimpleTextAdapter mOptionAdapter;

    protected LinearLayout mTitleContainer;
    protected TextView mTitleView;
    protected ImageButton backButton;
    private LiveVerticalGridView mMenuVerticalGridView;
    private LiveVerticalGridView mOptionVerticalGridView;

    private Toast mToast;

    /**
     * The category whose option list is open. It must be set before showSubList runs, because the
     * title text is read from it, and setOption uses its index to decide which setting to change.
     */
    DefaultItem selectedMenu = null;

    private final
    SimpleTextAdapter.OnItemClickListener mOnMenuItemClickListener =
        new SimpleTextAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(SimpleTextAdapter.ViewHolder holder) {
                // Rows that are not DefaultItem are ignored, so nothing opens for them.
                if (holder.getItem() instanceof DefaultItem) {
                    DefaultItem selectedMenu = (DefaultItem) holder.getItem();
                    // The local of the same name shadows the field, so the outer-class prefix is
                    // needed to write the field.
                    LiveOptionFragment.this.selectedMenu = selectedMenu;
                    showSubList(selectedMenu.getIndex());
                }
            }
        };

    private final
    SimpleTextAdapter.OnItemClickListener mOnOptionItemClickListener =
        new SimpleTextAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(SimpleTextAdapter.ViewHolder holder) {
                // The option is applied against whatever selectedMenu holds at this moment.
                if (holder.getItem() instanceof DefaultItem) {
                    DefaultItem selectedItem = (DefaultItem) holder.getItem();
                    setOption(selectedItem);
                }
            }
        };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        RelativeLayout root = (RelativeLayout) inflater.inflate(R.layout.fragment_option, container,
            false);
        mTitleContainer = root.findViewById(R.id.title_container);
        backButton = root.findViewById(R.id.back_icon);
        // Does the same as a back key release: leaves the option list if it is showing, otherwise
        // closes the fragment.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isShown is true only while the grid and its parents are visible, so it tells
                // which of the two columns is active.
                if (mOptionVerticalGridView.isShown()) {
                    // option view
                    mTitleView.setText(
                        tv.solvinia.mytvonline.common.R.string.option
                    );
                    mOptionVerticalGridView.setVisibility(View.GONE);
                    mMenuVerticalGridView.setVisibility(View.VISIBLE);
                    mMenuVerticalGridView.requestFocus();
                } else {
                    getActivity().getSupportFragmentManager().popBackStack();
                }

            }
        });

        mTitleView = root.findViewById(R.id.title);
        mTitleView.setText(tv.solvinia.mytvonline.common.R.string.option);
        mMenuVerticalGridView = root.findViewById(R.id.menu_vertical_grid);
        mOptionVerticalGridView = root.findViewById(R.id.option_vertical_grid);

        // With looping off, focus stops at the ends of a grid, and dispatchKeyEvent's first and
        // last row checks decide where it goes next.
        mMenuVerticalGridView.setLoop(false);
        mOptionVerticalGridView.setLoop(false);

        mMenuVerticalGridView.setItemCountPerPage(4);
        mOptionVerticalGridView.setItemCountPerPage(4);

        // The menu is filled once here, so entries that depend on player type, time shift or
        // server type reflect the state when the view is created.
        setMenuList();

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Puts focus on the menu column each time the fragment returns to the foreground, so D-pad
        // keys have a target.
        mMenuVerticalGridView.requestFocus();
    }

    /**
     * Each DefaultItem's first argument is a category id that showSubList and setOption switch on,
     * not a list position. Ids 1, 4 and 5 are added only when their conditions hold, and sleep (6)
     * is added before complain (5), so with every entry present the positions run 0,1,2,3,4,6,5.
     */
    private void setMenuList() {
        List<SimpleTextAdapter.Item> menuList = new ArrayList<>();
        menuList.add(new DefaultItem(0, getString(tv.solvinia.mytvonline.common.R.string.audio_track),
            getResources().getDrawable(R.drawable.ic_audiotrack, null)));
        // The audio mode entry is left out when the player type is TV_EXO.
        if (!PlayerType.TV_EXO.equals(((LiveActivity) getActivity()).getPlayerType())) {
            menuList.add(new DefaultItem(1, getString(tv.solvinia.mytvonline.common.R.string.audio_mode),
                getResources().getDrawable(R.drawable.ic_surround_sound, null)));
        } else {
            Clog.logRelease("LiveOptionFragment", "ExoPlayer AudioMode does not supported");
        }
        menuList.add(new DefaultItem(2, getString(tv.solvinia.mytvonline.common.R.string.subtitle),
            getResources().getDrawable(R.drawable.ic_subtitles, null)));
        menuList.add(new DefaultItem(3, getString(tv.solvinia.mytvonline.common.R.string.aspect_ratio),
            getResources().getDrawable(R.drawable.ic_aspectratio, null)));
        if (MOLTvManager.isTimeShiftConfigEnabled()) {
            menuList.add(new DefaultItem(4,
                getString(tv.solvinia.mytvonline.common.R.string.jump_interval),
                getResources().getDrawable(R.drawable.ic_jump_interval, null)));
        }
        menuList.add(new DefaultItem(6, getString(tv.solvinia.mytvonline.common.R.string.sleep),
            getResources().getDrawable(R.drawable.ic_snooze, null)));
        ConnectionsManager connManager = ConnectionsManager.getInstance();
        // The complain entry is added only when the server type is 0.
        if (connManager.getServerType() == 0) {
            menuList.add(new DefaultItem(5, getString(tv.solvinia.mytvonline.common.R.string.complain),
                getResources().getDrawable(R.drawable.ic_feedback, null)));
        }

        mMenuAdapter = new SimpleTextAdapter(menuList);
        mMenuVerticalGridView.setAdapter(mMenuAdapter);
        mMenuAdapter.setOnItemClickListener(mOnMenuItemClickListener);
    }

    /**
     * menuIndex is the category id from setMenuList. selectedIndex is the row the option grid
     * first selects; it stays 0 unless a case changes it. An unknown id, or a case that adds
     * nothing, leaves an empty option list that is still shown.
     */
    private void showSubList(int menuIndex) {
        Clog.logRelease("LiveOptionFragment", "showSubList : " + menuIndex);

        List<SimpleTextAdapter.Item> subMenuList = new ArrayList<>();
        mTitleView.setText(selectedMenu.getText());
        int selectedIndex = 0;
        switch (menuIndex) {
            case 0:
                // The audio track rows come straight from the activity, so which one is marked
                // active is up to the items it returns.
                subMenuList = new ArrayList<>(((LiveActivity) getActivity()).getAudioTracks());
                break;
            case 1:
                // AudioMode
                Bundle arg = MOLTvManager.getInstance().appGetSoundMode();
                // When the sound mode bundle is null no rows are added and the option list is
                // empty.
                if (arg != null) {
                    subMenuList.add(
                        new DefaultItem(
                            0,
                            getContext().getString(
                                tv.solvinia.mytvonline.common.R.string.audio_mode_stereo
                            )
                        )
                    );
                    subMenuList.add(
                        new DefaultItem(
                            1,
                            getContext().getString(
                                tv.solvinia.mytvonline.common.R.string.audio_mode_mono
                            )));
                    subMenuList.add(
                        new DefaultItem(
                            2,
                            getContext().getString(
                                tv.solvinia.mytvonline.common.R.string.audio_mode_left
                            )
                        )
                    );
                    subMenuList.add(
                        new DefaultItem(
                            3,
                            getContext().getString(
                                tv.solvinia.mytvonline.common.R.string.audio_mode_right
                            )
                        )
                    );
                    // Rows 0 to 3 use their position as their id, so the stored index selects and
                    // activates the matching row directly, for example 2 activates the left
                    // channel row. A value outside 0 to 3 keeps the selected index but marks no
                    // row.
                    selectedIndex = arg.getInt("sound_mode_idx");
                    if (selectedIndex >= 0 && selectedIndex < subMenuList.size()) {
                        ((DefaultItem) subMenuList.get(selectedIndex)).setActivated(true);
                    }
                }
                break;
            case 2:
                // Closed Caption
                Clog.logRelease("LiveOptionFragment",
                    "support cc = " + LiveManager.getInstance().isSupportCC());
                // With closed caption support the rows come from a string array, with the first
                // entry activated when the CC config is on and the second when it is off. Without
                // it the activity's subtitle list is used.
                if (LiveManager.getInstance().isSupportCC()) {
                    String[] ccOptions = getResources().getStringArray(
                        tv.solvinia.mytvonline.common.R.array.closed_caption_option);
                    selectedIndex = MOLTvManager.getInstance().isCcConfigEnabled() ? 0 : 1;
                    for (int i = 0; i < ccOptions.length; i++) {
                        DefaultItem optionItem = new DefaultItem(i, ccOptions[i]);
                        if (selectedIndex == i) {
                            optionItem.setActivated(true);
                        }
                        subMenuList.add(optionItem);
                    }
                } else {
                    subMenuList = new ArrayList<>(((LiveActivity) getActivity()).getSubtitles());
                }
                break;
            // The ids 2 and 0 are format codes, not positions: 16:9 is listed first with code 2
            // and full with code 0. setOption later uses the same code to index the vformat_list
            // array.
            case 3:
                int defaultVFormat = 2;
                subMenuList.add(
                    new DefaultItem(2,
                        getContext().getString(
                            tv.solvinia.mytvonline.common.R.string.vformat_16_9)
                    )
                );
                subMenuList.add(
                    new DefaultItem(0,
                        getContext().getString(
                            tv.solvinia.mytvonline.common.R.string.vformat_full))
                );
                int vformat = PrefManager.getInstance().getInt(
                    "pref_live_video_format", defaultVFormat);
                // Any stored value other than 0 or 2 is treated as the default, so a stored 1
                // activates the 16:9 row.
                if (vformat != 0 && vformat != defaultVFormat) {
                    vformat = defaultVFormat;
                }
                // Rows are matched by id rather than position, because the code order (2, 0)
                // differs from the row order. selectedIndex stays 0, so the first row is selected
                // whatever is activated.
                for (int i = 0; i < subMenuList.size(); i++) {
                    if (((DefaultItem) subMenuList.get(i)).getIndex() == vformat) {
                        ((DefaultItem) subMenuList.get(i)).setActivated(true);
                    }
                }
                break;
            case 4:
                // Jump Interval
                int defaultInterval = 0;
                int selectedInterval = PrefManager.getInstance().getInt(
                    "pref_pvr_timeshift_interval", defaultInterval);
                // Each row's id is the interval in seconds itself. 0 reads as auto, under 60 reads
                // as seconds, and larger values read as whole minutes by integer division, so 120
                // reads as 2 plus the min suffix. The row equal to the stored value is activated
                // and also selected.
                for (int i = 0; i < PlaybackStatus.JUMP_INTERVAL.length; i++) {
                    int interval = PlaybackStatus.JUMP_INTERVAL[i];
                    String text;
                    if (interval == 0) {
                        text = getString(tv.solvinia.mytvonline.common.R.string.auto);
                    } else if (interval < 60) {
                        text = String.format("%d%s", interval,
                            getString(tv.solvinia.mytvonline.common.R.string.sec));
                    } else {
                        text = String.format("%d%s", interval / 60,
                            getString(tv.solvinia.mytvonline.common.R.string.min));
                    }
                    DefaultItem optionItem = new DefaultItem(interval, text);
                    if (interval == selectedInterval) {
                        optionItem.setActivated(true);
                        selectedIndex = i;
                    }
                    subMenuList.add(optionItem);
                }
                break;
            // The complain rows carry ids 0 to 3, which setOption passes on as the complaint type.
            case 5:

                subMenuList.add(
                    new DefaultItem(
                        0,
                        getString(tv.solvinia.mytvonline.common.R.string.complain_on_sound)));
                subMenuList.add(
                    new DefaultItem(
                        1,
                        getString(tv.solvinia.mytvonline.common.R.string.complain_on_video)));
                subMenuList.add(
                    new DefaultItem(
                        2,
                        getString(tv.solvinia.mytvonline.common.R.string.complain_no_epg)));
                subMenuList.add(
                    new DefaultItem(
                        3,
                        getString(tv.solvinia.mytvonline.common.R.string.complain_wrong_epg)));
                break;
            case 6:
                int minute = 10;
                long setTime;
                long current = System.currentTimeMillis();
                long diffMillis = 0;
                long diffMinute = 0;
                // The remaining sleep time is shown on the off row in whole minutes, truncated. A
                // sleep time 25.5 minutes ahead gives 1,530,000 ms and shows 25. When no time is
                // pending the difference is not positive and the label is just off.
                setTime = AlarmManager.getInstance().getSleepTime();

                diffMillis = setTime - current;
                if (diffMillis > 0) {
                    diffMinute = diffMillis / 1000 / 60;
                }

                String text = getString(tv.solvinia.mytvonline.common.R.string.off)
                    + ((diffMillis > 0) ? " ( " + diffMinute + " )" : "");
                subMenuList.add(new DefaultItem(0, text));

                // Adds twelve rows with ids 1 to 12 labelled 10, 20 up to 120 minutes, so id times
                // 10 is the minute count setOption uses.
                for (int i = 0; i < 12; i++) {
                    text = String.format("%d%s", minute * (i + 1),
                        getString(tv.solvinia.mytvonline.common.R.string.min));
                    subMenuList.add(new DefaultItem(i + 1, text));
                }
                break;

            default:
                break;
        }

        // The click listener and selected position are set on the fresh adapter and grid before
        // the swap, so the option grid is ready when it takes focus.
        mOptionAdapter = new SimpleTextAdapter(subMenuList);
        mOptionAdapter.setItemTextColorList(tv.solvinia.mytvonline.common.R.color.selector_list_item);
        mOptionVerticalGridView.setAdapter(mOptionAdapter);
        mOptionVerticalGridView.setSelectedPosition(selectedIndex);
        mOptionAdapter.setOnItemClickListener(mOnOptionItemClickListener);

        // Hiding the menu grid makes isShown false for it, which the back and D-pad handlers rely
        // on to know the option list is active.
        mMenuVerticalGridView.setVisibility(View.GONE);
        mOptionVerticalGridView.setVisibility(View.VISIBLE);
        mOptionVerticalGridView.requestFocus();
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_ESCAPE:
                case KeyEvent.KEYCODE_BACK:
                    return true;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    return true;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    // Down from the back button goes to whichever grid is visible instead of
                    // following default focus search.
                    if (backButton.hasFocus()) {
                        if (mMenuVerticalGridView.isShown()) {
                            mMenuVerticalGridView.requestFocus();
                        } else if (mOptionVerticalGridView.isShown()) {
                            mOptionVerticalGridView.requestFocus();
                        }
                        return true;
                    } else if (mMenuVerticalGridView.hasFocus()) {
                        // Down is consumed only on the last row, which keeps focus from leaving
                        // the grid at its bottom; on other rows the grid moves normally.
                        return mMenuVerticalGridView.getSelectedPosition() ==
                            mMenuAdapter.getItemCount() - 1;
                    } else if (mOptionVerticalGridView.hasFocus()) {
                        return mOptionVerticalGridView.getSelectedPosition() ==
                            mOptionAdapter.getItemCount() - 1;
                    }
                    break;

                case KeyEvent.KEYCODE_DPAD_UP:
                    if (mMenuVerticalGridView.hasFocus()) {
                        // Up on the first row, or with no row selected (negative position), moves
                        // focus to the back button in the title bar.
                        if (mMenuVerticalGridView.getSelectedPosition() <= 0) {
                            backButton.requestFocus();
                            return true;
                        }
                    } else if (mOptionVerticalGridView.hasFocus()) {
                        if (mOptionVerticalGridView.getSelectedPosition() <= 0) {
                            backButton.requestFocus();
                            return true;
                        }
                    }
                    break;

                default:
                    break;
            }

        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_ESCAPE:
                case KeyEvent.KEYCODE_BACK: {
                    // Same behaviour as the back button click: first return from options to menu,
                    // then close the fragment.
                    if (mOptionVerticalGridView.isShown()) {
                        mTitleView.setText(
                            tv.solvinia.mytvonline.common.R.string.option
                        );
                        mOptionVerticalGridView.setVisibility(View.GONE);
                        mMenuVerticalGridView.setVisibility(View.VISIBLE);
                        mMenuVerticalGridView.requestFocus();
                    } else {
                        getActivity().getSupportFragmentManager().popBackStack();
                    }
                }
                return true;

                case KeyEvent.KEYCODE_DPAD_LEFT: {
                    // Left only acts from the option grid. It is still consumed elsewhere, so
                    // focus does not jump sideways.
                    if (mOptionVerticalGridView.hasFocus()) {
                        mTitleView.setText(tv.solvinia.mytvonline.common.R.string.option);
                        mOptionVerticalGridView.setVisibility(View.GONE);
                        mMenuVerticalGridView.setVisibility(View.VISIBLE);
                        mMenuVerticalGridView.requestFocus();
                    }
                }
                return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT: {
                    if (mMenuVerticalGridView.hasFocus()) {
                        // The focused row is found by position and its category id is read from
                        // the item, because positions and ids differ after entries are skipped.
                        int pos = mMenuVerticalGridView.getSelectedPosition();
                        selectedMenu = (DefaultItem) (mMenuAdapter.getItem(pos));
                        int idx = selectedMenu.getIndex();
                        showSubList(idx);
                    }
                }
                return true;

                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Cancelling the previous toast lets a fast series of changes show only the latest message
     * instead of queueing them.
     */
    private void showToast(String str) {
        if (mToast != null) {
            mToast.cancel();
        }
        mToast = Toast.makeText(getActivity(), str, Toast.LENGTH_LONG);
        mToast.show();
    }

    private void setOption(DefaultItem item) {
        // Without a category there is nothing to apply, and the view stays on the option list.
        if (selectedMenu == null) {
            return;
        }

        switch (selectedMenu.getIndex()) {
            case 0:
                // Audio track and subtitle changes only toast when the activity reports success.
                if (((LiveActivity) getActivity()).setAudioTrack(item)) {
                    showToast(getString(tv.solvinia.mytvonline.common.R.string.audio_track)
                        + " " + item.getText());
                }
                break;
            case 1:
                // A return value of 0 from the sound mode call is treated as success and triggers
                // the toast.
                if (MOLTvManager.getInstance().appSetSoundMode(item.getIndex()) == 0) {
                    showToast(getString(tv.solvinia.mytvonline.common.R.string.audio_mode) +
                        " " + item.getText());
                }
                break;
            case 2:
                Clog.logRelease("LiveOptionFragment", "support cc = "
                    + LiveManager.getInstance().isSupportCC());
                if (((LiveActivity) getActivity()).setSubtitle(item)) {
                    showToast(getString(tv.solvinia.mytvonline.common.R.string.subtitle)
                        + " " + item.getText());
                }
                break;
            case 3:
                // The id is the format code (0 or 2). It is applied, stored under the key
                // showSubList reads, and used as the index into vformat_list for the message.
                int vformat = item.getIndex();
                ((LiveActivity) getActivity()).setRatio(vformat);
                PrefManager.getInstance().putInt(
                    "pref_live_video_format", vformat);
                showToast(getString(tv.solvinia.mytvonline.common.R.string.vformat,
                    getActivity().getResources().getStringArray(
                        tv.solvinia.mytvonline.common.R.array.vformat_list)[vformat]));
                break;
            case 4:
                // The id is the interval in seconds, stored under the key showSubList reads. The
                // label uses the same rule as the option rows, so the toast matches the chosen
                // row.
                int interval = item.getIndex();
                PrefManager.getInstance().putInt(
                    "pref_pvr_timeshift_interval", interval);

                String text;
                if (interval == 0) {
                    text = getString(tv.solvinia.mytvonline.common.R.string.auto);
                } else if (interval < 60) {
                    text = String.format("%d%s", interval,
                        getString(tv.solvinia.mytvonline.common.R.string.sec));
                } else {
                    text = String.format("%d%s", interval / 60,
                        getString(tv.solvinia.mytvonline.common.R.string.min));
                }
                showToast(getString(tv.solvinia.mytvonline.common.R.string.jump_interval)
                    + " " + text);
                break;
            case 5:
                ConnectionsManager connManager = ConnectionsManager.getInstance();
                int dbId = connManager.getDbId();
                // A database id of -1 skips the report and shows no toast. Otherwise the complaint
                // type is the row id and the channel's service id is sent as a string, with a
                // toast only when the call returns 0.
                if (dbId != -1) {
                    int ret = MolUtils.setLiveComplain(
                        dbId,
                        8192,
                        item.getIndex(),
                        String.valueOf(LiveManager.getInstance().getChannelInfo().getSvcId())
                    );
                    if (ret == 0) {
                        showToast(getString(tv.solvinia.mytvonline.common.R.string.complain)
                            + " " + item.getText());
                    }
                }
                break;
            case 6:
                // The row id times 10 minutes is turned into milliseconds: id 3 gives 3*60*1000*10
                // = 1,800,000 ms, that is 30 minutes. Id 0, the off row, passes 0.
                AlarmManager.getInstance().setSleepTime((long) (item.getIndex() * 60 * 1000 * 10));
                showToast(getString(tv.solvinia.mytvonline.common.R.string.sleep) + " " + item.getText());
                break;

            default:
                break;
        }
        // Every known or unknown category ends by returning to the menu column, so one choice
        // applies one change.
        mTitleView.setText(tv.solvinia.mytvonline.common.R.string.option);
        mOptionVerticalGridView.setVisibility(View.GONE);
        mMenuVerticalGridView.setVisibility(View.VISIBLE);
        mMenuVerticalGridView.requestFocus();

    }
}
