/*
 * Plays a bundled audio resource on a loop through a VideoView, serving as the LiveView for
 * audio-only channels. init must run first: it builds the resource URI and the prepared listener
 * that loops and starts playback. startVideo then loads the URI.
 */
package tv.solvinia.mytvonline.live.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.VideoView;

import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.real.R;

public class LiveRadioView extends VideoView implements LiveView {
    private Uri mUri;

    public LiveRadioView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LiveRadioView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void init() {
        // An android.resource URI built from the package name and the raw resource id.
        mUri = Uri.parse("android.resource://"+ getContext().getPackageName() +"/"+ R.raw.audio_only);
        setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setLooping(true);
                start();
            }
        });
        resume();
    }

    @Override
    public void startVideo() {
        Clog.r("LiveRadioView", "startVideo");
        // Loads only while not yet visible, so repeated startVideo calls do not restart the clip.
        if (getVisibility() != View.VISIBLE) {
            setVideoURI(mUri);
            setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void stopVideo() {
        Clog.r("LiveRadioView", "stopVideo");
        setVisibility(View.GONE);

        // Stops playback only when it is running; the visibility change above happens in every
        // case.
        if (isPlaying()) {
            stopPlayback();
        }
    }

    @Override
    public View getVideoView() {
        return this;
    }
}
