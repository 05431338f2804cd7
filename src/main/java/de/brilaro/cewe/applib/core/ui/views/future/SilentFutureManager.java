package de.brilaro.cewe.applib.core.ui.views.future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.concurrent.Future;

import de.brilaro.core.concurrent.FutureManager;

/**
 * A FutureManager that shows neither progress nor error dialogs: the caller handles the result
 * of the attached future itself; failures are only logged.
 */
public class SilentFutureManager implements FutureManager {
	private final Logger mLogger = LoggerFactory.getLogger(getClass());

	@Override
	public <V> FutureEnvironmentBuilder<V> prepare(Future<V> future) {
		return new FutureEnvironmentBuilder<V>(future, new FutureManagerCallback<V>() {
			@Override
			public void onProgress(Object progress) {
			}

			@Override
			public void onSuccess(V result) {
			}

			@Override
			public void onFailure(Throwable error) {
				mLogger.warn("future failed", error);
			}

			@Override
			public void onAttached(FutureEnvironmentBuilder<V> builder) {
			}

			@Override
			public void onCancelled(V result) {
				mLogger.debug("future cancelled");
			}

			@Override
			public void onErrorIntercepted(Throwable error) {
				mLogger.debug("future error intercepted", error);
			}
		}) {
		};
	}
}
