/*
 * Checks that when the view builder given to AsyncViewFrame throws, a caller blocked in getContent
 * gets null instead of waiting forever, and the frame stays unloaded.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AsyncViewFrameTest {

	@Test
	public void aFailedInitEndsTheWaitForTheContent() throws Exception {
		AsyncViewFrame frame = new AsyncViewFrame(RuntimeEnvironment.getApplication(), () -> {
			throw new IllegalStateException("no view");
		});
		FutureTask<View> content = new FutureTask<>(frame::getContent);
		// getContent runs on its own thread inside a FutureTask, so the wait can be capped at five
		// seconds.
		Thread waiter = new Thread(content);
		// A daemon thread cannot keep the JVM alive if getContent never returns.
		waiter.setDaemon(true);
		waiter.start();
		assertNull(content.get(5, TimeUnit.SECONDS));
		assertFalse(frame.isLoaded());
	}
}
