/*
 * Base DialogFragment that, unless disabled, lays a BlurView over a host view group while the
 * dialog is shown, and passes key, dismiss and cancel events on to optional listeners.
 * onCreateDialog adds the blur view, using the activity's decor view as the default host and the
 * host itself with radius 10 as the default blur source. onDismiss and onDestroy remove it again.
 * The key listener is attached in onResume; keys the custom listener doesn't consume are still
 * consumed when BaseActivity.isMustHandledBecauseVlc says so.
 */
package tv.solvinia.mytvonline.common.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import tv.solvinia.mytvonline.BaseActivity;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.common.view.blur.BlurView;
import tv.solvinia.mytvonline.common.view.blur.SupportRenderScriptBlur;

public abstract class BaseDialog extends DialogFragment {

    /**
     * Only read in onCreateDialog, so disableBlur must be called before the dialog is created.
     */
    private boolean mDisableBlur = false;
    private CustomBlurData mCustomBlurData = null;
    private ViewGroup mViewToAttachBlur = null;
    private ViewGroup mBlurView = null;

    private DialogInterface.OnKeyListener mOnKeyListener = null;
    private DialogInterface.OnDismissListener mOnDismissListener = null;
    private DialogInterface.OnCancelListener mOnCancelListener = null;

    /**
     * Sets a separate blur source and radius; the blur view samples blurTargetView but is still
     * added to the host view group.
     */
    public static class CustomBlurData {
        public ViewGroup blurTargetView;
        public float radius;
        public CustomBlurData(ViewGroup blurTargetView, float radius) {
            this.blurTargetView = blurTargetView;
            this.radius = radius;
        }
    }

    public BaseDialog() {
    }

    public BaseDialog(ViewGroup viewToAttachBlur) {
        mViewToAttachBlur = viewToAttachBlur;
    }

    public BaseDialog(ViewGroup viewToAttachBlur, ViewGroup blurTargetView, float radius) {
        mViewToAttachBlur = viewToAttachBlur;
        mCustomBlurData = new CustomBlurData(blurTargetView, radius);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (mDisableBlur) {
            Clog.r(TAG, "do not use blur");
        } else {
            if (mViewToAttachBlur == null) {
                // Without a host from the constructor, the blur covers the whole activity window.
                mViewToAttachBlur = (ViewGroup) getActivity().getWindow().getDecorView();
            }

            if (mCustomBlurData != null) {
                Clog.r(TAG, "use custom blur");
                mBlurView = createBlurView(getActivity(), mCustomBlurData.blurTargetView, mCustomBlurData.radius);
            } else {
                mBlurView = createBlurView(getActivity(), mViewToAttachBlur, 10f);
            }

            // Added as the last child with MATCH_PARENT size, so it draws over the host's existing
            // content.
            mViewToAttachBlur.addView(mBlurView);
        }

        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getDialog() != null) {
            // Set on every resume and replaces any key listener set directly on the underlying
            // Dialog, so callers have to use setOnKeyListener on this class instead.
            getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (mOnKeyListener != null) {
                        if (mOnKeyListener.onKey(dialog, keyCode, event)) {
                            return true;
                        }
                    }
                    // Returning true consumes the key, so listed keys never reach the dialog's
                    // default handling.
                    return BaseActivity.isMustHandledBecauseVlc(keyCode);
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both onDestroy and onDismiss remove the blur view, so it is gone whichever of them runs
        // first.
        if (mViewToAttachBlur != null) {
            mViewToAttachBlur.removeView(mBlurView);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mViewToAttachBlur != null) {
            mViewToAttachBlur.removeView(mBlurView);
        }

        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss(dialog);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mOnCancelListener != null) {
            mOnCancelListener.onCancel(dialog);
        }
    }

    /**
     * Clearing the host makes later onDismiss and onDestroy skip removal. The host must be
     * non-null, which is why this call only works after onCreateDialog or with a host passed in.
     */
    public void forceRemoveBlurView() {
        mViewToAttachBlur.removeView(mBlurView);
        mViewToAttachBlur = null;
    }

    public void disableBlur() {
        mDisableBlur = true;
    }

    /**
     * Auto update is off, so the blur is not redrawn every frame as the target changes. The decor
     * background fills areas the target leaves transparent.
     */
    private ViewGroup createBlurView(Activity activity, ViewGroup blurTarget, float radius) {
        BlurView blurView = new BlurView(activity);
        blurView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        return blurView.setupWith(blurTarget)
                .setFrameClearDrawable(activity.getWindow().getDecorView().getBackground())
                .setBlurAlgorithm(new SupportRenderScriptBlur(activity))
                .setBlurRadius(radius)
                .setBlurAutoUpdate(false)
                .setHasFixedTransformationMatrix(false);
    }

    public void setOnKeyListener(DialogInterface.OnKeyListener l) {
        mOnKeyListener = l;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener l) {
        mOnDismissListener = l;
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener l) {
        mOnCancelListener = l;
    }

    private static final String TAG = "BaseDialog";
}
