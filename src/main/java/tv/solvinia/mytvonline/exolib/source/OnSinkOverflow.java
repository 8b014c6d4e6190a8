package tv.solvinia.mytvonline.exolib.source;

/**
 * Told when a sink cannot keep up with what is written into it.
 */
public interface OnSinkOverflow {
    void onOverflow();
}
