/*
 * A frame layout that inflates its logo layout into itself during construction, then shows the
 * drawable returned by MolUtils.getLogo in the inner image view.
 */
package tv.solvinia.mytvonline.common.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import tv.solvinia.mytvonline.common.util.MolUtils
import tv.solvinia.mytvonline.real.R

class LogoView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    /**
     * The lookup is lazy, so it only runs after init has inflated the layout; the !! throws if
     * that layout has no image_view.
     */
    protected val imageView: ImageView by lazy {
        findViewById<ImageView>(R.id.image_view)!!
    }

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_logo_view, this, true)
        setLogo()
    }

    /**
     * If getLogo returns null, the current image stays as it is; this can be called again to
     * reload the logo.
     */
    fun setLogo() {
        MolUtils.getLogo(context)?.let {
            imageView.setImageDrawable(it)
        }
    }
}
