/*
 * Shows a caller-supplied view inside a rounded bubble popup placed at an anchor view, and dims
 * the window behind it. The bubble layout is built once, on first use, and reused for every
 * showing, with setContent swapping its child. mPopupWindow is non-null only from show until the
 * popup's dismiss listener runs. That field is what blocks a second show and what toggle and
 * isVisible check. The toggle listener receives true right after showing and false when the popup
 * is dismissed.
 */
package de.brilaro.cewe.applib.core.ui.views

import android.content.Context
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.PopupWindow
import com.daasuu.bl.ArrowDirection
import com.daasuu.bl.BubbleLayout
import de.brilaro.android.core.ui.UIProperties
import de.brilaro.android.core.utils.UtilPopup

open class BubblePopupWindow(val context: Context) {
    private var mHasContent: Boolean = false;

    private var mPopupWindow: PopupWindow? = null
    /**
     * Built lazily on first access, with 10 dip corners and the arrow on the bottom edge.
     */
    private val mBubbleLayout: BubbleLayout by lazy {
        val x = BubbleLayout(context)
        x.setCornersRadius(UIProperties.dipToSubPix(10.0f))
        x.arrowDirection = ArrowDirection.BOTTOM
        x
    }

    private var mOnToggleListener: OnToggleListener? = null

    fun hasContent() = mHasContent

    fun setContent(content: View) {
        // Removes any earlier content without requesting a layout. hasContent is never reset to
        // false once content has been set.
        mBubbleLayout.removeAllViewsInLayout()
        mBubbleLayout.addView(content)
        mHasContent = true
    }


    fun setContentOnClickListener(dismissWhenClicked: Boolean, listener: View.OnClickListener?) {
        // Replaces any earlier click listener. The popup is dismissed before the caller's listener
        // runs.
        mBubbleLayout.setOnClickListener {
            if (dismissWhenClicked) {
                mPopupWindow?.dismiss()
            }
            listener?.onClick(it)
        }
    }


    /**
     * Decides by isVisible, so a popup that exists but is not showing is shown again.
     */
    fun toggle(anchor: View) {
        if (isVisible()) {
            dismiss()
        } else {
            show(anchor)
        }

    }

    @JvmOverloads
    fun show(anchor: View, widthWeight: Float = 0.0f) {


        // Shifts the popup left by the arrow position plus half the arrow width, so the arrow's
        // centre lines up with the anchor. For example, position 20 and width 16 give an offset of
        // -28. The value is computed even when the early return below follows.
        var offsetX = -(mBubbleLayout.arrowPosition + mBubbleLayout.arrowWidth / 2)

        // Already shown: no second popup is created, and the listener is not notified again.
        if (mPopupWindow != null) {
            return
        }

        val popupOptions = UtilPopup.PopupOptions()
        popupOptions.offsetX = offsetX.toInt()
        popupOptions.offsetY = 0
        popupOptions.screenWeight[0] = widthWeight
        val popup: PopupWindow = UtilPopup.showCancelablePopup(
            anchor,
            Gravity.TOP or Gravity.CENTER_HORIZONTAL,
            mBubbleLayout,
            Gravity.BOTTOM or Gravity.START,
            popupOptions
        )
        mPopupWindow = popup
        mOnToggleListener?.onToggled(true)

        // From M on, the root view of the content is the popup window's top-level view, and its
        // layout params are the window's parameters.
        var container = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            popup.contentView.rootView
        } else {
            popup.contentView
        }

        // Before M, with a background set, the content is wrapped once more, and that parent holds
        // the window params.
        if (popup.background != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            container = container.parent as View
        }

        // dim the window behind the popup
        val wm = popup.contentView.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // The cast requires the container to be a window's top-level view.
        val p = container.layoutParams as WindowManager.LayoutParams

        p.flags = p.flags or 0x40000000
        p.flags = p.flags or WindowManager.LayoutParams.FLAG_DIM_BEHIND
        p.dimAmount = 0.5f
        // Pushes the changed flags and dim amount to the window that is already showing.
        wm.updateViewLayout(container, p)

        // Clearing mPopupWindow here lets the next show create a new popup and makes isVisible
        // report false.
        popup.setOnDismissListener {
            mOnToggleListener?.onToggled(false)
            mPopupWindow = null
        }
    }

    fun dismiss() {
        mPopupWindow?.dismiss()
    }

    fun isVisible() = mPopupWindow?.isShowing ?: false

    /**
     * Wraps the Kotlin lambda in an OnToggleListener. Only one listener is held, so a later call
     * replaces the earlier one.
     */
    fun setOnToggleListener(onToggleListener: (Boolean) -> Unit) {
        setOnToggleListener(object : OnToggleListener {
            override fun onToggled(isVisible: Boolean) {
                onToggleListener.invoke(isVisible)
            }

        })
    }

    fun setOnToggleListener(onToggleListener: OnToggleListener) {
        mOnToggleListener = onToggleListener
    }

    interface OnToggleListener {
        fun onToggled(isVisible: Boolean)
    }

}
