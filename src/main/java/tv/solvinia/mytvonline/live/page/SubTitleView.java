/*
 * Renders closed-caption text as up to 15 rows inside a container, driven by caption notifications
 * from the TV service. While the view is attached, a listener forwards open-text, close-text and
 * close-all messages to a handler, which draws a row, clears a row or clears every row. When
 * caption support is off, any caption message just clears the screen. Each drawn row schedules a
 * clear-all five seconds later, and every new caption message cancels the pending one, so the rows
 * empty five seconds after captions stop. Detaching removes the listener and drops all queued
 * messages.
 */
package tv.solvinia.mytvonline.live.page;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.live.manager.LiveManager;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;
import tv.solvinia.mytvonline.tvservice.OnNotifyListener;

public class SubTitleView extends LinearLayout {
    /**
     * Rows are indexed 0 to 14; drawText and clearText ignore any row outside that range.
     */
    private static final int MAX_SUBTITLE_LINE = 15;
    /**
     * Internal id for the five-second timeout. The other three ids are compared with the codes in
     * incoming caption notifications.
     */
    private static final int SUB_TITLE_MSG_CLEAR_ALL = 256;
    private static final int MSG_CC_OPEN_TEXT = 3588;
    private static final int MSG_CC_CLOSE_ALL = 3589;
    private static final int MSG_CC_CLOSE_TEXT = 3590;

    private LinearLayout mContainer;
    private TextView[] mTextViews;
    private UiHandler mUiHandler;

    public SubTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SubTitleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // The handler is created on the constructing thread's Looper, which for a view is the UI
        // thread, so forwarded caption messages are handled there.
        mUiHandler = new UiHandler(this);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.layout_live_subtitle, this, true);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Rows are built on the first attach and the notify listener is added only after them.
        // Caption messages therefore find the rows in place.
        mContainer = findViewById(R.id.layout_subtitle_view);
        if (mTextViews == null) {
            initTextViews(getContext());
        } else {
            // On a later attach, the existing rows are reused and emptied instead of being
            // inflated again.
            clearAll();
        }

        MOLTvManager.getInstance().addNotifyListener(mNotifyListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        MOLTvManager.getInstance().removeNotifyListener(mNotifyListener);
        // Drops queued caption messages and any pending timeout so none of them runs against the
        // detached view.
        mUiHandler.removeCallbacksAndMessages(null);
    }

    private void initTextViews(Context context) {
        mTextViews = new TextView[MAX_SUBTITLE_LINE];

        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        for (int i = 0; i < MAX_SUBTITLE_LINE; i++) {
            TextView textView =
                    (TextView) inflater.inflate(R.layout.live_subtitle_item, mContainer, false);
            mTextViews[i] = textView;
            // Rows start INVISIBLE rather than GONE, so each keeps its space in the container.
            mTextViews[i].setVisibility(View.INVISIBLE);
            mContainer.addView(textView);
        }
    }

    /**
     * Used for both close-all messages and for any caption message that arrives while caption
     * support is off.
     */
    public void clearAll() {
        Clog.r("SubTitleView", "clearAll ");
        for (int index = 0; index < MAX_SUBTITLE_LINE; index++) {
            if (mTextViews[index] != null) {
                mTextViews[index].setText("");
                mTextViews[index].setVisibility(View.INVISIBLE);
            }
        }
    }

    private void clearText(int row) {
        Clog.r("SubTitleView", "clearText row = " + row);
        if (row < 0 || row >= MAX_SUBTITLE_LINE) {
            return;
        }
        mTextViews[row].setText("");
        mTextViews[row].setVisibility(View.INVISIBLE);
    }

    private void drawText(int row, int textColor, int backgroundColor, String text) {
        Clog.r("SubTitleView", "drawText - row : " + row + ", textColor = " + textColor
                + ", drawText bgColor = " + backgroundColor + ", drawText text = " + text);
        // The timeout is queued even for an out-of-range row; the handler ignores its row argument
        // and clears every row.
        mUiHandler.sendMessageDelayed(
                mUiHandler.obtainMessage(SUB_TITLE_MSG_CLEAR_ALL, row, 0),
                5000L);
        if (row < 0 || row >= MAX_SUBTITLE_LINE) {
            return;
        }
        mTextViews[row].setTextColor(textColor);
        mTextViews[row].setBackgroundColor(backgroundColor);
        mTextViews[row].setText(TextUtils.isEmpty(text) ? "" : text);
        mTextViews[row].setVisibility(View.VISIBLE);
    }

    private OnNotifyListener mNotifyListener = new OnNotifyListener() {
        @Override
        public void onNotifyMessageReceived(int what, Bundle bundle) {
            switch (what) {
                case MSG_CC_OPEN_TEXT:
                case MSG_CC_CLOSE_ALL:
                case MSG_CC_CLOSE_TEXT: {
                    // Each caption message first cancels the pending timeout, so the screen clears
                    // only after five seconds with no caption message at all.
                    mUiHandler.removeMessages(SUB_TITLE_MSG_CLEAR_ALL);
                    mUiHandler.sendMessage(mUiHandler.obtainMessage(what, bundle));
                    break;
                }
                default:
                    break;
            }
        }
    };

    private static class UiHandler extends Handler {
        /**
         * Holds the view weakly, so queued messages do not by themselves keep the view reachable.
         */
        WeakReference<SubTitleView> weakView;

        UiHandler(SubTitleView view) {
            weakView = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            Bundle bundle;
            switch (msg.what) {
                case MSG_CC_OPEN_TEXT:
                    // With captions turned off, text is never drawn and the screen is cleared
                    // instead.
                    if (!LiveManager.getInstance().isSupportCC()) {
                        weakView.get().clearAll();
                        return;
                    }
                    bundle = (Bundle) msg.obj;

                    // Reads the keys row, text_color, background_color and text from the bundle; a
                    // missing int key reads as 0, which would target the top row.
                    int row = bundle.getInt("row");
                    int textColor = bundle.getInt("text_color");
                    int backgroundColor = bundle.getInt("background_color");
                    String text = bundle.getString("text");

                    weakView.get().drawText(row, textColor, backgroundColor, text);
                    return;

                case MSG_CC_CLOSE_TEXT:
                    if (!LiveManager.getInstance().isSupportCC()) {
                        weakView.get().clearAll();
                        return;
                    }
                    bundle = (Bundle) msg.obj;
                    row = bundle.getInt("row");

                    weakView.get().clearText(row);
                    return;

                case MSG_CC_CLOSE_ALL:
                case SUB_TITLE_MSG_CLEAR_ALL:
                    weakView.get().clearAll();
                    return;

                default:
                    return;
            }
        }
    }
}
