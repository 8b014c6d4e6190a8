/*
 * Runs RenderScript's Gaussian blur and writes the result back into the bitmap it was given. The
 * RenderScript context and the blur script are created lazily in blur and freed by destroy. A blur
 * after destroy builds them again. One output allocation is reused across calls while the bitmap
 * size stays the same.
 */
package tv.solvinia.mytvonline.common.view.blur;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

/**
 * Blurs with RenderScript's intrinsic Gaussian blur, in place.
 */
public class SupportRenderScriptBlur implements BlurAlgorithm {
    /** The largest radius the intrinsic blur takes. */
    private static final float MAX_RADIUS = 25f;

    private final Context mContext;
    private RenderScript mRenderScript;
    private ScriptIntrinsicBlur mBlurScript;
    private Allocation mOutAllocation;
    /**
     * -1 means no output allocation has been sized yet. Together with the null check, any size
     * change makes a new one.
     */
    private int mLastWidth = -1;
    private int mLastHeight = -1;

    public SupportRenderScriptBlur(Context context) {
        mContext = context;
    }

    @Override
    public Bitmap.Config getSupportedBitmapConfig() {
        return Bitmap.Config.ARGB_8888;
    }

    @Override
    public Bitmap blur(Bitmap bitmap, float radius) {
        // Made on the first blur, and again after destroy(), which runs when the view is detached.
        if (mRenderScript == null) {
            mRenderScript = RenderScript.create(mContext);
            mBlurScript = ScriptIntrinsicBlur.create(mRenderScript, Element.U8_4(mRenderScript));
        }
        // Made per call from the bitmap and destroyed once the result is copied back.
        Allocation inAllocation = Allocation.createFromBitmap(mRenderScript, bitmap);
        if (mOutAllocation == null || bitmap.getWidth() != mLastWidth || bitmap.getHeight() != mLastHeight) {
            if (mOutAllocation != null) {
                mOutAllocation.destroy();
            }
            mOutAllocation = Allocation.createTyped(mRenderScript, inAllocation.getType());
            mLastWidth = bitmap.getWidth();
            mLastHeight = bitmap.getHeight();
        }
        // Clamped to 0.1..25: a radius of 40 becomes 25, and 0 becomes 0.1.
        mBlurScript.setRadius(Math.min(Math.max(radius, 0.1f), MAX_RADIUS));
        mBlurScript.setInput(inAllocation);
        mBlurScript.forEach(mOutAllocation);
        // The result overwrites the caller's bitmap, which is then returned as is.
        mOutAllocation.copyTo(bitmap);
        inAllocation.destroy();
        return bitmap;
    }

    @Override
    public boolean canModifyBitmap() {
        return true;
    }

    @Override
    public void destroy() {
        if (mRenderScript == null) {
            return;
        }
        mBlurScript.destroy();
        if (mOutAllocation != null) {
            mOutAllocation.destroy();
        }
        mRenderScript.destroy();
        // With the context null, the next blur rebuilds both the context and the script. destroy
        // also returns early when nothing was created.
        mRenderScript = null;
        mOutAllocation = null;
    }
}
