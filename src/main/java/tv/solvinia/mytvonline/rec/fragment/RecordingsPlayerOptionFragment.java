/*
 * A playback options dialog that lets the user pick an audio track, an audio mode or a subtitle
 * track. Two grid lists share one area and only one is visible at a time: a fixed three-entry
 * menu, and an option list filled from MOLTvManager for whichever menu entry was opened. A key
 * listener drives D-pad navigation between the back button and the lists. Right or a click on a
 * menu row opens its options, and left or back returns to the menu. Picking an option sends its
 * row index to the matching MOLTvManager setter, chosen through selectedMenu, and then shows the
 * menu again.
 */
package tv.solvinia.mytvonline.rec.fragment;

import android.content.DialogInterface;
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

import java.util.ArrayList;
import java.util.List;

import tv.solvinia.mytvonline.common.dialog.BaseDialog;
import tv.solvinia.mytvonline.leanback.view.LiveVerticalGridView;
import tv.solvinia.mytvonline.live.adapter.SimpleTextAdapter;
import tv.solvinia.mytvonline.live.model.DefaultItem;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;

public class RecordingsPlayerOptionFragment extends BaseDialog {
    protected LinearLayout mTitleContainer;
    protected ImageButton backButton;
    protected TextView mTitleView;
    private LiveVerticalGridView mMenuVerticalGridView;
    private LiveVerticalGridView mOptionVerticalGridView;
    private SimpleTextAdapter mMenuAdapter;
    private SimpleTextAdapter mOptionAdapter;
    /**
     * Menu entry whose options are on screen; set by a right key or a menu click just before
     * setOptionList, and read by setOption, which does nothing while it is still null.
     */
    DefaultItem selectedMenu = null;

    public RecordingsPlayerOptionFragment() {
        super();
        disableBlur();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE,
                R.style.DialogFragmentTheme);
        // Actions run on ACTION_UP, while the ACTION_DOWN of the same keys is consumed, so default
        // focus movement and dialog closing never act on the key as well.
        setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (event.getKeyCode()) {
                        case KeyEvent.KEYCODE_DPAD_UP:
                            // Moving up from the first row of either list jumps to the back button
                            if (mMenuVerticalGridView.hasFocus()) {
                                // A position of zero or below means the top row, or no selection,
                                // so focus goes up to the back button instead of leaving the list.
                                if (mMenuVerticalGridView.getSelectedPosition() <= 0) {
                                    backButton.requestFocus();
                                    return true;
                                }
                            }else if(mOptionVerticalGridView.hasFocus()){
                                if (mOptionVerticalGridView.getSelectedPosition() <= 0) {
                                    backButton.requestFocus();
                                    return true;
                                }
                            }
                            return false;
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                            if (backButton.hasFocus()) {
                                // Going down from the back button enters whichever list is
                                // currently shown.
                                if (mMenuVerticalGridView.isShown())
                                    mMenuVerticalGridView.requestFocus();
                                else if (mOptionVerticalGridView.isShown())
                                    mOptionVerticalGridView.requestFocus();
                                return true;
                            }else {
                                // Consume the key on the last row so focus does not leave the list
                                if (mMenuVerticalGridView.hasFocus()) {
                                    // With the three-row menu, position 2 returns true and the key
                                    // is swallowed, while positions 0 and 1 return false so the
                                    // grid moves down itself.
                                    return mMenuVerticalGridView.getSelectedPosition() == mMenuAdapter.getItemCount() - 1;
                                } else if (mOptionVerticalGridView.hasFocus()) {
                                    return mOptionVerticalGridView.getSelectedPosition() == mOptionAdapter.getItemCount() - 1;
                                }
                            }
                            return false;

                        case KeyEvent.KEYCODE_DPAD_LEFT:
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            // Left and right are swallowed on down; the switch between lists
                            // happens on ACTION_UP below.
                            return true;

                        case KeyEvent.KEYCODE_BACK:
                        case KeyEvent.KEYCODE_ESCAPE:
                            // Consuming back on down keeps the dialog open until the up event
                            // decides between stepping back to the menu and dismissing.
                            return true;
                    }
                } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    switch (event.getKeyCode()) {
                        case KeyEvent.KEYCODE_BACK:
                        case KeyEvent.KEYCODE_ESCAPE:
                            // From the option list, back returns to the menu with the generic
                            // title; from the menu it closes the dialog.
                            if (mOptionVerticalGridView.isShown()) {
                                mTitleView.setText(R.string.option);
                                mOptionVerticalGridView.setVisibility(View.GONE);
                                mMenuVerticalGridView.setVisibility(View.VISIBLE);
                                mMenuVerticalGridView.requestFocus();
                            } else {
                                dismiss();
                            }
                            return true;
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            if (mOptionVerticalGridView.hasFocus()) {
                                mTitleView.setText(R.string.option);
                                mOptionVerticalGridView.setVisibility(View.GONE);
                                mMenuVerticalGridView.setVisibility(View.VISIBLE);
                                mMenuVerticalGridView.requestFocus();
                            }
                            return true;
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            if (mMenuVerticalGridView.hasFocus()) {
                                // Same path as a menu click: selectedMenu must be updated before
                                // setOptionList so later option picks go to the right setter.
                                int selected = mMenuVerticalGridView.getSelectedPosition();
                                DefaultItem item = (DefaultItem) mMenuAdapter.getItem(selected);
                                selectedMenu = item;
                                setOptionList(item.getIndex());
                            }
                            return true;
                        default:
                            break;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout rootView;
        rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_option, container, false);
        mTitleContainer = (LinearLayout) rootView.findViewById(R.id.title_container);
        backButton = (ImageButton) rootView.findViewById(R.id.back_icon);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOptionVerticalGridView.isShown()) {
                    mTitleView.setText(R.string.option);
                    mOptionVerticalGridView.setVisibility(View.GONE);
                    mMenuVerticalGridView.setVisibility(View.VISIBLE);
                    mMenuVerticalGridView.requestFocus();
                } else {
                    dismiss();
                }
            }
        });

        mTitleView = (TextView) rootView.findViewById(R.id.title);
        mTitleView.setText(R.string.option);

        mMenuVerticalGridView = (LiveVerticalGridView) rootView.findViewById(R.id.menu_vertical_grid);
        mOptionVerticalGridView = (LiveVerticalGridView) rootView.findViewById(R.id.option_vertical_grid);

        // Neither list wraps around, which the up/down edge handling above depends on, and each
        // shows four rows per page.
        mMenuVerticalGridView.setLoop(false);
        mOptionVerticalGridView.setLoop(false);
        mMenuVerticalGridView.setItemCountPerPage(4);
        mOptionVerticalGridView.setItemCountPerPage(4);

        // Only the menu is built here; the option list is built on demand each time an entry is
        // opened.
        setMenuList();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Give the menu focus on resume so D-pad keys have a target.
        mMenuVerticalGridView.requestFocus();
    }

    private void setMenuList() {
        List list = new ArrayList();
        // Indices 0, 1 and 2 double as adapter positions and as the switch keys in setOptionList
        // and setOption, so reordering entries means changing all three places.
        list.add(new DefaultItem(0, getString(R.string.audio_track), getResources().getDrawable(R.drawable.ic_audiotrack, null)));
        list.add(new DefaultItem(1, getString(R.string.audio_mode), getResources().getDrawable(R.drawable.ic_surround_sound, null)));
        list.add(new DefaultItem(2, getString(R.string.subtitle), getResources().getDrawable(R.drawable.ic_subtitles, null)));

        mMenuAdapter = new SimpleTextAdapter(list);
        mMenuVerticalGridView.setAdapter(mMenuAdapter);
        mMenuAdapter.setOnItemClickListener(mOnMenuItemClickListener);
    }

    private void setOptionList(int menu) {
        List list = new ArrayList();
        // Defaults to the first row; if the manager returns null the list stays empty and no
        // current value is read.
        int pre_index = 0;

        // Uses the menu index as an adapter position, which holds because each menu item's index
        // equals its position.
        mTitleView.setText(((DefaultItem) mMenuAdapter.getItem(menu)).getText());

        switch (menu) {
            case 0:
                // The bundle gives the current track under audio_track_idx and a list of bundles
                // whose audio_track strings become rows; row i is later passed to appSetAudioTrack
                // as track i.
                Bundle bundle = MOLTvManager.getInstance().appGetAudioTrack();
                if(bundle!=null) {
                    pre_index = bundle.getInt("audio_track_idx");
                    ArrayList<Bundle> snd_lst = bundle.getParcelableArrayList("item_list");
                    for (int i = 0; i < snd_lst.size(); i++) {
                        list.add(new DefaultItem(i, snd_lst.get(i).getString("audio_track")));
                    }
                    // The bundle is cleared once its values are copied into rows.
                    bundle.clear();
                }
                break;
            case 1:
                bundle = MOLTvManager.getInstance().appGetSoundMode();
                if(bundle!=null){
                    // The four mode rows are fixed labels; their indices 0 to 3 are what
                    // appSetSoundMode receives, and the bundle only supplies the current one.
                    list.add(new DefaultItem(0, getContext().getString(R.string.audio_mode_stereo)));
                    list.add(new DefaultItem(1, getContext().getString(R.string.audio_mode_mono)));
                    list.add(new DefaultItem(2, getContext().getString(R.string.audio_mode_left)));
                    list.add(new DefaultItem(3, getContext().getString(R.string.audio_mode_right)));
                    pre_index = bundle.getInt("sound_mode_idx");
                }
                break;
            case 2:
                bundle = MOLTvManager.getInstance().appGetSubtitleTrack();
                if(bundle!=null){
                    // Subtitle rows come from a string array, and each row index is the value
                    // later passed to appSetSubtitleTrack.
                    pre_index = bundle.getInt("subtitle_idx");
                    String[] subtitle_lst = bundle.getStringArray("subtitle_list");
                    for (int i = 0; i < subtitle_lst.length; i++)
                        list.add(new DefaultItem(i, subtitle_lst[i]));
                    bundle.clear();
                }
                break;
        }

        // A fresh adapter replaces the previous one on each opening, so the rows always reflect
        // the manager's current lists.
        mOptionAdapter = new SimpleTextAdapter(list);
        mOptionVerticalGridView.setAdapter(mOptionAdapter);
        // Highlights the active setting; for example an audio_track_idx of 1 selects the second
        // track row.
        mOptionVerticalGridView.setSelectedPosition(pre_index);
        mOptionAdapter.setOnItemClickListener(mOnOptionItemClickListener);

        // Hide the menu and move focus into the options so up, down and left act on this list.
        mMenuVerticalGridView.setVisibility(View.GONE);
        mOptionVerticalGridView.setVisibility(View.VISIBLE);
        mOptionVerticalGridView.requestFocus();
    }

    private final SimpleTextAdapter.OnItemClickListener mOnMenuItemClickListener = new SimpleTextAdapter.OnItemClickListener(){
        @Override
        public void onItemClick(SimpleTextAdapter.ViewHolder vh) {
            if (vh.getItem() instanceof DefaultItem) {
                DefaultItem item = (DefaultItem) vh.getItem();
                selectedMenu = item;
                setOptionList(item.getIndex());
            }
        }
    };


    /**
     * Clicking an option row applies it through setOption, which uses selectedMenu to pick the
     * setter.
     */
    private final SimpleTextAdapter.OnItemClickListener mOnOptionItemClickListener = new SimpleTextAdapter.OnItemClickListener(){
        @Override
        public void onItemClick(SimpleTextAdapter.ViewHolder vh) {
            if (vh.getItem() instanceof DefaultItem) {
                DefaultItem item = (DefaultItem) vh.getItem();
                setOption(item);
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Dispatches on the opened menu entry and passes the picked row index to the matching
     * MOLTvManager setter. A return value of 0 is treated as success and shown in a long toast;
     * any other value shows nothing.
     */
    private void setOption(DefaultItem defaultItem) {
        if(selectedMenu!=null) {
            int err = 0;
            switch (selectedMenu.getIndex()){
                case 0:
                    err = MOLTvManager.getInstance().appSetAudioTrack(defaultItem.getIndex());
                    if(err==0)
                        Toast.makeText(getActivity(),"Audio Setting "+defaultItem.getText(),Toast.LENGTH_LONG).show();
                    break;
                case 1:
                    err = MOLTvManager.getInstance().appSetSoundMode(defaultItem.getIndex());
                    if(err==0)
                        Toast.makeText(getActivity(),"Audio Mode "+defaultItem.getText(),Toast.LENGTH_LONG).show();
                    break;
                case 2:
                    err = MOLTvManager.getInstance().appSetSubtitleTrack(defaultItem.getIndex());
                    if(err==0)
                        Toast.makeText(getActivity(),"Subtitle Setting "+defaultItem.getText(),Toast.LENGTH_LONG).show();
                    break;
            }
            // Whatever the result, the dialog returns to the menu with its generic title and gives
            // the menu focus.
            mTitleView.setText(R.string.option);
            mOptionVerticalGridView.setVisibility(View.GONE);
            mMenuVerticalGridView.setVisibility(View.VISIBLE);
            mMenuVerticalGridView.requestFocus();
        }
    }
}
