/*
 * Base class for the app's full-screen dialog fragments. A subclass names its layout through
 * getLayoutId, and onCreateView inflates it and binds the shared parts: the header with its back
 * button, the top icon, the title, the message and the loading spinner. Values set before the view
 * exists (title, message, header text, icon drawable, loading state) are kept in fields and
 * applied when the view is built. showDialog registers the dialog with DialogStackManager and
 * onDismiss removes it, so older dialogs stay hidden while a newer one is on top.
 */
package tv.solvinia.mytvonline.common.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.common.view.CommonTitleView;
import tv.solvinia.mytvonline.real.R;

public abstract class CommonDialog extends BaseDialog {

    private static final String TAG = "CommonDialog";

    protected TextView mTitleView;
    protected TextView mMessageView;
    protected ImageView mTopIconView;
    protected Button mFirstBtn;
    protected Button mSecondBtn;
    protected Button mThirdBtn;
    protected LinearLayout mContentContainer;
    protected String mTitle;
    protected String mMessage;
    protected String mFirstBtnText;
    protected String mSecondBtnText;
    protected String mThirdBtnText;
    protected CommonTitleView mCommonTitleView;
    protected String mCommonTitleText;
    /**
     * Null until onCreateView binds it; onLoading checks it to decide between changing visibility
     * now and deferring the request.
     */
    ProgressBar loading = null;

    private Drawable mTopIconDrawable = null;

    /**
     * Package-private, so only classes in this package can subclass it; a null title, message or
     * header text hides the matching view.
     */
    CommonDialog(String title, String msg, String commonTitle) {
        mTitle = title;
        mMessage = msg;
        mCommonTitleText = commonTitle;
    }
    /**
     * Subclasses pass their button's view id to onButtonClicked; onButtonFocused has an empty
     * default, so implementers need only handle clicks.
     */
    public interface IButtonEventListener {
        void onButtonClicked( int id);

        default void onButtonFocused(int id, boolean hasFocus) {}
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogFragmentTheme);     //Dialog DialogFragmenttheme 지정
    }

    /**
     * Holds an onLoading request made before the spinner existed; onCreateView applies it and then
     * resets it.
     */
    boolean pendingLoading = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String tag = getTag();
        Log.d(TAG, "getTag : " + tag);
        // The cast requires every subclass layout to have a RelativeLayout as its root.
        RelativeLayout rootView = (RelativeLayout) inflater.inflate(getLayoutId(), container, false);
        try {
            // The two-argument getColor needs API 23; if the color is missing, the error is logged
            // and the layout's own background stays.
            rootView.setBackgroundColor(getResources().getColor(R.color.black_opacity_sixty, null));
        } catch (Resources.NotFoundException e) {
            Clog.e(TAG, "color resource does not founded");
        }
        mCommonTitleView = (CommonTitleView) rootView.findViewById(R.id.title_container);
        // The back button dismisses the dialog, which runs onDismiss and so removes it from the
        // stack manager.
        mCommonTitleView.setTitleEventListener(new CommonTitleView.ITitleEventListener() {
            @Override
            public void onBackBtnClicked() {
                Log.d(TAG, "backIconView clicked!!");
                dismiss();
            }
        });
        // Called only after mCommonTitleView is bound, so the header's visibility is actually
        // applied.
        setCommonTitleText(mCommonTitleText);

        mContentContainer = (LinearLayout) rootView.findViewById(R.id.content_container);
        mTopIconView = (ImageView) rootView.findViewById(R.id.top_icon);
        // The icon is shown if a drawable was set, or else if a title or message exists (without a
        // new image); it stays hidden only when all three are absent.
        mTopIconView.setVisibility(View.GONE);
        if (mTopIconDrawable != null) {
            mTopIconView.setVisibility(View.VISIBLE);
            mTopIconView.setImageDrawable(mTopIconDrawable);
        }
        else if (mTitle != null || mMessage != null) {
            mTopIconView.setVisibility(View.VISIBLE);
        }

        mTitleView = (TextView) rootView.findViewById(R.id.dialog_title);
        mMessageView = (TextView) rootView.findViewById(R.id.dialog_message);
        setTitleAndMessage(mTitle, mMessage);
        loading = (ProgressBar)rootView.findViewById(R.id.loading_view);
        // The deferred request is applied now that the spinner is bound, and the flag is cleared
        // so it is used only once.
        onLoading(pendingLoading);
        pendingLoading = false;
        return rootView;
    }

    abstract int getLayoutId();    // inheriting class sets a layout id

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        Log.d(TAG, "onCancel");
        super.onCancel(dialog);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        Log.d(TAG, "onDismiss");
        // Removed from the stack before super, so the manager can show the previous dialog again.
        DialogStackManager.getInstance().removeDialog(this);
        super.onDismiss(dialog);
    }

    /**
     * If show throws IllegalStateException, addDialog is never reached: the trace is printed and
     * the dialog is not registered.
     */
    public void showDialog(@NonNull FragmentManager aManager, String aTag, Activity activity) {
        try {
            Clog.r(TAG, "showDialogInternal tag : " + aTag);
            show(aManager, aTag);
            DialogStackManager.getInstance().addDialog(this, activity);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * The text is stored even before the view exists. A null value hides the header, which also
     * stops CheckListDialog from moving focus up into it.
     */
    private void setCommonTitleText(String text) {
        Log.d(TAG, "setCommonTitleText text : " + text + " / mCommonTitleText : " + mCommonTitleText);
        mCommonTitleText = text;
        if (mCommonTitleView == null) {
            return;
        }

        if (text == null) {
            mCommonTitleView.setVisibility(View.GONE);
        } else {
            mCommonTitleView.setTitleText(text);
            mCommonTitleView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 다이얼로그 내부에 타이틀과 메시지 내용을 변경<br>
     *
     * @param title 타이틀 타이틀 메시지
     * @param msg 메시지 메시지 내용
     */
    private void setTitleAndMessage(String title, String msg) {
        // Four cases: both shown, both hidden, title only, or message only; a view that is hidden
        // keeps whatever text it had.
        if( title != null && msg != null ) {
            mTitleView.setVisibility(View.VISIBLE);
            mMessageView.setVisibility(View.VISIBLE);
            mTitleView.setText(title);
            mMessageView.setText(msg);
        } else if( title == msg && title == null ) {
            mTitleView.setVisibility(View.GONE);
            mMessageView.setVisibility(View.GONE);
        } else if( title != null ) {
            mTitleView.setVisibility(View.VISIBLE);
            mTitleView.setText(title);
            mMessageView.setVisibility(View.GONE);
        } else {
            mMessageView.setVisibility(View.VISIBLE);
            mMessageView.setText(msg);
            mTitleView.setVisibility(View.GONE);
        }
    }

    /**
     * The drawable is kept for onCreateView; if the view already exists, the image is replaced but
     * its visibility is not changed.
     */
    public void setTopIcon(Drawable drawable) {
        mTopIconDrawable = drawable;
        if (mTopIconView != null)
            mTopIconView.setImageDrawable(drawable);
    }

    /**
     * Before onCreateView this call has no effect and mTitle keeps its constructor value;
     * afterwards it changes the text but not the view's visibility.
     */
    public void setTitle(String title) {
        if (mTitleView != null) {
            mTitle = title;
            mTitleView.setText(title);
        }
    }

    public void setMessage(String message) {
        if (mMessageView != null) {
            mMessage = message;
            mMessageView.setText(message);
        }
    }

    public void setHoldLastSelectMode(final boolean value) {

    }

    /**
     * Shows or hides the spinner at once if it is bound; otherwise the request is stored in
     * pendingLoading for onCreateView.
     */
    public void onLoading(boolean show)
    {
        if ( loading != null ) loading.setVisibility(show ?  View.VISIBLE : View.GONE);
        else pendingLoading = show;
    }

    /**
     * Empty hook; CheckListDialog overrides it to select a row in its list.
     */
    public void setBtnSelection(int idx) {
    }
}
