package de.brilaro.android.core.app2.service;

import androidx.appcompat.app.AppCompatActivity;

import de.brilaro.android.core.ui.lifecycle.UIController;

import std.services.ServiceContainer;
import std.services.ServiceContainerHolder;

/**
 * A UIController of an activity with services: it works on the activity of the events and shares
 * their service container, so services of the activity can be awaited through the controller.
 */
public abstract class ServiceActivityUIController<A extends AppCompatActivity> extends UIController<A> implements ServiceContainerHolder {
	private final ServiceActivityEvents<A> mActivityEvents;

	public ServiceActivityUIController(ServiceActivityEvents<A> activityEvents) {
		super(activityEvents.getActivity());
		mActivityEvents = activityEvents;
	}

	public ServiceActivityEvents<A> getActivityEvents() {
		return mActivityEvents;
	}

	@Override
	public ServiceContainer getServiceContainer() {
		return mActivityEvents.getServiceContainer();
	}
}
