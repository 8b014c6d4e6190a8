/*
 * Shows a YouTube player for one video id taken from the launching intent. onCreate checks the id
 * and starts asynchronous player initialization with this activity as the callback. On success the
 * player is stored, given two listeners that only log, and cued with the id unless it was
 * restored. Once the cued video reports loaded, the state listener calls play on the stored
 * player, so playback starts without any user action.
 */
package tv.solvinia.mytvonline.vod.youtube;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

import tv.solvinia.mytvonline.real.R;

/**
 * Plays the YouTube video whose id is passed in the intent extras.
 */
public class VodYoutubePlayerActivity extends YouTubeBaseActivity implements
        YouTubePlayer.OnInitializedListener {

    /**
     * Extra key that callers must use to pass the video id; without a non-empty value here the
     * activity closes at once.
     */
    private static final String KEY_EXTRA_PARAM_YOUTUBE_ID = "param_youtube_id";

    private YouTubePlayerView mYouTubePlayerView;
    /**
     * Set only in onInitializationSuccess; the state listener reads it in onLoaded, which can only
     * fire after initialization has succeeded.
     */
    private YouTubePlayer mYouTubePlayer;

    private String mYoutubeId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mYoutubeId = getIntent().getStringExtra(KEY_EXTRA_PARAM_YOUTUBE_ID);
        // Null and empty ids both end here; the return keeps finish() from being followed by
        // layout inflation and player initialization.
        if(TextUtils.isEmpty(mYoutubeId)) {
            Toast.makeText(this, "Empty VOD Info", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        setContentView(R.layout.activity_vod_youtubeplayer);
        mYouTubePlayerView = (YouTubePlayerView) findViewById(R.id.youtube_player_view);
        // Initialization completes asynchronously and reports back through onInitializationSuccess
        // or onInitializationFailure on this activity.
        mYouTubePlayerView.initialize("YOUR_YOUTUBE_API_KEY", this);
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider,
                                        YouTubeInitializationResult error) {
        // Only a toast is shown; the activity stays open with an uninitialized player view.
        Toast.makeText(this, "Failed to initialize.", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider,
                                        YouTubePlayer player, boolean wasRestored) {
        if(player == null)
            return;

        mYouTubePlayer = player;

        mYouTubePlayer.addFullscreenControlFlag(8);
        preparePlayStateChangeListener(mYouTubePlayer);
        preparePlaybackEventListener(mYouTubePlayer);

        // A restored player keeps its own video and position, so cueing again is skipped; cueVideo
        // loads without playing, and the state listener's onLoaded then starts playback.
        if(!wasRestored) {
            mYouTubePlayer.cueVideo(mYoutubeId);
        }
    }

    private void preparePlayStateChangeListener(YouTubePlayer player) {
        player.setPlayerStateChangeListener(new YouTubePlayer.PlayerStateChangeListener() {
            @Override
            public void onLoading() {
                Log.d("PlayerStateChangeListener", "onLoading");
            }

            @Override
            public void onLoaded(String s) {
                Log.d("PlayerStateChangeListener", "onLoaded s = " + s);
                // Starts playback automatically once the cued video has loaded.
                mYouTubePlayer.play();
            }

            @Override
            public void onAdStarted() {
                Log.d("PlayerStateChangeListener", "onAdStarted");
            }

            @Override
            public void onVideoStarted() {
                Log.d("PlayerStateChangeListener", "onVideoStarted");


            }

            @Override
            public void onVideoEnded() {
                Log.d("PlayerStateChangeListener", "onVideoEnded");
            }

            @Override
            public void onError(YouTubePlayer.ErrorReason errorReason) {
                Log.d("PlayerStateChangeListener", "onError = " + errorReason.toString());
            }
        });
    }

    private void preparePlaybackEventListener(YouTubePlayer player) {
        // Every callback here only logs; no playback state is kept.
        player.setPlaybackEventListener(new YouTubePlayer.PlaybackEventListener() {
            @Override
            public void onPlaying() {
                Log.d("PlaybackEventListener", "onPlaying");
            }

            @Override
            public void onPaused() {
                Log.d("PlaybackEventListener", "onPaused");
            }

            @Override
            public void onStopped() {
                Log.d("PlaybackEventListener", "onStopped");
            }

            @Override
            public void onBuffering(boolean b) {
                Log.d("PlaybackEventListener", "onBuffering b = " + b);
            }

            @Override
            public void onSeekTo(int i) {
                Log.d("PlaybackEventListener", "onSeekTo i = " + i);
            }
        });
    }
}
