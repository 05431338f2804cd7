package de.brilaro.android.core.app2;

import android.app.Application;

import std.services.ServiceContainer;
import std.services.ServiceContainerHolder;
import std.services.Services;

/**
 * Base application of the app: holds the application-wide service container, which provides the
 * application itself to the modules declared on it.
 */
public class WDYApplication extends Application implements ServiceContainerHolder {
	private final ServiceContainer mServiceContainer = new ServiceContainer();

	public WDYApplication() {
		Services.provide(this, this);
	}

	@Override
	public ServiceContainer getServiceContainer() {
		return mServiceContainer;
	}
}
