package de.brilaro.applib_mobilecase.device_selection

import android.content.Context
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText

import de.brilaro.applib_mobilecase.R
import de.brilaro.cewe.applib.core.ui.UIController
import de.brilaro.cewe.applib.core.ui.views.LoadingFrame
import de.brilaro.cewe.applib.core.utils.ViewThreads
import de.brilaro.core.concurrent.TriggerCondition

open class ViewDeviceSelection @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LoadingFrame(context, attrs, defStyleAttr) {
	protected val mTG = ViewThreads(this)
	/**
	 * Work queued with then() waits until signal() at the end of the async init, so it can rely on
	 * the lateinit fields.
	 */
	protected val mLoaded = TriggerCondition(mTG::main)
	protected lateinit var mLayout: View
	protected lateinit var mSuggestions: ViewDeviceSelectionSuggestions
	protected lateinit var mEditText: EditText
	protected lateinit var mApplyButton: View
	var listener: Listener? = null

	init {
		// Inflation runs asynchronously, so the lateinit fields are unset until this runnable
		// reaches signal(); reach them only through mLoaded.
		UIController.asyncViewInitAtRuntime(mTG.threadGroup, this, Runnable {
			mLayout = LayoutInflater.from(context).inflate(R.layout.device_selection_layout, this@ViewDeviceSelection, false)

			//don't use a mask
			setMask(null)
			setUseChildBackgroundAsMask(false)

			mSuggestions = mLayout.findViewById(R.id.device_selection_suggestions)

			//initial suggestions without a query
			mSuggestions.setSuggestionsFromQuery(null)
			mSuggestions.callback = (object : ViewDeviceSelectionSuggestions.Listener {
				override fun onNewSuggestions() {
					// Guarded because mApplyButton is assigned later in this runnable, and an
					// earlier callback would read an uninitialised lateinit.
					mLoaded.then {
						mApplyButton.isEnabled = mSuggestions.selectedSuggestion != null
					}
				}


				override fun onError(t: Throwable) {
					listener?.onError(t)
				}
			})


			mEditText = mLayout.findViewById(R.id.device_selection_edittext)
			mEditText.addTextChangedListener(object : TextWatcher {
				override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

				}


				override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
					mTG.main(Runnable {      //post the query to the view's main thread
						mSuggestions.setSuggestionsFromQuery(mEditText.getText().toString())
					})
				}


				override fun afterTextChanged(s: Editable?) {

				}
			})

			mApplyButton = mLayout.findViewById(R.id.device_selection_apply)
			mApplyButton.setOnClickListener({
				val selected = mSuggestions.selectedSuggestion
				// With no selection the click is ignored, so onApply never receives null.
				if (selected != null) {
					listener?.onApply(selected)
				}
			})

			//signal that the view is now available
			mLoaded.signal()

			//we see this as the view being loaded, so just show it
			switchToView(mLayout, null)
		})


	}

	protected fun setDeviceQuery(query: String) {
		mLoaded.then(Runnable {
			mSuggestions.setSuggestionsFromQuery(query)
		})
	}

	/**
	 * Returns the selected device from the suggestions, or null if the view hasn't been loaded yet.
	 *
	 * @return null or the device marketing name
	 */
	fun getSelectedDevice(): String? {
		// Checked first, because mSuggestions is a lateinit that is unset before loading.
		if (!mLoaded.isSignaled()) {
			return null
		}

		return mSuggestions.selectedSuggestion
	}

	/**
	 * @param deviceInit may be null
	 * @param deviceCurrent may be null
	 */
	fun setInitAndCurrentDevice(deviceInit: String?, deviceCurrent: String?) {
		mLoaded.then(Runnable {
			mSuggestions.setInitAndCurrentDevice(deviceInit, deviceCurrent)
		})
	}

	override fun restoreHierarchyState(container: SparseArray<Parcelable>?) {
		// Deferred because the child views do not exist until loading ends, and restoring earlier
		// would find nothing to restore into.
		mLoaded.then(Runnable {
			super@ViewDeviceSelection.restoreHierarchyState(container)
		})
	}

	interface Listener {
		/**
		 * Called with the selected device when the "Apply" button is clicked.
		 *
		 * @param deviceMarketingName the selected device marketing name
		 */
		fun onApply(deviceMarketingName: String)

		/**
		 * Called when the suggestions report an error.
		 */
		fun onError(t: Throwable)
	}

}
