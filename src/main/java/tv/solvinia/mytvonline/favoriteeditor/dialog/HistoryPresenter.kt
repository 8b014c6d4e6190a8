/*
 * Creates a HistoryItemView for each row and binds a history string to its text.
 */
package tv.solvinia.mytvonline.favoriteeditor.dialog

import android.view.ViewGroup
import androidx.leanback.widget.Presenter
import tv.solvinia.mytvonline.favoriteeditor.BasePresenter

class HistoryPresenter : BasePresenter() {
    override fun onCreateViewHolder(parent: ViewGroup): Presenter.ViewHolder {
        val view = HistoryItemView(parent.context)
        return Presenter.ViewHolder(view)
    }

    override fun onBindViewHolder(
            viewHolder: Presenter.ViewHolder, item: Any
    ) {
        super.onBindViewHolder(viewHolder, item)
        with(viewHolder.view as HistoryItemView) {
            textView.text = item as String
            // Resets alpha and horizontal offset so that a reused view always shows fully opaque
            // and unshifted, whatever values it last held.
            alpha = 1.0f
            translationX = 0.0f
        }
    }
}
