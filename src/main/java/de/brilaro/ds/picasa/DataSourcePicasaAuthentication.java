/*
 * Handles OAuth2 for the Picasa data source by converting generic Client and Token values into
 * PicasaClient and PicasaToken and delegating to a Service created on every call. oauthStart
 * returns the authorization URL, and oauthFinish turns the Picasa token into a generic Token.
 * oauthUpdateAuthentication opens a session, optionally probes it, and stores the session, or null
 * on failure, on the parent. Tokens pass between the calls through the "expires_in" and
 * "refresh_token" extras that oauthFinish writes and convert(Token) reads.
 */
package de.brilaro.ds.picasa;

import de.brilaro.picasa.PicasaClient;
import de.brilaro.picasa.PicasaErr;
import de.brilaro.picasa.PicasaErrorType;
import de.brilaro.picasa.PicasaToken;
import de.brilaro.picasa.Service;
import de.brilaro.picasa.Session;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.TreeMap;

import std.None;
import std.Panic;
import std.Result;
import std.datasource.DSErr;
import std.datasource.abstractions.ds.DSAuthenticationOAuth2;

class DataSourcePicasaAuthentication implements DSAuthenticationOAuth2
{
	private final DataSourcePicasa mParent;

	/**
	 * Only for internal use by the DataSourcePicasa
	 * @param parent DataSourcePicasa
	 */
	DataSourcePicasaAuthentication(final DataSourcePicasa parent)
	{
		this.mParent = parent;
	}

	private PicasaClient convert(Client client)
	{
		PicasaClient cc;
		String clientId = client.getId();
		String clientSecret = client.getSecret();
		String redirectURL = client.getRedirectURL().toString();

		PicasaClient.ResponseType responseType;
		// Only the Code and Token flows are mapped; any other flow throws InternalError.
		switch (client.getFlow())
		{
			case Code:
				responseType = PicasaClient.ResponseType.Code;
				break;
			case Token:
				responseType = PicasaClient.ResponseType.Token;
				break;
			default:
				throw new InternalError();
		}
		// The scope comes from the client's "scope" extra.
		PicasaClient.Scope scope = PicasaClient.Scope.fromId(client.getExtra().get("scope"));
		cc = new PicasaClient(clientId, clientSecret, scope, redirectURL , responseType);
		return cc;
	}

	static PicasaToken convert(Token token)
	{
		String tokentype = token.getTokenType();
		String acessToken = token.getAccessToken();
		String expiresIn = token.getExtra().get("expires_in");
		String refresh = token.getExtra().get("refresh_token");
		// Long.valueOf throws NumberFormatException when "expires_in" is missing or not numeric;
		// the refresh token may be null.
		return new PicasaToken(tokentype, Long.valueOf(expiresIn), acessToken, (refresh != null) ? (refresh) : (null));

	}

	
	@Override
	public URL oauthStart(final Client client)
	{
		PicasaClient cc = convert(client);
		Service service = Service.create(cc);

		try
		{
			return new URL(service.oauthStart());
		}
		catch (MalformedURLException e)
		{
			// A malformed authorization URL is raised as a Panic rather than returned as an error.
			throw new Panic(e);
		}
	}

	@Override
	public Result<Token, DSErr> oauthFinish(final Client client, final URL url)
	{
		PicasaClient cc = convert(client);
		Service service = Service.create(cc);
		final Result<PicasaToken, PicasaErr> result = service.oauthFinish(url.toString());
		if (result.isOk()) {
			final PicasaToken t = result.get();
			final Map<String, String> extra = new TreeMap<>();
			// The expiry is stored as a decimal string so that convert(Token) can parse it back.
			extra.put("expires_in", String.valueOf(t.getExpiresIn()));
			extra.put("refresh_token", t.getRefreshToken());
			return  Result.ok(new Token(t.getAccessToken(), t.getTokenType(), extra));
		}

		return Result.err(DataSourcePicasa.mapErr(result));
	}

	@Override
	public Result<None, DSErr> oauthUpdateAuthentication(Client client, Token token, boolean checkFunctionality)
	{
		Service service = Service.create(convert(client));
		Result<Session, PicasaErr> sessionResult = service.getSession(convert(token));
		if (sessionResult.isOk()) {
			Session session = sessionResult.get();
			if (checkFunctionality)
			{
				// The root-node fetch is the functionality probe; a ResourceNotFound from it is
				// reported as AuthenticationDenied.
				Result<?, PicasaErr> result = session.getRootNodeAsNode();
				if (!result.isOk())
				{
					if (result.getErr().getType() == PicasaErrorType.ResourceNotFound)
					{
						return Result.err(new DSErr(DSErr.DSErrType.AuthenticationDenied, result.getErr()));
					}
					else
					{
						return DataSourcePicasa.mapErr(Result.err(result));
					}

				}
			}
			// Reached only when the probe passed or was skipped; an early return from a failed
			// probe leaves the parent's session unchanged.
			mParent.setPicasaSession(session);
			return DataSourcePicasa.mapErr(sessionResult.ifOk(session1 -> Result.none()));

		} else {
			// A failed session clears the parent's stored session.
			mParent.setPicasaSession(null);
			return DataSourcePicasa.mapErr(Result.err(sessionResult));
		}
	}
}
