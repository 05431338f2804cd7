package de.brilaro.core.app;

/**
 * What a module reports when it has been created.
 */
public enum ModuleLifecycle {
    /** the module is initialized once its create call returns */
    INITIALIZED,
    /** the module goes on initializing in the background and tells its manager when done */
    INITIALIZING
}
