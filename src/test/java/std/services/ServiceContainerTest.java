/*
 * Tests ServiceContainer under Robolectric with a plain Application, whose main Looper the tests
 * drive by hand. Modules are anonymous ServiceDSL.Module objects: require fields name the types a
 * module needs, and the export field builds what it offers. The tests check that starting one
 * module first starts what it needs, and that Services.runOnce fires only once the export it waits
 * for is running. They also check that stopping a type also stops a module still waiting for it.
 */
package std.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServiceContainerTest {
	static class Cart {
	}

	static class Prices {
	}

	static class Articles {
	}

	@Test
	public void startsWhatAModuleRequiresFirst() {
		final ServiceContainer container = new ServiceContainer();
		final List<String> created = new CopyOnWriteArrayList<>();
		final ServiceContainer.DeclaredModule cart = container.declare(new ServiceDSL.Module() {
			ServiceDSL.require<Prices> prices;
			ServiceDSL.export<Cart> export = () -> {
				// prices is already filled in when the export runs.
				assertNotNull(prices.require());
				created.add("cart");
				return new Cart();
			};
		});
		container.declare(new ServiceDSL.Module() {
			ServiceDSL.require<Articles> articles;
			ServiceDSL.export<Prices> export = () -> {
				created.add("prices");
				return new Prices();
			};
		});
		container.declare(new ServiceDSL.Module() {
			ServiceDSL.export<Articles> export = () -> {
				created.add("articles");
				return new Articles();
			};
		});

		// Only cart is started; articles, then prices, must be created before cart's export runs.
		cart.start();

		waitFor(() -> cart.getStatus() == ServiceContainer.ServiceStatus.Running);
		assertEquals(Arrays.asList("articles", "prices", "cart"), created);
	}

	@Test
	public void runOnceWaitsForTheExportAndRemovesItself() {
		final ServiceContainer container = new ServiceContainer();
		final ServiceContainerHolder holder = () -> container;
		final AtomicReference<Prices> got = new AtomicReference<>();
		Services.runOnce(holder, ServiceDSL.ifExport(Prices.class, ServiceContainer.ServiceStatus.Running), Prices.class, got::set);
		final ServiceContainer.DeclaredModule prices = Services.provide(holder, new Prices());
		// Running the main Looper's queued work shows that the callback does not fire while prices
		// is only declared.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(got.get());

		prices.start();
		waitFor(() -> got.get() != null);

		// a wait for a state reached before ends at once
		final AtomicBoolean again = new AtomicBoolean();
		Services.runOnce(holder, ServiceDSL.ifExport(Prices.class, ServiceContainer.ServiceStatus.Running), () -> again.set(true));
		waitFor(again::get);
		// The container should end with two modules, prices among them.
		waitFor(() -> container.getModules().size() == 2);
		assertTrue(container.getModules().contains(prices));
	}

	@Test
	public void stopAlsoStopsAModuleStillWaitingForIt() {
		final ServiceContainer container = new ServiceContainer();
		final ServiceContainer.DeclaredModule prices = container.declare(new ServiceDSL.Module() {
			ServiceDSL.export<Prices> export = Prices::new;
		});
		final ServiceContainer.DeclaredModule cart = container.declare(new ServiceDSL.Module() {
			ServiceDSL.require<Prices> prices;
			// No module exports Articles, so cart can never finish starting.
			ServiceDSL.require<Articles> articles;
			ServiceDSL.export<Cart> export = Cart::new;
		});
		cart.start();
		waitFor(() -> prices.getStatus() == ServiceContainer.ServiceStatus.Running);
		assertEquals(ServiceContainer.ServiceStatus.Starting, cart.getStatus());

		container.stop(Prices.class);
		// Checked straight after stop with no waitFor, so the stop takes effect before it returns.
		assertEquals(ServiceContainer.ServiceStatus.Stopped, cart.getStatus());
		assertEquals(ServiceContainer.ServiceStatus.Stopped, prices.getStatus());
	}

	/**
	 * Polls for up to five seconds, running the main Looper's queued work on each pass so posted
	 * callbacks happen, and fails the test on timeout or interrupt.
	 */
	private static void waitFor(BooleanSupplier condition) {
		final long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
