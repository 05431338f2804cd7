/*
 * Turns Android runtime permission requests into tasks that complete with a Feature once the user
 * grants or denies access. request first checks whether the permission is already held. If it is
 * not, request stores a RequestHolder keyed by a fresh request code, optionally lets a rationale
 * callback explain the feature first, and then asks the system. The callback registered with the
 * event dispatcher matches the returned code to its holder and completes that holder's task. The
 * requestFeature methods map the granted Feature to wrapper objects that expose the matching
 * system services, and destroy detaches the callback.
 */
package de.brilaro.android.core.app2.service;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import de.brilaro.android.core.R;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderMessage;
import de.brilaro.android.core.ui.dialogs.DialogMessage;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.OnClickListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import std.Destroyable;
import std.Err;
import std.Function;
import std.Lang;
import std.None;
import std.Optional;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.concurrent.Task.SettableTask;

/**
 * Wraps the android permissions model into an async task based model offering the permission and feature objects
 * after the user has decided to grant or not.
 */
public class ServicePermissions<T extends Activity> implements Destroyable {
	/**
	 * Supplies the current activity and delivers permission results to mCallback.
	 */
	private final ServiceActivityEvents<T>         mEventDispatcher;
	/**
	 * Rationale handlers tried in registration order after any per-call handler.
	 */
	private final List<ShowRationaleForFeature>    mExplainingFeatureRequests;
	/**
	 * Requests sent to the system whose result is still pending; each entry is removed when its
	 * result arrives.
	 */
	private final List<RequestHolder>              mFeatureRequests;
	private final ServiceActivityEvents.ActivityEventCallback<T> mCallback;
	/**
	 * When true, the two-argument request variants show the failure dialog and offer a retry; it
	 * is false until setShowDialogOnFails is called.
	 */
	private       boolean                       	   mShowDialogOnFails = false;

	/**
	 * Each constant pairs a manifest permission string with a string resource naming it in the
	 * denial dialog; both location constants share one resource, and so do both storage constants.
	 */
	public enum Feature {
		ReadContacts("android.permission.READ_CONTACTS", R.string.permission_id_contacts),
		AccessFineLocation("android.permission.ACCESS_FINE_LOCATION", R.string.permission_id_location),
		AccessCoarseLocation("android.permission.ACCESS_COARSE_LOCATION", R.string.permission_id_location),
		ReadExternalStorage("android.permission.READ_EXTERNAL_STORAGE", R.string.permission_id_external_storage),
		WriteExternalStorage("android.permission.WRITE_EXTERNAL_STORAGE", R.string.permission_id_external_storage),
		Camera("android.permission.CAMERA", R.string.permission_id_camera);

		private final String mPermissionId;
		private final int    mIdentifier;

		Feature(String permissionId, int identifier) {
			mPermissionId = permissionId;
			mIdentifier = identifier;
		}

		public int getIdentifierStringRes() {
			return mIdentifier;
		}

		public String getPermissionId() {
			return mPermissionId;
		}
	}

	/**
	 * Returning true means the implementation takes charge of the explanation and must complete
	 * onFinish, which triggers the actual permission request.
	 */
	public interface ShowRationaleForFeature {
		/**
		 * An implementation shall decide whether an explanation is required or not.
		 */
		boolean show(Feature feature, SettableTask<None> onFinish);
	}

	public ServicePermissions(ServiceActivityEvents<T> eventDispatcher) {
		mEventDispatcher = eventDispatcher;
		mExplainingFeatureRequests = new ArrayList<>();
		mFeatureRequests = new ArrayList<>();

		mCallback = new ServiceActivityEvents.AbsActivityEventCallback<T>() {


			@Override
			public void onActivityRequestPermissionsResult(Activity activity, int requestCode, String[] permissions,
														   int[] grantResults) {
				// Only the holder whose id equals the request code is completed; codes from
				// unrelated requests match no holder and are ignored.
				for (RequestHolder req : mFeatureRequests) {
					if (requestCode == req.id) {
						// Each request asks for exactly one permission, so only the first grant
						// result matters; an empty result array counts as a denial.
						if (grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED) {
							req.task.set(Result.ok(req.feature));
						}
						else {
							req.task.set(Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, new ErrFeature(ErrFeatureType.Denied,"denied access to " + req.feature))));
						}
						// Removing inside the for-each is only possible because the break below
						// ends the iteration at once.
						mFeatureRequests.remove(req);
						break;
					}
				}
			}
		};
		// Registered from the constructor, so results are received from construction until
		// destroy.
		eventDispatcher.register(mCallback);
	}

	public void setShowDialogOnFails(boolean flag){
		mShowDialogOnFails = flag;
	}

	public void registerExplanation(ShowRationaleForFeature whenNecessary) {
		mExplainingFeatureRequests.add(whenNecessary);
	}

	public void unregisterExplanation(ShowRationaleForFeature whenNecessary) {
		mExplainingFeatureRequests.remove(whenNecessary);
	}

	/**
	 * Requests a feature for our activity.
	 */
	public Task<Feature> request(Feature feature) {
		// Passing null skips the per-call explanation, and the failure dialog follows
		// mShowDialogOnFails.
		return request(feature, null);
	}

	/**
	 * True when the app has permission to the given feature
	 */
	public boolean check(Feature feature){
		return ContextCompat.checkSelfPermission(getActivity(), feature.getPermissionId()) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * This asks the user for a feature, if not yet granted.
	 */
	public Task<Feature> request(Feature feature, ShowRationaleForFeature whenNecessary, boolean showDialogOnFail) {
		// Every call gets its own code, so overlapping requests for the same feature are told
		// apart in the result callback.
		int reqId = ServiceActivityEvents.generateNextRequestId();

		// resultTask is completed by the system callback, while finalResultTask is what callers
		// see and may complete later, after the failure dialog or a retry.
		SettableTask<Feature> resultTask = SettableTask.create();
		SettableTask<Feature> finalResultTask = SettableTask.create();

		if (ContextCompat.checkSelfPermission(getActivity(),
				feature.getPermissionId())
				== PackageManager.PERMISSION_GRANTED) {
			// An already held permission completes the returned task at once, with no system
			// dialog and no holder.
			finalResultTask.set(Result.ok(feature));
		} else {
			// The holder is registered only when the permission is not yet held, so a system
			// result will arrive for it.
			mFeatureRequests.add(new RequestHolder(reqId, feature, resultTask));

			if(showDialogOnFail) {
				// On failure the dialog runs; if it ends with ok, the feature is requested again,
				// otherwise the original denial is passed on.
				resultTask.whenDone(Exec.inBackground(),(Function<Result<Feature, AsyncErr>, Result<Feature, AsyncErr>>) requestResult -> {
					if(requestResult.isOk()){
						finalResultTask.set(requestResult);
					} else {
						showFeatureRequestFailedDialog(feature, true).whenDone(Exec.inMain(), (Function<Result<None, AsyncErr>, Result<None, AsyncErr>>) dialogResult -> {
							// if the user clicked "try again"
							if(dialogResult.isOk()) {
								// The retry goes through the two-argument request, so it shows the
								// dialog again only if mShowDialogOnFails is set, and its outcome
								// completes finalResultTask.
								request(feature,null).whenDone(Exec.inBackground(), (Function<Result<Feature, AsyncErr>, Result<Feature, AsyncErr>>) requestResult1 -> {
									finalResultTask.set(requestResult1);
									return requestResult1;
								});
							} else {
								finalResultTask.set(requestResult);
							}
							return Result.none();
						});
					}
					return requestResult;
				});
			} else {
				resultTask.whenDone(Exec.inBackground(),(Function<Result<Feature, AsyncErr>, Result<Feature, AsyncErr>>) requestResult -> {
					finalResultTask.set(requestResult);
					return requestResult;
				});
			}

			// Android answers true here when the user has denied this permission before, so an
			// explanation is offered before asking again.
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					getActivity(),
					feature.getPermissionId())) {

				Lang.println("android expects that we explain {} to the user", feature);
				// completed by the explanation, the permission is requested afterwards
				SettableTask<None> explainAll = SettableTask.create();
				// The per-call handler is tried first; otherwise, the first registered handler
				// that returns true takes over, and later handlers are not asked.
				boolean willHandle = false;
				if (whenNecessary != null) {
					if (whenNecessary.show(feature, explainAll)) {
						willHandle = true;
					}
				}

				if (!willHandle) {
					for (ShowRationaleForFeature sr : mExplainingFeatureRequests) {
						if (sr.show(feature, explainAll)) {
							willHandle = true;
							break;
						}
					}
				}


				if (willHandle) {
					// The system request waits until the handler completes explainAll and then
					// runs on the main thread. The result value is ignored, so an error still
					// leads to the request.
					explainAll.whenDone(Exec.inMain(), (Function<Result<None, AsyncErr>, Result<None, AsyncErr>>) res -> {
						ActivityCompat.requestPermissions(
								getActivity(),
								new String[]{feature.getPermissionId()},
								reqId);
						return Result.none();
					});
				} else {
					// nobody feels responsible, so fallback back to the simple behaviour
					ActivityCompat.requestPermissions(
							getActivity(),
							new String[]{feature.getPermissionId()},
							reqId);
				}
			} else {

				// No explanation needed; request the permission
				ActivityCompat.requestPermissions(
						getActivity(),
						new String[]{feature.getPermissionId()},
						reqId);
				// Feature result is delivered when the user either accepts or denies the dialog,
				// after this onRequestPermissionsResult() is called.
			}
		}

		// May already be complete when the permission was held; otherwise it completes through the
		// callback or the dialog path.
		return finalResultTask;
	}

	/**
	 * Same as {@link #request(Feature, ShowRationaleForFeature, boolean)} but shows the failure dialog
	 * depending on the {@link #setShowDialogOnFails(boolean)} option.
	 * @param feature             the feature the app needs
	 * @param whenNecessary       a callback which may explain the feature to the user
	 * @return the feature result
	 */
	public Task<Feature> request(Feature feature, ShowRationaleForFeature whenNecessary) {
		// Example: with setShowDialogOnFails(true), a denial shows the dialog instead of failing
		// the returned task directly.
		return request(feature, whenNecessary, mShowDialogOnFails);
	}

	/**
	 * Shows a dialog telling the user that the access to the feature was denied, offering to open the settings
	 * and, if requested, to retry.
	 */
	public Task<None> showFeatureRequestFailedDialog(Feature feature, boolean cancelable){
		// Completed from the dismiss listener: expected dismissals give an error and the others
		// give none, which request treats as "try again".
		final SettableTask<None> task = SettableTask.create();

		// The dialog is built on the main thread because this method is also called from
		// background callbacks in request.
		Task.create(Exec.inMain(), () -> {
			DialogBuilderMessage dlg = Dlg.buildMessage(getActivity());
			dlg.setMessage(String.format(getActivity().getResources().getString(R.string.permission_denied_dialog_text), getActivity().getResources().getString(feature.getIdentifierStringRes())))
					.addButton(R.string.button_opensettings, new OnClickListener() {
						@Override
						public void onClick(Dialog dlg) {
							// Only a non-cancelable dialog is closed before opening settings; a
							// cancelable one stays open so the user can still press retry.
							if (!cancelable)
								dlg.dismiss();

							// open app settings
							final Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_SETTINGS);
							getActivity().startActivity(i);
						}
					}).setOnDismissListener(new Dialog.ListenerOnDismiss<DialogMessage>() {
				@Override
				public void onDismiss(DialogMessage dialog, boolean expected) {
					if(expected) {
						task.set(Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed)));
					} else {
						task.set(Result.none());
					}
				}
			}).setCancelable(true);
			// The retry button only dismisses the dialog, so the dismiss listener decides the task
			// result.
			if(cancelable){
				dlg.addButton(R.string.retry_button, new OnClickListener() {
					@Override
					public void onClick(Dialog dlg) {
						dlg.dismiss();
					}
				});
			}
			dlg.create().show();
			return Result.none();
		});

		return task;
	}

/*
	Feature implementations
 */
	public static class AbsFeature {
		private final Feature  mFeature;
		private final Activity mActivity;

		public AbsFeature(Feature feature, Activity activity) {
			mActivity = activity;
			mFeature = feature;
		}

		public Activity getActivity() {
			return mActivity;
		}

		public Feature getFeature() {
			return mFeature;
		}
	}

	/**
	 * Reading contacts.
	 */
	public static class FeatureReadContacts extends AbsFeature {

		public FeatureReadContacts(Feature feature, Activity activity) {
			super(feature, activity);
		}

		/**
		 * The resolver comes from the stored activity.
		 */
		public ContentResolver getContentResolver() {
			return getActivity().getContentResolver();
		}
	}

	/**
	 * Camera (picture, video)
	 */
	public static class FeatureCamera extends AbsFeature {
		public FeatureCamera(Feature feature, Activity activity) {
			super(feature, activity);
		}

		public CameraManager getCameraManager() {
			// Looks the camera service up on each call.
			return (CameraManager)getActivity().getSystemService(Context.CAMERA_SERVICE);
		}
	}

	/**
	 * Location wrappers differ only in which provider they query.
	 */
	public abstract static class FeatureLocation extends AbsFeature {
		public FeatureLocation(Feature feature, Activity activity) {
			super(feature, activity);
		}

		public abstract LocationManager getLocationManager();

		public abstract boolean isEnabled();

		public abstract Optional<Location> getLocation();
	}

	/**
	 * The location from the GPS provider.
	 */
	public static class FeatureLocationGPS extends FeatureLocation {
		public FeatureLocationGPS(Feature feature, Activity activity) {
			super(feature, activity);
		}

		@Override
		public LocationManager getLocationManager() {
			return (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);

		}

		@Override
		public Optional<Location> getLocation() {
			// Returns the provider's cached last fix; no new location update is requested.
			return Optional.some(getLocationManager().getLastKnownLocation(LocationManager.GPS_PROVIDER));
		}

		@Override
		public boolean isEnabled() {
			// Whether the user has the GPS provider switched on, which is separate from holding
			// the permission.
			return getLocationManager().isProviderEnabled(LocationManager.GPS_PROVIDER);
		}
	}

	/**
	 * The location from the network provider.
	 */
	public static class FeatureLocationNetwork extends FeatureLocation {


		public FeatureLocationNetwork(Feature feature, Activity activity) {
			super(feature, activity);
		}

		@Override
		public LocationManager getLocationManager() {
			return (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);

		}

		@Override
		public Optional<Location> getLocation() {
			// Same as the GPS variant, but reads the network provider's cached fix.
			return Optional.some(getLocationManager().getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
		}

		@Override
		public boolean isEnabled() {
			return getLocationManager().isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		}
	}

	/**
	 * Read external storage
	 */
	public static class FeatureReadExternalStorage extends AbsFeature {
		public FeatureReadExternalStorage(Feature feature, Activity activity) {
			super(feature, activity);
		}

		public File getExternalCacheDir() {
			return getActivity().getExternalCacheDir();
		}

		public File getExternalFilesDir(String type) {
			return getActivity().getExternalFilesDir(type);
		}

		public File getExternalStorageDirectory() {
			// Unlike the two methods above, this reads the shared storage root from Environment
			// and not from the activity.
			return Environment.getExternalStorageDirectory();
		}
	}

	/**
	 * Adds nothing beyond the read accessors; only the permission requested for it differs.
	 */
	public static class FeatureWriteExternalStorage extends FeatureReadExternalStorage {
		public FeatureWriteExternalStorage(Feature feature, Activity activity) {
			super(feature, activity);
		}
	}

	/**
	 * Returned both for read and for write storage requests; the permission that was granted
	 * decides what the resolver may do.
	 */
	public static class FeatureMediaStore extends AbsFeature {
		public FeatureMediaStore(Feature feature, Activity activity) {
			super(feature, activity);
		}

		/**
		 * When having the read and or write permission to the media store, you'll get an {@link ContentResolver}
		 * instance to read and or write to the shared external device storage.
		 */
		public ContentResolver getContentResolver() {
			return getActivity().getContentResolver();
		}
	}

	/**
	 * A non-static inner class, so it can only be created through an instance of
	 * ServicePermissions, as the result callback does.
	 */
	public class ErrFeature extends Err<ErrFeatureType> {

		public ErrFeature(ErrFeatureType type, String message) {
			super(type, message);
		}
	}

	public enum ErrFeatureType {
		Denied
	}

	public Task<FeatureCamera> requestFeatureCamera() {
		// The mapping runs on the main thread and wraps the granted feature with the activity
		// current at that moment; a failure passes on the original error.
		return request(Feature.Camera).whenDone(Exec.inMain(), res -> {
			if (res.isOk()) {
				return Result.ok(new FeatureCamera(res.get(), getActivity()));
			} else {
				return Result.err(res);
			}
		});
	}

	public Task<FeatureReadContacts> requestFeatureReadContacts() {
		return request(Feature.ReadContacts).whenDone(Exec.inMain(), res -> {
			if (res.isOk()) {
				return Result.ok(new FeatureReadContacts(res.get(), getActivity()));
			} else {
				return Result.err(res);
			}
		});
	}

	/**
	 * Checks fine location, the same permission requestFeatureLocationGPS asks for.
	 */
	public boolean checkFeatureLocationGPS(){
		return check(Feature.AccessFineLocation);
	}

	/**
	 * Requests the GPS feature.
	 */
	public Task<FeatureLocationGPS> requestFeatureLocationGPS() {
		return request(Feature.AccessFineLocation).whenDone(Exec.inMain(), res -> {
			if (res.isOk()) {
				return Result.ok(new FeatureLocationGPS(res.get(), getActivity()));
			} else {
				return Result.err(res);
			}
		});
	}

	public Task<FeatureLocationNetwork> requestFeatureLocationNetwork() {
		// Network location only needs coarse location permission.
		return request(Feature.AccessCoarseLocation).whenDone(Exec.inMain(), res -> {
			if (res.isOk()) {
				return Result.ok(new FeatureLocationNetwork(res.get(), getActivity()));
			} else {
				return Result.err(res);
			}
		});
	}

	public Task<FeatureReadExternalStorage> requestFeatureReadExternal() {
		return request(Feature.ReadExternalStorage).whenDone(Exec.inMain(), res -> {
			if (res.isOk()) {
				return Result.ok(new FeatureReadExternalStorage(res.get(), getActivity()));
			} else {
				return Result.err(res);
			}
		});
	}

	public Task<FeatureWriteExternalStorage> requestFeatureWriteExternal() {
		return request(Feature.WriteExternalStorage).whenDone(Exec.inMain(), res -> {
			if (res.isOk()) {
				return Result.ok(new FeatureWriteExternalStorage(res.get(), getActivity()));
			} else {
				return Result.err(res);
			}
		});
	}

	public Task<FeatureMediaStore> requestFeatureReadMediaStore() {
		// Reading the media store is gated by the read external storage permission.
		return request(Feature.ReadExternalStorage).whenDone(Exec.inMain(), res -> {
			if (res.isOk()) {
				return Result.ok(new FeatureMediaStore(res.get(), getActivity()));
			} else {
				return Result.err(res);
			}
		});
	}

	public Task<FeatureMediaStore> requestFeatureWriteMediaStore() {
		// Writing the media store is gated by the write external storage permission.
		return request(Feature.WriteExternalStorage).whenDone(Exec.inMain(), res -> {
			if (res.isOk()) {
				return Result.ok(new FeatureMediaStore(res.get(), getActivity()));
			} else {
				return Result.err(res);
			}
		});
	}


	public T getActivity() {
		// Read from the dispatcher on each call, so every permission call uses the activity that
		// the dispatcher currently returns.
		return mEventDispatcher.getActivity();
	}

	@Override
	public void destroy() {
		// After this, permission results no longer reach this instance, and the explanation
		// handlers are dropped.
		mEventDispatcher.unregister(mCallback);
		mExplainingFeatureRequests.clear();
	}


	/**
	 * Links a request code to the feature asked for and the task to complete when the system
	 * answers.
	 */
	private class RequestHolder {
		final int                   id;
		final Feature               feature;
		final SettableTask<Feature> task;

		RequestHolder(int id, Feature feature, SettableTask<Feature> task) {
			this.id = id;
			this.feature = feature;
			this.task = task;
		}

	}
}
