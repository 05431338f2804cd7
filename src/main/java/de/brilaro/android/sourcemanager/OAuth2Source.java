/*
 * Base for sources that sign in through OAuth2 on a DataSource. Login runs in a data source
 * transaction: authenticateInternal shows a web redirection dialog, exchanges the redirect URL for
 * a token, and the token is cached and applied to the data source. isOnlineInternal later rebuilds
 * the authentication from the cached token, or from a debug token, using the Token-flow client,
 * and drops the cached token when it is denied. Logout clears the cache before calling the data
 * source's logout. Subclasses provide the client for each authorization flow.
 */
package de.brilaro.android.sourcemanager;

import android.content.Context;

import de.brilaro.android.sourcemanager.TokenCaches.TokenCacheOAuth2;

import java.net.URL;

import std.ExceptionalProcedure;
import std.Lang;
import std.None;
import std.Result;
import std.concurrent.AsyncErr;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.abstractions.ds.DSAuthenticationOAuth2;
import std.datasource.abstractions.ds.DSLogout;

public abstract class OAuth2Source<DS extends DataSource> extends BaseSource<DS> {

    /**
     * Only has an effect together with an overridden getDebugToken; isOnlineInternal then uses the
     * debug token instead of the cache.
     */
    private boolean mIsDebug = false;

    public OAuth2Source(String configName, int resIdName, int resIdIcon, int resIdIconClosed) {
        super(configName, resIdName, resIdIcon, resIdIconClosed);
    }

    public void setIsDebug(boolean is) {
        mIsDebug = is;
    }

    /**
     * Builds a new cache wrapper on each call, bound to the given handler and the current data
     * source, so nothing is kept between calls here.
     */
    protected TokenCacheOAuth2 getTokenCache(AuthCacheProvider authenticationHandler) {
        return new TokenCacheOAuth2(authenticationHandler, getDataSource());
    }

    @Override
    protected final Result<None, DSErr> loginInternal(final ContextProvider ctxProvider) {
        return getDataSource().execute(DataSource.IsolationLevel.Default, t -> {
            final DSAuthenticationOAuth2 auth = t.<DSAuthenticationOAuth2>getAbstraction(DSAuthenticationOAuth2.class).get();

            return authenticateInternal(ctxProvider.getContext(), auth)
                    .flatMap(tok -> {
                        // The token is cached before the update is applied, so it stays stored
                        // even when the update returns an error; that error is logged and returned
                        // as the login result.
                        getTokenCache(ctxProvider).put(tok);
                        Result<None, DSErr> update = auth.oauthUpdateAuthentication(getClient(DSAuthenticationOAuth2.AuthorizationFlow.Code), tok, true);
                        update.logErr();
                        return update;
                    });


        });
    }

    /**
     * It is necessary to overwrite this method if you want to change something in the Dialog.
     * This method starts the dialog to log in the user.
     *
     * @param context - current context
     * @param auth    - authentication instance
     * @return result - holds the Token
     */
    protected Result<DSAuthenticationOAuth2.Token, DSErr> authenticateInternal(Context context, DSAuthenticationOAuth2 auth) {

        // Opens the URL from oauthStart and waits for a redirect to the Code client's redirect
        // URL; the boolean passed to the dialog is always true here.
        Result<URL, AsyncErr> url = DialogWebRedirection.show(context, auth.oauthStart(getClient(DSAuthenticationOAuth2.AuthorizationFlow.Code)), getClient(DSAuthenticationOAuth2.AuthorizationFlow.Code).getRedirectURL().toString(), true).await();
        // Any async error from the dialog is wrapped as a channel I/O error, so callers see a
        // DSErr in every case.
        if (url.hasErr()) {
            return Result.err(DSErr.channelIoErr(url.getErr()));
        }

        // Exchanges the received redirect URL for a token with the same Code-flow client used to
        // start the flow.
        Result<DSAuthenticationOAuth2.Token, DSErr> token = auth.oauthFinish(getClient(DSAuthenticationOAuth2.AuthorizationFlow.Code), url.get());
        token.logErr();
        return token;
    }

    @Override
    protected Result<None, DSErr> logoutInternal(ContextProvider ctxProvider) {
        return getDataSource().execute(DataSource.IsolationLevel.Default, t -> {
            // The cached token is removed first, so it is gone locally even if the remote logout
            // fails.
            getTokenCache(ctxProvider).remove();
            Result logout = t.getAbstraction(DSLogout.class);
            // The DSLogout abstraction lookup is asserted before the raw Result is cast and used.
            logout.assertOk();
            return ((DSLogout) logout.get()).logout();

        });
    }

    @Override
    protected boolean isOnlineInternal(final AuthCacheProvider authenticationHandler, final boolean validate) {
        Result<None, DSErr> updateAuth = getDataSource().execute(DataSource.IsolationLevel.Default, t -> {
            final DSAuthenticationOAuth2 auth = t.<DSAuthenticationOAuth2>getAbstraction(DSAuthenticationOAuth2.class).get();
            // getDebugToken is called twice; with the default implementation it returns an error,
            // so this branch is never taken unless a subclass overrides it.
            if (mIsDebug && getDebugToken().isOk()) {
                final DSAuthenticationOAuth2.Token tok = getDebugToken().get();
                return auth.oauthUpdateAuthentication(getClient(DSAuthenticationOAuth2.AuthorizationFlow.Token), tok, validate);
            } else {
                final DSAuthenticationOAuth2.Token tok = getTokenCache(authenticationHandler).get();
                // Without a cached token the check fails as AuthenticationDenied without calling
                // the data source.
                if (tok == null) {
                    return Result.err(new DSErr(DSErr.DSErrType.AuthenticationDenied));
                }
                Result<None, DSErr> up = auth.oauthUpdateAuthentication(getClient(DSAuthenticationOAuth2.AuthorizationFlow.Token), tok, validate);
                // a denied authentication invalidates the cached token
                up.onErr((ExceptionalProcedure<DSErr, RuntimeException>) err -> {
                    // Only AuthenticationDenied clears the cache; any other error falls to the
                    // unmatched case, which keeps the token for a later retry.
                    Lang.matchTrace(err,
                            Lang.unmatched(o -> None.NIL),
                            Lang.is(DSErr.class, DSErr.DSErrType.AuthenticationDenied, errMsg -> {
                                getTokenCache(authenticationHandler).remove();
                                return None.NIL;
                            }));
                });

                return up;
            }
        });

        // Example: an update that succeeds with validate false returns true without calling
        // validateAccess; with validate true both must succeed.
        return updateAuth.isOk() && (!validate || validateAccess().isOk());
    }

    /**
     * Default has no debug token (ResourceNotFound); override to supply one for debug mode.
     */
    protected Result<DSAuthenticationOAuth2.Token, DSErr> getDebugToken() {
        return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound));
    }

    /**
     * The Code flow is used for login and the Token flow for online checks.
     */
    protected abstract DSAuthenticationOAuth2.Client getClient(DSAuthenticationOAuth2.AuthorizationFlow flow);


    /**
     * Fixed true for every OAuth2 source.
     */
    @Override
    public boolean isOnlineSource() {
        return true;
    }

}
