/*
 * A reusable option row that inflates its own icon, title and value layout into itself and fills
 * all three through initViews.
 */
package tv.solvinia.mytvonline.register

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import tv.solvinia.mytvonline.real.R

class NewEditServerOptionItem @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {

    /**
     * Child views are looked up lazily on first access, which comes after the init block has
     * already inflated the layout.
     */
    val iconImageView: ImageView by lazy {
        findViewById(R.id.icon)
    }

    val titleTextView: TextView by lazy {
        findViewById(R.id.title)
    }

    val valueTextView: TextView by lazy {
        findViewById(R.id.value)
    }

    /**
     * Attaching to this frame makes the layout's views children of this item, so the findViewById
     * calls above can find them.
     */
    init {
        LayoutInflater.from(context).inflate(
            R.layout.layout_new_edit_portal_item,
            this,
            true
        )
    }

    fun initViews(
        drawable: Drawable,
        title: String,
        value: String,
    ) {
        iconImageView.setImageDrawable(drawable)
        titleTextView.text = title
        valueTextView.text = value
    }
}
