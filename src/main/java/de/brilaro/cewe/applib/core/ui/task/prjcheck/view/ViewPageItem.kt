/*
 * Shows one page of the project check as a list row. The shared layout is inflated into the frame
 * once. On every bind the adapter then calls clearDescriptions, addDescription for each issue, and
 * the subtitle and bar setters. Each setter looks its child up by id, so nothing is cached between
 * calls.
 */
package de.brilaro.cewe.applib.core.ui.task.prjcheck.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView

import de.brilaro.android.core.ui.UIProperties
import de.brilaro.cewe.applib.core.R

class ViewPageItem
@JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : FrameLayout(context, attrs, defStyleAttr) {

    // Inflating with this as the root attaches the layout to the frame and returns the frame
    // itself, so content is this view.
    val content: View = LayoutInflater.from(context).inflate(R.layout.project_check_page_item, this)

    init {
        setBackgroundResource(R.drawable.list_item_background)
    }

    fun clearDescriptions() {
        content.findViewById<LinearLayout>(R.id.page_item_descriptions_layout).removeAllViews()
    }

    fun addDescription(description: CharSequence?) {
        val descriptionView = AppCompatTextView(context)
        descriptionView.setTextAppearance(context, R.style.TextAppearance_ListItem_Primary)
        descriptionView.text = description
        // A bottom padding of 6dp, converted to pixels, separates consecutive descriptions.
        descriptionView.setPadding(0,0,0, UIProperties.dipToPix(6f))
        content.findViewById<LinearLayout>(R.id.page_item_descriptions_layout).addView(descriptionView,
                FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
    }

    fun setSubtitle(subtitle: CharSequence?) {
        val subtitleText = content.findViewById<TextView>(R.id.page_item_subtitle)
        subtitleText.text = subtitle
    }

    fun setSubtitleVisible(visible: Boolean) {
        val subtitleText = content.findViewById<TextView>(R.id.page_item_subtitle)
        subtitleText.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setBarVisible(visible: Boolean) {
        // INVISIBLE keeps the bar's space, so the row does not shift when the bar is hidden,
        // unlike the subtitle, which collapses with GONE.
        content.findViewById<View>(R.id.page_item_bar).visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }
}
