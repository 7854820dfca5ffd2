/*
 * Builds a horizontal bar in code from a back button, a title that takes all leftover width, and
 * an action button labelled for logout. Callers then set the title, the back handler and the
 * action listener, and a null listener hides the action button.
 */
package ru.zenrenix.taxophone.view.view.main_menu

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.domain.top_bar.TopBarActions

/** Title, a back button and one action button. */
class TopBarView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    fun interface OnActionClickListener {
        fun onActionClick()
    }

    val backButton = Button(context).apply { setText(R.string.top_bar_back) }
    val titleView = TextView(context)
    /**
     * Stays visible from construction until setAction is given a null listener.
     */
    val actionButton = Button(context).apply { setText(R.string.top_bar_logout) }

    init {
        addView(backButton)
        addView(titleView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(actionButton)
    }

    fun setTitle(title: String) {
        titleView.text = title
    }

    fun setBackAction(actions: TopBarActions?) {
        // With null actions the button stays clickable but does nothing.
        backButton.setOnClickListener { actions?.onBackClick() }
    }

    fun setAction(listener: OnActionClickListener?) {
        actionButton.visibility = if (listener == null) View.GONE else View.VISIBLE
        actionButton.setOnClickListener { listener?.onActionClick() }
    }
}
