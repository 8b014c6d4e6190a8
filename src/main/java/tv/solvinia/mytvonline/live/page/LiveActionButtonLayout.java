/*
 * Builds the horizontal bar of eleven action buttons and keeps them in mActionButtons in a fixed
 * order. It exposes per-button toggles (icon state, visibility, description, blinking) to the
 * container that owns it. The list order matches the resource arrays used during setup and drives
 * custom left/right focus traversal that skips hidden buttons. Hiding the PiP or sports-mode
 * button while it has focus first moves focus to a visible neighbour. A Handler on the
 * constructing thread's looper polls the EPG loading animation, and that Runnable is removed on
 * detach and reposted on attach.
 */
package tv.solvinia.mytvonline.live.page;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

import tv.solvinia.mytvonline.real.R;

public class LiveActionButtonLayout extends FrameLayout {
    private LiveActionButton mButtonChannelList;
    private LiveActionButton mButtonEpg;
    private LiveActionButton mButtonHistory;
    private LiveActionButton mButtonSettings;
    private LiveActionButton mButtonSearch;
    private LiveActionButton mButtonLock;
    private LiveActionButton mButtonFavorite;
    private LiveActionButton mButtonRecord;
    private LiveActionButton mSportsMode;
    private LiveActionButton mButtonPip;
    private LiveActionButton mButtonCloudTimeShift;

    /**
     * Index i receives the i-th name, icon and function-key drawable, and focusSearch and the hide
     * methods walk this same order.
     */
    private ArrayList<LiveActionButton> mActionButtons = new ArrayList<>();
    /**
     * Handler() binds to the looper of the thread that builds the view, and all EPG animation
     * steps run there.
     */
    private Handler mHandler = new Handler();
    /**
     * Non-null only while the EPG loading animation is active; setEpgDrawable clears it.
     */
    private Runnable mEpgAnimationRunnable;

    public LiveActionButtonLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LiveActionButtonLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.new_layout_live_action_button_bar, this, true);

        initButtons(view);

        // Any focus change on the bar itself, gained or lost, requests focus for the search
        // button, so entering the bar lands there.
        setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                mButtonSearch.requestFocus();
            }
        });
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        // Reacts only when the bar's own visibility changes (matched by id). Becoming visible
        // requests focus for the bar, so its listener can pass focus on to the search button.
        switch (changedView.getId()) {
            case R.id.live_action_button_bar_layout:
                if (visibility == VISIBLE) {
                    requestFocus();
                }
        }
    }

    private void initButtons(View view) {
        mButtonChannelList = view.findViewById(R.id.live_action_button_channels);

        mButtonEpg = view.findViewById(R.id.live_action_button_epg);
        mButtonHistory = view.findViewById(R.id.live_action_button_history);
        mButtonSettings = view.findViewById(R.id.live_action_button_settings);
        mButtonSearch = view.findViewById(R.id.live_action_button_search);
        mButtonLock = view.findViewById(R.id.live_action_button_lock);
        mButtonFavorite = view.findViewById(R.id.live_action_button_favorite);
        mButtonRecord = view.findViewById(R.id.live_action_button_record);
        // This is set as the background under the icon, and init only sets the foreground image,
        // so this circle stays behind the record dot.
        mButtonRecord.getImageView().setBackgroundResource(R.drawable.new_ic_rec_circle);
        mSportsMode = view.findViewById(R.id.live_action_button_sports_mode);
        mButtonPip = view.findViewById(R.id.live_action_button_pip);
        mButtonCloudTimeShift = view.findViewById(R.id.live_action_button_cloud_time_shift);

        mActionButtons.add(mButtonChannelList);
        mActionButtons.add(mButtonEpg);
        mActionButtons.add(mButtonHistory);
        mActionButtons.add(mButtonSettings);
        mActionButtons.add(mButtonSearch);
        mActionButtons.add(mButtonLock);
        mActionButtons.add(mButtonFavorite);
        mActionButtons.add(mButtonRecord);
        mActionButtons.add(mSportsMode);
        mActionButtons.add(mButtonPip);
        mActionButtons.add(mButtonCloudTimeShift);

        // The names array needs an entry for every button or the loop throws. The drawable arrays
        // may be shorter, because getResourceId returns -1 for missing indices and init treats
        // that as no image.
        String[] names = getResources().getStringArray(R.array.new_live_action_button_names);
        TypedArray imageDrawables = getResources().obtainTypedArray(R.array.new_live_action_button_drawables);
        TypedArray colorDrawables = getResources().obtainTypedArray(R.array.new_live_action_button_function_key_drawables);

        for (int i = 0; i < mActionButtons.size(); ++i) {
            mActionButtons.get(i).init(imageDrawables.getResourceId(i, -1),
                    names[i], colorDrawables.getResourceId(i, -1));
        }

        // TypedArrays must be recycled once the ids have been read.
        imageDrawables.recycle();
        colorDrawables.recycle();
    }

    ArrayList<LiveActionButton> getLiveActionButtons() {
        return mActionButtons;
    }

    void setLockButtonEnable(boolean enable) {
        // The flag only chooses between the on and off icons; the same holds for favorite, PiP and
        // sports mode.
        mButtonLock.setImageDrawable(enable ? R.drawable.new_ic_lock_on : R.drawable.new_ic_lock);
    }

    void setFavoriteButtonEnable(boolean enable) {
        mButtonFavorite.setImageDrawable(enable ? R.drawable.new_ic_favorites_on : R.drawable.new_ic_favorites);
    }

    /**
     * Turning recording off clears the description first, so the elapsed-time text hides while
     * unfocused, and stops the blink. Turning it on starts the new icon blinking.
     */
    void setRecordButtonEnable(boolean enable) {
        mButtonRecord.setImageDrawable(enable ? R.drawable.new_ic_rec_dot_on : R.drawable.new_ic_rec_dot_off);

        if (!enable) {
            mButtonRecord.setDescription(null);
        }
        mButtonRecord.blinkImageSrc(enable);
    }

    void setPipButtonEnable(boolean enable) {
        mButtonPip.setImageDrawable(enable ? R.drawable.new_ic_pip_on : R.drawable.new_ic_pip);
    }

    void showRecordButton(boolean isShow) {
        mButtonRecord.setVisibility(isShow? View.VISIBLE : View.GONE);
    }

    void showEpgButton(boolean isShow) {
        mButtonEpg.setVisibility(isShow? View.VISIBLE : View.GONE);
    }

    void showPipButton(boolean isShow) {
        // Focus moves before the button is hidden: to the previous visible list entry, or to the
        // first entry when no visible entry precedes PiP.
        if (!isShow && mButtonPip.hasFocus()) {
            // Finds PiP's index by id. Example: with the default order PiP is index 9. If index 8
            // (sports mode) is gone, the loop stops at position 8 and focus goes to index 7, the
            // record button, if that one is visible.
            int position = -1;

            for (int i = 0; i < mActionButtons.size(); i++) {
                if (mActionButtons.get(i).getId() == mButtonPip.getId()) {
                    position = i;
                    break;
                }
            }

            while (position > 0 && mActionButtons.get(position - 1).getVisibility() != View.VISIBLE) {
                position--;
            }

            if (position > 0) {
                mActionButtons.get(position - 1).requestFocus();
            } else {
                mActionButtons.get(0).requestFocus();
            }
        }

        // GONE rather than INVISIBLE, so the remaining buttons close up.
        mButtonPip.setVisibility(isShow? View.VISIBLE : View.GONE);
    }

    void showCloudTimeShiftButton(boolean isShow) {
        mButtonCloudTimeShift.setVisibility(isShow? View.VISIBLE : View.GONE);
    }

    void showSportsModeButton(boolean isShow) {
        // Same focus hand-off as showPipButton, here for sports mode at index 8. Example: if index
        // 7 (record) is gone, focus passes to index 6 (favorite), if that one is visible.
        if (!isShow && mSportsMode.hasFocus()) {
            int position = -1;

            for (int i = 0; i < mActionButtons.size(); i++) {
                if (mActionButtons.get(i).getId() == mSportsMode.getId()) {
                    position = i;
                    break;
                }
            }

            while (position > 0 && mActionButtons.get(position - 1).getVisibility() != View.VISIBLE) {
                position--;
            }

            if (position > 0) {
                mActionButtons.get(position - 1).requestFocus();
            } else {
                mActionButtons.get(0).requestFocus();
            }
        }

        mSportsMode.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    void setSportsModeEnable(boolean enable) {
        mSportsMode.setImageDrawable(enable ? R.drawable.ic_sports_mode : R.drawable.ic_sports_mode_disabled);
    }

    /**
     * Cancels any pending loading-animation step and nulls the runnable so a later
     * startEpgIconAnimation can start again, then shows the given static icon.
     */
    void setEpgDrawable(int id) {
        mHandler.removeCallbacks(mEpgAnimationRunnable);
        mEpgAnimationRunnable = null;
        mButtonEpg.getImageView().setImageResource(id);
    }

    void startEpgIconAnimation() {
        // This guard keeps repeated loading states from posting more than one runnable.
        if (mEpgAnimationRunnable == null) {
            mButtonEpg.getImageView().setImageResource(R.drawable.new_ic_epg_loading);

            mEpgAnimationRunnable = new Runnable() {
                @Override
                public void run() {
                    // Polls the current drawable. An idle Animatable is started and checked again
                    // after 500 ms, and a running one is rechecked every 100 ms. If the drawable
                    // is not Animatable, the runnable stops rescheduling itself.
                    Drawable drawable = mButtonEpg.getImageView().getDrawable();

                    if (drawable instanceof Animatable) {
                        Animatable animatable = (Animatable) drawable;

                        if (!animatable.isRunning()) {
                            animatable.start();
                            mHandler.postDelayed(this, 500);
                        } else {
                            mHandler.postDelayed(this, 100);
                        }
                    }
                }
            };

            mHandler.post(mEpgAnimationRunnable);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing before posting keeps a single copy of the runnable queued after reattach.
        if (mEpgAnimationRunnable != null) {
            mHandler.removeCallbacks(mEpgAnimationRunnable);
            mHandler.post(mEpgAnimationRunnable);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The runnable field is kept, so onAttachedToWindow can restart the polling.
        mHandler.removeCallbacks(mEpgAnimationRunnable);
        super.onDetachedFromWindow();
    }

    void setRecordTime(boolean isRecording, String time) {
        // When not recording, null is passed, which hides the text while unfocused. The elapsed
        // time is shown without marquee, while the name from setRecordButtonDescription is shown
        // with marquee.
        LiveActionButton.DescriptionData descriptionData = isRecording? new LiveActionButton.DescriptionData(time, false) : null;

        mButtonRecord.setDescription(descriptionData);
    }

    void setRecordButtonDescription(String name) {
        mButtonRecord.setDescription(new LiveActionButton.DescriptionData(name, true));
    }

    @Override
    public View focusSearch(View focused, int direction) {
        View view = null;

        // LEFT from the first list entry returns null, so focus stays on that button.
        if (!(focused.getId() == mActionButtons.get(0).getId() && direction == View.FOCUS_LEFT)) {
            view = super.focusSearch(focused, direction);

            // When the platform's pick is not visible, the list is walked from the focused
            // button's index in the key's direction to the nearest visible entry. Example: focused
            // index 7, RIGHT, index 8 gone and 9 visible yields index 9.
            if (view != null && view.getVisibility() != View.VISIBLE) {
                if (direction == View.FOCUS_RIGHT) {
                    for (int i = 0; i < mActionButtons.size(); i++) {
                        if (focused.getId() == mActionButtons.get(i).getId()) {
                            // The inner loop reuses i, and the break below ends the outer search
                            // once the focused entry has been handled.
                            for (i += 1; i < mActionButtons.size(); i++) {
                                if (mActionButtons.get(i).getVisibility() == View.VISIBLE) {
                                    view = mActionButtons.get(i);
                                    break;
                                }
                            }
                            break;
                        }
                    }
                } else if (direction == View.FOCUS_LEFT) {
                    for (int i = mActionButtons.size() - 1; i >= 0; i--) {
                        if (focused.getId() == mActionButtons.get(i).getId()) {
                            for (i -= 1; i >= 0; i--) {
                                if (mActionButtons.get(i).getVisibility() == View.VISIBLE) {
                                    view = mActionButtons.get(i);
                                    break;
                                }
                            }
                            break;
                        }
                    }
                }
            }
        }

        return view;
    }
}
