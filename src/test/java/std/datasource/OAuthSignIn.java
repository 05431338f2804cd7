/*
 * Helpers for the photo sources' tests: fetch a data source's OAuth2 abstraction, run its sign-in
 * through a real HTTP request, and read display names off a list of entries.
 */
package std.datasource;

import static org.junit.Assert.assertEquals;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import std.Result;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.ds.DSAuthenticationOAuth2;

/** The photo sources' tests sign in as the app's browser does: a source's sign-in page redirects to the client's address with the code. */
public final class OAuthSignIn {

	private OAuthSignIn () {
	}

	public static DSAuthenticationOAuth2 auth (DataSource ds) {
		// get() unwraps the result of the transaction.
		return ds.execute(DataSource.IsolationLevel.Default, t -> t.getAbstraction(DSAuthenticationOAuth2.class)).get();
	}

	public static Result<DSAuthenticationOAuth2.Token, DSErr> signIn (DataSource ds, DSAuthenticationOAuth2.Client client) throws Exception {
		HttpURLConnection page = (HttpURLConnection) auth(ds).oauthStart(client).openConnection();
		// Redirects are not followed, so the 302 and its Location header, which oauthFinish
		// receives, can be read.
		page.setInstanceFollowRedirects(false);
		assertEquals(302, page.getResponseCode());
		return auth(ds).oauthFinish(client, new URL(page.getHeaderField("Location")));
	}

	public static List<String> names (List<DTO> dtos) {
		List<String> names = new ArrayList<>();
		for (DTO dto : dtos) names.add(dto.get(DTDisplayName.class).get());
		return names;
	}
}
