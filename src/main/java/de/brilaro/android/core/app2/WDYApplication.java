package de.brilaro.android.core.app2;

import android.app.Application;

import std.services.ServiceContainer;
import std.services.ServiceDSL;

/**
 * Base application of the app: holds the application-wide service container, which exports the
 * application itself to the modules declared on it.
 */
public class WDYApplication extends Application {
	private final ServiceContainer mServiceContainer = new ServiceContainer();

	public WDYApplication() {
		mServiceContainer.declare(new ServiceDSL.Module() {
			ServiceDSL.export<Application> app = () -> WDYApplication.this;
		});
	}

	public ServiceContainer getServiceContainer() {
		return mServiceContainer;
	}
}
