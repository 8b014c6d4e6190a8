// Stand-in for the YouTube Android Player API's YouTubeIntents, called members only.
package com.google.android.youtube.player;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class YouTubeIntents {
    private YouTubeIntents() {
    }

    /** A view intent for the video's watch page, carrying the two options as extras. */
    public static Intent createPlayVideoIntentWithOptions(Context context, String videoId,
                                                          boolean forceFullscreen, boolean finishOnEnd) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + videoId))
                .putExtra("force_fullscreen", forceFullscreen)
                .putExtra("finish_on_end", finishOnEnd);
    }
}
