/*
 * Tests a second cloud source the same way. A local AmazonDriveServer serves a temporary folder,
 * its URL is passed through acd.url, and sign-in happens in setUp through the shared OAuthSignIn
 * helpers. setUp keeps the token in a field so the expiry test can renew with it. Each test
 * therefore starts signed in with a working session.
 */
package de.brilaro.ds.acd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static std.datasource.OAuthSignIn.auth;
import static std.datasource.OAuthSignIn.names;
import static std.datasource.OAuthSignIn.signIn;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.brilaro.stubs.acd.AmazonDriveServer;
import std.None;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSAuthenticationOAuth2;

/**
 * Sign in, list a folder page by page and read a photo through the Amazon Drive replacement; an
 * expired token is denied until the refresh token renews it.
 */
@RunWith(RobolectricTestRunner.class)
public class DataSourceACDTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private AmazonDriveServer server;
	private DataSourceACD ds;
	private DSAuthenticationOAuth2.Client client;
	private DSAuthenticationOAuth2.Token token;

	@Before
	public void setUp () throws Exception {
		File root = tmp.newFolder("drive");
		new File(root, "Pictures").mkdirs();
		for (String name : new String[]{"Pictures/a.jpg", "Pictures/b.jpg", "Pictures/c.jpg", "notes.txt"}) {
			Files.write(new File(root, name).toPath(), ("bytes of " + name).getBytes());
		}
		server = AmazonDriveServer.start(root);
		System.setProperty("acd.url", server.getUrl());
		ds = new DataSourceACD();
		client = new DSAuthenticationOAuth2.Client(DSAuthenticationOAuth2.AuthorizationFlow.Code, "app-id", "app-secret",
			new URL("https://app.example/amazon"), Collections.singletonMap("scope", "clouddrive:read_all"));
		// signIn runs the whole code flow. The update that follows, using the new token, must
		// succeed before any listing works.
		token = signIn(ds, client).get();
		Result<None, DSErr> session = auth(ds).oauthUpdateAuthentication(client, token, true);
		assertTrue(String.valueOf(session), session.isOk());
	}

	@After
	public void tearDown () {
		server.close();
		System.clearProperty("acd.url");
	}

	@Test
	public void listsAFolderAndReadsAPhoto () throws Exception {
		List<DTO> top = DS.list(ds, Id.create("acd")).get();
		assertEquals(List.of("Pictures", "notes.txt"), names(top));
		// three files come in two pages
		List<DTO> pictures = DS.list(ds, top.get(0).get(DTId.class).get()).get();
		// The listing uses the id taken from the top entry, not a built path, and all three files
		// must arrive in order across pages.
		assertEquals(List.of("a.jpg", "b.jpg", "c.jpg"), names(pictures));

		// Index 2 is c.jpg.
		byte[] bytes = DS.read(ds, pictures.get(2).get(DTId.class).get(), in -> Result.ok(in.readAllBytes())).get();
		assertArrayEquals("bytes of Pictures/c.jpg".getBytes(), bytes);
	}

	@Test
	public void anExpiredTokenIsDeniedUntilRenewed () {
		// After expiry the stored session is denied, but, unlike after revocation below, the kept
		// token can still renew it.
		server.expireTokens();
		assertEquals(DSErr.DSErrType.AuthenticationDenied, DS.list(ds, Id.create("acd")).getErr().getType());

		// Updating with the kept token renews the session, after which listing works again.
		assertTrue(auth(ds).oauthUpdateAuthentication(client, token, true).isOk());
		assertTrue(DS.list(ds, Id.create("acd")).isOk());

		server.revokeTokens();
		// Once the tokens are revoked, renewal itself fails.
		assertTrue(auth(ds).oauthUpdateAuthentication(client, token, true).hasErr());
	}
}
