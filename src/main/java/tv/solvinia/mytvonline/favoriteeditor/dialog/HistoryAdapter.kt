/*
 * A grid adapter whose only change is to supply a HistoryPresenter that renders each item.
 */
package tv.solvinia.mytvonline.favoriteeditor.dialog

import androidx.leanback.widget.Presenter
import tv.solvinia.mytvonline.favoriteeditor.BaseAdapter

class HistoryAdapter : BaseAdapter() {
    override fun newPresenter(): Presenter = HistoryPresenter()
}
