/*
 * Exercises the project API against a local CMPCloudServer started before and closed after each
 * test. Two API clients with the same cldId in their session act as two devices of one account,
 * and a different cldId acts as another account. The tests cover the create, upload, unlock, list
 * and download round trip, the lock rules between devices, and requests without a usable session.
 * Refusals are read from the Err of a Result, not from exceptions.
 */
package de.brilaro.cewe.cmp2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cmpcloud.CMPCloudServer;

import de.brilaro.cewe.cmp2.account.session.CMPSession;
import de.brilaro.cewe.cmp2.errors.APIError;
import de.brilaro.cewe.cmp2.projects.CMPNewProject;
import de.brilaro.cewe.cmp2.projects.CMPProject;
import de.brilaro.cewe.cmp2.projects.files.CMPFile;
import de.brilaro.cewe.cmp2.projects.files.CMPNewFile;
import de.brilaro.core.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import std.Err;
import std.Result;

public class CloudProjectsTest {

	private CMPCloudServer server;

	@Before
	public void start() throws Exception {
		server = CMPCloudServer.start();
	}

	@After
	public void stop() {
		server.close();
	}

	/**
	 * Each call builds a separate client, so two clients with the same id share only their account
	 * on the server.
	 */
	private API api(String cldId) {
		API api = new API("key", "7.1.0", server.getDiscoveryUrl());
		api.setSession(new CMPSession(new JSONObject().put("cldId", cldId)));
		return api;
	}

	/**
	 * Expects r to be an error, since every caller passes a request that should be refused.
	 */
	private static Object cause(Result<?, Err> r) {
		return r.getErr().getType();
	}

	@Test
	public void uploadedProjectIsDownloadedOnAnotherDevice() {
		byte[] page = "<page id=\"1\"/>".getBytes(StandardCharsets.UTF_8);
		API phone = api("user-1");
		// The new project comes back locked for this client, and its lock id is needed for the
		// file upload and for unlock.
		CMPProject created = phone.projects.post(new CMPNewProject("Holidays", 1, 1, 1001, "photobook", "photobook", "{}")).get();
		CMPFile uploaded = phone.projects.files(created.getId()).post(created.getLockId(),
				new CMPNewFile("page1.xml", "text/xml", "xml", "1", page.length), out -> out.write(page), null).get();
		// Unlocking releases the phone's hold, so other clients can use the project.
		phone.projects.unlock(created.getId(), created.getLockId()).get();

		API tablet = api("user-1");
		List<CMPProject> list = tablet.projects.get().get();
		assertEquals(1, list.size());
		assertEquals("Holidays", list.get(0).getTitle());
		List<CMPFile> files = tablet.projects.files(created.getId()).get().get();
		assertEquals(uploaded.getId(), files.get(0).getId());
		assertEquals(page.length, files.get(0).getSize());
		// Reads the stream into memory 1024 bytes at a time. A read that returns 0 or -1 ends the
		// loop.
		byte[] down = tablet.projects.files(created.getId()).content(uploaded.getId()).get(in -> {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return Result.ok(out.toByteArray());
		}).get();
		assertArrayEquals(page, down);

		// another account does not see it
		assertTrue(api("user-2").projects.get().get().isEmpty());
	}

	@Test
	public void lockHeldElsewhereIsRefused() {
		API phone = api("user-1");
		CMPProject created = phone.projects.post(new CMPNewProject("Calendar", 1, 1, 2001, "calendar", "calendar", "{}")).get();

		API tablet = api("user-1");
		// false asks for the lock without taking it over, so the phone's lock makes this fail.
		assertEquals(APIError.Cause.LOCKED, cause(tablet.projects.lock(created.getId(), false)));
		// a change without the lock is refused too
		assertEquals(APIError.Cause.LOCKED, cause(tablet.projects.delete(created.getId(), "guessed")));

		// taking it over makes the phone's lock stale
		CMPProject taken = tablet.projects.lock(created.getId(), true).get();
		// After the takeover the phone's old lock id no longer holds, so even its unlock is
		// refused as LOCKED.
		assertEquals(APIError.Cause.LOCKED, cause(phone.projects.unlock(created.getId(), created.getLockId())));
		tablet.projects.delete(created.getId(), taken.getLockId()).get();
		// Once the lock holder deletes the project, the other device can no longer find it.
		assertEquals(APIError.Cause.NOT_FOUND, cause(phone.projects.get(created.getId())));
	}

	@Test
	public void noSessionIsUnauthorized() {
		API api = new API("key", "7.1.0", server.getDiscoveryUrl());
		assertEquals(APIError.Cause.UNAUTHORIZED, cause(api.projects.get()));
		// An empty cldId is refused the same way as no session at all.
		api.setSession(new CMPSession(new JSONObject().put("cldId", "")));
		assertEquals(APIError.Cause.UNAUTHORIZED, cause(api.projects.get()));
	}
}
