/*
 * Gathers build, identity, storage, memory and app facts each time collect runs and writes them as
 * five JSON objects to the given collector context. The constructor starts a background task that
 * makes the generated id early, and brilaroId makes it at most once under a lock, so every later
 * collect reuses that value. A value is left out when the SDK level is too low for it, a system
 * service is missing or its lookup throws. Storage figures come from getStatFS, which fills
 * StorageInfo objects that turn themselves into JSON.
 */
package de.brilaro.android.core.app2.collector;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.services.services.ServiceCrashDataCollector;

/**
 * A collector implementation collecting build infos, storage infos, user id infos and more infos
 */
public class CollectorAndroid implements ServiceCrashDataCollector.DataCollector {


	/**
	 * Touches some storage locations and returns a random UUID.
	 * @return a newly generated random id
	 */
	private String getBrilaroUniqueId() {
		// external storage directory
		Environment.getExternalStorageDirectory();
		// internal store of app, always existing
		mApplication.getFilesDir();
		// download cache directory
		Environment.getDownloadCacheDirectory();
		// this is the default used to place images, called dcim
		Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

		return UUID.randomUUID().toString();
	}

	@Override
	public void collect(ServiceCrashDataCollector.CollectorContext collectorContext) {
		int sdkVersion = Build.VERSION.SDK_INT;

		// build.json, contains build specific data and basic device related fields
		JSONObject os = new JSONObject();

		os.put(KEY_BOARD, android.os.Build.BOARD);
		os.put(KEY_BOOTLOADER, android.os.Build.BOOTLOADER);
		os.put(KEY_BRAND, android.os.Build.BRAND);
		os.put(KEY_DEVICE, android.os.Build.DEVICE);
		os.put(KEY_DISPLAY, android.os.Build.DISPLAY);
		os.put(KEY_FINGERPRINT, android.os.Build.FINGERPRINT);
		os.put(KEY_HARDWARE, android.os.Build.HARDWARE);
		os.put(KEY_HOST, android.os.Build.HOST);
		os.put(KEY_ID, android.os.Build.ID);
		os.put(KEY_MANUFACTURER, android.os.Build.MANUFACTURER);
		os.put(KEY_MODEL, android.os.Build.MODEL);
		os.put(KEY_SERIAL, android.os.Build.SERIAL);
		os.put(KEY_PRODUCT, android.os.Build.PRODUCT);
		os.put(KEY_TAGS, android.os.Build.TAGS);
		os.put(KEY_TIME, android.os.Build.TIME);
		os.put(KEY_USER, android.os.Build.USER);

		// version
		os.put(KEY_VERSION_CODENAME, Build.VERSION.CODENAME);
		os.put(KEY_VERSION_INCREMENTAL, Build.VERSION.INCREMENTAL);
		os.put(KEY_VERSION_RELEASE, Build.VERSION.RELEASE);
		os.put(KEY_VERSION_SDK, sdkVersion);

		// newer
		if (sdkVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// getRadioVersion only exists from ICE_CREAM_SANDWICH on; on older devices the key is
			// simply absent.
			os.put(KEY_RADIO_VERSION, Build.getRadioVersion());
		}

		// The three ABI arrays exist only from LOLLIPOP; below it their keys are absent.
		if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {

			os.put(KEY_SUPPORTED_32BIT_ABIS, android.os.Build.SUPPORTED_32_BIT_ABIS);
			os.put(KEY_SUPPORTED_64BIT_ABIS, android.os.Build.SUPPORTED_64_BIT_ABIS);
			os.put(KEY_SUPPORTED_ABIS, android.os.Build.SUPPORTED_ABIS);
		}

		// PREVIEW_SDK_INT, BASE_OS and SECURITY_PATCH are read only from M, where these fields
		// first exist.
		if (sdkVersion >= Build.VERSION_CODES.M) {
			os.put(KEY_VERSION_PREVIEW_SDK_INT, android.os.Build.VERSION.PREVIEW_SDK_INT);
			os.put(KEY_VERSION_BASE_OS, android.os.Build.VERSION.BASE_OS);
			os.put(KEY_VERSION_SECURITY_PATCH, android.os.Build.VERSION.SECURITY_PATCH);


		}

		collectorContext.write("build.json",os);

		// id.json
		JSONObject id = new JSONObject();
		id.put(KEY_SECURED_ID, Settings.Secure.getString(mApplication.getContentResolver(), Settings.Secure.ANDROID_ID));
		// getDeviceId can throw SecurityException when the app lacks the needed permission; then,
		// or when there is no telephony service, deviceId is left out of id.json.
		try {
			TelephonyManager tm = (TelephonyManager) mApplication.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				id.put(KEY_DEVICE_ID, tm.getDeviceId());
			}
		} catch (SecurityException e) {
			// Ignore
		}

		// generated id
		id.put(KEY_BRILARO_ID,brilaroId());
		// The generated id comes from brilaroId, so it is the same in every id.json this instance
		// writes.
		collectorContext.write("id.json",id);

		// storage.json
		JSONObject storage = new JSONObject();

		// The internal data partition and external storage are measured the same way; getStatFS
		// does the byte arithmetic.
		StorageInfo data = getStatFS(Environment.getDataDirectory());
		StorageInfo store = getStatFS(Environment.getExternalStorageDirectory());

		storage.put(KEY_DATA, data.toJson());
		storage.put(KEY_EXTERNAL, store.toJson());

		collectorContext.write("storage.json",storage);

		// memory.json
		JSONObject memory = new JSONObject();

		ActivityManager am = (ActivityManager) mApplication.getSystemService(Context.ACTIVITY_SERVICE);
		// Without an ActivityManager, memory.json still gets the native heap sizes and runtime
		// stats, but none of the class or MemoryInfo keys.
		if (am != null) {

			ActivityManager.MemoryInfo minfo = new ActivityManager.MemoryInfo();
			am.getMemoryInfo(minfo);

			// Dalvik
			memory.put(KEY_CLASS, am.getMemoryClass());
			// getLargeMemoryClass exists from HONEYCOMB_MR2 and totalMem from JELLY_BEAN; below
			// those levels the keys are absent.
			if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				memory.put(KEY_LARGE_CLASS, am.getLargeMemoryClass());
			}
			memory.put(KEY_AVAIL, minfo.availMem);
			memory.put(KEY_LOW, minfo.lowMemory);
			memory.put(KEY_THRESHOLD, minfo.threshold);

			if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN) {
				memory.put(KEY_TOTAL, minfo.totalMem);
			}
		}

		// native heap memory infos
		memory.put(KEY_NATIVE_TOTAL, Debug.getNativeHeapSize());
		memory.put(KEY_NATIVE_FREE, Debug.getNativeHeapFreeSize());
		memory.put(KEY_NATIVE_ALLOC, Debug.getNativeHeapAllocatedSize());

		// runtimeStats is always written, as an empty object below M, where getRuntimeStats does
		// not exist.
		JSONObject runtimestats = new JSONObject();
		// runtime statistics
		if (sdkVersion >= Build.VERSION_CODES.M) {
			for (Map.Entry<String, String> e : Debug.getRuntimeStats().entrySet()) {
				runtimestats.put(e.getKey(), e.getValue());
			}
		}
		memory.put(KEY_RUNTIME_STATS,runtimestats);

		collectorContext.write("memory.json",memory);

		// app.json
		JSONObject app = new JSONObject();

		// application package
		app.put(KEY_PACKAGE_NAME, mApplication.getPackageName());

		// signatures
		try {
			// GET_SIGNATURES makes info.signatures filled in; each certificate becomes one entry
			// of the signatures array.
			PackageInfo info = mApplication.getPackageManager().getPackageInfo(
					mApplication.getPackageName(), PackageManager.GET_SIGNATURES);
			Signature[] signatures = info.signatures;

			JSONArray sig = new JSONArray();
			for (Signature signature : signatures) {
				JSONObject o = new JSONObject();
				MessageDigest md = MessageDigest.getInstance("MD5");
				byte[] res = md.digest(signature.toByteArray());
				// Sign 1 makes the digest a positive number; %032x then pads it to 32 hex digits,
				// because MD5 yields 16 bytes and a leading zero byte would otherwise drop a
				// leading "0".
				BigInteger bi = new BigInteger(1, res);

				// hex string
				o.put(KEY_SIGNATURE, String.format("%032x",bi));

				sig.put(o);
			}

			app.put(KEY_SIGNATURES, sig);

		} catch (PackageManager.NameNotFoundException e) {
			// If the package or MD5 is unavailable, the signatures key is left out but the rest of
			// app.json is still written.
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		// current time of the device and time since boot
		app.put(KEY_CURRENT_TIME, getCurrentTime());
		app.put(KEY_TIME_SINCE_BOOT, SystemClock.elapsedRealtime());
		// version code
		try {
			// A second lookup with flags 0 is enough for versionCode; if it fails, only that key
			// is dropped.
			PackageInfo info = mApplication.getPackageManager().getPackageInfo(mApplication.getPackageName(), 0);

			app.put(KEY_VERSION_CODE, info.versionCode);

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		collectorContext.write("app.json",app);
	}


	/**
	 * Formats the current instant in GMT as year-month-day, a literal T, then
	 * hours:minutes:seconds, with no zone suffix.
	 */
	private String getCurrentTime() {
		// the time zone id is 'GMT', not 'GMT+00:00'
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		// Setting the calendar makes the formatter use GMT rather than the device's default zone;
		// without it the text would show local time.
		df.setCalendar(c);
		return df.format(c.getTime());
	}

	/**
	 * Measures the file system holding dir in bytes, from its block size and block counts.
	 */
	private StorageInfo getStatFS(File dir) {
		StatFs stats = new StatFs(dir.getAbsolutePath());
		StorageInfo info = new StorageInfo();

		// The cast to long comes before multiplying: 4096-byte blocks times 1,000,000 blocks gives
		// 4,096,000,000, which would overflow int.
		info.size = (long)stats.getBlockSize() * stats.getBlockCount();
		// Used space is total blocks minus free blocks; 1,000 blocks with 250 free at 4096 bytes
		// gives 750 × 4096 = 3,072,000 bytes.
		info.used = (long)stats.getBlockSize() * (stats.getBlockCount() - stats.getFreeBlocks());
		info.free = (long)stats.getBlockSize() * stats.getFreeBlocks();
		info.path = dir.getAbsolutePath();

		return info;
	}
	/**
	 * Holder for byte counts and the measured path, filled by getStatFS and read only by toJson.
	 */
	private static class StorageInfo {

		JSONObject toJson() {
			JSONObject json = new JSONObject();
			json.put(KEY_SIZE, size);
			json.put(KEY_USED, used);
			json.put(KEY_FREE, free);
			json.put(KEY_PATH, path);
			return json;
		}
		long size;

		long used;

		long free;

		String path;
	}

	/**
	 * Source of the content resolver, system services, package manager and files directory used by
	 * collect and getBrilaroUniqueId.
	 */
	private final Application mApplication;
	/**
	 * Null until the first brilaroId call, which stores the value that all later calls return.
	 */
	private volatile String mBrilaroId;

	public CollectorAndroid(Application application) {
		mApplication = application;

		// The id is made on a background thread. A collect() that runs before then makes it
		// itself, so id.json always gets the one id of this collector.
		Task.create(Exec.inBackground(),()->{
			brilaroId();
			return Result.none();
		});
	}

	/**
	 * Synchronized so the background task and a concurrent collect cannot both see null and create
	 * two different ids; the first caller stores one and later calls return it.
	 */
	private synchronized String brilaroId() {
		if (mBrilaroId == null) {
			mBrilaroId = getBrilaroUniqueId();
		}
		return mBrilaroId;
	}

	/**
	 * JSON keys for build.json; the groups below hold the keys of the other files.
	 */
	private static final String
		// build fields
		KEY_BOARD = "board",
		KEY_BOOTLOADER = "bootloader",
		KEY_BRAND = "brand",
		KEY_DEVICE = "device",
		KEY_DISPLAY = "display",
		KEY_FINGERPRINT = "fingerprint",
		KEY_HARDWARE = "hardware",
		KEY_HOST = "host",
		KEY_ID = "id",
		KEY_MANUFACTURER = "manufacturer",
		KEY_MODEL = "model",
		KEY_SERIAL = "serial",
		KEY_PRODUCT = "product",
		KEY_TAGS = "tags",
		KEY_TIME = "time",
		KEY_USER = "user",

		// build > version
		KEY_VERSION_CODENAME = "versionCodename",
		KEY_VERSION_INCREMENTAL = "versionIncremental",
		KEY_VERSION_RELEASE = "versionRelease",
		KEY_VERSION_SDK = "versionSdk",


		// newer 'build fields'
		KEY_RADIO_VERSION = "radioVersion",

		KEY_SUPPORTED_32BIT_ABIS = "supported32BitABIs",
		KEY_SUPPORTED_64BIT_ABIS = "supported64BitABIs",
		KEY_SUPPORTED_ABIS = "supportedABIs",

		// newer 'build > version fields'
		KEY_VERSION_PREVIEW_SDK_INT = "previewSDK",
		KEY_VERSION_BASE_OS = "baseOS",
		KEY_VERSION_SECURITY_PATCH = "securityPatch";

	private static final String
		// id fields
		KEY_SECURED_ID = "secureId",
		KEY_DEVICE_ID = "deviceId",
		KEY_BRILARO_ID = "brilaroId";

	private static final String
		// storage fields
		KEY_DATA = "data",
		KEY_EXTERNAL = "external";

	private static final String
		// storage info fields
		KEY_SIZE = "size",
		KEY_USED = "used",
		KEY_FREE = "free",
		KEY_PATH = "path";

	private static final String
		// memory fields
		KEY_CLASS = "class",

		// newer memory fields
		KEY_LARGE_CLASS = "largeClass",

		// other memory fields
		KEY_AVAIL = "avail",
		KEY_LOW = "low",
		KEY_THRESHOLD = "threshold",
		KEY_TOTAL = "total";

	private static final String
		// memory fields
		KEY_NATIVE_TOTAL = "nativeTotal",
		KEY_NATIVE_FREE = "nativeFree",
		KEY_NATIVE_ALLOC = "nativeAlloc",
		KEY_RUNTIME_STATS = "runtimeStats";

	/**
	 * Keys of app.json; signature names the hex digest inside each entry of the signatures array.
	 */
	private static final String
		// app fields
		KEY_PACKAGE_NAME = "packageName",
		KEY_SIGNATURES = "signatures",
		KEY_SIGNATURE = "signature",
		KEY_CURRENT_TIME = "currentTime",
		KEY_TIME_SINCE_BOOT = "timeSinceBoot",
		KEY_VERSION_CODE = "versionCode";
}
