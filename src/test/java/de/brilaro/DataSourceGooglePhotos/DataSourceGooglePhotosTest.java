/*
 * Runs DataSourceGooglePhotos against a local GooglePhotosServer that serves a temporary folder.
 * Garden and Trip are listed as its albums. setUp points the data source at the server through the
 * googlephotos.url property, and tearDown clears it again. One test signs in, lists both albums,
 * counts Trip's 51 items and reads rose.png byte for byte. The other test checks denials: a
 * declined authorization, a list without sign-in, a refresh after the server revokes its tokens
 * and a read.
 */
package de.brilaro.DataSourceGooglePhotos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static std.datasource.OAuthSignIn.auth;
import static std.datasource.OAuthSignIn.names;
import static std.datasource.OAuthSignIn.signIn;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.brilaro.stubs.googlephotos.GooglePhotosServer;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSAuthenticationOAuth2;

/**
 * Sign in, list the albums and an album's media items (more than one page) and read a photo
 * through the Google Photos replacement; a declined sign-in and a revoked token are denied.
 */
@RunWith(RobolectricTestRunner.class)
public class DataSourceGooglePhotosTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private GooglePhotosServer server;
	private DataSourceGooglePhotos ds;
	private DSAuthenticationOAuth2.Client client;
	private File root;

	@Before
	public void setUp () throws Exception {
		root = tmp.newFolder("photos");
		new File(root, "Garden").mkdirs();
		new File(root, "Trip").mkdirs();
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", new File(root, "Garden/rose.png"));
		// 51 items take two pages of 50
		for (int i = 0; i < 51; i++) {
			ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", new File(root, String.format("Trip/%02d.png", i)));
		}
		server = GooglePhotosServer.start(root);
		// The property is set once the server's URL is known and before the data source is made.
		System.setProperty("googlephotos.url", server.getUrl());
		ds = new DataSourceGooglePhotos();
		// The redirect URL here is the one the declined sign-in later returns with
		// error=access_denied.
		client = new DSAuthenticationOAuth2.Client(DSAuthenticationOAuth2.AuthorizationFlow.Code, "client-id", "client-secret",
			new URL("https://app.example/photos"), Collections.emptyMap());
	}

	@After
	public void tearDown () {
		server.close();
		System.clearProperty("googlephotos.url");
	}

	@Test
	public void signsInListsAnAlbumAndReadsAPhoto () throws Exception {
		// signIn gets a token from the server, and oauthUpdateAuthentication hands it to the data
		// source. The second test shows that listing without this step is denied.
		assertTrue(auth(ds).oauthUpdateAuthentication(client, signIn(ds, client).get(), true).isOk());

		List<DTO> albums = DS.list(ds, Id.create("googlephotos")).get();
		// This assertion fixes the order, so index 1 below is Trip and index 0 is Garden.
		assertEquals(List.of("Garden", "Trip"), names(albums));
		// 51 items span two server pages of 50, so the count matches only if the data source goes
		// on to the second page.
		assertEquals(51, DS.list(ds, albums.get(1).get(DTId.class).get()).get().size());
		List<DTO> garden = DS.list(ds, albums.get(0).get(DTId.class).get()).get();
		assertEquals(List.of("rose.png"), names(garden));

		byte[] bytes = DS.read(ds, garden.get(0).get(DTId.class).get(), in -> Result.ok(in.readAllBytes())).get();
		assertArrayEquals(Files.readAllBytes(new File(root, "Garden/rose.png").toPath()), bytes);
	}

	@Test
	public void declinedSignInAndRevokedTokenAreDenied () throws Exception {
		Result<DSAuthenticationOAuth2.Token, DSErr> declined = auth(ds).oauthFinish(client, new URL("https://app.example/photos?error=access_denied"));
		assertEquals(DSErr.DSErrType.AuthenticationDenied, declined.getErr().getType());
		assertEquals(DSErr.DSErrType.AuthenticationDenied, DS.list(ds, Id.create("googlephotos")).getErr().getType());

		DSAuthenticationOAuth2.Token token = signIn(ds, client).get();
		// The token was issued before the revocation. Both the refresh with it and a read of an
		// arbitrary album and item id must therefore be denied.
		server.revokeTokens();
		assertEquals(DSErr.DSErrType.AuthenticationDenied, auth(ds).oauthUpdateAuthentication(client, token, true).getErr().getType());
		assertEquals(DSErr.DSErrType.AuthenticationDenied, DS.read(ds, Id.create("googlephotos", "a", "b"), in -> Result.ok(in.read())).getErr().getType());
	}
}
