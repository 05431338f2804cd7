/*
 * Runs an optional callback, skipping it when the Runnable is null.
 */
package de.brilaro.cewe.applib.core.utils;

public class Runnables {

    public static void runIfNotNull(Runnable r) {
        if (r != null) {
            r.run();
        }
    }
}
