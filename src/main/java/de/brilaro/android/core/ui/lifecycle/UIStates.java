package de.brilaro.android.core.ui.lifecycle;

import std.services.ServiceContainer;
import std.services.ServiceContainerHolder;
import std.services.ServiceDSL;
import std.services.Services;

/**
 * Switches the state of the UIController reachable from a holder: a controller switches at once,
 * any other holder (activity, application) as soon as its container runs a UIController.
 */
public final class UIStates {
	public enum UIDirection {
		Forward,
		Backward
	}

	/** Creates the next state. */
	public interface Function0<R> {
		R call() throws Exception;
	}

	public interface Function1<P1, R> {
		R call(P1 p1) throws Exception;
	}

	public interface Function2<P1, P2, R> {
		R call(P1 p1, P2 p2) throws Exception;
	}

	private UIStates() {
	}

	public static void setGoing(UIDirection direction, ServiceContainerHolder holder, Function0<? extends AbsUserInterfaceState> create) {
		if (holder instanceof UIController) {
			((UIController<?>) holder).setGoing(direction, create::call);
		} else {
			Services.runOnce(holder, UIController.class, controller -> controller.setGoing(direction, create::call));
		}
	}

	/**
	 * Switches in the direction once the holder's container runs the service of type serviceType;
	 * the new state gets the service.
	 */
	public static <S> void setGoing(UIDirection direction, ServiceContainerHolder holder, Class<S> serviceType,
			Function1<S, ? extends AbsUserInterfaceState> create) {
		Services.runOnce(holder, ServiceDSL.ifExport(serviceType, ServiceContainer.ServiceStatus.Running), UIController.class, serviceType,
				(controller, service) -> controller.setGoingNow(direction, () -> create.call(service)));
	}

	public static void setGoingForward(ServiceContainerHolder holder, Function0<? extends AbsUserInterfaceState> create) {
		setGoing(UIDirection.Forward, holder, create);
	}

	/**
	 * Switches forward once the holder's container runs the controller of type controllerType and
	 * the service of type serviceType; the new state gets the controller.
	 */
	public static <C extends UIController<?>, S> void setGoingForward(ServiceContainerHolder holder, Class<C> controllerType, Class<S> serviceType,
			Function1<C, ? extends AbsUserInterfaceState> create) {
		Services.runOnce(holder, ServiceDSL.ifExport(serviceType, ServiceContainer.ServiceStatus.Running), controllerType, serviceType, (controller, service) -> controller.setGoingNow(UIDirection.Forward, () -> create.call(controller)));
	}

	/**
	 * Switches forward once the holder's container runs the controller of type controllerType and
	 * the service of type serviceType; the new state gets both.
	 */
	public static <C extends UIController<?>, S> void setGoingForward(ServiceContainerHolder holder, Class<C> controllerType, Class<S> serviceType,
			Function2<C, S, ? extends AbsUserInterfaceState> create) {
		Services.runOnce(holder, ServiceDSL.ifExport(serviceType, ServiceContainer.ServiceStatus.Running), controllerType, serviceType, (controller, service) -> controller.setGoingNow(UIDirection.Forward, () -> create.call(controller, service)));
	}
}
