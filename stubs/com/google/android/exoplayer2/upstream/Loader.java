// Stand-in for the forked ExoPlayer: only the loader's wrapper for unexpected errors.
package com.google.android.exoplayer2.upstream;

import java.io.IOException;

public final class Loader {

    private Loader() {}

    public static final class UnexpectedLoaderException extends IOException {

        public UnexpectedLoaderException(Throwable cause) {
            super("Unexpected " + cause.getClass().getSimpleName() + ": " + cause.getMessage(), cause);
        }
    }
}
