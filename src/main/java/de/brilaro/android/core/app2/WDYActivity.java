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
	private final ServiceActivityEvents<WDYActivity> mActivityEvents = new ServiceActivityEvents<>(this);

	@SuppressWarnings("unchecked")
	public <T extends WDYActivity> ServiceActivityEvents<T> getActivityEvents() {
		return (ServiceActivityEvents<T>) mActivityEvents;
	}

	/** The container of the activity's services; it exports the activity and its events. */
	@Override
	public ServiceContainer getServiceContainer() {
		return mActivityEvents.getServiceContainer();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// the saved state also holds the fragments; without it none are restored
		super.onCreate(Features.isActive(FeaturesWDYApp.ClearFragmentManagerOnSavedInstance) ? null : savedInstanceState);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		mActivityEvents.dispatchNewIntent(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mActivityEvents.dispatchPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		mActivityEvents.dispatchRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
