/*
 * A FrameLayout in which the user types an order id and sends it on. While the user types, it
 * keeps a dash after the sixth character, and it enables the select button only while the text
 * matches ORDER_ID_PATTERN. The layout is inflated asynchronously, and the inflation callback then
 * builds the ViewHolder, adds the view and signals mBinding. The public setters queue their
 * EditText work with mBinding.then, so they can be called right after construction and run on the
 * main thread once inflation is done. Until then, getcurrentOrderId returns null and
 * getCursorPosition returns 1.
 */
package de.brilaro.cewe.applib.core.ui.task.order_status

import android.content.Context
import android.content.Intent
import android.os.Build
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout

import de.brilaro.android.core.concurrent.main
import de.brilaro.cewe.applib.core.R
import de.brilaro.cewe.applib.core.ui.task.order_status.util.BasicEditTextActionModeCallback
import de.brilaro.cewe.applib.core.ui.task.order_status.util.LastOrderFile
import de.brilaro.cewe.applib.core.ui.task.order_status.util.ORDER_ID_PATTERN
import de.brilaro.cewe.applib.core.utils.DebounceLock
import de.brilaro.cewe.applib.core.utils.asyncInflate
import de.brilaro.core.concurrent.TriggerCondition

class ViewOrderInfoQuery @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private var lastCompleteOrderId: String? = null
    private var presetOrderId: String? = null
    /**
     * Called with the typed id once it is valid; the ViewHolder init sets it to open
     * OrderInfoActivity.
     */
    var queryOrderStatusAction: ((orderId: String) -> Unit)? = null
    /**
     * Null until inflation finishes, which is why the vh!! accesses sit inside mBinding.then or
     * behind an isSignaled check.
     */
    private var vh: ViewHolder? = null

    // Signaled once the layout has been inflated; queued actions then run on the main thread.
    private var mBinding: TriggerCondition =
        TriggerCondition(TriggerCondition.Runner { main.runNow(it) })

    init {
        asyncInflate(R.layout.orderinfoquery) { v ->
            vh = ViewHolder(v)
            addView(v)
            mBinding.signal()
        }
    }

    inner class ViewHolder(val layout: View) {

        private val mQueryLock = DebounceLock()

        init {
            configureEditText()
            // This is the outer view's findViewById, and it runs before the inflated layout is
            // added at addView, so it can only match this view itself.
            findViewById<ViewOrderInfoQuery>(R.id.query_view)
                .apply {
                    queryOrderStatusAction =
                        { orderId ->
                            OrderInfoActivity.start(this@ViewOrderInfoQuery.context, orderId)
                        }
                }
            // Tapping select takes the same path as the keyboard's editor action.
            layout.findViewById<Button>(R.id.select).setOnClickListener { tryDisposeQueryStatusAction() }
            // Sets the button state for the initial text before any edit fires the watcher.
            validateInput()
            layout.findViewById<EditText>(R.id.edit_order_id).requestFocus()
        }

        /**
         * The result is true only if the block given to tryDebounced has run before that call
         * returns, so it reports whether the action was actually invoked.
         */
        fun tryDisposeQueryStatusAction(): Boolean {
            var executed = false
            queryOrderStatusAction?.let {
                if (isValidInput()) {
                    mQueryLock.tryDebounced(500) {
                        it.invoke(getInputOrderId())
                        executed = true
                    }
                }
            }
            return executed
        }

        fun getInputOrderId(): String {
            return layout.findViewById<EditText>(R.id.edit_order_id).text.toString()
        }

        private fun isValidInput(): Boolean {
            return ORDER_ID_PATTERN.matches(getInputOrderId())
        }

        fun validateInput() {
            layout.findViewById<Button>(R.id.select).isEnabled = isValidInput()
        }

        private fun configureEditText() {
            layout.findViewById<EditText>(R.id.edit_order_id).customSelectionActionModeCallback =
                BasicEditTextActionModeCallback()
            // The insertion action-mode callback exists only from API 23 on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                layout.findViewById<EditText>(R.id.edit_order_id).customInsertionActionModeCallback =
                    BasicEditTextActionModeCallback()
            }

            // The returned Boolean tells the editor whether the action was consumed; false leaves
            // the default handling in place.
            layout.findViewById<EditText>(R.id.edit_order_id).setOnEditorActionListener { _, _, _ ->
                tryDisposeQueryStatusAction()
            }
            // Keeps a single dash after the sixth character of the order id while typing.
            layout.findViewById<EditText>(R.id.edit_order_id).addTextChangedListener(object : TextWatcher {
                // Set when a one-character change hits the dash, so the character before it is
                // removed as well.
                var deleteBeforeDash = false
                var mDashHasBeenAutomaticallySet = false
                // Edits made in afterTextChanged re-enter the watcher; these flags stop the nested
                // calls from undoing or repeating the outer step.
                var mDashHasBeenAutomaticallyDeleted = false
                override fun beforeTextChanged(
                    s: CharSequence,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                    if (count == 1 && s[start] == '-') {
                        deleteBeforeDash = true
                    }
                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable) {
                    if (s.contains('-') && !mDashHasBeenAutomaticallySet) {
                        // Removes any dash except one at index 6 of a seven-character text. In
                        // "123456-7" the dash is removed, and the nested call puts it back at
                        // index 6.
                        if (s.length != 7 || s.indexOf('-') != 6) {
                            mDashHasBeenAutomaticallyDeleted = true
                            s.delete(s.indexOf('-'), s.indexOf('-') + 1)
                            // Clears the flag that the nested beforeTextChanged sets while this
                            // dash is deleted.
                            deleteBeforeDash = false
                            mDashHasBeenAutomaticallyDeleted = false
                        }
                    }

                    if (!s.contains('-')) {
                        if (s.length > 5) {
                            mDashHasBeenAutomaticallySet = true
                            // Six or more characters with no dash: for example, "123456" becomes
                            // "123456-".
                            s.insert(6, "-")
                            mDashHasBeenAutomaticallySet = false
                        }

                        if (deleteBeforeDash && !mDashHasBeenAutomaticallyDeleted) {
                            deleteBeforeDash = false
                            // Backspacing the dash in "123456-" first gives "123456-" again; this
                            // delete and the nested dash removal then leave "12345".
                            s.delete(5, 6)
                        }
                    }
                    validateInput()
                }
            })
        }
    }

    /**
     * A null id leaves the current text unchanged.
     */
    fun setPresetOrderId(orderId: String?) {
        if (orderId == null) {
            return
        }
        mBinding.then {
            vh!!.layout.findViewById<EditText>(R.id.edit_order_id).setText(orderId)
        }
    }

    fun getCursorPosition(): Int {
        return vh?.layout?.findViewById<EditText>(R.id.edit_order_id)?.selectionStart ?: 1
    }
    /**
     * The "handled" extra makes the "value" id open OrderInfoActivity only the first time for the
     * same intent. Otherwise the text falls back to lastOrderId and then to LastOrderFile. Only an
     * id read from the file is fully selected, and that path never starts the activity.
     */
    fun setPresetOrderId(intent: Intent, lastOrderId: String?) {
        val startWithId = intent.getStringExtra("value")
        val intentAlreadyHandled = intent.getBooleanExtra("handled", false)

        var startWithText: String?
        var selectOrderId = false
        var startOrderInfoActivity = true
        if (!intentAlreadyHandled && startWithId != null) {
            intent.putExtra("handled", true)
            startWithText = startWithId
        } else {
            var lastOrderId = lastOrderId
            if (lastOrderId == null) {
                val lastOrderIdFromFile = LastOrderFile.getLastOrderFromFile(context)
                if (lastOrderIdFromFile != null) {
                    selectOrderId = true
                    lastOrderId = lastOrderIdFromFile
                }
            }
            startWithText = lastOrderId
            startOrderInfoActivity = false
        }
        setPresetOrderId(startWithText)
        if (selectOrderId) {
            markOrderIdFull()
        }
        if (startOrderInfoActivity) {
            // Not null here, because this branch needs startWithId != null.
            OrderInfoActivity.start(context, startWithText!!)
        }
    }


    fun markOrderIdFull() {
        mBinding.then {
            vh!!.layout.findViewById<EditText>(R.id.edit_order_id).selectAll()
        }
    }

    /**
     * The non-persistent value wins over the persistent one; if both are null, the text is
     * untouched.
     */
    fun handleSavedInstances(
        persistentlyString: String?,
        nonPersistentlyString: String?
    ) {
        if (nonPersistentlyString == null) {
            if (persistentlyString != null) {
                mBinding.then {
                    vh!!.layout.findViewById<EditText>(R.id.edit_order_id).setText(persistentlyString)
                }
            }
        } else {
            mBinding.then {
                vh!!.layout.findViewById<EditText>(R.id.edit_order_id).setText(nonPersistentlyString)
            }
        }
    }

    fun getLastOrderId(): String? {
        return lastCompleteOrderId
    }

    fun getcurrentOrderId(): String? {
        // Returns null before inflation instead of dereferencing a null vh.
        return if (mBinding.isSignaled) vh!!.layout.findViewById<EditText>(R.id.edit_order_id).editableText.toString() else null
    }


}
