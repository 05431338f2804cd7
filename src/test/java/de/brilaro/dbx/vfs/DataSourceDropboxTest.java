/*
 * Starts a local DropboxServer over a temporary folder and points the data source at it through
 * the dbx.url system property. The OAuth flow is driven end to end: oauthStart gives an authorize
 * URL, the server answers that URL with a redirect, and oauthFinish takes the redirect URL and
 * returns a token. Listings are compared by display name, and a read must return exactly the bytes
 * written in setUp.
 */
package de.brilaro.dbx.vfs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.brilaro.stubs.dropbox.DropboxServer;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTParentPath;
import std.datasource.abstractions.ds.DSAuthenticationOAuth2;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

/**
 * Sign in, list a folder page by page and download a photo through the Dropbox replacement; a
 * declined sign-in and a revoked token fail.
 */
@RunWith(RobolectricTestRunner.class)
public class DataSourceDropboxTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private DropboxServer server;
	private DataSourceDropbox ds;
	private DSAuthenticationOAuth2.Client client;

	@Before
	public void setUp () throws Exception {
		// Four files, three of them in Holiday. Each file holds its own path as text, so a read
		// can be matched to its file.
		File root = tmp.newFolder("dropbox");
		new File(root, "Holiday").mkdirs();
		for (String name : new String[]{"Holiday/beach.jpg", "Holiday/dunes.jpg", "Holiday/sea.jpg", "notes.txt"}) {
			Files.write(new File(root, name).toPath(), ("bytes of " + name).getBytes());
		}
		server = DropboxServer.start(root);
		// Set before the data source is created, and cleared in tearDown so that later tests find
		// no leftover URL.
		System.setProperty("dbx.url", server.getUrl());
		ds = new DataSourceDropbox();
		// The redirect URL is where the server sends the browser back. redirect() reads it from
		// the Location header instead of following it.
		client = new DSAuthenticationOAuth2.Client(DSAuthenticationOAuth2.AuthorizationFlow.Code, "app-key", "app-secret",
			new URL("https://app.example/dropbox"), Collections.emptyMap());
	}

	@After
	public void tearDown () {
		server.close();
		System.clearProperty("dbx.url");
	}

	@Test
	public void signsInListsAFolderAndDownloadsAPhoto () throws Exception {
		// auth() is looked up again for each call.
		Result<DSAuthenticationOAuth2.Token, DSErr> token = auth().oauthFinish(client, new URL(redirect(auth().oauthStart(client))));
		assertTrue(String.valueOf(token), token.isOk());

		// The root listing is addressed by the single segment dropbox.
		assertEquals(List.of("Holiday", "notes.txt"), names(DS.list(ds, Id.create("dropbox")).get()));
		// three entries come in two pages
		List<DTO> holiday = DS.list(ds, Id.create("dropbox", "holiday")).get();
		// The id spells holiday in lower case while the folder is Holiday, yet all three names
		// arrive across both pages in name order.
		assertEquals(List.of("beach.jpg", "dunes.jpg", "sea.jpg"), names(holiday));
		// The parent path is reported in the lower-case form used in the id.
		assertEquals(Path.create("holiday"), holiday.get(0).get(DTParentPath.class).get());

		// Index 2 is sea.jpg, the last entry in name order.
		byte[] bytes = DS.read(ds, holiday.get(2).get(DTId.class).get(), in -> Result.ok(in.readAllBytes())).get();
		assertArrayEquals("bytes of Holiday/sea.jpg".getBytes(), bytes);
	}

	@Test
	public void declinedSignInIsDeniedAndARevokedTokenFails () throws Exception {
		// A redirect carrying not_approved=true, as after a declined sign-in, must give
		// AuthenticationDenied.
		Result<DSAuthenticationOAuth2.Token, DSErr> declined = auth().oauthFinish(client, new URL("https://app.example/dropbox?not_approved=true"));
		assertEquals(DSErr.DSErrType.AuthenticationDenied, declined.getErr().getType());
		// nothing is listed before a sign-in
		assertEquals(DSErr.DSErrType.AuthenticationDenied, DS.list(ds, Id.create("dropbox")).getErr().getType());

		DSAuthenticationOAuth2.Token token = auth().oauthFinish(client, new URL(redirect(auth().oauthStart(client)))).get();
		// After revocation, both a listing and a token update must fail.
		server.revokeTokens();
		assertTrue(DS.list(ds, Id.create("dropbox")).hasErr());
		assertTrue(auth().oauthUpdateAuthentication(client, token, true).hasErr());
	}

	private DSAuthenticationOAuth2 auth () {
		// Fetches the OAuth abstraction inside an execute call. The final get assumes the source
		// offers that abstraction.
		return ds.execute(DataSource.IsolationLevel.Default, t -> t.getAbstraction(DSAuthenticationOAuth2.class)).get();
	}

	private static String redirect (URL authorize) throws Exception {
		HttpURLConnection page = (HttpURLConnection) authorize.openConnection();
		// Redirects are not followed, so the 302 and its Location header can be read directly.
		page.setInstanceFollowRedirects(false);
		assertEquals(302, page.getResponseCode());
		return page.getHeaderField("Location");
	}

	private static List<String> names (List<DTO> dtos) {
		List<String> names = new ArrayList<>();
		for (DTO dto : dtos) names.add(dto.get(DTDisplayName.class).get());
		return names;
	}
}
