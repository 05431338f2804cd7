package de.brilaro.core.app;

/**
 * A part of the app that a module manager starts; identified by its id.
 */
public interface IModule {
    String getId();
}
