/*
 * Runs DataSourceAdobeLightroom against a local LightroomServer that serves a temporary catalog
 * folder. The sign-in URL and the API URL both point at that server through system properties.
 * setUp writes four JPEGs into two albums, then signs in and keeps the token. One test checks the
 * top listing, an album listing and a byte-exact read of a photo. The other test checks that an
 * expired token is denied until a refresh, and that a refresh after revocation is denied.
 */
package de.brilaro.adobe.ds;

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

import de.brilaro.stubs.adobe.LightroomServer;
import std.None;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSAuthenticationOAuth2;

/**
 * Sign in, list an album and read a photo through the Lightroom replacement; expired and refused
 * tokens end in AuthenticationDenied.
 */
@RunWith(RobolectricTestRunner.class)
public class DataSourceAdobeLightroomTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private LightroomServer server;
	private DataSourceAdobeLightroom ds;
	private DSAuthenticationOAuth2.Client client;
	private DSAuthenticationOAuth2.Token token;

	@Before
	public void setUp () throws Exception {
		File root = tmp.newFolder("catalog");
		image(new File(root, "Holiday/beach.jpg"), 40, 30);
		image(new File(root, "Holiday/dunes.jpg"), 30, 40);
		image(new File(root, "Holiday/sea.jpg"), 20, 20);
		image(new File(root, "Home/cat.jpg"), 20, 10);
		server = LightroomServer.start(root);
		System.setProperty("adobe.ims.url", server.getUrl());
		System.setProperty("adobe.lightroom.url", server.getUrl());

		ds = new DataSourceAdobeLightroom();
		client = new DSAuthenticationOAuth2.Client(DSAuthenticationOAuth2.AuthorizationFlow.Code, "app-id", "app-secret",
			new URL("https://app.example/oauth"), Collections.emptyMap());
		// Every test starts with a working token. If signing in fails, the message shows the
		// Result through String.valueOf.
		Result<DSAuthenticationOAuth2.Token, DSErr> signedIn = signIn(ds, client);
		assertTrue(String.valueOf(signedIn), signedIn.isOk());
		token = signedIn.get();
	}

	@After
	public void tearDown () {
		// The data source is closed first, then the server. The properties are cleared so that a
		// later test can't reach this closed server.
		ds.close();
		server.close();
		System.clearProperty("adobe.ims.url");
		System.clearProperty("adobe.lightroom.url");
	}

	@Test
	public void listsAnAlbumPageByPageAndReadsAPhoto () throws Exception {
		List<DTO> top = DS.list(ds, Id.create("adobe_lightroom")).get();
		// the albums first, then every asset of the catalog
		assertEquals(List.of("Holiday", "Home", "beach.jpg", "dunes.jpg", "sea.jpg", "cat.jpg"), names(top));

		List<DTO> holiday = DS.list(ds, top.get(0).get(DTId.class).get()).get();
		// Index 0 is Holiday, as the assertion above fixes. Its photos come as beach, dunes, sea,
		// so index 1 below is dunes.jpg.
		assertEquals(List.of("beach.jpg", "dunes.jpg", "sea.jpg"), names(holiday));

		// the full size rendition is made on request, then read
		Id dunes = holiday.get(1).get(DTId.class).get();
		byte[] bytes = DS.read(ds, dunes, in -> Result.ok(in.readAllBytes())).get();
		// JPEG is lossy, yet the bytes must equal the file on disk, so the data source has to pass
		// the stored bytes through unchanged.
		assertArrayEquals(Files.readAllBytes(new File(tmp.getRoot(), "catalog/Holiday/dunes.jpg").toPath()), bytes);
	}

	@Test
	public void expiredTokenIsDeniedAndRefusedRefreshIsDenied () {
		// The token from setUp is now stale. The assertion below shows that the list fails with
		// AuthenticationDenied and doesn't refresh on its own.
		server.expireTokens();
		Result<List<DTO>, DSErr> listed = DS.list(ds, Id.create("adobe_lightroom"));
		assertEquals(DSErr.DSErrType.AuthenticationDenied, listed.getErr().getType());

		// the refresh token still gives a working client
		Result<None, DSErr> refreshed = auth(ds).oauthUpdateAuthentication(client, token, true);
		assertTrue(String.valueOf(refreshed), refreshed.isOk());
		assertTrue(DS.list(ds, Id.create("adobe_lightroom")).isOk());

		server.revokeTokens();
		Result<None, DSErr> refused = auth(ds).oauthUpdateAuthentication(client, token, true);
		assertEquals(DSErr.DSErrType.AuthenticationDenied, refused.getErr().getType());
	}

	/**
	 * Creates the album folder as needed and writes a w by h RGB JPEG.
	 */
	private static void image (File file, int w, int h) throws Exception {
		file.getParentFile().mkdirs();
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		// The corner pixel is set from the size, for example 40 * 1000 + 30 = 40030 for the 40 by
		// 30 beach.jpg.
		image.setRGB(0, 0, w * 1000 + h);
		ImageIO.write(image, "jpg", file);
	}
}
