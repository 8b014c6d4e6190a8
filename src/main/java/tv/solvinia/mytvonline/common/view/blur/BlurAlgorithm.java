package tv.solvinia.mytvonline.common.view.blur;

import android.graphics.Bitmap;

/**
 * Strategy for blurring a bitmap; NoOpBlurAlgorithm is the pass-through implementation.
 */
public interface BlurAlgorithm {

	Bitmap.Config getSupportedBitmapConfig();

	/**
	 * @param original
	 *            The bitmap to blur.
	 * @param radius
	 *            Radius to apply.
	 * @return Original bitmap blurred (might just be original).
	 */
	Bitmap blur(Bitmap original, float radius);

	boolean canModifyBitmap();

	void destroy();
}
