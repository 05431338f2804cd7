/*
 * Wraps a Material text input layout around its EditText child and forwards field settings to that
 * child. When addView receives the EditText, it stores it in deferredEditText and adds a focus
 * listener that reports when input is done. Most setters run their work on the stored EditText
 * through deferredEditText. Input filters are managed by type, so setting one replaces any earlier
 * filter of the same kind. Saved state bundles the EditText's state with the layout's own state.
 */
package de.brilaro.cewe.applib.core.ui.form

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.text.InputFilter
import android.text.Spanned
import android.text.TextUtils
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView

import com.google.android.material.textfield.TextInputLayout

import de.brilaro.android.core.utils.UtilsAndroid
import de.brilaro.cewe.applib.core.R
import de.brilaro.cewe.applib.core.ui.task.editor.menubars.UtilEmojiCleaner
import de.brilaro.core.concurrent.TriggerValue

class TextInputWithHint : TextInputLayout, IErrorSettable {
    /**
     * Filled by addView once the EditText child arrives; setters attach their work to it with
     * then.
     */
    private val deferredEditText = TriggerValue<EditText>()
    /**
     * When false, clearing the error also disables the error area, so its reserved space
     * collapses.
     */
    private var preserveErrorSpacing = false
    var inputDoneListener: OnInputDoneListener? = null

    interface OnInputDoneListener {
        fun onInputDone(v: View)
    }

    constructor(context: Context) : this(context, null, 0)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        val attributeArray = context.obtainStyledAttributes(attrs,
            R.styleable.TextInputWithHint,
            0,
            0)
        try {
            // Goes through deferredEditText because no EditText child has been added while the
            // constructor runs.
            this.setDisallowEmoji(attributeArray.getBoolean(R.styleable.TextInputWithHint_disallowEmoji, false))
            preserveErrorSpacing = attributeArray.getBoolean(R.styleable.TextInputWithHint_preserveErrorSpacing, false)
        } finally {
            attributeArray.recycle()
        }
    }

    override fun addView(child: View, index: Int, params: ViewGroup.LayoutParams) {
        if (child is EditText) {
            // Losing focus counts as finishing input; this replaces any focus listener set on the
            // child earlier.
            child.setOnFocusChangeListener { _, hasFocus ->
                if (!hasFocus) {
                    inputDoneListener?.onInputDone(this)
                }
            }
            deferredEditText set child
        }

        super.addView(child, index, params)
    }

    override fun setError(errorText: CharSequence?) {
        // Skips the call when the error text is unchanged.
        if (error != errorText) {
            // With preserveErrorSpacing false, setError(null) disables the error area; with it
            // true, the empty error line keeps its height.
            if (!preserveErrorSpacing && errorText == null) {
                isErrorEnabled = false
            }

            super.setError(errorText)
        }
    }

    /**
     * Convenience func
     */
    fun setOnEditorActionListener(l: TextView.OnEditorActionListener?) = deferredEditText then {
        it.setOnEditorActionListener(l)
    }

    fun setLongpressEnabled(enabled: Boolean) = deferredEditText then {
        it.isLongClickable = enabled
    }

    fun setText(value: CharSequence?) = deferredEditText then {
        // suppress the hint animation while the text is set programmatically
        val hintAnimationEnabled = isHintAnimationEnabled
        isHintAnimationEnabled = false
        it.setText(value)
        // Restores the caller's setting so that later user edits animate as before.
        isHintAnimationEnabled = hintAnimationEnabled
    }

    fun getText(): String {
        // Returns an empty string when no EditText is attached.
        return editText?.text?.toString() ?: ""
    }

    fun addTextChangedListener(textWatcher: TextWatcher?) = deferredEditText then {
        it.addTextChangedListener(textWatcher)
    }

    private inline fun <reified T> setTypedFilter(inputFilter: T?) where T : InputFilter? = deferredEditText then {

        // remove all filters of the given type
        it.filters = it.filters.filter { it !is T }.plus(listOfNotNull(inputFilter)).toTypedArray()
    }


    fun setDisallowEmoji(disallow: Boolean) = setTypedFilter<EmojiFilter>(if (disallow) EmojiFilter() else null)

    /**
     * A negative length such as -1 removes the limit, while 0 blocks all input.
     */
    fun setMaxTextLength(length: Int) = setTypedFilter<InputFilter.LengthFilter>(if (length >= 0) InputFilter.LengthFilter(length) else null)

    fun setInputType(value: Int) = deferredEditText then {
        it.inputType = value
    }

    fun setImeOptions(value: Int) = deferredEditText then {
        it.imeOptions = value
    }

    fun setFocusNext(nextView: View) = deferredEditText then {
        // Replaces any editor action listener set before, including one from
        // setOnEditorActionListener.
        it.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                val rs = when (actionId) {
                    EditorInfo.IME_ACTION_NEXT -> {
                        nextView.requestFocus()
                        true
                    }
                    else -> false
                }
                return rs
            }
        })
    }

    fun setFocusDone() = deferredEditText then {
        it.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                // Every editor action closes the keyboard and is consumed, whatever its actionId.
                UtilsAndroid.closeKeyboard(context, v.windowToken)
                return true
            }
        })
    }

    fun setSingleLine(singleLine: Boolean) = deferredEditText then { it.isSingleLine = singleLine }
    override fun setMinWidth(value: Int) = deferredEditText then { it.minWidth = value }

    fun setEllipsize(value: TextUtils.TruncateAt?) = deferredEditText then { it.ellipsize = value }

    override fun onSaveInstanceState(): Parcelable? {
        val extras = Bundle()
        // The keys "editText" and "super" must match the ones read in onRestoreInstanceState.
        extras.putParcelable("editText", editText?.onSaveInstanceState())
        extras.putParcelable("super", super.onSaveInstanceState())
        return extras
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        // check throws IllegalStateException if the state is not the Bundle built by
        // onSaveInstanceState.
        check(state is Bundle)
        editText?.onRestoreInstanceState(state.getParcelable("editText"))
        super.onRestoreInstanceState(state.getParcelable("super"))
    }

    private class EmojiFilter : InputFilter {

        override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
            val sourceText = source.subSequence(start, end).toString()
            val cleanedText = UtilEmojiCleaner.withoutEmojis(sourceText)

            // Null keeps the input as typed; otherwise the cleaned text is inserted instead, so
            // pasting "hi" followed by an emoji inserts "hi".
            return if (sourceText == cleanedText) null else cleanedText
        }
    }
}
