/*
 * Hosts a ViewDeviceSelection and returns the chosen device marketing name to the caller through
 * the activity result. Callers build the start intent with makeStartIntent, and onCreate forwards
 * its optional extras to the view. The view's apply callback finishes with RESULT_OK and an intent
 * holding the name under INTENT_SELECTED_DEVICE. Toolbar navigation and view errors finish with
 * RESULT_CANCELED and no data. getDeviceFromActivityResult reads that same key, so it is meant for
 * RESULT_OK data.
 */
package de.brilaro.applib_mobilecase.device_selection

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import de.brilaro.android.core.ui.lifecycle.UIToolBar
import de.brilaro.applib_mobilecase.R

open class DeviceSelectionActivity : AppCompatActivity() {
	protected lateinit var selectionView: ViewDeviceSelection
	protected lateinit var toolbar: UIToolBar

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.device_selection_activity)

		toolbar = findViewById(R.id.toolbar)
		selectionView = findViewById(R.id.selection_view)

		setSupportActionBar(toolbar)
		// Toolbar navigation counts as cancelling the selection.
		toolbar.setNavigationOnClickListener(object : View.OnClickListener {
			override fun onClick(v: View) {
				setResult(RESULT_CANCELED)
				finish()
			}
		})

		selectionView.listener = object : ViewDeviceSelection.Listener {
			override fun onApply(deviceMarketingName: String) {
				setResult(RESULT_OK, makeActivityResult(deviceMarketingName))

				finish()
			}


			override fun onError(t: Throwable) {
				setResult(RESULT_CANCELED)
				finish()
			}
		}

		// Missing extras arrive as null, and the view waits until its layout has loaded before
		// applying them.
		selectionView.setInitAndCurrentDevice(
			getIntent().getStringExtra(INTENT_INIT_DEVICE),
			getIntent().getStringExtra(INTENT_SELECTED_DEVICE)
		)
	}

	companion object {
		const val INTENT_INIT_DEVICE = "detected_device"
		/**
		 * The same key carries the incoming current device and the returned choice.
		 */
		const val INTENT_SELECTED_DEVICE = "selected_device"

		protected fun makeActivityResult(selectedDevice: String): Intent {
			val data = Intent()
			data.putExtra(INTENT_SELECTED_DEVICE, selectedDevice)
			return data
		}

		@JvmStatic
		fun getDeviceFromActivityResult(data: Intent): String {
			// The non-null assertion throws when the extra is absent.
			return data.getStringExtra(INTENT_SELECTED_DEVICE)!!
		}

		/**
		 * @param parentContext - must not be null!
		 * @param detectedDevice the real user's device marketing name, if null we will omit setting the value in the intent
		 * @param selectedDevice current selected device marketing name, if null we will omit setting the value in the intent
		 */
		@JvmStatic
		fun makeStartIntent(parentContext: Context, detectedDevice: String?, selectedDevice: String?): Intent {
			val intent = Intent(parentContext.applicationContext, DeviceSelectionActivity::class.java)
			if (detectedDevice != null) {
				intent.putExtra(INTENT_INIT_DEVICE, detectedDevice)
			}
			if (selectedDevice != null) {
				intent.putExtra(INTENT_SELECTED_DEVICE, selectedDevice)
			}
			return intent
		}
	}
}
