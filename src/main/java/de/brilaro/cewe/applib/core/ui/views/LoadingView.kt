package de.brilaro.cewe.applib.core.ui.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import de.brilaro.cewe.applib.core.R

/**
 * A LoadingView is a basic View which can be used to display a loading state.
 * By calling "show()" and "hide()", it can be managed in runtime.
 */
class LoadingView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

    init {
        // Inflates loading_view directly as children of this layout.
        LayoutInflater.from(context)
            .inflate(R.layout.loading_view, this)
    }

    fun show() {
        visibility = View.VISIBLE
    }

    fun hide() {
        // GONE rather than INVISIBLE, so the view takes no layout space while hidden.
        visibility = View.GONE
    }

}
