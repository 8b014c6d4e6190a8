/*
 * Builder that picks and constructs a PlaybackController from an integer type code. Its setters
 * store the context, type, buffer performance and playWhenReady and return this for chaining, and
 * create is called last to pass those values on. Each factory also builds one CodecConfiguration
 * in its instance initializer from a fixed library path with both flags set to true.
 */
package tv.solvinia.mytvonline.exoplayer.policies;

import android.content.Context;

import tv.solvinia.mytvonline.exoplayer.model.CodecConfiguration;
import tv.solvinia.mytvonline.vlcplayer.VlcControllerImpl;

public class PlaybackControllerFactory {

    /**
     * Defaults to true, so ExoControllerImpl receives true unless setPlayWhenReady(false) is
     * called.
     */
    private boolean playWhenReady = true;
    private final CodecConfiguration codecConfiguration;
    {
        //noinspection SpellCheckingInspection
        String path = "/data/data/tv.solvinia.mytvonline.real/files/library/audio_codec_rtk_10.zip";
        boolean isAPlus2X = true;
        boolean isMini = true;
        codecConfiguration = new CodecConfiguration(path, isAPlus2X, isMini);
    }

    private Context context;
    private int type;
    private int bufferPerformance;

    public PlaybackControllerFactory setType(int type) {
        this.type = type;
        return this;
    }

    public PlaybackControllerFactory setContext(Context context) {
        this.context = context;
        return this;
    }

    public PlaybackControllerFactory setBufferPerformance(int performance) {
        this.bufferPerformance = performance;
        return this;
    }

    public PlaybackControllerFactory setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        return this;
    }

    /**
     * Only 926 builds ExoControllerImpl, which receives every stored setting; 927 builds
     * VlcControllerImpl from the context alone. Any other code, including the unset default 0 and
     * the named 924 and 925, throws IllegalStateException.
     */
    public PlaybackController create() {
        switch (type) {
            case 926:
                return new ExoControllerImpl(context, bufferPerformance, codecConfiguration, playWhenReady);
            case 927:
                return new VlcControllerImpl(context);
            default:
                throw new IllegalStateException("Unexpected value: " + type);
        }
    }

    /**
     * Same code-to-name mapping as PlaybackController.parseControllerTypeToString, differing only
     * in the text of its fallback label.
     */
    public static String parseControllerTypeToString(int type) {
        switch (type) {
            case 926:
                return "TYPE_EXO_PLAYER";
            case 925:
                return "TYPE_MEDIA_PLAYER";
            case 927:
                return "TYPE_VLC_PLAYER";
            case 924:
                return "TYPE_STACK_PLAYER";
            default:
                return "TYPE_UNKNWON_PLAYER";
        }
    }
}
