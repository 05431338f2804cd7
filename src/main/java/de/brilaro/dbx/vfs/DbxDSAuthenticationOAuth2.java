/*
 * Carries out the data source's OAuth2 sign-in against Dropbox, turning the generic Client into a
 * fresh DbxService on each call. oauthFinish trades the redirect for a token, opens a validated
 * session and installs it in the data source. oauthUpdateAuthentication does the same from a token
 * saved earlier. The user id travels between the two in the token's extra map under "uid".
 */
package de.brilaro.dbx.vfs;

import de.brilaro.dbx.DBXErr;
import de.brilaro.dbx.DbxClient;
import de.brilaro.dbx.DbxService;
import de.brilaro.dbx.DbxSession;
import de.brilaro.dbx.DbxToken;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import std.None;
import std.Result;
import std.datasource.DSErr;
import std.datasource.abstractions.ds.DSAuthenticationOAuth2;

/**
 * Signs the data source in to Dropbox: the authorize page, the redirect's code or token, and
 * sessions from stored tokens.
 */
class DbxDSAuthenticationOAuth2 implements DSAuthenticationOAuth2 {

	private final DataSourceDropbox mDataSource;

	DbxDSAuthenticationOAuth2(DataSourceDropbox dataSource) {
		mDataSource = dataSource;
	}

	private static DbxService service(Client client) {
		// Only AuthorizationFlow.Token selects the token flow; every other flow maps to the code
		// flow.
		DbxClient.Flow flow = client.getFlow() == AuthorizationFlow.Token ? DbxClient.Flow.Token : DbxClient.Flow.Code;
		return DbxService.create(new DbxClient(client.getId(), client.getSecret(), client.getRedirectURL().toString(), flow));
	}

	@Override
	public URL oauthStart(Client client) {
		try {
			return new URL(service(client).oauthStart());
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException(e);
		}
	}

	@Override
	public Result<Token, DSErr> oauthFinish(Client client, URL redirectURL) {
		DbxService service = service(client);
		Result<DbxToken, DBXErr> token = service.oauthFinish(redirectURL.toString());
		// Each failure returns before updateSession, so a failed sign-in leaves the current
		// session untouched.
		if (token.hasErr()) return Result.castErr(DataSourceDropbox.mapDbxErr(token));
		Result<DbxSession, DBXErr> session = service.createSession(token.get(), true);
		if (session.hasErr()) return Result.castErr(DataSourceDropbox.mapDbxErr(session));
		mDataSource.updateSession(session.get());
		Map<String, String> extra = new HashMap<>();
		// The uid is stored only when Dropbox gave one; oauthUpdateAuthentication reads it back
		// from the same key.
		if (token.get().getUid() != null) extra.put("uid", token.get().getUid());
		return Result.ok(new Token(token.get().getAccessToken(), token.get().getTokenType(), extra));
	}

	@Override
	public Result<None, DSErr> oauthUpdateAuthentication(Client client, Token token, boolean validate) {
		// A token saved without a uid gives a null uid here.
		DbxToken dbxToken = new DbxToken(token.getAccessToken(), token.getTokenType(), token.getExtra().get("uid"));
		Result<DbxSession, DBXErr> session = service(client).createSession(dbxToken, validate);
		if (session.hasErr()) return Result.castErr(DataSourceDropbox.mapDbxErr(session));
		mDataSource.updateSession(session.get());
		return Result.none();
	}
}
