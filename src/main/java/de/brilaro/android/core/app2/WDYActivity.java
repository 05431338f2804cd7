package de.brilaro.android.core.app2;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import de.brilaro.android.core.app2.service.ServiceActivityEvents;

import std.Features;
import std.services.ServiceContainer;
import std.services.ServiceContainerHolder;

/**
 * Base activity of the app: hands its events to the services registered on its
 * {@link ServiceActivityEvents}.
 */
public class WDYActivity extends AppCompatActivity implements ServiceContainerHolder {
	private ServiceActivityEvents<WDYActivity> mActivityEvents;

	/** Made on first use, once the activity knows its application. */
	@SuppressWarnings("unchecked")
	public synchronized <T extends WDYActivity> ServiceActivityEvents<T> getActivityEvents() {
		if (mActivityEvents == null) mActivityEvents = new ServiceActivityEvents<>(this);
		return (ServiceActivityEvents<T>) mActivityEvents;
	}

	/** The container of the activity's services; it exports the activity and its events. */
	@Override
	public ServiceContainer getServiceContainer() {
		return getActivityEvents().getServiceContainer();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// the saved state also holds the fragments; without it none are restored
		super.onCreate(Features.isActive(FeaturesWDYApp.ClearFragmentManagerOnSavedInstance) ? null : savedInstanceState);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		getActivityEvents().dispatchNewIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		getActivityEvents().dispatchResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		getActivityEvents().dispatchPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		getActivityEvents().dispatchRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
