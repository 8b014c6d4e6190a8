/*
 * Hosts two stacked bars, a navigation bar and the action bar, and swaps between them on D-pad
 * keys: one slides or fades in while the other leaves. The upper view's bottom padding animates
 * with the swap, to a low value when the navigation bar is shown and a high value when the action
 * bar is shown. All three animations are kept in fields so isAnimating can refuse a new transition
 * until the current one ends. The remaining public methods forward live-service state (lock,
 * favorite, record, PiP, sports mode, EPG loading) to the action bar or navigation bar.
 */
package tv.solvinia.mytvonline.live.page;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.util.Locale;

import tv.solvinia.formulerlib.config.TVConstants;
import tv.solvinia.formulerlib.model.ServiceInfo;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.epg.EpgService;
import tv.solvinia.mytvonline.real.R;

public class LiveButtonContainer extends FrameLayout {
    private RelativeLayout mButtonContainer;
    private LiveNavigationButtonLayout mNavigationButtonLayout;
    private LiveActionButtonLayout mActionButtonLayout;
    private Animation mAnimationFade;
    private Animation mAnimationSlide;
    /**
     * The padding animation is kept here so isAnimating can see it.
     */
    private ValueAnimator mUpperViewAnimator;

    public LiveButtonContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LiveButtonContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.new_layout_live_button_container, this, true);

        mButtonContainer = view.findViewById(R.id.live_button_layout);
        mNavigationButtonLayout = view.findViewById(R.id.live_navigation_button_bar_layout);
        mActionButtonLayout = view.findViewById(R.id.live_action_button_bar_layout);
    }

    /**
     * True while any of the last-started fade, slide or padding animation is still running.
     */
    public boolean isAnimating() {
        if (mAnimationFade != null && !mAnimationFade.hasEnded()) {
            return true;
        }

        if (mAnimationSlide != null && !mAnimationSlide.hasEnded()) {
            return true;
        }

        if (mUpperViewAnimator != null && mUpperViewAnimator.isRunning()) {
            return true;
        }

        return false;
    }

    private boolean showActionButtonBar() {
        Clog.d("LiveButtonContainer", "showActionButtonBar");
        // While a transition runs, the request is dropped, and returning false tells the caller
        // not to animate the padding.
        if (!isAnimating()) {
            // The action bar becomes VISIBLE before its 300 ms slide-in. The navigation bar fades
            // out over 500 ms and is only set GONE when that fade ends, so it still counts as
            // shown until then.
            mActionButtonLayout.setVisibility(View.VISIBLE);
            mAnimationSlide = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_bottom_mask);
            mAnimationSlide.setDuration(300);
            mActionButtonLayout.startAnimation(mAnimationSlide);

            mAnimationFade = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
            mAnimationFade.setDuration(500);
            mAnimationFade.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mNavigationButtonLayout.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            mNavigationButtonLayout.startAnimation(mAnimationFade);

            return true;
        }

        return false;
    }

    private boolean showNavigationButtonBar(boolean animation) {
        Clog.d("LiveButtonContainer", "showNavigationButtonBar - withAnimation : " + animation);
        if (!isAnimating()) {
            // With animation, this mirrors showActionButtonBar: a 500 ms fade-in for the
            // navigation bar, and a 300 ms slide-out after which the action bar goes GONE. Without
            // animation, both visibilities change at once.
            if (animation) {
                mNavigationButtonLayout.setVisibility(View.VISIBLE);
                mAnimationFade = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
                mAnimationFade.setDuration(500);
                mNavigationButtonLayout.startAnimation(mAnimationFade);

                mAnimationSlide = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_bottom_mask);
                mAnimationSlide.setDuration(300);

                mAnimationSlide.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mActionButtonLayout.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                mActionButtonLayout.startAnimation(mAnimationSlide);
            } else {
                mNavigationButtonLayout.setVisibility(View.VISIBLE);
                mActionButtonLayout.setVisibility(View.GONE);
            }

            return true;
        }

        return false;
    }

    public boolean isNavigationButtonBarFocused() {
        // isFocused checks the layout itself, not its children, unlike the hasFocus checks in
        // handleKeycodeUpDown.
        return mNavigationButtonLayout.isFocused();
    }

    public boolean isActionButtonBarShown() {
        return mActionButtonLayout.isShown();
    }

    /**
     * Returns true, consuming the key, whenever the relevant bar is shown and focused, even if a
     * running transition makes the switch refuse. Returns false otherwise, leaving the key to the
     * caller.
     */
    public boolean handleKeycodeUpDown(KeyEvent event, View upperView) {
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_UP:
                if (mActionButtonLayout.isShown() && mActionButtonLayout.hasFocus()) {
                    if (showNavigationButtonBar(true)) {
                        animateUpperView(upperView, true);
                    }
                    return true;
                }
                break;
            // Every key code other than UP lands here, so any such key while the navigation bar is
            // focused switches to the action bar.
            default:
                if (mNavigationButtonLayout.isShown() && mNavigationButtonLayout.hasFocus()) {
                    if (showActionButtonBar()) {
                        animateUpperView(upperView, false);
                    }
                    return true;
                }
                break;
        }

        return false;
    }

    private void animateUpperView(final View upperView, final boolean isNavigationButtonBarShown) {
        // Starts from the current bottom padding, so the animation continues from wherever the
        // view is. The target is the low dimension when the navigation bar is shown and the high
        // one when the action bar is shown.
        mUpperViewAnimator = ValueAnimator.ofInt(upperView.getPaddingBottom(),
                (isNavigationButtonBarShown?
                        getResources().getDimensionPixelSize(R.dimen.new_live_info_padding_bottom_low) :
                        getResources().getDimensionPixelSize(R.dimen.new_live_info_padding_bottom_high)));
        mUpperViewAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Left, top and right paddings are reread each frame, so only the bottom padding
                // changes.
                upperView.setPadding(upperView.getPaddingLeft(), upperView.getPaddingTop(),
                        upperView.getPaddingRight(), (int) animation.getAnimatedValue());
            }
        });

        mUpperViewAnimator.setDuration(300);
        mUpperViewAnimator.start();
    }

    public void setServiceInfo(ServiceInfo serviceInfo) {
        // Only the lock and favorite icons are taken from the service flags.
        setLockButtonEnable(serviceInfo.isFlag(TVConstants.ServiceFlag.LOCK));
        setFavoriteButtonEnable(serviceInfo.isFlag(TVConstants.ServiceFlag.FAV));
    }

    public void setRecordButtonDescription(String name) {
        mActionButtonLayout.setRecordButtonDescription(name);
    }

    public void showButtonLayout(View upperView) {
        Clog.d("LiveButtonContainer", "showButtonLayout");
        // Acts only when the navigation bar is not shown. It then shows the bar without animation
        // and sets the low padding at once, and does nothing while a transition is running.
        if (!mNavigationButtonLayout.isShown()) {
            if (showNavigationButtonBar(false)) {
                upperView.setPadding(upperView.getPaddingLeft(), upperView.getPaddingTop(), upperView.getPaddingRight(),
                        getResources().getDimensionPixelSize(R.dimen.new_live_info_padding_bottom_low));
            }
        }
    }

    public void setLockButtonEnable(boolean enable) {
        mActionButtonLayout.setLockButtonEnable(enable);
    }

    public void setFavoriteButtonEnable(boolean enable) {
        mActionButtonLayout.setFavoriteButtonEnable(enable);
    }

    public void setRecordButtonEnable(boolean enable) {
        mActionButtonLayout.setRecordButtonEnable(enable);
    }

    public void setPipButtonEnable(boolean enable) {
        mActionButtonLayout.setPipButtonEnable(enable);
    }

    public void showRecordButton(boolean isShow) {
        mActionButtonLayout.showRecordButton(isShow);
    }

    public void showEpgButton(boolean isShow) {
        mActionButtonLayout.showEpgButton(isShow);
    }

    public void showPipButton(boolean isShow) {
        Clog.r("LiveButtonContainer", "showPipButton show:" + isShow);
        mActionButtonLayout.showPipButton(isShow);
    }

    public void showCloudTimeShiftButton(boolean isShow) {
        Clog.r("LiveButtonContainer", "showCloudTimeShiftButton - show: " + isShow);
        mActionButtonLayout.showCloudTimeShiftButton(isShow);
    }

    public void showSportsModeButton(boolean isShow) {
        Clog.r("LiveButtonContainer", "showSportsModeButton show:" + isShow);
        mActionButtonLayout.showSportsModeButton(isShow);
    }

    public void setSportsModeButtonEnable(boolean enable) {
        mActionButtonLayout.setSportsModeEnable(enable);
    }

    public void setAllEpgState(int state) {
        // States 2 to 5 mean the EPG is still being loaded
        switch (state) {
            // Repeated loading states are harmless, because startEpgIconAnimation ignores calls
            // while its runnable exists.
            case EpgService.EPG_ALL_DOWNLOAD:
            case EpgService.EPG_ALL_PARSING_STARTED:
            case EpgService.EPG_ALL_SHORT_LOOP:
            case EpgService.EPG_ALL_PARSING_UPDATED:
                mActionButtonLayout.startEpgIconAnimation();
                break;
            default:
                // Any other state shows the static icon, which also cancels the loading animation.
                mActionButtonLayout.setEpgDrawable(R.drawable.new_ic_epg);
                break;
        }
    }

    public void updateRecord(boolean isRecording, int recordTimeSec) {
        mActionButtonLayout.setRecordTime(isRecording, getTimeText(recordTimeSec));
    }

    /**
     * Splits seconds into hours, minutes and seconds. Example: 3725 gives 1, 62 % 60 = 2 and 5,
     * formatted "01:02:05". Hours are not wrapped, so 90000 gives "25:00:00". Locale.US keeps the
     * digits ASCII.
     */
    private static String getTimeText(int time) {
        return String.format(Locale.US, "%02d:%02d:%02d",
                time / 60 / 60, (time / 60) % 60, (time % 60) % 60);
    }

    public void showNavigationEpgButton(boolean isShow) {
        mNavigationButtonLayout.showNavigationEpgButton(isShow);
    }

    /**
     * All eleven buttons share this one listener, which must tell them apart by the clicked view.
     */
    public void setOnActionButtonClickListener(OnClickListener listener) {
        for (LiveActionButton button : mActionButtonLayout.getLiveActionButtons()) {
            button.setOnClickListener(listener);
        }
    }
}
