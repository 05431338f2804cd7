/*
 * Releases an object's resources; destroy may throw, and isDestroyed reports the state.
 */
package de.brilaro.core.lang;

public interface Destroyable {
    void destroy() throws Exception;

    boolean isDestroyed();
}
