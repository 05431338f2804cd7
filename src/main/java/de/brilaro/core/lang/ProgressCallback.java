package de.brilaro.core.lang;

/**
 * Receives the progress of a long running operation and lets the receiver stop it.
 */
public interface ProgressCallback<T> {
    void notifyProgress(T progress);

    void interrupt();

    boolean isInterrupted();
}
