/*
 * A focusable row for one history entry that inflates its own layout, which holds a text view and
 * a delete area. Gaining focus marks the row selected and shows the delete area, while losing
 * focus hides it again; clicks do nothing.
 */
package tv.solvinia.mytvonline.favoriteeditor.dialog

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import tv.solvinia.mytvonline.favoriteeditor.BaseGridItemView
import tv.solvinia.mytvonline.real.R

class HistoryItemView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : BaseGridItemView(context, attrs, defStyleAttr) {
    val textView: TextView by lazy {
        findViewById<TextView>(R.id.text_view)
    }
    val deleteContainer: View by lazy {
        findViewById<View>(R.id.container_delete)
    }

    init {
        isFocusable = true
        isFocusableInTouchMode = true
        background = resources.getDrawable(R.drawable.selector_dialog_list_fav_edit_history, null)
        // Lets child views draw outside the row's bounds.
        clipChildren = false

        LayoutInflater.from(context).inflate(R.layout.layout_history_item_view, this, true)
    }

    override fun onFocusChanged(view: View, hasFocus: Boolean) {
        view.isSelected = hasFocus
        // INVISIBLE rather than GONE keeps the delete area's space reserved, so the row's layout
        // does not shift as focus moves.
        deleteContainer.visibility = if (hasFocus) View.VISIBLE else View.INVISIBLE
    }

    override fun onClick(view: View) = Unit
}
