package de.brilaro.cewe.applib.core;

import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.lang.RefObject;

/**
 * Hands a future out of a method that returns something else: the callee sets the future of its
 * background work, the caller adds its callbacks to it.
 */
public class RefListenableFuture extends RefObject<ListenableFuture<Void>> {
}
