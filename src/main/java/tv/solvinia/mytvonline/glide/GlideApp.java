package tv.solvinia.mytvonline.glide;

import android.content.Context;

import com.bumptech.glide.Glide;

/**
 * Entry point for requests that return {@link GlideRequests}.
 */
@SuppressWarnings({"deprecation", "unused"})
public final class GlideApp {
  /**
   * @see Glide#with(Context)
   */
  public static GlideRequests with(Context context) {
    // The cast holds only while Glide is set up to create GlideRequests as its request managers.
    return (GlideRequests) Glide.with(context);
  }
}
