/*
 * Connects the generic OAuth2 abstraction to the ACD client library. Client and token descriptions
 * are converted into ACDClient and ACDToken, and each call builds a Service from the converted
 * client. oauthStart returns the service's authorization URL, oauthFinish exchanges the redirect
 * URL for a token, and oauthUpdateAuthentication turns a token into a session that is stored in
 * the parent DataSourceACD, optionally after checking it by loading the root node.
 */
package de.brilaro.ds.acd;

import de.brilaro.acd.ACDClient;
import de.brilaro.acd.ACDErr;
import de.brilaro.acd.ACDToken;
import de.brilaro.acd.Node;
import de.brilaro.acd.Service;
import de.brilaro.acd.Session;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.TreeMap;

import std.None;
import std.Panic;
import std.Result;
import std.datasource.DSErr;
import std.datasource.abstractions.ds.DSAuthenticationOAuth2;

/**
 * Grants authentication to the {@link DataSourceACD}
 */
public class DataSourceACDAuthentication implements DSAuthenticationOAuth2 {

    private final DataSourceACD mParent;

    public DataSourceACDAuthentication(DataSourceACD mParent) {
        this.mParent = mParent;
    }

    /**
     * Maps the client's flow to a response type and reads the scope from the extra map under
     * scope; a flow other than Code or Token raises InternalError.
     */
    private ACDClient convert(DSAuthenticationOAuth2.Client client) {
        String clientId = client.getId();
        String clientSecret = client.getSecret();
        String redirectUrl = client.getRedirectURL().toString();
        ACDClient.ResponseType responseType;

        switch (client.getFlow()) {
            case Code:
                responseType = ACDClient.ResponseType.Code;
                break;
            case Token:
                responseType = ACDClient.ResponseType.Token;
                break;
            default:
                throw new InternalError();
        }

        String scope = client.getExtra().get("scope");
        return new ACDClient(clientId, clientSecret, ACDClient.Scope.fromId(scope), redirectUrl, responseType);
    }

    /**
     * Reads expires_in and refresh_token from the token's extras; a missing or non-numeric
     * expires_in makes Long.valueOf throw NumberFormatException, and the parsed value is passed
     * unchanged as the token's expiry.
     */
    static ACDToken convert(Token token) {

        String tokenType = token.getTokenType();
        String accessToken = token.getAccessToken();
        String expiresIn = token.getExtra().get("expires_in");
        String refreshToken = token.getExtra().get("refresh_token");

        long expiresAt = Long.valueOf(expiresIn);
        return new ACDToken(tokenType, expiresAt, accessToken, refreshToken);
    }

    @Override
    public URL oauthStart(DSAuthenticationOAuth2.Client client) {
        ACDClient acdClient = convert(client);
        Service service = Service.create(acdClient);
        try {
            // A malformed start URL from the service panics instead of returning an error.
            return new URL(service.oauthStart());
        } catch (MalformedURLException e) {
            throw new Panic(e);
        }
    }

    @Override
    public Result<Token, DSErr> oauthFinish(DSAuthenticationOAuth2.Client client, URL url) {
        Service service = Service.create(convert(client));
        Result<ACDToken, ACDErr> acdTokenAcdErrResult = service.oauthFinish(url.toString());
        if (acdTokenAcdErrResult.isOk()) {
            ACDToken acdToken = acdTokenAcdErrResult.get();
            // Stores expires_in and refresh_token under the keys convert(Token) reads, so the
            // returned token can be fed back into oauthUpdateAuthentication.
            Map<String, String> extra = new TreeMap<>();
            extra.put("expires_in", String.valueOf(acdToken.getExpiresIn()));
            extra.put("refresh_token", acdToken.getRefreshToken());
            return Result.ok(new Token(acdToken.getAccessToken(), acdToken.getTokenType(), extra));
        }

        Result dsErrResult = DataSourceACD.mapErr(acdTokenAcdErrResult);
        Result.err(dsErrResult);
        return dsErrResult;
    }

    @Override
    public Result<None, DSErr> oauthUpdateAuthentication(DSAuthenticationOAuth2.Client client, Token token, boolean b) {
        Service service = Service.create(convert(client));
        Result<Session, ACDErr> acdErrSessionResult = service.getSession(convert(token));
        if (acdErrSessionResult.isOk()) {

            Session session = acdErrSessionResult.get();

            // When b is true, the session is checked by loading the root node before it is stored;
            // a failure there returns the mapped error and leaves the previous session in place.
            if (b) {
                Result<Node, ACDErr> rootNodeAsNode = session.getRootNodeAsNode();
                if (!rootNodeAsNode.isOk()) {
                    Result.err(rootNodeAsNode);
                    return (Result) DataSourceACD.mapErr(rootNodeAsNode);
                }
            }
            mParent.setAcdSession(session);

            // The session Result is ok on this branch, so mapping it yields an ok None.
            Result sessionAcdErrResult = acdErrSessionResult.ifOk(
                    DataSourceACDAuthentication::toNone
            );
            return DataSourceACD.mapErr(sessionAcdErrResult);
        } else {
            // A failed token exchange clears any earlier session.
            mParent.setAcdSession(null);
            Result.err(acdErrSessionResult);
            return (Result) DataSourceACD.mapErr(acdErrSessionResult);
        }

    }

    /**
     * Drops the session and returns an empty ok Result.
     */
    static Result toNone(Session session) {
        return Result.none();
    }
}
