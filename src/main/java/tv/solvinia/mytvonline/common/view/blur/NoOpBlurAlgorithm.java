/*
 * Blur implementation that does no work: blur returns the given bitmap unchanged, ARGB_8888 is
 * reported as its config, and destroy releases nothing.
 */
package tv.solvinia.mytvonline.common.view.blur;

import android.graphics.Bitmap;

class NoOpBlurAlgorithm implements BlurAlgorithm {

	@Override
	public Bitmap.Config getSupportedBitmapConfig() {
		return Bitmap.Config.ARGB_8888;
	}

	@Override
	public Bitmap blur(Bitmap original, float radius) {
		return original;
	}

	@Override
	public boolean canModifyBitmap() {
		return true;
	}

	@Override
	public void destroy() {

	}
}
