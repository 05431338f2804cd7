/*
 * Inflates the editor bottom bar layout into this view and gives access to its five buttons by
 * enum key instead of by view id. The init block looks up each button once and registers it in an
 * EnumMap. setListener, setVisibility and getButton all read from that map.
 */
package de.brilaro.cewe.applib.core.ui.views.editor

import android.content.Context
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import de.brilaro.cewe.applib.core.R
import java.util.EnumMap

class EditorBottombar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    enum class ButtonShorthand {
        DONE,
        CANCEL,
        ROTATE,
        SWAP,
        SHOWHIDE
    }

    private lateinit var mDone: ImageButtonWithText
    private lateinit var mCancel: ImageButtonWithText
    private lateinit var mRotate: ImageButtonWithText
    private lateinit var mSwap: ImageButtonWithText
    private lateinit var mShowHide: ImageButtonWithText
    /**
     * Filled only in init, where each of the five enum constants gets an entry.
     */
    private val mMapViews: EnumMap<ButtonShorthand, ImageButtonWithText> =
        EnumMap(ButtonShorthand::class.java)


    init {

        // Attaching the layout to this view is what lets the findViewById calls below find the
        // buttons.
        inflate(context, R.layout.editor_bottombar, this)

        mDone = findViewById(R.id.case_editor_button_done)

        mCancel = findViewById(R.id.case_editor_button_cancel)

        mRotate = findViewById(R.id.case_editor_button_rotate)

        mSwap = findViewById(R.id.case_editor_button_swap)

        mShowHide = findViewById(R.id.case_editor_button_showhide_overlay)

        mMapViews[ButtonShorthand.DONE] = mDone
        mMapViews[ButtonShorthand.CANCEL] = mCancel
        mMapViews[ButtonShorthand.ROTATE] = mRotate
        mMapViews[ButtonShorthand.SWAP] = mSwap
        mMapViews[ButtonShorthand.SHOWHIDE] = mShowHide
    }

    fun setListener(button: ButtonShorthand, listener: OnClickListener) {
        // If a key has no entry, the ?. call does nothing.
        mMapViews[button]?.setOnClickListener(listener)
    }

    fun setVisibility(button: ButtonShorthand, visibility: Int) {
        // Takes a View visibility constant such as VISIBLE, INVISIBLE or GONE.
        mMapViews[button]?.visibility = visibility
    }

    fun getButton(button: ButtonShorthand): ImageButtonWithText {
        // The !! throws if a key has no entry; since init maps all five constants, this returns a
        // button for any key.
        return mMapViews[button]!!
    }
}
