/*
 * A RelativeLayout that inflates R.layout.retry_view into itself when constructed and exposes that
 * layout's click target, its text and its visibility, so callers can hook a retry action through
 * attachListenerToRetryIcon.
 */
package de.brilaro.cewe.applib.core.ui.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatTextView

import de.brilaro.cewe.applib.core.R

class RetryView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RelativeLayout(context, attrs, defStyleAttr) {
    init {
        val layoutInflater = LayoutInflater.from(getContext())
        layoutInflater.inflate(R.layout.retry_view, this)
    }

    /**
     * The listener goes on the whole LinearLayout with id layout, not only on an icon inside it.
     */
    fun attachListenerToRetryIcon(listener: View.OnClickListener) {
        val retryIcon = findViewById<LinearLayout>(R.id.layout)
        retryIcon.setOnClickListener(listener)
    }

    fun show() {
        visibility = View.VISIBLE
    }

    fun hide() {
        // GONE rather than INVISIBLE, so the view takes no space while hidden.
        visibility = View.GONE
    }

    fun setText(resId: Int) {
        val textView = findViewById<AppCompatTextView>(R.id.moreText)
        textView.setText(resId)
    }
}
