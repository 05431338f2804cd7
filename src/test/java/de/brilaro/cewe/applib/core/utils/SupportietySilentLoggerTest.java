/*
 * Runs SupportietySilentLogger.logSilently against a local SupportietyServer, once with the server
 * up and once after it was closed. The server's address reaches the logger only through a system
 * property. setUp starts a new server for each test, and tearDown clears the property and closes
 * the server, so no test sees another test's tickets or address.
 */
package de.brilaro.cewe.applib.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import de.brilaro.core.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import supportiety.SupportietyServer;

@RunWith(RobolectricTestRunner.class)
public class SupportietySilentLoggerTest {

	private SupportietyServer mServer;

	@Before
	public void setUp() throws Exception {
		mServer = SupportietyServer.start();
		// The property must be set before logSilently runs, because it is the only way the logger
		// learns this server's URL.
		System.setProperty(Supportiety.URL_PROPERTY, mServer.getUrl());
	}

	@After
	public void tearDown() {
		System.clearProperty(Supportiety.URL_PROPERTY);
		mServer.close();
	}

	@Test
	public void aSilentlyLoggedFailureOpensATicketWithItsTraceAndTheBuild() {
		IllegalStateException failure = new IllegalStateException("native init failed");

		SupportietySilentLogger.logSilently(failure, RuntimeEnvironment.getApplication());

		assertEquals(1, mServer.getTicketCount());
		SupportietyServer.StoredTicket ticket = mServer.getTicket("T000001");
		assertEquals(RuntimeEnvironment.getApplication().getPackageName(), ticket.details.getString("packageId"));
		// The trace attachment is UTF-8 JSON. Its first frame's class is this test, because the
		// exception was created here.
		JSONObject trace = new JSONObject(new String(ticket.named("throwable.json").get(0), StandardCharsets.UTF_8));
		assertEquals("native init failed", trace.getString("msg"));
		assertEquals(getClass().getName(), trace.getJSONArray("trace").getJSONObject(0).getString("c"));
		assertTrue(!ticket.named("build.json").isEmpty());
	}

	@Test
	public void anUnreachableServiceOnlyPrintsTheFailure() {
		// Closing the server first makes the service unreachable, so the test passes only if
		// logSilently returns without throwing and no ticket is stored.
		mServer.close();

		// nothing is thrown to the caller
		SupportietySilentLogger.logSilently(new RuntimeException("lost"), RuntimeEnvironment.getApplication());

		assertEquals(0, mServer.getTicketCount());
	}
}
