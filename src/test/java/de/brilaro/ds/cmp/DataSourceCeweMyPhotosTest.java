/*
 * Runs the photo data source against a CMPCloudServer that is started for each test and reached
 * through its discovery URL. source() builds a fresh data source on each call, and signIn goes
 * through the token authentication abstraction. The first test uploads a photo into a project,
 * finds it by search, by project, in the timeline and in an event listing, and reads its bytes
 * back. The second test registers a user, checks the limited session that registration gives, and
 * then signs in with a wrong and a right password.
 */
package de.brilaro.ds.cmp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cmpcloud.CMPCloudServer;

import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.compat.ISession;
import de.brilaro.cewe.cmp2.compat.UploadOnlySession;
import de.brilaro.cewe.cmp2.account.user.CMPNewUser;
import de.brilaro.cewe.cmp2.photos.CMPPhoto;
import de.brilaro.cewe.cmp2.photos.upload.CMPPartialUpload;
import de.brilaro.cewe.cmp2.projects.CMPNewProject;
import de.brilaro.cewe.cmp2.projects.CMPProject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSAuthenticationToken;

public class DataSourceCeweMyPhotosTest {

	private CMPCloudServer server;

	@Before
	public void start() throws Exception {
		server = CMPCloudServer.start();
	}

	@After
	public void stop() {
		server.close();
	}

	private DataSourceCeweMyPhotos source() {
		// One folder config is used for all three config slots.
		DataSourceCeweMyPhotosConfig.Folder f = new DataSourceCeweMyPhotosConfig.Folder("f", new ArrayList<>(), "");
		DataSourceCeweMyPhotos ds = new DataSourceCeweMyPhotos(new DataSourceCeweMyPhotosConfig(f, f, f));
		// Binds the data source to this test's server through its discovery URL.
		ds.setAPIIfNull(new API("key", "7.1.0", server.getDiscoveryUrl()));
		return ds;
	}

	private static Result<DSAuthenticationToken.AuthDataToken, DSErr> signIn(DataSourceCeweMyPhotos ds, String user, String password) {
		Map<String, String> params = new HashMap<>();
		params.put("AUTH_API_KEY", "key");
		// The API key goes in the params map under AUTH_API_KEY; user and password are passed as
		// the root credentials.
		return ds.execute(DataSource.IsolationLevel.None, t -> t.getAbstraction(DSAuthenticationToken.class).get().updateRootAuthentication(user, password, params));
	}

	@Test
	public void photoUploadedWithAProjectIsListedFoundAndRead() throws Exception {
		DataSourceCeweMyPhotos ds = source();
		signIn(ds, "ben@mail.example", "pw").assertOk();
		ISession session = ds.getSession().get();
		CMPProject project = session.createProject(new CMPNewProject("Prints", 1, 1, 3001, "PRINT", "prints", "{}")).get();
		// Eight arbitrary bytes. Their length is passed along with the stream and must equal the
		// file size the upload reports.
		byte[] jpeg = {(byte) 0xff, (byte) 0xd8, 1, 2, 3, 4, (byte) 0xff, (byte) 0xd9};
		CMPPartialUpload up = session.uploadMedia(project, "beach.jpg", new ByteArrayInputStream(jpeg), jpeg.length, null).get();
		assertEquals(jpeg.length, up.getFilesize());

		// Searching by the md5 hash the upload returned must find the photo with the same id.
		List<CMPPhoto> found = session.search("md5Hash", up.getMd5Hash()).get();
		assertEquals(up.getId(), found.get(0).getId());
		assertEquals(up.getId(), session.listConnectedMedia(project).get().get(0).getId());

		// One upload gives exactly one timeline entry, and its id is the upload id as a child of
		// PHOTO_ID.
		List<DTO> timeline = DS.list(ds, DataSourceCeweMyPhotos.TIMELINE_ID).get();
		assertEquals(1, timeline.size());
		Id photo = timeline.get(0).get(DTId.class).get();
		assertEquals(Id.createChild(DataSourceCeweMyPhotos.PHOTO_ID, up.getId()), photo);
		List<DTO> events = DS.list(ds, DataSourceCeweMyPhotos.EVENT_ID).get();
		// Events are directories, and listing the first one gives the one photo.
		assertEquals(DTEntryType.EntryType.Directory, events.get(0).get(DTEntryType.class).get());
		assertEquals(1, DS.list(ds, events.get(0).get(DTId.class).get()).get().size());

		// Reads byte by byte until read returns -1.
		byte[] read = DS.read(ds, photo, in -> {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int b;
			while ((b = in.read()) >= 0) {
				out.write(b);
			}
			return Result.ok(out.toByteArray());
		}).get();
		assertArrayEquals(jpeg, read);
	}

	@Test
	public void registrationGivesAnUploadOnlySessionAndOnlyItsPasswordSignsIn() {
		DataSourceCeweMyPhotos ds = source();
		CMPNewUser user = new CMPNewUser("en_GB", "MS", "Cleo", "Doe", "cleo@mail.example", "long-secret-1", "phone", true, null);
		// The session comes from registration, not from a sign-in.
		ds.getApi().setSession(ds.getApi().account.user.post(user).get());
		assertTrue(ds.getSession().get() instanceof UploadOnlySession);
		// The upload-only session refuses to list projects, with PermissionDenied.
		assertTrue(ds.getSession().get().getProjects().isErr(DSErr.DSErrType.PermissionDenied));

		// A fresh source is used so the failed sign-in cannot affect the session held by ds.
		assertTrue(signIn(source(), "cleo@mail.example", "wrong").isErr(DSErr.DSErrType.AuthenticationDenied));
		// After signing in with the password, the session can list projects, and a new user has
		// none.
		signIn(ds, "cleo@mail.example", "long-secret-1").assertOk();
		assertTrue(ds.getSession().get().getProjects().get().isEmpty());
	}
}
