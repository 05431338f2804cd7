package de.brilaro.applib_mobilecase;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import de.brilaro.device_db.Device;

/**
 * Finds out which phone the app runs on, to offer cases for it first.
 */
public class DeviceDetector {
	private static DeviceDetector sInstance;

	private final Context mContext;

	private DeviceDetector(Context context) {
		mContext = context.getApplicationContext();
	}

	public static synchronized DeviceDetector getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new DeviceDetector(context);
		}
		return sInstance;
	}

	/**
	 * The running device, named as the system shows it to the user (its device name setting, else
	 * the model); null where the system tells no model.
	 */
	public Device detectDevice() {
		String model = Build.MODEL;
		if (model == null || model.trim().isEmpty() || Build.UNKNOWN.equals(model)) {
			return null;
		}
		String name = Settings.Global.getString(mContext.getContentResolver(), Settings.Global.DEVICE_NAME);
		if (name == null || name.trim().isEmpty()) {
			name = model;
		}
		return new Device(Build.MANUFACTURER, model, name.trim());
	}
}
