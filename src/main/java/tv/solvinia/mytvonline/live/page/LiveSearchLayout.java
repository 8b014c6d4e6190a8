/*
 * Provides a channel search box that opens the soft keyboard when shown and hides it when hidden.
 * Submitting from the keyboard clears the box and filters the full channel list of the current
 * service type by the typed text. It then reports the text and the matches to the
 * OnLiveSearchListener and hides itself. Back or Escape instead clears the box, hides it and
 * reports a cancel. Key events passed in through dispatchKeyEvent go to the EditText, and Back,
 * Escape and the four arrow keys are always consumed.
 */
package tv.solvinia.mytvonline.live.page;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tv.solvinia.formulerlib.model.ServiceInfo;
import tv.solvinia.mytvonline.IDispatchKeyEvent;
import tv.solvinia.mytvonline.live.manager.LiveManager;
import tv.solvinia.mytvonline.real.R;

public class LiveSearchLayout extends FrameLayout implements IDispatchKeyEvent {

    private EditText mSearchEdit;
    private InputMethodManager mInputMethodManager;
    /**
     * Must be set before any search or cancel, since both report to it.
     */
    public OnLiveSearchListener mListener;

    public LiveSearchLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LiveSearchLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater inflater = LayoutInflater.from(context);
        View search = inflater.inflate(R.layout.layout_live_search, this);
        mSearchEdit = search.findViewById(R.id.search_edit);
        mInputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        mSearchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A hardware-key submit arrives as separate down and up events. Only the down
                // event, or an IME action with no event, starts a search; the others are still
                // consumed.
                if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) {
                    return true;
                }
                startSearch();
                return true;
            }
        });
    }

    public interface OnLiveSearchListener {
        void onSearched(String key, List<ServiceInfo> searchResults);

        void onCanceled();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            mSearchEdit.requestFocus();
            mInputMethodManager.showSoftInput(mSearchEdit, InputMethodManager.SHOW_FORCED);
        } else {
            mInputMethodManager.hideSoftInputFromWindow(mSearchEdit.getWindowToken(), 0);
        }
    }

    private void searchChannels(String key) {
        ArrayList<ServiceInfo> list = null;
        // An empty key skips filtering and reports a null list, so listeners receive null rather
        // than an empty result.
        if (!TextUtils.isEmpty(key)) {
            int oldServiceType = LiveManager.getInstance().getServiceType();
            List<ServiceInfo> channelList = LiveManager.getInstance().getAllChannelList(oldServiceType);
            list = LiveManager.getInstance().filter(channelList, key);
        }
        mListener.onSearched(key, list);
    }

    private void startSearch() {
        // The text is read before the box is cleared, and the view hides only after the listener
        // has been told.
        String key = mSearchEdit.getText().toString();
        mSearchEdit.setText("");
        searchChannels(key);
        setVisibility(GONE);
    }

    private void cancelSearch() {
        mSearchEdit.setText("");
        setVisibility(GONE);
        mListener.onCanceled();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int keyCode = event.getKeyCode();
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_ESCAPE:
                    // search is cancelled on key up
                    return true;

                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    // arrow keys are always consumed
                    mSearchEdit.onKeyDown(event.getKeyCode(), event);
                    return true;

                // Other keys go to the EditText, and its result decides whether the event counts
                // as handled.
                default:
                    return mSearchEdit.onKeyDown(event.getKeyCode(), event);
            }
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            int keyCode = event.getKeyCode();
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_ESCAPE:
                    cancelSearch();
                    return true;

                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    // arrow keys are always consumed
                    mSearchEdit.onKeyUp(event.getKeyCode(), event);
                    return true;

                default:
                    return mSearchEdit.onKeyUp(event.getKeyCode(), event);
            }
        }
        // Actions other than down and up are left unhandled.
        return false;
    }

    public void setOnLiveSearchListener(OnLiveSearchListener l) {
        mListener = l;
    }
}
