/*
 * Supplies a Leanback title view built on the shared menu title view, with an adapter that routes
 * Leanback title calls into it and offers no search affordance.
 */
package tv.solvinia.mytvonline.register

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.leanback.widget.TitleViewAdapter
import tv.solvinia.mytvonline.common.view.CommonMenuTitleView

class ConnectionsTitleView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : CommonMenuTitleView(context, attrs, defStyleAttr), TitleViewAdapter.Provider {

    private val mTitleViewAdapter = TitleViewAdapterImpl()

    override fun getTitleViewAdapter(): TitleViewAdapter {
        return mTitleViewAdapter
    }

    inner class TitleViewAdapterImpl : TitleViewAdapter() {

        override fun setTitle(titleText: CharSequence?) {
            // A null title is shown as empty text rather than skipped.
            setTitleText(titleText?.toString() ?: "")
        }

        override fun getSearchAffordanceView(): View? {
            return null
        }

        /**
         * Lets callers attach a click handler to the icon container, or clear it by passing null.
         */
        fun setIconClickListener(listener: View.OnClickListener?) {
            iconBtnContainer.setOnClickListener(listener)
        }
    }
}
