/*
 * A focusable tile for the live-TV action bar. It shows an icon inside a selectable frame, an
 * optional function-key image, and one text line. That line shows the button name while focused
 * and an optional description otherwise. The owning layout calls init once with resource ids and
 * may then swap the icon, set a description or start a blinking tint. The focus listener and
 * setDescription share mName and mDescriptionData, so whichever runs last decides the text, and
 * the blink animator is paused on detach and resumed on attach.
 */
package tv.solvinia.mytvonline.live.page;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tv.solvinia.mytvonline.real.R;

public class LiveActionButton extends FrameLayout {
    private TextView mTextView;
    private ImageView mImageView;

    private RelativeLayout mImageLayout;

    private String mName;

    private ImageView mFunctionKeyImageView;
    /**
     * Null, or a null description inside it, means the text line is hidden while the button is
     * unfocused.
     */
    private DescriptionData mDescriptionData;
    private ValueAnimator mBlinkAnimator;

    public LiveActionButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LiveActionButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating with attach set to true puts the layout inside this view, so the findViewById
        // calls below find its children.
        inflater.inflate(R.layout.new_layout_live_action_button, this, true);

        setClickable(true);
        setFocusableInTouchMode(true);
        setFocusable(true);

        mImageLayout = findViewById(R.id.live_action_button_image_layout);
        mImageView = findViewById(R.id.live_action_button_image);
        mTextView = findViewById(R.id.live_action_button_name);
        mFunctionKeyImageView = findViewById(R.id.live_action_button_function_key_color);

        setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus always replaces any description with the name and clears the text
                // view's selected state.
                if (hasFocus) {
                    mImageLayout.setSelected(true);
                    mTextView.setText(mName);
                    mTextView.setSelected(false);
                    mTextView.setVisibility(View.VISIBLE);
                } else {
                    mImageLayout.setSelected(false);

                    // On focus loss the stored description is shown if present, otherwise the line
                    // is hidden.
                    if (mDescriptionData != null && mDescriptionData.description != null) {
                        // Text is only re-set when it differs from what is displayed, so an
                        // unchanged description keeps its current selected state.
                        if (!mDescriptionData.description.equals(mTextView.getText().toString())) {
                            mTextView.setText(mDescriptionData.description);
                            mTextView.setSelected(mDescriptionData.marquee);
                        }
                    } else {
                        mTextView.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });
    }

    /**
     * Negative ids mean absent, and the layout passes -1 for missing resource-array entries. An
     * absent icon keeps the current image. An absent function-key image hides that view with
     * INVISIBLE, so it still takes up space.
     */
    void init(int imageId, String name, int drawableId) {
        if (imageId >= 0) {
            mImageView.setImageDrawable(getResources().getDrawable(imageId, null));
        }

        mName = name;
        mTextView.setText(name);

        if (drawableId >= 0) {
            mFunctionKeyImageView.setVisibility(View.VISIBLE);
            mFunctionKeyImageView.setImageDrawable(getResources().getDrawable(drawableId, null));
        } else {
            mFunctionKeyImageView.setVisibility(View.INVISIBLE);
        }
    }

    void setImageDrawable(int drawableId) {
        if (drawableId >= 0) {
            mImageView.setImageDrawable(getResources().getDrawable(drawableId, null));
        }
    }

    /**
     * The description is always stored but only applied while unfocused. Example: setting
     * "00:01:05" while focused leaves the name on screen until focus leaves, when the listener
     * shows the stored text.
     */
    void setDescription(DescriptionData descriptionData) {
        mDescriptionData = descriptionData;

        if (!isFocused()) {
            if (mDescriptionData != null && mDescriptionData.description != null) {
                mTextView.setVisibility(View.VISIBLE);

                if (!mDescriptionData.description.equals(mTextView.getText().toString())) {
                    mTextView.setText(mDescriptionData.description);
                    mTextView.setSelected(mDescriptionData.marquee);
                }
            } else {
                mTextView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Any running blink is cancelled first, so at most one animator drives the tint. Blinking
     * ramps the alpha from 0xff to 0xb2 and back each second, forever, and stopping removes the
     * colour filter.
     */
    void blinkImageSrc(boolean isBlink) {
        if (mBlinkAnimator != null) {
            mBlinkAnimator.cancel();
        }

        if (isBlink) {
            mBlinkAnimator = ValueAnimator.ofInt(0xff, 0xb2);
            mBlinkAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // The alpha in hex is prefixed to a fixed RGB string; for example, 0xb2 gives
                    // "#b2EF233C". Every value from 0xb2 to 0xff has two hex digits, so the result
                    // is always an eight-digit colour.
                    String color = "#" + Integer.toString((Integer)animation.getAnimatedValue(), 16) + "EF233C";

                    // SRC_IN keeps the icon's shape and paints it with the current colour.
                    mImageView.setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_IN);
                }
            });

            mBlinkAnimator.setDuration(1000);
            mBlinkAnimator.setRepeatCount(ValueAnimator.INFINITE);
            mBlinkAnimator.setRepeatMode(ValueAnimator.REVERSE);
            mBlinkAnimator.start();
        } else {
            mImageView.setColorFilter(null);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resumes the blink that onDetachedFromWindow paused.
        if (mBlinkAnimator != null && mBlinkAnimator.isPaused()) {
            mBlinkAnimator.resume();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Pausing stops tint updates while the view is off screen.
        if (mBlinkAnimator != null) {
            mBlinkAnimator.pause();
        }
        super.onDetachedFromWindow();
    }

    ImageView getImageView() {
        return mImageView;
    }

    /**
     * Description text plus a flag passed to setSelected on the text view when the description is
     * shown.
     */
    static class DescriptionData {
        String description;
        boolean marquee;

        DescriptionData(String description, boolean marquee) {
            this.description = description;
            this.marquee = marquee;
        }

        @Override
        public String toString() {
            return "DescriptionData{" +
                    "description='" + description + '\'' +
                    ", marquee=" + marquee +
                    '}';
        }
    }
}
