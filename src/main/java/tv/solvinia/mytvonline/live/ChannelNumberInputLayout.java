/*
 * Shows digits typed on a remote as a channel number, with an optional channel name, inside a
 * FrameLayout. mInputNum holds the number being typed, or -1 when no entry is in progress. Hiding
 * the view in any way resets it to -1.
 */
package tv.solvinia.mytvonline.live;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.real.R;

public class ChannelNumberInputLayout extends FrameLayout {

    private TextView mNumberTextView;
    private TextView mNameTextView;

    /**
     * The value -1 marks that no entry is in progress. Otherwise the field holds at most five
     * digits.
     */
    private int mInputNum = -1;

    public ChannelNumberInputLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChannelNumberInputLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View root = inflater.inflate(R.layout.layout_channel_number_input, this, true);
        mNumberTextView = root.findViewById(R.id.channel_number_text_view);
        mNameTextView = root.findViewById(R.id.channel_name_text_view);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        if (visibility != VISIBLE) {
            mInputNum = -1;
        }
    }

    public int handleNumberKey(KeyEvent keyEvent) {
        if (!isShown()) {
            setVisibility(VISIBLE);
            // This assumes the key is one of KEYCODE_0 to KEYCODE_9, which are consecutive, so
            // subtracting KEYCODE_0 gives the digit. isShown also checks ancestors, so while a
            // parent is hidden each key starts a new number.
            mInputNum = keyEvent.getKeyCode() - KeyEvent.KEYCODE_0;
        } else {
            mInputNum *= 10;

            // This caps the entry at five digits. For example, 12345 followed by 6 gives 123450,
            // which is over 99999, so the entry restarts as 6. 9999 followed by 9 gives 99999,
            // which is kept.
            if (mInputNum > 99999) {
                mInputNum = keyEvent.getKeyCode() - KeyEvent.KEYCODE_0;
            } else {
                mInputNum += (keyEvent.getKeyCode() - KeyEvent.KEYCODE_0);
            }
        }


        Clog.d("ChannelNumberInputLayout", "handleNumberKey - input num : " + mInputNum);
        mNumberTextView.setText(String.valueOf(mInputNum));

        return mInputNum;
    }

    /**
     * This reports whether an entry is in progress, not the view's actual visibility.
     */
    public boolean isAlreadyVisible() {
        return mInputNum >= 0;
    }

    public void setChannelName(String channelName) {
        mNameTextView.setText(channelName != null ? channelName : "");
    }
}
