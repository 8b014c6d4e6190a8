/*
 * Checked exception holding a controller type and a numeric reason. Its message is built from
 * both, using PlaybackControllerFactory's name for the type and parseErrorReasonToString for the
 * reason. Builder starts from the same defaults as the fields and build calls the public
 * two-argument constructor.
 */
package tv.solvinia.mytvonline.exoplayer;

import tv.solvinia.mytvonline.exoplayer.policies.PlaybackControllerFactory;

public class PlaybackControllerException extends Exception {
    /**
     * Defaults used when no value is given; -1 is not among the codes parseErrorReasonToString
     * names.
     */
    int controllerType = 923;
    int errorReason = -1;

    public static class Builder {
        int controllerType = 923;
        int errorReason = -1;

        public PlaybackControllerException.Builder setControllerType(int controllerType) {
            this.controllerType = controllerType;
            return this;
        }

        /**
         * Returns the builder so setters can be chained before build.
         */
        public PlaybackControllerException.Builder serErrorReason(int errorReason) {
            this.errorReason = errorReason;
            return this;
        }

        public PlaybackControllerException build() {
            return new PlaybackControllerException(controllerType, errorReason);
        }
    }

    private PlaybackControllerException(int controllerType, int errorReason, String message) {
        super(message);
        this.controllerType = controllerType;
        this.errorReason = errorReason;
    }

    /**
     * Example: reason 1924 gives a message ending in "controller error occurred:
     * REASON_PLAYBACK_FAILED".
     */
    public PlaybackControllerException(int controllerType, int errorReason) {
        this(
                controllerType,
                errorReason,
                PlaybackControllerFactory.parseControllerTypeToString(controllerType)
                        + " controller error occurred: "
                        + parseErrorReasonToString(errorReason));
    }

    public int getControllerType() {
        return controllerType;
    }

    @Override
    public String toString() {
        // Replaces Throwable's default text, so the message is left out and both codes appear only
        // as names.
        return "PlaybackControllerException{"
                + "controllerType="
                + PlaybackControllerFactory.parseControllerTypeToString(controllerType)
                + ", errorReason="
                + parseErrorReasonToString(errorReason)
                + '}';
    }

    /**
     * Codes not listed here, including the default -1, map to REASON_UNKNOWN_ERROR.
     */
    public static String parseErrorReasonToString(int errorReason) {
        switch (errorReason) {
            case 1927:
                return "REASON_SOURCE_NOT_SUPPORTED";
            case 1926:
                return "REASON_PAGE_LOAD_FAILED";
            case 1925:
                return "REASON_URL_LOAD_FAILED";
            case 1924:
                return "REASON_PLAYBACK_FAILED";
            case 1928:
                return "REASON_PLAY_BROKEN_RECORD_FILE";
			case 1929:
				return "REASON_AUDIO_DEAD_OBJECT";
            default:
                return "REASON_UNKNOWN_ERROR";
        }
    }
}
