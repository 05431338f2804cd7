/*
 * Fills a temporary folder with two albums, serves it from a local photo server and runs a data
 * source against it after an OAuth sign-in. One test follows a sign-in through the album listing,
 * an album larger than one feed page and a byte-exact read of a photo. Another checks that each of
 * these ends in AuthenticationDenied: a declined consent, listing without a token, and both using
 * and updating a token after the server revokes it. The last checks that DSQueryTimeout can be
 * obtained inside a transaction.
 */
package de.brilaro.ds.picasa;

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
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.brilaro.picasa.PicasaClient;
import de.brilaro.stubs.picasa.PicasaServer;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSAuthenticationOAuth2;
import std.datasource.abstractions.ds.DSQueryTimeout;

/**
 * Sign in, list the albums and an album's photos (more than one feed page) and read a photo
 * through the PicasaWeb replacement; a declined sign-in, a revoked token and a refused refresh fail.
 */
@RunWith(RobolectricTestRunner.class)
public class DataSourcePicasaTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private PicasaServer server;
	private DataSourcePicasa ds;
	private DSAuthenticationOAuth2.Client client;
	private File root;

	@Before
	public void setUp () throws Exception {
		// This local hides the root field, so the later assignment to this.root is what lets the
		// read test compare against the file on disk.
		File root = tmp.newFolder("picasa");
		new File(root, "Holiday").mkdirs();
		new File(root, "Snow").mkdirs();
		ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", new File(root, "Holiday/beach.jpg"));
		ImageIO.write(new BufferedImage(300, 400, BufferedImage.TYPE_INT_RGB), "png", new File(root, "Holiday/dunes.png"));
		// A text file beside the photos; the Holiday listing expects only the two images, so it is
		// left out.
		Files.write(new File(root, "Holiday/notes.txt").toPath(), "no photo".getBytes());
		// 51 photos take two feed pages of 50
		for (int i = 0; i < 51; i++) {
			// The format gives two-digit names, 00 to 50, in the Snow folder.
			ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", new File(root, String.format("Snow/%02d.png", i)));
		}
		this.root = root;
		server = PicasaServer.start(root);
		System.setProperty("picasa.url", server.getUrl());
		ds = new DataSourcePicasa();
		// Uses the authorization code flow with the read scope; the same client goes into sign-in
		// and every token update below.
		client = new DSAuthenticationOAuth2.Client(DSAuthenticationOAuth2.AuthorizationFlow.Code, "client-id", "client-secret",
			new URL("https://app.example/picasa"), Map.of("scope", PicasaClient.Scope.PICASA_READ.getId()));
	}

	@After
	public void tearDown () {
		server.close();
		System.clearProperty("picasa.url");
	}

	@Test
	public void signsInListsAnAlbumAndReadsAPhoto () throws Exception {
		// Sign-in yields a token that is then installed on the data source; the second test shows
		// that listing without this step is denied.
		assertTrue(auth(ds).oauthUpdateAuthentication(client, signIn(ds, client).get(), true).isOk());

		List<DTO> albums = DS.list(ds, Id.create("picasa")).get();
		assertEquals(List.of("Holiday", "Snow"), names(albums));
		List<DTO> holiday = DS.list(ds, albums.get(0).get(DTId.class).get()).get();
		assertEquals(List.of("beach.jpg", "dunes.png"), names(holiday));
		// All 51 photos in Snow come back, so the listing continues past the first page of 50.
		assertEquals(51, DS.list(ds, albums.get(1).get(DTId.class).get()).get().size());

		byte[] bytes = DS.read(ds, holiday.get(1).get(DTId.class).get(), in -> Result.ok(in.readAllBytes())).get();
		// Equal to the file on disk, so the read returns the stored bytes unchanged, not a
		// re-encoded image.
		assertArrayEquals(Files.readAllBytes(new File(root, "Holiday/dunes.png").toPath()), bytes);
	}

	@Test
	public void declinedSignInRevokedTokenAndRefusedRefreshAreDenied () throws Exception {
		// The redirect carries not_approved=true, and finishing the flow with it reports
		// AuthenticationDenied instead of a token.
		Result<DSAuthenticationOAuth2.Token, DSErr> declined = auth(ds).oauthFinish(client, new URL("https://app.example/picasa?not_approved=true"));
		assertEquals(DSErr.DSErrType.AuthenticationDenied, declined.getErr().getType());
		// No token has been installed at this point, so listing is denied as well.
		assertEquals(DSErr.DSErrType.AuthenticationDenied, DS.list(ds, Id.create("picasa")).getErr().getType());

		DSAuthenticationOAuth2.Token token = signIn(ds, client).get();
		assertTrue(auth(ds).oauthUpdateAuthentication(client, token, true).isOk());
		// The revocation happens only on the server; the data source still holds the token
		// installed just before.
		server.revokeTokens();
		// the session's access token no longer works, and its refresh token is refused
		assertEquals(DSErr.DSErrType.AuthenticationDenied, DS.list(ds, Id.create("picasa")).getErr().getType());
		// With the flag false, updating from the same token now fails with AuthenticationDenied.
		assertEquals(DSErr.DSErrType.AuthenticationDenied, auth(ds).oauthUpdateAuthentication(client, token, false).getErr().getType());
	}

	@Test
	public void givesTheQueryTimeoutItsCapabilitiesGuarantee () {
		// The transaction's result is ok, so asking it for DSQueryTimeout succeeded.
		assertTrue(ds.execute(DataSource.IsolationLevel.Default, t -> t.getAbstraction(DSQueryTimeout.class)).isOk());
	}
}
