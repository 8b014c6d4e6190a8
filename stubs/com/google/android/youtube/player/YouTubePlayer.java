// Stand-in for the YouTube Android Player API's YouTubePlayer, called members only.
package com.google.android.youtube.player;

public interface YouTubePlayer {
    void addFullscreenControlFlag(int flag);
    void setPlayerStateChangeListener(PlayerStateChangeListener listener);
    void setPlaybackEventListener(PlaybackEventListener listener);
    void cueVideo(String videoId);
    void play();

    /**
     * Empty in this stub, whereas the library's Provider declares initialize(developerKey,
     * listener).
     */
    interface Provider {
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);
        void onInitializationFailure(Provider provider, YouTubeInitializationResult error);
    }

    interface PlayerStateChangeListener {
        void onLoading();
        void onLoaded(String videoId);
        void onAdStarted();
        void onVideoStarted();
        void onVideoEnded();
        void onError(ErrorReason reason);
    }

    interface PlaybackEventListener {
        void onPlaying();
        void onPaused();
        void onStopped();
        void onBuffering(boolean isBuffering);
        void onSeekTo(int newPositionMillis);
    }

    /**
     * Only UNKNOWN exists here; the library's ErrorReason also has reasons such as NETWORK_ERROR
     * and NOT_PLAYABLE.
     */
    enum ErrorReason {
        UNKNOWN
    }
}
