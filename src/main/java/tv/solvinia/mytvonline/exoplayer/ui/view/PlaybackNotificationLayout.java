/*
 * A frame overlay that shows an icon and a short text, plays a one-shot animation and then hides
 * itself. startNotification fills both views, makes the layout visible and starts the animation
 * loaded in the constructor, whose listener sets the view to GONE when it ends.
 */
package tv.solvinia.mytvonline.exoplayer.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import tv.solvinia.mytvonline.real.R;

public class PlaybackNotificationLayout extends FrameLayout {
    ImageView srcView;
    TextView textView;
    Animation animation;

    public PlaybackNotificationLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as root attaches the layout's children directly to this frame.
        View view = inflater.inflate(R.layout.playback_notification, this);

        this.srcView = view.findViewById(R.id.notification_src);
        this.textView = view.findViewById(R.id.notification_text);
        // One Animation instance is reused for every notification.
        this.animation = AnimationUtils.loadAnimation(context, R.anim.recordings_play_setting_ani);

        // animationListener is declared further down, but field initializers run before the
        // constructor body, so it is already set here.
        this.animation.setAnimationListener(animationListener);
    }

    private void setNotificationSrc(Drawable drawable) {
        // Rejecting null before any view change leaves the previous icon and text in place.
        if (drawable == null) throw new IllegalArgumentException("drawable must not be null");
        srcView.setImageDrawable(drawable);
    }

    private void setText(String text) {
        textView.setText(text);
    }

    public void startNotification(Drawable src, String text) {
        setNotificationSrc(src);
        setText(text);
        setVisibility(VISIBLE);
        startAnimation(animation);
    }

    private final Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Hides the overlay once the animation finishes, so each notification disappears on
            // its own without a separate timer.
            setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };
}
