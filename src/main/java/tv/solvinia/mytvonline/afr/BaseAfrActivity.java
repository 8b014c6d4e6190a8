/*
 * Coordinates an AfrManager with TV service notifications, fragment lifecycle events and an AFR
 * status icon shown inside fragments. onCreate builds the manager and registers the AFR listener,
 * the broadcast receiver, fragment lifecycle callbacks, the live player init listener and the TV
 * service listeners. onDestroy removes them and then releases the manager. Service start and stop
 * notifications for handle 0 set or clear mIsAfrReady, and a started IAfrFragmentOnce sets
 * mIsAfrOnceReady; isAfrReadyToStart consumes both flags before a subclass calls startAfr. AFR
 * state changes are reposted to mHandler and redraw the icon of each resumed IAfrFragment. While
 * AFR is waiting, a single polling runnable plays the icon animation.
 */
package tv.solvinia.mytvonline.afr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import tv.solvinia.formulerlib.config.TTVNotifyMessage;
import tv.solvinia.mytvonline.BaseActivity;
import tv.solvinia.mytvonline.MyTvOnlineApp;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.common.util.MolUtils;
import tv.solvinia.mytvonline.live.player.LivePlayer;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;
import tv.solvinia.mytvonline.tvservice.OnNotifyListener;
import tv.solvinia.mytvonline.tvservice.OnTvStateListener;

public abstract class BaseAfrActivity extends BaseActivity {
    /**
     * Afr event handler
     */
    protected Handler mHandler = new Handler();

    /**
     * Null until onCreate runs, so none of the public start, register or query methods may be
     * called before that.
     */
    protected AfrManager mAfrManager;

    /**
     * At most one icon animation loop exists at a time. It is non-null while the loop polls, and
     * updateAfrIconWithAnimation changes its state and frameRate in place instead of starting a
     * second loop.
     */
    private AfrAnimationRunnable mAfrAnimationRunnable;

    /**
     * Package-visible so subclasses in this package can read or reset it; isAfrReadyToStart clears
     * it when it returns true.
     */
    boolean mIsAfrReady = false;
    /**
     * True only between the start and stop of an IAfrFragmentOnce fragment.
     */
    private boolean mIsAfrOnceReady = false;

    /**
     * The default filter is empty, so the receiver registered in onCreate gets nothing unless a
     * subclass overrides this and adds actions.
     */
    IntentFilter getIntentFilter() {
        return new IntentFilter();
    }
    
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            handleBroadcastReceived(ctx, intent);
        }
    };

    abstract void handleBroadcastReceived(Context ctx, Intent intent);

    private OnTvStateListener mTvStateListener = new OnTvStateListener() {
        @Override
        public void onTvStateChanged(int state, int prevState) {
            handleTvStateChanged(state, prevState);
        }
    };

    abstract void handleTvStateChanged(int state, int prevState);

    private AfrManager.OnAfrListener mOnAfrListener = new AfrManager.OnAfrListener() {
        @Override
        public void onAfrStateChanged(final int state, final double requestedFrameRate, final double convertedFrameRate, final boolean formatChanged) {
            // Every state change is handled on mHandler's thread, and it is dropped if onStop has
            // already cleared the handler.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    boolean isAfrSettingEnabled = AfrManager.isAfrSettingsEnabled();

                    Clog.r("BaseAfrActivity", "onAfrStateChanged - state : " + AfrState.stateToString(state)
                            + ", requestedFrameRate: " + requestedFrameRate + ", convertedFrameRate : " + convertedFrameRate
                            + ", formatChanged : " + formatChanged + ", isAfrSettingEnabled: " + isAfrSettingEnabled);
                    
                    // With the AFR setting off, state changes are only logged and no icon changes.
                    if (isAfrSettingEnabled) {
                        // -5: retry with the sub frame rate getter when one is available
                        if (state == AfrState.STATE_FAILED_TO_GET_FRAME_RATE) {
                            FrameRateGetter frameRateGetter = getFrameRateGetterSub();
                            if (frameRateGetter != null) {
                                startAfr(frameRateGetter);
                                // Returning here leaves the icons untouched until the retry
                                // started with the sub getter reports its own state.
                                return;
                            }
                        }

                        // Only resumed fragments that expose an icon view are redrawn, and this
                        // path always animates.
                        for (Fragment fragment : getResumedFragments()) {
                            if (fragment instanceof IAfrFragment) {
                                IAfrFragment afrfragment = ((IAfrFragment) fragment);
                                if (afrfragment.getAfrIconView() != null) {
                                    updateAfrIcon(afrfragment, state, convertedFrameRate, true);
                                }
                            }
                        }
                    }
                }
            });
        }
    };

    private MyTvOnlineApp.OnLivePlayerInitListener mOnLivePlayerInitListener = new MyTvOnlineApp.OnLivePlayerInitListener() {
        @Override
        public void onLivePlayerInitialized(LivePlayer livePlayer) {
            Clog.d("BaseAfrActivity", "onLivePlayerInitialized");
            handleLivePlayerInitialized(livePlayer);
        }
    };

    protected void handleLivePlayerInitialized(LivePlayer livePlayer) {
        // Registration in onCreate does nothing when no TV service binder exists yet, so it is
        // tried again once the live player is ready.
        registerSystemServiceListeners();
    }

    private OnNotifyListener mNotifyListener = new OnNotifyListener() {
        @Override
        public void onNotifyMessageReceived(int type, Bundle param) {
            // getAvailableTopFragment returns null when another activity is on top, so messages
            // are only skipped while this activity shows an excluded fragment.
            if (getAvailableTopFragment() instanceof IAfrExcludedFragment) {
                return;
            }
            handleNotifyMessageReceived(type, param);
        }
    };

    void handleNotifyMessageReceived(final int type, final Bundle param) {
        // Only service start and stop are handled; any other type is ignored.
        switch (type) {
            case TTVNotifyMessage.NOTIFYMSG_SVC_Start:
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        int handle = param.getInt("svcHandle");
                        Clog.r("BaseAfrActivity", "NOTIFYMSG_SVC_Start - handle : " + handle);
                        // Only handle 0 changes readiness; other handles are just logged.
                        if (handle == 0) {
                            mIsAfrReady = true;
                        }
                    }
                });
                break;

            case TTVNotifyMessage.NOTIFYMSG_SVC_Stop:
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        int handle = param.getInt("svcHandle");
                        Clog.r("BaseAfrActivity", "NOTIFYMSG_SVC_Stop - handle : " + handle);
                        if (handle == 0) {
                            mIsAfrReady = false;
                            // An IAfrFragmentOnce on top keeps AFR running across the service
                            // stop; otherwise a non-idle AFR session is stopped.
                            if (!(getResumedFragmentTop() instanceof IAfrFragmentOnce)) {
                                if (!mAfrManager.getAfrState().isIdle()) {
                                    mAfrManager.stop();
                                }
                            }
                        }
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Registered non-recursively in onCreate, so fragments nested inside other fragments do not
     * reach these callbacks.
     */
    private FragmentManager.FragmentLifecycleCallbacks mFragmentLifecycleCallbacks = new FragmentManager.FragmentLifecycleCallbacks() {
        @Override
        public void onFragmentStarted(FragmentManager manager, Fragment f) {
            if (f instanceof IAfrFragment) {
                IAfrFragment afrfragment = (IAfrFragment) f;
                ImageView iconAfr = afrfragment.getAfrIconView();

                if (iconAfr != null) {
                    // When the setting is on, the icon is drawn from the manager's current state
                    // without animation; when it is off, both icon views are hidden.
                    if (AfrManager.isAfrSettingsEnabled()) {
                        int afrState = mAfrManager.getAfrState().getState();
                        double frameRate = mAfrManager.getAfrState().getConvertedFrameRate();
                        Clog.r("BaseAfrActivity", "onFragmentStarted - afr state: " + AfrState.stateToString(afrState) + ", frame rate: " + frameRate);
                        iconAfr.setVisibility(View.VISIBLE);
                        updateAfrIcon(afrfragment, afrState, frameRate, false);
                    } else {
                        iconAfr.setVisibility(View.GONE);
                        afrfragment.getAfrFrameRateIconView().setVisibility(View.GONE);
                    }
                }

                if (f instanceof IAfrFragmentOnce) {
                    mIsAfrOnceReady = true;
                }
            }
        }

        @Override
        public void onFragmentStopped(FragmentManager manager, Fragment f) {
            super.onFragmentStopped(manager, f);
            {
                if (f instanceof IAfrFragmentOnce) {
                    mIsAfrOnceReady = false;
                }

                if (f instanceof IAfrFragment) {
                    // An AFR fragment leaving the started state stops the polling loop and its
                    // drawable, so the loop does not keep reposting on a view that is no longer
                    // shown.
                    if (mAfrAnimationRunnable != null) {
                        ImageView iconAfr = mAfrAnimationRunnable.imageViewAfr;
                        iconAfr.removeCallbacks(mAfrAnimationRunnable);
                        ((Animatable) iconAfr.getDrawable()).stop();
                        mAfrAnimationRunnable = null;
                    }
                }

                // The subclass hook runs after the flags and the animation have been cleared.
                onPostFragmentStopped(f);
            }
        }

    };

    abstract void onPostFragmentStopped(Fragment f);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The manager must exist before any registration below, because an AFR callback or a
        // subclass call may reach it.
        mAfrManager = new AfrManagerImpl();

        mAfrManager.registerAfrListener(mOnAfrListener);

        IntentFilter intentFilter = getIntentFilter();
        registerReceiver(mReceiver, intentFilter);

        // Passing false limits these callbacks to fragments held directly by this activity's
        // fragment manager.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(mFragmentLifecycleCallbacks, false);
        ((MyTvOnlineApp) getApplication()).registerOnLivePlayerInitListener(mOnLivePlayerInitListener);

        registerSystemServiceListeners();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Clog.r("BaseAfrActivity", "onStart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Clog.r("BaseAfrActivity", "onResume");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Clog.r("BaseAfrActivity", "onStop");
        // Drops queued icon updates and service start or stop handlers, so mIsAfrReady keeps
        // whatever value it had when the activity stopped.
        mHandler.removeCallbacksAndMessages(null);

        // AFR is stopped whenever the activity is no longer visible, not only on destroy.
        if (!mAfrManager.getAfrState().isIdle()) {
            mAfrManager.stop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Clog.r("BaseAfrActivity", "onDestroy");

        // Listeners are removed before release so that no callback reaches the manager after it is
        // released.
        mAfrManager.unregisterAfrListener(mOnAfrListener);

        unregisterSystemServiceListeners();

        ((MyTvOnlineApp) getApplication()).unregisterOnLivePlayerInitListener(mOnLivePlayerInitListener);
        getSupportFragmentManager().unregisterFragmentLifecycleCallbacks(mFragmentLifecycleCallbacks);

        unregisterReceiver(mReceiver);

        mAfrManager.release();
    }

    private void updateAfrIcon(IAfrFragment afrfragment, int state, double frameRate, boolean withAnimation) {
        ImageView iconAfr = afrfragment.getAfrIconView();
        ImageView iconAfrFrameRate = afrfragment.getAfrFrameRateIconView();

        if (withAnimation) {
            updateAfrIconWithAnimation(iconAfr, iconAfrFrameRate, state, frameRate);
        } else {
            updateAfrIconWithoutAnimation(iconAfr, iconAfrFrameRate, state, frameRate);
        }
    }

    private void updateAfrIconWithoutAnimation(ImageView iconAfr, ImageView iconAfrFrameRate, int state, double frameRate) {
        Clog.d("BaseAfrActivity", "updateAfrIconWithoutAnimation - state: " + AfrState.stateToString(state) + ", frameRate: " + frameRate);

        // A waiting state still goes through the animated path, so a fragment that starts in the
        // middle of a wait shows the running animation.
        if (AfrState.isWaiting(state)) {
            updateAfrIconWithAnimation(iconAfr, iconAfrFrameRate, state, frameRate);
        } else {
            // A final state cancels any pending loop and draws the result at once. Enabled shows
            // the badge, failed shows the not-supported icon, and any other state leaves the icon
            // as it is.
            iconAfr.removeCallbacks(mAfrAnimationRunnable);
            mAfrAnimationRunnable = null;

            if (AfrState.isEnabled(state)) {
                iconAfr.setImageDrawable(getDrawable(R.drawable.new_ic_afr));
                iconAfrFrameRate.setVisibility(View.VISIBLE);
                iconAfrFrameRate.setImageDrawable(getAfrFrameRateDrawable(frameRate));
            } else if (AfrState.isFailed(state)) {
                iconAfr.setImageDrawable(getDrawable(R.drawable.new_ic_afr_not_supported));
            }
        }
    }

    private void updateAfrIconWithAnimation(ImageView iconAfr, ImageView iconAfrFrameRate, int state, double frameRate) {
        Clog.d("BaseAfrActivity", "updateAfrIconWithAnimation - state: " + AfrState.stateToString(state)
                + ", frameRate: " + frameRate + ", mAfrAnimationRunnable == null? " + (mAfrAnimationRunnable == null));

        // When a loop is running it receives the newest state, and the branches below skip
        // drawing; the loop applies the result after the current animation ends.
        if (mAfrAnimationRunnable != null) {
            mAfrAnimationRunnable.state = state;
            mAfrAnimationRunnable.frameRate = frameRate;
        }
        // Enabled with no loop running means no wait is being shown, so the badge slides in right
        // away.
        if (AfrState.isEnabled(state)) {
            if (mAfrAnimationRunnable == null) {
                showFrameRateIcon(frameRate, iconAfrFrameRate);
            }
        } else if (AfrState.isWaiting(state)) {
            iconAfrFrameRate.setVisibility(View.GONE);
            // The first waiting state starts the drawable animation and the polling loop; later
            // waiting states only refresh the loop's fields.
            if (mAfrAnimationRunnable == null) {
                iconAfr.setImageResource(R.drawable.new_ic_afr);
                Drawable drawable = iconAfr.getDrawable();
                if (drawable instanceof Animatable) {
                    ((Animatable) drawable).start();
                }
                mAfrAnimationRunnable = new AfrAnimationRunnable(iconAfr, iconAfrFrameRate, state, frameRate);
                iconAfr.post(mAfrAnimationRunnable);
            }
        } else if (AfrState.isFailed(state)) {
            if (mAfrAnimationRunnable == null) {
                iconAfr.setImageResource(R.drawable.new_ic_afr_not_supported);
            }
        }
    }

    /**
     * Polls the icon drawable every 100 ms while its animation runs. When the animation has ended,
     * it shows the badge for an enabled state or the not-supported icon for a failed state and
     * clears itself; otherwise it restarts the animation and checks again 1000 ms later. For
     * example, if enabled at 25.0 arrives during an animation, the badge for 25 appears at the
     * first check after the animation ends.
     */
    private class AfrAnimationRunnable implements Runnable {
        ImageView imageViewAfr;
        ImageView imageViewFrameRate;
        int state;
        double frameRate;

        AfrAnimationRunnable(ImageView afr, ImageView frameRate, int state, double frameRateInHz) {
            imageViewAfr = afr;
            imageViewFrameRate = frameRate;
            this.state = state;
            this.frameRate = frameRateInHz;
        }

        @Override
        public void run() {
            Drawable afrDrawable = imageViewAfr.getDrawable();

            // If the drawable is not Animatable, the loop ends without reposting.
            if (afrDrawable instanceof Animatable) {
                Animatable afrAnimatable = (Animatable) afrDrawable;
                if (!afrAnimatable.isRunning()) {
                    if (AfrState.isEnabled(state)) {
                        imageViewFrameRate.setVisibility(View.VISIBLE);
                        showFrameRateIcon(frameRate, imageViewFrameRate);
                        mAfrAnimationRunnable = null;
                    } else if (AfrState.isFailed(state)) {
                        imageViewAfr.setImageResource(R.drawable.new_ic_afr_not_supported);
                        mAfrAnimationRunnable = null;
                    } else {
                        afrAnimatable.start();
                        imageViewAfr.postDelayed(this, 1000);
                    }
                } else {
                    imageViewAfr.postDelayed(this, 100);
                }
            }
        }
    }

    /**
     * Matches with exact double equality, so only these eight values get a badge. Any other rate,
     * such as 23.98 or 48.0, returns null, and showFrameRateIcon then keeps whatever image the
     * badge view already had.
     */
    private Drawable getAfrFrameRateDrawable(double frameRate) {
        Drawable drawableFrameRate = null;
        if (frameRate == 23.976) {
            drawableFrameRate = getDrawable(R.drawable.new_ic_afr_23_97);
        } else if (frameRate == 24.00) {
            drawableFrameRate = getDrawable(R.drawable.new_ic_afr_24);
        } else if (frameRate == 25.00) {
            drawableFrameRate = getDrawable(R.drawable.new_ic_afr_25);
        } else if (frameRate == 29.97) {
            drawableFrameRate = getDrawable(R.drawable.new_ic_afr_29_97);
        } else if (frameRate == 30.00) {
            drawableFrameRate = getDrawable(R.drawable.new_ic_afr_30);
        } else if (frameRate == 50.00) {
            drawableFrameRate = getDrawable(R.drawable.new_ic_afr_50);
        } else if (frameRate == 59.94) {
            drawableFrameRate = getDrawable(R.drawable.new_ic_afr_59_94);
        } else if (frameRate == 60.00) {
            drawableFrameRate = getDrawable(R.drawable.new_ic_afr_60);
        }
        return drawableFrameRate;
    }

    /**
     * Primary getter used by startAfr(). It must not return null, because the private overload
     * calls getClass on it.
     */
    protected abstract FrameRateGetter getFrameRateGetter();

    /**
     * Fallback used after STATE_FAILED_TO_GET_FRAME_RATE; null means no retry, and the failure is
     * shown on the icon.
     */
    protected abstract FrameRateGetter getFrameRateGetterSub();

    /**
     * Readiness is consumed by this check. An IAfrFragmentOnce needs both flags, and both are
     * cleared on success, so a second call returns false until the service starts again and the
     * fragment restarts. A plain IAfrFragment needs only mIsAfrReady and leaves the once flag
     * alone. Any other fragment, or null, gets false.
     */
    protected boolean isAfrReadyToStart(Fragment fragment) {
        Clog.r("BaseAfrActivity", "isAfrReadyToStart - mIsAfrOnceReady : " + mIsAfrOnceReady + ", mIsAfrReady : " + mIsAfrReady);

        if (fragment instanceof IAfrFragmentOnce) {
            if (mIsAfrOnceReady && mIsAfrReady) {
                mIsAfrReady = false;
                mIsAfrOnceReady = false;
                return true;
            }
        } else if (fragment instanceof IAfrFragment) {
            if (mIsAfrReady) {
                mIsAfrReady = false;
                return true;
            }
        } else {
            Clog.r("BaseAfrActivity", "isAfrReadyToStart - not ready");
        }

        return false;
    }

    public void registerAfrListener(AfrManager.OnAfrListener afrListener) {
        mAfrManager.registerAfrListener(afrListener);
    }

    public void startAfr() {
        Clog.r("BaseAfrActivity", "startAfr");
        startAfr(getFrameRateGetter());
    }
    
    /**
     * Bypasses both getters and hands the given rate to the manager directly.
     */
    public void startAfr(double frameRate /* hz */) {
        Clog.r("BaseAfrActivity", "startAfr - frameRate: " + frameRate);
        mAfrManager.start(frameRate);
    }

    private void startAfr(FrameRateGetter frameRateGetter) {
        Clog.r("BaseAfrActivity", "startAfr with custom getter - " + frameRateGetter.getClass());
        mAfrManager.start(frameRateGetter);
    }

    public void unregisterAfrListener(AfrManager.OnAfrListener afrListener) {
        mAfrManager.unregisterAfrListener(afrListener);
    }

    /**
     * If the rate has no drawable, the previous badge image is kept but the entrance animation
     * still plays. Fade and slide run together for 300 ms, and AnimationSet(false) keeps each
     * one's own interpolator.
     */
    private void showFrameRateIcon(double frameRate, ImageView imageViewFrameRate) {
        Drawable drawableFrameRate = getAfrFrameRateDrawable(frameRate);
        if (drawableFrameRate != null) {
            imageViewFrameRate.setImageDrawable(drawableFrameRate);
        }

        Animation animationFadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        Animation animationSlideInLeft = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
        animationFadeIn.setDuration(300);
        animationSlideInLeft.setDuration(300);
        AnimationSet animationSet = new AnimationSet(false);
        animationSet.addAnimation(animationFadeIn);
        animationSet.addAnimation(animationSlideInLeft);
        imageViewFrameRate.startAnimation(animationSet);
    }

    /**
     * Returns an empty string while AFR is waiting; otherwise it returns the requested frame rate
     * formatted by AfrManager.
     */
    public String getFrameRateToString() {
        if (!mAfrManager.getAfrState().isWaiting()) {
            return AfrManager.frameRateToString(mAfrManager.getAfrState().getRequestedFrameRate());
        }
        return "";
    }

    /**
     * Returns null unless MolUtils reports this activity as the top one. It prefers the top
     * resumed fragment and falls back to the top fragment.
     */
    protected Fragment getAvailableTopFragment() {
        Fragment topFragment = null;

        String topActivityName = MolUtils.getTopActivityName(this);
        if (getComponentName().getClassName().equals(topActivityName)) {
            topFragment = getResumedFragmentTop();
            if (topFragment == null) {
                topFragment = getFragmentTop();
            }
        }
        return topFragment;
    }

    /**
     * Both listeners are added only when the TV service binder exists; otherwise nothing is
     * registered.
     */
    private void registerSystemServiceListeners() {
        if (MOLTvManager.getInstance().existTVServiceBinder()) {
            MOLTvManager.getInstance().addNotifyListener(mNotifyListener);
            MOLTvManager.getInstance().addTvStateListener(mTvStateListener);
        }
    }

    /**
     * Removal is also skipped when no binder exists.
     */
    private void unregisterSystemServiceListeners() {
        if (MOLTvManager.getInstance().existTVServiceBinder()) {
            MOLTvManager.getInstance().removeNotifyListener(mNotifyListener);
            MOLTvManager.getInstance().removeTvStateListener(mTvStateListener);
        }
    }

}
