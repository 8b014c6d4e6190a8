/*
 * Abstract player base built on AfrActivity that gives a static mapping from integer play types to
 * readable labels.
 */
package tv.solvinia.mytvonline.vod;

import tv.solvinia.mytvonline.afr.AfrActivity;

public abstract class BasePlayerActivity extends AfrActivity {

    /**
     * Maps the codes 1 to 5 to their labels; any other value, including 0 or a negative, yields
     * "NONE".
     */
    public static String parsePlayTypeToString(int mPlayType) {
        switch (mPlayType) {
            case 1:
                return "VOD";
            case 3:
                return "CATCH_UP";
            case 2:
                return "PLAYLIST";
            case 4:
                return "LIVE";
            case 5:
                return "RECORDING";
            default:
                return "NONE";
        }
    }
}
