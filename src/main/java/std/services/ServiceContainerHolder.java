package std.services;

/**
 * Something that has a ServiceContainer, e.g. the application or an activity.
 */
public interface ServiceContainerHolder {
	ServiceContainer getServiceContainer();
}
