/*
 * A FrameLayout that shows a fixed grid of tappable device-name suggestions taken from a WCI
 * instance. Styled attributes set the count, column number and maximum width, and the constructor
 * builds every row and suggestion view once through initLayout. setSuggestionsFromQuery fetches
 * names inside viewThreads.switchThread and UtilDSError.handle, then setSuggestions fills the
 * existing views on the main thread. Tapping a view marks it as the only selected one and records
 * its text. The optional Listener is told about new suggestions, taps and errors.
 */
package de.brilaro.applib_mobilecase.device_selection

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import de.brilaro.applib_mobilecase.R
import de.brilaro.applib_mobilecase.WCIFactory
import de.brilaro.cewe.applib.core.utils.Compat
import de.brilaro.cewe.applib.core.utils.viewThreads
import de.brilaro.cewe.wci.WCI
import de.brilaro.core.concurrent.Interrupt
import de.brilaro.core.lang.InterruptedRuntimeException
import de.brilaro.dsError.UtilDSError

import java.util.concurrent.Callable

open class ViewDeviceSelectionSuggestions @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
        FrameLayout(context, attrs, defStyle) {

    protected lateinit var wci: WCI

    protected var numSuggestions = 0

    protected var numColumns = 0

    protected var suggestionMaxWidth = 0

    protected lateinit var layout: LinearLayout
    protected lateinit var layoutRows: Array<LinearLayout>

    protected lateinit var suggestionViews: Array<View>
    protected var suggestionsPerRow = 0

    protected var mSelectedDevice: String? = null

    protected var mInitDevice: String? = null

    /**
     * Only stores both names; the views pick them up on the next setSuggestions call, where
     * mInitDevice goes first and selection is matched against mSelectedDevice.
     */
    fun setInitAndCurrentDevice(initDevice: String?, currentDevice: String?) {
        mInitDevice = initDevice
        mSelectedDevice = currentDevice
    }

    protected val suggestion_text_id = R.id.device_selection_suggestion_text

    init {
        try {
            wci = WCIFactory.createWCI(context)
            val a = context.obtainStyledAttributes(attrs, R.styleable.ViewDeviceSelectionSuggestions, defStyle, R.style.DefaultDeviceSelectionStyle)
            try {
                numSuggestions = a.getInt(R.styleable.ViewDeviceSelectionSuggestions_numSuggestions, 6)
                numColumns = a.getInt(R.styleable.ViewDeviceSelectionSuggestions_numColumns, 2)
                suggestionMaxWidth = a.getDimensionPixelSize(R.styleable.ViewDeviceSelectionSuggestions_suggestion_max_width, 500)
            } finally {
                a.recycle()
            }
            initLayout()
        } catch (e: InterruptedException) {
            throw InterruptedRuntimeException(e)
        }

    }

    protected fun initLayout() {
        layout = LayoutInflater.from(context).inflate(R.layout.device_selection_suggestions, this, false) as LinearLayout
        addView(layout)
        // Row count is ceiling division of suggestions by columns: 6 suggestions and 2 columns
        // give (6 + 1) / 2 = 3 rows.
        layoutRows = Array<LinearLayout>((numSuggestions + numColumns - 1) / numColumns) {
            val row = LinearLayout(context)
            row.orientation = LinearLayout.HORIZONTAL
            layout.addView(row)
            row
        }
        // Spreads suggestions evenly over the rows: 5 suggestions and 2 columns give 3 rows and
        // ceil(5 / 3) = 2 per row, so the last row holds 1.
        suggestionsPerRow = Math.ceil(numSuggestions * 1.0 / layoutRows.size).toInt()
        val padding = context.resources.getDimensionPixelSize(R.dimen.defaultPadding)
        suggestionViews = Array<View>(numSuggestions) { i ->
            val row = layoutRows[i / suggestionsPerRow]
            val suggestion = LayoutInflater.from(context).inflate(R.layout.device_selection_suggestion, row, false)
            suggestion.id = Compat.generateViewId()
            row.addView(suggestion)

            suggestion.setOnClickListener { v -> onClickSuggestion(v) }

            // Every suggestion except the first in its row gets the default padding as a left gap.
            if (i % suggestionsPerRow != 0) {
                val lp = suggestion.layoutParams as ViewGroup.MarginLayoutParams
                lp.leftMargin = padding
            }
            suggestion
        }

    }

    /**
     * Clears selection on all views first, so at most one stays selected, then notifies the
     * callback and hides the soft keyboard.
     */
    protected fun onClickSuggestion(v: View) {
        for (s in suggestionViews) s.isSelected = false
        v.isSelected = true
        val text = v.findViewById<View>(suggestion_text_id) as TextView
        mSelectedDevice = text.text.toString()
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val listener = callback
        listener?.onNewSuggestions()
        imm.hideSoftInputFromWindow(windowToken, 0)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val parentWidth = View.MeasureSpec.getSize(widthMeasureSpec)
        val paddingWidth = paddingLeft + paddingRight + layout.paddingLeft + layout.paddingRight
        // Available width is split evenly per row and capped: a 1000 px spec with 40 px of padding
        // and 2 per row gives 480 px, below a 500 px cap.
        val suggestionWidth = Math.min((parentWidth - paddingWidth) / suggestionsPerRow, suggestionMaxWidth)
        for (row in layoutRows) {
            row.layoutParams.width = suggestionsPerRow * suggestionWidth
        }
        // Row widths must be set before super.onMeasure, so the children are measured with them.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    protected fun setSuggestions(suggestions: Array<String>, searchEmpty: Boolean) {
        this.viewThreads.main {
            // Counts how far view indexes run ahead of suggestion indexes; it becomes 1 once the
            // initial device takes slot 0.
            var deleteOffset = 0
            for ((index, s) in suggestionViews.withIndex()) {
                if (index >= suggestions.size) {
                    s.visibility = View.INVISIBLE
                    s.isSelected = false
                } else {
                    //If the search is empty, show the initial device first
                    if (index == 0 && searchEmpty && mInitDevice != null) {
                        val text = s.findViewById<View>(suggestion_text_id) as TextView
                        text.text = mInitDevice
                        deleteOffset++
                    } else {
                        //Don't show the initial device a second time
                        if (deleteOffset == 1) {
                            // Skips a repeat of the initial device: with suggestions A, Init, B,
                            // the views show Init, A, B because the offset drops back to 0 at
                            // Init.
                            if (suggestions[index - deleteOffset] == mInitDevice) {
                                deleteOffset--
                            }
                        }
                        val text = s.findViewById<View>(suggestion_text_id) as TextView
                        text.text = suggestions[index - deleteOffset]
                    }
                    s.visibility = View.VISIBLE
                    val text = s.findViewById<View>(suggestion_text_id) as TextView
                    // Restores selection by comparing each shown text with mSelectedDevice.
                    s.isSelected = text.text == mSelectedDevice
                }
            }
        }
    }

    @Synchronized
    fun setSuggestionsFromQuery(query: String?) {
        var query = query
        // Queries under 3 characters count as no query, so "ab" fetches the unfiltered list and
        // lets setSuggestions put the initial device first.
        if (query != null && query.length < 3)
            query = null
        val fQuery = query
        this.viewThreads.switchThread {
            try {
                UtilDSError.handle(context, true, Callable {
                    setSuggestions(wci.getDeviceNames(fQuery), fQuery == null)
                    this@ViewDeviceSelectionSuggestions.viewThreads.main {
                        if (callback != null) {
                            callback!!.onNewSuggestions()
                        }
                    }
                })
            } catch (err: Throwable) {
                // Failures whose trace contains an interrupt are dropped silently; all others
                // reach onError on the main thread.
                if (Interrupt.traceContainsInterrupt(err)) {
                    return@switchThread
                }

                this@ViewDeviceSelectionSuggestions.viewThreads.main {
                    onError(err)
                }
            }
        }
    }

    /**
     * Returns the text of the last selected view while scanning, or null when none is selected.
     */
    val selectedSuggestion: String?
        get() {
            var text: String? = null
            for (v in suggestionViews) {
                if (v.isSelected) {
                    val t = v.findViewById<View>(suggestion_text_id) as TextView
                    text = t.text as String
                }
            }
            return text
        }

    /**
     * When null, new-suggestion and error notifications are simply not delivered.
     */
    var callback: Listener? = null

    protected fun onError(err: Throwable) {
        if (callback != null) {
            callback!!.onError(err)
        }
    }

    interface Listener {
        fun onNewSuggestions()
        fun onError(err: Throwable)
    }

}
