/*
 * Keeps a blurred backdrop in step with a target view. A pre-draw listener on the target's view
 * tree calls updateBlur before each frame. When auto-update is off, a task posted after each size
 * change calls it instead. updateBlur measures this view's offset inside the target, draws the
 * target into a downscaled bitmap and passes it to the BlurAlgorithm. draw then paints that bitmap
 * scaled back up, before the children. The mCapturing flag, set around the capture, keeps both the
 * listener and draw from re-entering while the target draws itself. onAttachedToWindow adds the
 * listener only when a target is already set, so setupWith should come before attach.
 */
package tv.solvinia.mytvonline.common.view.blur;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * Shows a blurred copy of a target view behind its own children. The target is drawn at a reduced
 * size into a bitmap, which the blur algorithm blurs and which is then drawn scaled back up.
 */
public class BlurView extends FrameLayout {
    /**
     * Each side of the capture bitmap is the view's side divided by this and rounded up: a
     * 1920x1080 view gives a 240x135 bitmap.
     */
    private static final float SCALE_FACTOR = 8f;

    private ViewGroup mTarget;
    private Drawable mFrameClearDrawable;
    /**
     * Used until setBlurAlgorithm replaces it; destroyed on every detach, whichever algorithm is
     * set.
     */
    private BlurAlgorithm mBlurAlgorithm = new NoOpBlurAlgorithm();
    private float mBlurRadius = 16f;
    private boolean mAutoUpdate = true;
    /**
     * When true, the offset below is reused between updates and is measured again only after
     * setupWith or a size change.
     */
    private boolean mFixedTransformationMatrix;
    private boolean mOffsetKnown;
    /**
     * Offset of this view from the target on screen, in full-size pixels.
     */
    private int mOffsetX;
    private int mOffsetY;

    private Bitmap mBlurredBitmap;
    /**
     * True only while the target draws into the capture canvas.
     */
    private boolean mCapturing;
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    /**
     * Returning true lets the frame go ahead; the capture is skipped while one is already running.
     */
    private final ViewTreeObserver.OnPreDrawListener mPreDrawListener = () -> {
        if (!mCapturing) {
            updateBlur();
        }
        return true;
    };

    public BlurView(Context context) {
        super(context);
        // FrameLayout skips draw by default, and without draw being called the blurred bitmap
        // would never be painted.
        setWillNotDraw(false);
    }

    public BlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    /**
     * The view whose content is blurred; usually a parent of this view.
     */
    public BlurView setupWith(ViewGroup target) {
        mTarget = target;
        mOffsetKnown = false;
        return this;
    }

    /**
     * Drawn under the target's content, for the areas it leaves transparent.
     */
    public BlurView setFrameClearDrawable(Drawable drawable) {
        mFrameClearDrawable = drawable;
        return this;
    }

    public BlurView setBlurAlgorithm(BlurAlgorithm algorithm) {
        mBlurAlgorithm = algorithm;
        return this;
    }

    public BlurView setBlurRadius(float radius) {
        mBlurRadius = radius;
        return this;
    }

    /**
     * On: the blur follows every frame of the target. Off: it is made once, when laid out.
     */
    public BlurView setBlurAutoUpdate(boolean enabled) {
        mAutoUpdate = enabled;
        // Removing before adding keeps the listener from being registered twice. When not attached
        // or without a target, onAttachedToWindow adds it later.
        if (isAttachedToWindow() && mTarget != null) {
            mTarget.getViewTreeObserver().removeOnPreDrawListener(mPreDrawListener);
            if (enabled) {
                mTarget.getViewTreeObserver().addOnPreDrawListener(mPreDrawListener);
            }
        }
        return this;
    }

    /**
     * On: this view does not move against the target, so its offset is measured once.
     */
    public BlurView setHasFixedTransformationMatrix(boolean fixed) {
        mFixedTransformationMatrix = fixed;
        return this;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mAutoUpdate && mTarget != null) {
            mTarget.getViewTreeObserver().addOnPreDrawListener(mPreDrawListener);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mTarget != null) {
            mTarget.getViewTreeObserver().removeOnPreDrawListener(mPreDrawListener);
        }
        // Frees the algorithm's resources; the algorithm object itself stays set for the next
        // attach.
        mBlurAlgorithm.destroy();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mOffsetKnown = false;
        // Without the pre-draw listener nothing else refreshes the blur after a resize. Posting
        // runs the update after the current layout pass, then requests a redraw.
        if (!mAutoUpdate) {
            post(() -> {
                updateBlur();
                invalidate();
            });
        }
    }

    private void updateBlur() {
        int width = getWidth();
        int height = getHeight();
        // Nothing to capture before layout or without a target; any earlier bitmap keeps being
        // drawn.
        if (mTarget == null || width == 0 || height == 0) {
            return;
        }
        int scaledWidth = (int) Math.ceil(width / SCALE_FACTOR);
        int scaledHeight = (int) Math.ceil(height / SCALE_FACTOR);
        // Reuses the bitmap while its size matches and the algorithm may write into it; otherwise
        // a new one is made in the algorithm's config on each update.
        if (mBlurredBitmap == null || mBlurredBitmap.getWidth() != scaledWidth
                || mBlurredBitmap.getHeight() != scaledHeight || !mBlurAlgorithm.canModifyBitmap()) {
            mBlurredBitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, mBlurAlgorithm.getSupportedBitmapConfig());
        }

        // Example: this view at (100, 200) on screen and the target at (0, 50) give an offset of
        // (100, 150).
        if (!mOffsetKnown || !mFixedTransformationMatrix) {
            int[] targetLocation = new int[2];
            int[] location = new int[2];
            mTarget.getLocationOnScreen(targetLocation);
            getLocationOnScreen(location);
            mOffsetX = location[0] - targetLocation[0];
            mOffsetY = location[1] - targetLocation[1];
            mOffsetKnown = true;
        }

        Canvas canvas = new Canvas(mBlurredBitmap);
        // Wipes the previous frame, since the target may leave areas transparent.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvas.save();
        // The translation is applied after the scale, so it is in full-size units and the target's
        // point at the offset lands on the bitmap's origin.
        canvas.scale(1f / SCALE_FACTOR, 1f / SCALE_FACTOR);
        canvas.translate(-mOffsetX, -mOffsetY);
        if (mFrameClearDrawable != null) {
            mFrameClearDrawable.setBounds(0, 0, mTarget.getWidth(), mTarget.getHeight());
            mFrameClearDrawable.draw(canvas);
        }
        // The flag makes this view's own draw, reached while the target draws its children, return
        // at once. The finally block clears it even if the target's draw throws.
        mCapturing = true;
        try {
            mTarget.draw(canvas);
        } finally {
            mCapturing = false;
        }
        canvas.restore();

        // The algorithm may return a different bitmap; that one is kept for draw and the next
        // update.
        mBlurredBitmap = mBlurAlgorithm.blur(mBlurredBitmap, mBlurRadius);
    }

    @Override
    public void draw(Canvas canvas) {
        // The target is being drawn into the blur bitmap: leave this view out of its own copy.
        if (mCapturing) {
            return;
        }
        if (mBlurredBitmap != null) {
            canvas.save();
            // Undoes the capture's downscale; the paint's bitmap filtering smooths the enlarged
            // pixels.
            canvas.scale(SCALE_FACTOR, SCALE_FACTOR);
            canvas.drawBitmap(mBlurredBitmap, 0, 0, mPaint);
            canvas.restore();
        }
        super.draw(canvas);
    }
}
