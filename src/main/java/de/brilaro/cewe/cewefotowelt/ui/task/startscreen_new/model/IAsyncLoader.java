package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model;

/**
 * A view whose content is built on a background thread.
 */
public interface IAsyncLoader {

    /**
     * Blocks the calling thread until the content of the view is loaded.
     */
    void isLoaded();
}
