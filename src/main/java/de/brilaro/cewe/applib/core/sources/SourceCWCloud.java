/*
 * Registers the cloud photo data source with the source manager as a source that needs a login,
 * and runs the login, registration, password reset and account-reactivation dialogs around it. A
 * login first tries cached token data inside a data-source transaction. If that fails, a
 * CmpLoginCreator shows a login view and the calling thread blocks on a SettableFuture until the
 * view completes it. The typed credentials are then sent, and each error type is mapped to a
 * follow-up dialog that often loops back into authenticate. The static helpers reach the cloud API
 * through getCMPApi, which builds an API object on first use and attaches it to the registered
 * data source, and they run their requests on background executors. The constructor fills the
 * static config and API resource fields, so the static helpers that read mApiResource depend on an
 * instance having been built first.
 */
package de.brilaro.cewe.applib.core.sources;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.UserManager;
import android.util.Log;
import android.view.View;

import com.brilaro.datasource.androidresource.DataSourceAndroidRes;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.android.core.ui.dialogs.DialogBuilderMessage;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.androidstandard.progress.ViewProgressTaskList;
import de.brilaro.android.core.ui.dialogs.fullscreendialog.FullscreenDialog;
import de.brilaro.android.core.ui.dialogs.fullscreendialog.FullscreenDialogBuilder;
import de.brilaro.android.sourcemanager.AuthCacheProvider;
import de.brilaro.android.sourcemanager.BaseSource;
import de.brilaro.android.sourcemanager.BaseViewSettings;
import de.brilaro.android.sourcemanager.ContextProvider;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.android.sourcemanager.SourceManager;
import de.brilaro.android.sourcemanager.TokenCaches.TokenCacheAuthData;
import de.brilaro.cewe.app.CWConfigAbstraction;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.ShareableTextDialog;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.dialog.UtilDialog;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login.model.Credentials;
import de.brilaro.cewe.applib.core.ui.task.workspace.ViewCmpLogin;
import de.brilaro.cewe.applib.core.ui.task.workspace.ViewCmpRegister;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.applib.core.utils.AuthContextProvider;
import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.CWVersion;
import de.brilaro.cewe.cmp2.Client;
import de.brilaro.cewe.cmp2.account.cmpLocales.CMPLocale;
import de.brilaro.cewe.cmp2.account.session.CMPSession;
import de.brilaro.cewe.cmp2.account.sso.connect.CMPSSOConnected;
import de.brilaro.cewe.cmp2.account.sso.session.CMPXTCILogin;
import de.brilaro.cewe.cmp2.account.user.CMPNewUser;
import de.brilaro.cewe.cmp2.compat.CompatSession;
import de.brilaro.cewe.cmp2.compat.ISession;
import de.brilaro.cewe.cmp2.errors.APIError;
import de.brilaro.cewe.cmp2.exceptions.SessionRestrictedException;
import de.brilaro.cewe.cmp2.textResources.formattedTexts.CMPFormattedText;
import de.brilaro.cewe.cmp2.textResources.formattedTexts.FormattedTextsEndpoint;
import de.brilaro.cewe.cmp2.textResources.userConfigTextResources.CMPTextResourceSalutation;
import de.brilaro.cewe.cmp2.tradingPartners.CMPTradingPartner;
import de.brilaro.cewe.xtci.CWCXTCIService;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.model.ServiceApiResource;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.SettableFuture;
import de.brilaro.core.json.JSONObject;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.core.lang.Objects;
import de.brilaro.core.lang.RefObject;
import de.brilaro.ds.cmp.DataSourceCeweMyPhotos;
import de.brilaro.ds.cmp.DataSourceCeweMyPhotosConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import kotlin.collections.CollectionsKt;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import std.Err;
import std.Lang;
import std.None;
import std.Optional;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSAuthenticationToken;
import std.datasource.abstractions.ds.DSLogout;

/**
 * A BaseSource over DataSourceCeweMyPhotos. The instance methods cover the source-manager
 * lifecycle (login, logout, online check, data-source creation). The static methods hold the
 * dialog-driven flows, so screens without an instance can call them.
 */
public class SourceCWCloud extends BaseSource<DataSourceCeweMyPhotos> {

    /**
     * Returned by getId and used as the key when the static helpers look this source up in the
     * source manager. It differs from the "cwcloud" key that the constructor passes to the base
     * class and that getCMPApi uses to find the data source.
     */
    public static final String ID = "SourceCWCloud";
    /**
     * Static and replaced by every constructor call. createDataSource and getRootElements read it,
     * and getRootElements returns an empty list while it is still null.
     */
    private static DataSourceCeweMyPhotosConfig mMyPhotosConfig;
    /**
     * Static, so setIsDebug on any instance changes the value seen by all of them.
     */
    private static boolean mUseDebugLogin;
    /**
     * Static, so the most recently constructed instance decides which API key every authentication
     * map, Client and API object uses. It is null until the first constructor call.
     */
    private static ServiceApiResource mApiResource;
    /**
     * Application context, used here only to resolve the folder titles and descriptions while
     * building the configuration.
     */
    private Context mAppContext;
    /**
     * Shared logger used by the XTCI connection helpers to report why a connection attempt
     * returned false.
     */
    private static Logger logger = LoggerFactory.getLogger(SourceCWCloud.class);

    /**
     * Builds the configuration for the three root folders (timeline, events, collections). Each
     * folder gets a localized title, a localized description and a one-element list holding a
     * drawable resource Id as its representative icon. The combined configuration is stored in the
     * static field that createDataSource later reads.
     */
    public SourceCWCloud(Context appContext, ServiceApiResource apiResource) {
        // Passes the base class the source key "cwcloud", a display name, an icon and a
        // description string resource.
        super("cwcloud", R.string.vfs_cwcloud, R.drawable.ico_myphotos, R.string.vfs_cmp_description);
        mAppContext = appContext;
        mApiResource = apiResource;
        // Configure root elements
        List<Id> drawableResourceIds = new ArrayList<>();
        // createResId wraps the drawable resource as an Id of kind "drawable", so the data source
        // can treat the icon like any other item reference.
        drawableResourceIds.add(DataSourceAndroidRes.createResId("drawable", R.drawable.ic_navi_photos_mc));
        DataSourceCeweMyPhotosConfig.Folder timelineFolder = new DataSourceCeweMyPhotosConfig.Folder(
                mAppContext.getString(R.string.cmp_timeline), drawableResourceIds,
                mAppContext.getString(R.string.cmp_timeline_description));

        // A new list is created for each folder, so the three folders never share one list,
        // whatever Folder does with the list it receives.
        drawableResourceIds = new ArrayList<>();
        drawableResourceIds.add(DataSourceAndroidRes.createResId("drawable", R.drawable.ic_navi_events_mc));
        DataSourceCeweMyPhotosConfig.Folder eventsFolder = new DataSourceCeweMyPhotosConfig.Folder(
                mAppContext.getString(R.string.cmp_events), drawableResourceIds,
                mAppContext.getString(R.string.cmp_events_description));

        drawableResourceIds = new ArrayList<>();
        drawableResourceIds.add(DataSourceAndroidRes.createResId("drawable", R.drawable.ic_navi_album_mc));
        DataSourceCeweMyPhotosConfig.Folder collectionsFolder = new DataSourceCeweMyPhotosConfig.Folder(
                mAppContext.getString(R.string.cmp_collections), drawableResourceIds,
                mAppContext.getString(R.string.cmp_collections_description));

        // Build DS configuration
        mMyPhotosConfig = new DataSourceCeweMyPhotosConfig(timelineFolder, eventsFolder, collectionsFolder);
    }

    /**
     * Two stages. The first stage runs in a transaction without isolation and refreshes the cached
     * authentication data. Any error from it, including an empty cache, is handed to flatMapErr.
     * flatMapErr opens the interactive fullscreen login with empty fields and passes the
     * first-stage error along. The interactive result is reduced to None, so the caller only
     * learns success or the final error, not the session.
     */
    @Override
    public Result<None, DSErr> loginInternal(ContextProvider contextProvider) {
        return getDataSource().execute(DataSource.IsolationLevel.None,
                transaction -> {
                    // The .get() assumes the data source offers the DSAuthenticationToken
                    // abstraction. The same pattern appears in every transaction in this class.
                    DSAuthenticationToken token = transaction.getAbstraction(DSAuthenticationToken.class).get();

                    // Try to authenticate using token cache
                    TokenCacheAuthData tokenCache = getTokenCache(contextProvider);
                    DSAuthenticationToken.AuthDataToken cacheData = tokenCache.get();
                    // An empty cache counts as AuthenticationDenied. No request is made, and
                    // flatMapErr moves straight to the login dialog.
                    if (cacheData == null) {
                        return Result.err(new DSErr(DSErr.DSErrType.AuthenticationDenied));
                    }

                    // On success the refreshed token replaces the cached one, so the next cached
                    // login starts from the newest data.
                    Result<None, DSErr> updateResult = token.updateAuthentication(cacheData, true)
                            .map(updatedToken -> {
                                // Save to token cache
                                tokenCache.put(updatedToken);
                                return None.NIL;
                            });
                    // Only an AuthenticationDenied error deletes the cache entry, so rejected data
                    // is not tried again. Other errors, such as channel failures, keep the entry
                    // for a later attempt, while this attempt still falls through to the dialog.
                    updateResult.onErr(err -> Lang.matchTrace(err, Lang.unmatched(other -> None.NIL),
                            Lang.is(DSErr.class, DSErr.DSErrType.AuthenticationDenied, authErr -> {
                                tokenCache.remove();
                                return None.NIL;
                            })));
                    return updateResult;
                })
                .flatMapErr(err -> {
                    // Cached login failed, ask the user for credentials
                    final boolean useDebugLogin = false;
                    String defaultPwd;
                    String defaultLoginName;
                    if (useDebugLogin) {
                        defaultPwd = "DEBUG_PASSWORD_PLACEHOLDER";
                        defaultLoginName = "debug.user@mail.example";
                    } else {
                        defaultLoginName = "";
                        defaultPwd = "";
                    }
                    // Default options: retry is true and upload-only sessions are not accepted.
                    // With these, authenticate always continues into loginAndHandleError once the
                    // user submits a view.
                    AuthOptions opts = new AuthOptions();
                    return authenticate(contextProvider.getContext(), getDataSource(), DlgType.LOGIN, defaultLoginName,
                            defaultPwd, err, getFullscreenViewCmpLoginCreator(contextProvider.getContext(), opts), opts)
                            .map(session -> None.NIL);
                });
    }

    /**
     * Exchanges a JSON object for root authentication data. The JSON goes to
     * updateRootAuthentication together with the client metadata map: API key, client name, device
     * name, version and trading partner id. Nothing is written to the token cache here, so storing
     * the returned token is left to the caller.
     */
    public Result<DSAuthenticationToken.AuthDataToken, DSErr> authenticate(Context ctx, JSONObject jsonObject) {
        CWConfigAbstraction config = AbsApplicationCewe.getInstance(ctx).getConfiguration();
        Map<String, String> kind2Service = new HashMap<>();
        kind2Service.put("AUTH_API_KEY", Credentials.decrypt(mApiResource.getApiKey()));
        kind2Service.put("AUTH_LOCALIZED_CLIENT_NAME", "Android MPS");
        kind2Service.put("AUTH_DEVICE_NAME", getPhoneName(ctx));
        // The app version name is parsed into a CWVersion and rendered again with toString, so the
        // server receives the parsed form rather than the raw string.
        CWVersion version = CWVersion.parse(
                AbsApplicationCewe.getInstance(ctx).getCEWEVersionName());
        kind2Service.put("AUTH_VERSION", version.toString());
        // The integer key account id from the configuration is turned into a decimal string by
        // concatenating it with an empty string, because the map only holds strings.
        kind2Service.put("AUTH_TRADING_PARTNER_ID",
                "" + config.getEntry(CWCXTCIService.XTCI_KEYACCOUNT_ID).getInteger(0));
        return getDataSource().execute(DataSource.IsolationLevel.None, transaction -> transaction
                .getAbstraction(DSAuthenticationToken.class)
                .get()
                .updateRootAuthentication(jsonObject, kind2Service))
                ;
    }

    /**
     * Shows the dialog chosen by dlgType and blocks the calling thread on the future until a
     * dialog callback completes it. A null view (the back button or a message-only dialog) ends
     * the flow with an Interrupted error. With a view, an upload-only session is returned when
     * opts allow it. Otherwise, if retry is set, loginAndHandleError tries the typed credentials,
     * and if retry is unset the result is also Interrupted.
     */
    public static Result<CMPSession, DSErr> authenticate(Context ctx, DataSourceCeweMyPhotos ds, DlgType dlgType, String defaultLoginName, String defaultPwd, DSErr errMsg, CmpLoginCreator creator, AuthOptions opts) {
        IViewCMPLogin loginView;
        try {
            // Interruption or a failure inside the future surfaces as an exception from get and is
            // turned into a DSErr by DSErr.auto.
            loginView = createUI(ctx, defaultLoginName, defaultPwd, errMsg, creator, dlgType).get();
        } catch (Exception e) {
            return Result.err(DSErr.auto(e));
        }

        if (loginView != null) {
            // Only the registration path produces a view that carries an upload-only session. The
            // stub built in register answers getUploadOnlySession with the new session.
            if (opts.acceptUploadOnlySession) {
                if (loginView.getUploadOnlySession() != null) {
                    return Result.ok(loginView.getUploadOnlySession());
                }
            }

            // loginAndHandleError calls back into authenticate for most errors. This forms a loop
            // of login dialog, attempt and error dialog that ends on success, on a null view, or
            // on an error type with no retry.
            if (opts.retry) {
                return loginAndHandleError(ctx, ds, loginView, creator, opts);
            }
        }
        // Reached when the view is null, or when retry is off and no upload-only session was
        // taken. The Interrupted AsyncErr is wrapped in an ErrException before DSErr.auto converts
        // it.
        return Result.err(DSErr.auto(new Err.ErrException(new AsyncErr(AsyncErr.AsyncErrType.Interrupted), 0)));
    }

    /**
     * Authenticates with the user and password read from the view, in a transaction without
     * isolation. On success the new token is cached and the API's current session is returned. On
     * failure the DSErr type picks a follow-up dialog. Example: a wrong password yields
     * AuthenticationDenied, which leads to authenticate with WRONG_CREDENTIALS. That message
     * reopens the login view with the same user and password filled in, and the next submit comes
     * back here.
     */
    public static Result<CMPSession, DSErr> loginAndHandleError(Context ctx, DataSourceCeweMyPhotos ds, IViewCMPLogin loginView, CmpLoginCreator creator, AuthOptions opts) {
        Result<CMPSession, DSErr> sessionResult;
        try {
            AuthContextProvider acp = new AuthContextProvider(ctx);
            CWConfigAbstraction config = AbsApplicationCewe.getMConfiguration(ctx).getConfiguration();
            // Only InterruptedException is caught around execute. Authentication failures come
            // back inside sessionResult instead of being thrown.
            sessionResult = ds.execute(DataSource.IsolationLevel.None, transaction -> {
                // Try to authenticate with new credentials
                DSAuthenticationToken token = transaction.getAbstraction(DSAuthenticationToken.class).get();
                // Holds the same client metadata keys as the JSON-based authenticate, so both
                // login paths identify the client in the same way to the server.
                Map<String, String> kind2Service = new HashMap<>();
                kind2Service.put("AUTH_API_KEY", Credentials.decrypt(mApiResource.getApiKey()));
                kind2Service.put("AUTH_LOCALIZED_CLIENT_NAME", "Android MPS");
                kind2Service.put("AUTH_DEVICE_NAME", SourceCWCloud.getPhoneName(ctx));
                CWVersion version = CWVersion.parse(
                        AbsApplicationCewe.getInstance(ctx).getCEWEVersionName());
                kind2Service.put("AUTH_VERSION", version.toString());
                kind2Service.put("AUTH_TRADING_PARTNER_ID",
                        "" + config.getEntry(CWCXTCIService.XTCI_KEYACCOUNT_ID).getInteger(0));
                return token.updateRootAuthentication(
                        loginView.getUser(), loginView.getPwd(), kind2Service).map(authDataToken -> {
                    // If authentication is successful save new token in cache
                    TokenCacheAuthData tokenCache = new TokenCacheAuthData(acp, ds);
                    tokenCache.put(authDataToken);
                    // The value of the mapped result becomes the API's session object, which is
                    // what authenticate hands back to its caller.
                    return ds.getApi().getSession();
                });
            });
        } catch (InterruptedException e) {
            return Result.err(DSErr.auto(e));
        }
        if (sessionResult.isOk()) {
            return Result.ok(sessionResult.get());
        } else {
            // Authentication failed
            Logger logger = LoggerFactory.getLogger(SourceCWCloud.class);
            // Only the error type is logged, not the whole error.
            logger.warn("failed to authenticate, Err: " + sessionResult.getErr().getType());
            // ChannelError leads to the NO_HOST dialog. Both of its buttons reopen the login view
            // with the last credentials, so the user can retry after fixing the network.
            if (sessionResult.getErr().getType() == DSErr.DSErrType.ChannelError) {
                // try again with another dialog:
                return authenticate(ctx, ds, DlgType.NO_HOST, loginView.getUser(), loginView.getPwd(), sessionResult.getErr(), creator, opts);
            } else if (sessionResult.getErr().getType() == DSErr.DSErrType.ServiceUnavailable) {
                // A ServiceUnavailable error whose cause is a Throttle DSDownErr gets the
                // too-many-requests message. The dialog future is not waited on, and the flow ends
                // with an Interrupted channel error without offering another login.
                if (sessionResult.getErr().getCauseErr().isPresent() && sessionResult.getErr().getCauseErr().get().getType() == DSErr.DSDownErrType.Throttle) {
                    createUI(ctx, loginView.getUser(), loginView.getPwd(), sessionResult.getErr(), creator, DlgType.TOO_MANY_REQUESTS);
                    return Result.err(DSErr.channelIoErr(new AsyncErr(AsyncErr.AsyncErrType.Interrupted)));
                }
                // Any other ServiceUnavailable cause goes to SERVICE_UNAVAILABLE, where createUI
                // picks between the no-servers message and a generic error display. The login also
                // ends here.
                createUI(ctx, loginView.getUser(), loginView.getPwd(), sessionResult.getErr(), creator, DlgType.SERVICE_UNAVAILABLE);
                return Result.err(DSErr.channelIoErr(new AsyncErr(AsyncErr.AsyncErrType.Interrupted)));
            } else if (sessionResult.getErr().getType() == DSErr.DSErrType.UnsupportedProtocolVersion) {
                // The server does not accept the provided client's protocol version
                createUI(ctx, loginView.getUser(), loginView.getPwd(), sessionResult.getErr(), creator, DlgType.API_DEACTIVATED);
                // After the API-deactivated message the flow stops. Retrying would hit the same
                // protocol version rejection.
                return Result.err(DSErr.channelIoErr(new AsyncErr(AsyncErr.AsyncErrType.Interrupted)));
            } else if (sessionResult.getErr().getType() == DSErr.DSErrType.AccountExpired) {
                // AccountExpired shows the upselling dialog and waits for its outcome. Retry
                // resolves the future to true, which runs this method again with the same view and
                // credentials and no new login dialog. Close resolves it to false, which ends with
                // Interrupted.
                try {
                    ListenableFuture<Boolean> dlgResult = createUIAccountExpired(ctx, sessionResult.getErr());
                    if (dlgResult.get()) {
                        // after reactivate now try to login again
                        return loginAndHandleError(ctx, ds, loginView, creator, opts);
                    } else {
                        return Result.err(DSErr.channelIoErr(new AsyncErr(AsyncErr.AsyncErrType.Interrupted)));
                    }
                } catch (Exception e) {
                    return Result.err(DSErr.auto(e));
                }
            } else if (sessionResult.getErr().getType() == DSErr.DSErrType.PermissionDenied || sessionResult.getErr().getType() == DSErr.DSErrType.AuthenticationDenied) {
                // PermissionDenied and AuthenticationDenied are handled the same way: the
                // wrong-credentials message is shown, then the login view reopens with the
                // rejected values filled in.
                return authenticate(ctx, ds, DlgType.WRONG_CREDENTIALS, loginView.getUser(), loginView.getPwd(), sessionResult.getErr(), creator, opts);
            } else if (sessionResult.getErr().getType() == DSErr.DSErrType.ProtocolError && sessionResult.getErr().getCauseErr().isPresent() && sessionResult.getErr().getCauseErr().get().getType() == APIError.Cause.MAIL_NOT_CONFIRMED) {
                // A ProtocolError whose cause is an APIError cause shows a specific message and
                // ends the flow. The five branches differ only in the cause they test and the
                // DlgType they show.
                return createUIForProtocolError(ctx, loginView, sessionResult, DlgType.LOGIN_NOT_CONFIRMED, creator);
            } else if (sessionResult.getErr().getType() == DSErr.DSErrType.ProtocolError && sessionResult.getErr().getCauseErr().isPresent() && sessionResult.getErr().getCauseErr().get().getType() == APIError.Cause.INVALID_MAIL) {
                return createUIForProtocolError(ctx, loginView, sessionResult, DlgType.EMAIL_INVALID, creator);
            } else if (sessionResult.getErr().getType() == DSErr.DSErrType.ProtocolError && sessionResult.getErr().getCauseErr().isPresent() && sessionResult.getErr().getCauseErr().get().getType() == APIError.Cause.MAIL_TAKEN) {
                return createUIForProtocolError(ctx, loginView, sessionResult, DlgType.LOGIN_ALREADY_TAKEN, creator);
            } else if (sessionResult.getErr().getType() == DSErr.DSErrType.ProtocolError && sessionResult.getErr().getCauseErr().isPresent() && sessionResult.getErr().getCauseErr().get().getType() == APIError.Cause.NAME_TAKEN) {
                return createUIForProtocolError(ctx, loginView, sessionResult, DlgType.NICKNAME_ALREADY_TAKEN, creator);
            } else if (sessionResult.getErr().getType() == DSErr.DSErrType.ProtocolError && sessionResult.getErr().getCauseErr().isPresent() && sessionResult.getErr().getCauseErr().get().getType() == APIError.Cause.PASSWORD_WEAK) {
                return createUIForProtocolError(ctx, loginView, sessionResult, DlgType.PASSWORD_TOO_WEAK, creator);
            }
            // Any other error shows the OTHER_ERROR dialog. It sets the future to null, so
            // authenticate returns Interrupted after the exception dialog has been shown.
            return authenticate(ctx, ds, DlgType.OTHER_ERROR, loginView.getUser(), loginView.getPwd(), sessionResult.getErr(), creator, opts);
        }
    }

    /**
     * Shows the message dialog for a protocol error cause and waits until createUI completes the
     * future. The message cases complete it right after the dialog is shown. The result is always
     * an Interrupted channel error, or DSErr.auto of whatever the wait threw.
     */
    private static Result<CMPSession, DSErr> createUIForProtocolError(Context ctx, IViewCMPLogin loginView, Result<?, DSErr> sessionResult, DlgType dlgType, CmpLoginCreator creator) {
        try {
            createUI(ctx, loginView.getUser(), loginView.getPwd(), sessionResult.getErr(), creator, dlgType).get();
        } catch (Exception e) {
            return Result.err(DSErr.auto(e));
        }
        return Result.err(DSErr.channelIoErr(new AsyncErr(AsyncErr.AsyncErrType.Interrupted)));
    }

    /**
     * Builds the device name sent as client metadata. If a Bluetooth adapter exists, its name is
     * returned as is and nothing else is added. Otherwise the result is the Android user name,
     * manufacturer and model joined by spaces. Example: if getUserName throws, deviceName becomes
     * "" and the result starts with a single space before the manufacturer.
     */
    public static String getPhoneName(Context ctx) {
        try {
            // A security exception from reading the adapter, for example when the Bluetooth
            // permission is missing, is caught and logged, and the method falls back to the
            // user-name variant.
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            if (btAdapter != null) {
                return btAdapter.getName();
            }
        } catch (Exception le) {
            Log.e(SourceCWCloud.class.getSimpleName(), "No bluetooth-permission!");
        }
        String deviceName;
        try {
            UserManager um = (UserManager) ctx.getSystemService(Context.USER_SERVICE);
            // If getSystemService returns null, the NullPointerException is caught by the same
            // handler, so a missing UserManager also leaves an empty user name.
            deviceName = um.getUserName();
        } catch (Exception ldn) {
            Log.e(SourceCWCloud.class.getSimpleName(), "No MANAGE_USERS-permission!");
            deviceName = "";
        }
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        return deviceName + " " + manufacturer + " " + model;
    }

    /**
     * Returns null in each of these cases: the source is not registered, no API is available, the
     * request fails (the error is logged), or the wait is interrupted or fails. Otherwise it
     * returns the server's list. The request runs through GCD.submit, and the calling thread
     * blocks on get until it finishes.
     */
    public static List<CMPTradingPartner> getTradingPartnersList(Context ctx) {
        if (!SM.get().getSourceBySourceId(SourceCWCloud.ID).isPresent()) {
            return null;
        }
        try {
            return GCD.submit("get tradingpartners", () -> {
                Optional<API> optApi = getCMPApi(ctx);
                if (!optApi.isPresent()) {
                    return null;
                }
                API api = optApi.get();
                Result<List<CMPTradingPartner>, Err> tradingPartnersResult = api.tradingPartners.get();
                tradingPartnersResult.logErr();
                if (tradingPartnersResult.hasErr()) {
                    return null;
                }
                return tradingPartnersResult.get();
            }).get();
        } catch (InterruptedException | ExecutionException e) {
            Log.e(SourceCWCloud.class.getSimpleName(), "Failed to get tradingPartners");
        }
        return null;
    }

    /**
     * Reports true only when the SSO connect call succeeds and its getConnected value is non-null.
     * An unregistered source, a missing API, a failed request and an interrupted wait all give
     * false.
     */
    public static boolean isUserConnectedViaXTCISession(Context ctx, String xtciResetSession) {
        if (!SM.get().getSourceBySourceId(SourceCWCloud.ID).isPresent()) {
            return false;
        }

        boolean isConnected;
        try {
            isConnected = GCD.submit("check user connected to xtci", () -> {
                Optional<API> optApi = getCMPApi(ctx);
                if (!optApi.isPresent()) {
                    return false;
                }
                API api = optApi.get();
                Result<CMPSSOConnected, Err> connectedResult = api.account.sso.connect(xtciResetSession).get(false);

                // A successful call with a null connected value still counts as not connected.
                return connectedResult.isOk() && connectedResult.get().getConnected() != null;
            }).get();
        } catch (InterruptedException | ExecutionException e) {
            Log.e(SourceCWCloud.class.getSimpleName(), "Failed to get session", e);
            isConnected = false;
        }
        return isConnected;
    }

    /**
     * Background task that asks the API to send a password reset for the given address. A missing
     * API gives NoData. The API's Err is converted to a DSErr by CompatSession.mapErr, so the
     * result fits Task<None> callers such as onClickForgotPassword.
     */
    private static Task<None> resetPassword(Context ctx, String email) {
        return Task.create(Exec.inBackground(), () -> {
            try {
                Optional<API> optionalAPI = SourceCWCloud.getCMPApi(ctx);
                if (!optionalAPI.isPresent()) {
                    return Result.err(new DSErr(DSErr.DSErrType.NoData));
                }
                API api = optionalAPI.get();
                Result<None, Err> result = api.account.user.resetPassword.post(email);
                return CompatSession.mapErr(result);
            } catch (InterruptedException e) {
                return Result.err(DSErr.auto(e));
            }
        });
    }

    /**
     * Background task that returns each server locale with its salutation texts. A LinkedHashMap
     * keeps the server's locale order. A locale whose salutation request fails is left out without
     * any error, so the map can have fewer entries than the locale list, and an empty locale list
     * gives an empty map. Only a failure of the locale list itself turns the whole task into an
     * error.
     */
    public static Task<Map<CMPLocale, List<CMPTextResourceSalutation>>> getAvailableLocales(Context ctx) {
        return Task.create(Exec.inBackground(), () -> {
            try {
                Map<CMPLocale, List<CMPTextResourceSalutation>> locales = new LinkedHashMap<>();
                Optional<API> optionalAPI = SourceCWCloud.getCMPApi(ctx);
                if (!optionalAPI.isPresent()) {
                    return Result.err(new DSErr(DSErr.DSErrType.NoData));
                }
                // Get all available locales
                API api = optionalAPI.get();
                Result<List<CMPLocale>, Err> localesResult = api.account.cmpLocales.get();
                if (localesResult.isOk()) {
                    // Fetch salutations for all available locales
                    for (CMPLocale cmpLocale : localesResult.get()) {
                        Result<List<CMPTextResourceSalutation>, Err> salutationsResult = api.textResources.userConfigTextResources.get(cmpLocale.getLocale());
                        if (salutationsResult.isOk()) {
                            locales.put(cmpLocale, salutationsResult.get());
                        }
                    }
                    return Result.ok(locales);
                }
                return Result.err(DSErr.auto(localesResult.getErr().asException()));
            } catch (InterruptedException e) {
                return Result.err(DSErr.auto(e));
            }
        });
    }

    /**
     * Background task that creates a new account from the registration form fields. A Client is
     * built only so its getDeviceName value can go into the CMPNewUser, together with the fixed
     * true and null arguments. A missing API gives NoData. An interruption gives an Interrupted
     * AsyncErr that wraps the exception.
     */
    private static Task<CMPSession> register(Context ctx, String localeIdentifier, String salutation, String firstName, String lastName, String email, String password) {
        return Task.create(Exec.inBackground(), () -> {
            try {
                CWConfigAbstraction config = AbsApplicationCewe.getMConfiguration(ctx).getConfiguration();
                Client client = new Client(Credentials.decrypt(mApiResource.getApiKey()), "Android MPS", CWVersion.parse(AbsApplicationCewe.getInstance(ctx).getCEWEVersionName()), getPhoneName(ctx), config.getEntry(CWCXTCIService.XTCI_KEYACCOUNT_ID).getInteger(0));
                Optional<API> optionalAPI = SourceCWCloud.getCMPApi(ctx);
                if (!optionalAPI.isPresent()) {
                    return Result.err(new DSErr(DSErr.DSErrType.NoData));
                }
                API cmpApi = optionalAPI.get();
                CMPNewUser user = new CMPNewUser(localeIdentifier, salutation, firstName, lastName, email, password, client.getDeviceName(), true, null);
                return CompatSession.mapErr(cmpApi.account.user.post(user));
            } catch (InterruptedException e) {
                return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted, e));
            }
        });
    }

    /**
     * Trades an XTCI session string for a cloud session through the SSO session endpoint and
     * returns the session's raw JSON. Null is returned when the source is not registered, no API
     * is available, the request fails, or the blocking wait is interrupted or fails.
     */
    public static JSONObject getCMPRefreshTokenViaXTCISession(Context ctx, String xtciResetSession) {
        if (!SM.get().getSourceBySourceId(SourceCWCloud.ID).isPresent()) {
            return null;
        }

        try {
            return GCD.submit("get refresh token via xtci", () -> {
                CWConfigAbstraction config = AbsApplicationCewe.getMConfiguration(ctx).getConfiguration();
                Client client = new Client(Credentials.decrypt(mApiResource.getApiKey()), "Android MPS", CWVersion.parse(AbsApplicationCewe.getInstance(ctx).getCEWEVersionName()), getPhoneName(ctx), config.getEntry(CWCXTCIService.XTCI_KEYACCOUNT_ID).getInteger(0));

                Optional<API> optApi = getCMPApi(ctx);
                if (!optApi.isPresent()) {
                    return null;
                }
                API api = optApi.get();
                // The login payload carries only the device name taken from the freshly built
                // Client.
                CMPXTCILogin login = new CMPXTCILogin(client.getDeviceName());
                Result<CMPSession, Err> refreshTokenResult = api.account.sso.session(xtciResetSession).post(login);

                if (refreshTokenResult.isOk()) {
                    CMPSession cmpSession = refreshTokenResult.get();
                    return cmpSession.getRawJSON();
                } else {
                    return null;
                }
            }).get();
        } catch (InterruptedException | ExecutionException e) {
            Log.e(SourceCWCloud.class.getSimpleName(), "Failed to get tradingPartners");
        }
        return null;
    }

    /**
     * Adapts the reactivation Task to a ListenableFuture<Boolean> for the blocking get in
     * loginAndHandleError. The future is set on the main executor: true when the task succeeds
     * (the user chose retry), false for any error (the user closed the dialog).
     */
    private static ListenableFuture<Boolean> createUIAccountExpired(Context ctx, DSErr errMsg) {
        SettableFuture<Boolean> resultFuture = SettableFuture.create();

        Task<None> task = sreactivateExpiredAccount(ctx, errMsg);
        task.whenDone(Exec.inMain(), result -> {
            if (result.isOk()) {
                resultFuture.set(true);
            } else {
                resultFuture.set(false);
            }
            return Result.none();
        });

        return resultFuture;
    }

    /**
     * Returns at once with a future and posts the dialog work through UIProperties.postIfNeeded.
     * LOGIN, NO_HOST and WRONG_CREDENTIALS complete the future only through the login view created
     * by the creator. Every message-only type sets null right after showing its dialog, so a
     * waiting caller resumes without waiting for the user to dismiss it. errMsg is read only by
     * SERVICE_UNAVAILABLE and OTHER_ERROR.
     */
    private static ListenableFuture<IViewCMPLogin> createUI(final Context ctx, final String defaultLoginName, final String defaultPwd, final DSErr errMsg, final CmpLoginCreator creator, DlgType dlg) {

        final SettableFuture<IViewCMPLogin> future = SettableFuture.create();

        UIProperties.postIfNeeded(() -> {
            switch (dlg) {
                case LOGIN:
                    showLoginDialog(future, defaultLoginName, defaultPwd, creator);
                    break;
                case NO_HOST:
                    // Both buttons reopen the login view with the same prefilled values. The
                    // settings button also opens the network settings first, so the login view is
                    // already in place when the user comes back.
                    Dlg.buildMessage(ctx).setTitle(TextRes.from(R.string.login)).setMessage(TextRes.from(R.string.libcewe_error_unkownhost)).addButtonOk(dialog -> {
                        dialog.dismiss();
                        showLoginDialog(future, defaultLoginName, defaultPwd, creator);
                    }).addButton(TextRes.from(R.string.button_opensettings), dialog -> {
                        dialog.dismiss();
                        UIController.openNetworkSettings(ctx);
                        showLoginDialog(future, defaultLoginName, defaultPwd, creator);
                    }).create().show();
                    break;
                case WRONG_CREDENTIALS:
                    // The login view is reopened from the dismiss listener, so every way of
                    // closing the message leads back to the login form.
                    DialogBuilderFactory.showMessageDialog(ctx, TextRes.from(R.string.login), TextRes.from(R.string.form_login_user_password_invalid)).setOnDismissListener((dialog, wasCancelled) -> {
                        showLoginDialog(future, defaultLoginName, defaultPwd, creator);
                    });
                    break;
                case SERVICE_UNAVAILABLE:
                    // A TemporarilyUnavailable DSDownErr matched in the error gets the no-servers
                    // message. Any other error goes to Dlg.fixShowError. Either way the future is
                    // set to null straight after.
                    Lang.matchTrace(errMsg, Lang.unmatched(err -> {
                                Dlg.fixShowError(ctx, errMsg, Optional.none());
                                return Result.none();
                            }),
                            Lang.is(DSErr.DSDownErr.class, DSErr.DSDownErrType.TemporarilyUnavailable, tu -> {
                                DialogBuilderFactory.showMessageDialog(ctx, TextRes.from(R.string.error_noservers_title), TextRes.from(R.string.error_noservers_generic));
                                return Result.none();
                            }));
                    future.set(null);
                    break;
                case API_DEACTIVATED:
                    DialogBuilderFactory.showMessageDialog(ctx, TextRes.from(R.string.say_error), TextRes.from(R.string.error_cmp_api_deactivated));
                    future.set(null);
                    break;
                case TOO_MANY_REQUESTS:
                    DialogBuilderFactory.showMessageDialog(ctx, TextRes.from(R.string.say_error), TextRes.from(R.string.error_cmp_too_many_login_requests));
                    future.set(null);
                    break;
                case OTHER_ERROR:
                    // A null errMsg falls back to the generic login error text. The registration
                    // path passes null, but only for the protocol-cause types, so this fallback
                    // matters only to other callers.
                    if (errMsg != null) {
                        DefaultFutureManager.showExceptionDialog(ctx, errMsg, null, null, null);
                    } else {
                        DialogBuilderFactory.showMessageDialog(ctx, TextRes.from(R.string.say_error), TextRes.from(R.string.login_error));
                    }
                    future.set(null);
                    break;
                case LOGIN_NOT_CONFIRMED:
                    DialogBuilderFactory.showMessageDialog(ctx, TextRes.from(R.string.say_error), TextRes.from(R.string.cmp_login_error_unconfirmed));
                    future.set(null);
                    break;
                case PASSWORD_TOO_WEAK:
                    DialogBuilderFactory.showMessageDialog(ctx, TextRes.from(R.string.say_error), TextRes.from(R.string.cmp_password_too_short));
                    future.set(null);
                    break;
                case LOGIN_ALREADY_TAKEN:
                    DialogBuilderFactory.showMessageDialog(ctx, TextRes.from(R.string.say_error), TextRes.from(R.string.cmp_login_already_taken));
                    future.set(null);
                    break;
                case NICKNAME_ALREADY_TAKEN:
                    DialogBuilderFactory.showMessageDialog(ctx, TextRes.from(R.string.say_error), TextRes.from(R.string.cmp_nickname_already_taken));
                    future.set(null);
                    break;
                case EMAIL_INVALID:
                    DialogBuilderFactory.showMessageDialog(ctx, TextRes.from(R.string.say_error), TextRes.from(R.string.cmp_login_error_invalid));
                    future.set(null);
                    break;
            }
        });

        return future;
    }

    /**
     * Returns a creator that shows a ViewCmpLogin inside a persistent fullscreen dialog with
     * auto-dismiss off, so only the code below closes it. The login button completes the future
     * with the view, and the back button completes it with null. The register button hands the
     * same future and this creator to the registration dialog, so the future stays open until
     * registration finishes or returns to the login view. Each closing path sets the future first
     * and dismisses the dialog 10 ms later.
     */
    public static CmpLoginCreator getFullscreenViewCmpLoginCreator(final Context ctx, AuthOptions opts) {
        return new CmpLoginCreator() {
            @Override
            public IViewCMPLogin createView(final SettableFuture<IViewCMPLogin> resultFuture) {
                // The anonymous ViewCmpLogin subclass is created before the dialog that hosts it.
                // These holders let its onLogin reach the dialog and the view after both exist.
                final RefObject<Dialog> rdialog = new RefObject<>();
                final RefObject<IViewCMPLogin> rloginView = new RefObject<>();
                final ViewCmpLogin loginView = new ViewCmpLogin(ctx) {
                    @Override
                    protected void onLogin() {
                        // Completes the future with the view stored in the holder, then dismisses
                        // the dialog later. Anything thrown during dismissal, such as an empty
                        // holder, is printed instead of reaching the main loop.
                        resultFuture.set(rloginView.get());
                        main.runDelayed(10, new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    rdialog.get().dismiss();
                                } catch (Throwable ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
                    }
                };
                rloginView.set(loginView);
                final String title = ctx.getString(R.string.vfs_cwcloud);
                FullscreenDialogBuilder b = UtilDialog.createFullscreen(ctx, loginView.getView(), title);
                // Back completes the future with null, which authenticate turns into an
                // Interrupted error.
                b.setBackButtonListener(dialog -> {
                    resultFuture.set(null);
                    dialog.dismiss();
                });
                b.setAutoDismiss(false);
                FullscreenDialog dialog = b.create();
                dialog.setPersistent(true);
                rdialog.set(dialog);

                // The login button completes the future directly with the view instead of going
                // through onLogin. Both paths end the same way: future set, dialog dismissed 10 ms
                // later.
                loginView.setBtnLoginClickListener(v -> {
                    resultFuture.set(loginView);
                    main.runDelayed(10, new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                        }
                    });
                });

                // The forgot-password flow neither closes the login dialog nor completes the
                // future, so the user stays on the login form.
                loginView.setBtnRequestPasswordListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onClickForgotPassword(ctx, loginView);
                    }
                });
                // The future is not completed here. The registration dialog takes over the future
                // and this creator, and the login dialog is dismissed 10 ms later.
                loginView.setBtnRegisterClickListener(v -> {
                    showRegisterDialog(ctx, resultFuture, loginView.getUser(), loginView.getPwd(), this, opts);

                    main.runDelayed(10, new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                        }
                    });
                });

                dialog.show();

                return loginView;
            }
        };
    }

    /**
     * Asks for confirmation before anything is sent. Next starts resetPassword for the address
     * currently in the login view's user field and shows it as a progress task that cannot be
     * cancelled. A confirmation message appears only when the task succeeds. Cancel just closes
     * the prompt.
     */
    public static void onClickForgotPassword(Context context, IViewCMPLogin loginView) {
        Dlg.buildMessage(context).setMessage(TextRes.from(R.string.forget_password_info)).addButton(TextRes.from(R.string.button_next), dialog -> {
            dialog.dismiss();

            Task<None> task = resetPassword(context, loginView.getUser());
            Dlg.showTask(context, Optional.none(), ViewProgressTaskList.TaskType.NOT_CANCELABLE, task.whenDone(Exec.inMain(), result -> {
                        if (result.isOk()) {
                            Dlg.buildMessage(context).setMessage(TextRes.from(R.string.forget_password_result)).addButtonOk(Dialog::dismiss).create().show();
                        }
                        return Result.none();
                    }
            ));
        }).addButtonCancel(Dialog::dismiss).create().show();
    }

    /**
     * Returns a creator that reuses an already embedded ViewCmpLogin instead of opening a dialog.
     * It installs the button listeners and then completes the future with the view right away. A
     * caller waiting in authenticate therefore resumes at once with whatever the fields hold at
     * that moment.
     */
    public static CmpLoginCreator getProjectListCmpLogin(Context context, final ViewCmpLogin loginView, AuthOptions opts) {
        return new CmpLoginCreator() {
            @Override
            public IViewCMPLogin createView(SettableFuture<IViewCMPLogin> resultFuture) {

                ViewCmpLogin view = loginView;
                // After a login click the view's listeners are reset, so further taps on the
                // embedded view no longer reach this flow.
                loginView.setBtnLoginClickListener(v -> {
                    resultFuture.set(loginView);
                    view.resetListeners();
                });

                // Listeners are reset before the reset-password prompt opens, which detaches the
                // embedded view from this login attempt.
                loginView.setBtnRequestPasswordListener(v -> {
                    view.resetListeners();
                    onClickForgotPassword(context, loginView);
                });
                loginView.setBtnRegisterClickListener(v -> {
                    showRegisterDialog(context, resultFuture, loginView.getUser(), loginView.getPwd(), this, opts);
                });

                resultFuture.set(view);
                return view;
            }
        };
    }

    /**
     * Asks the creator for a login view, wired to the given future, and then fills in the default
     * user and password. Any exception from the creator is printed and rethrown unchecked. A
     * failure therefore propagates on whichever thread showed the dialog, and the future stays
     * incomplete.
     */
    private static void showLoginDialog(final SettableFuture<IViewCMPLogin> resultFuture, String defaultLoginName, String defaultPwd, CmpLoginCreator loginViewCreator) {

        IViewCMPLogin loginView;
        try {
            loginView = loginViewCreator.createView(resultFuture);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        loginView.setUser(defaultLoginName);
        loginView.setPwd(defaultPwd);
    }

    /**
     * Opens the registration form in a fullscreen wrapped dialog, filled with the email and
     * password from the login view. Back reopens the login view with whatever the form now holds,
     * so edits carry over. An error reported by the form runs onCancel, which dismisses the dialog
     * and completes the future with null. The register button runs the private register step.
     */
    public static void showRegisterDialog(Context context, SettableFuture<IViewCMPLogin> resultFuture, String defaultName, String defaultPwd,
                                          CmpLoginCreator loginViewCreator, AuthOptions opts) {
        ViewCmpRegister registerView = new ViewCmpRegister(context, null);
        registerView.setEmail(defaultName);
        registerView.setPassword(defaultPwd);

        FullscreenDialogBuilder b = UtilDialog.createFullscreenWrapped(context, registerView,
                context.getResources().getString(R.string.vfs_cwcloud), 0.8f);
        b.setBackButtonListener(fullscreenDialog -> {
            showLoginDialog(resultFuture, registerView.getEmail(), registerView.getPassword(), loginViewCreator);
            fullscreenDialog.dismiss();
        });
        Dialog dialog = b.create();

        // The identifiers "termsAndConditions" and "privacyPolicyMobile" must match the cases in
        // showAGBOrTerms and the values accepted by FormattedTextsEndpoint.Type.fromValue.
        registerView.setAGBViewListener(v -> {
            showAGBOrTerms(context, registerView, "termsAndConditions");
        });

        registerView.setPrivacyViewListener(v -> {
            showAGBOrTerms(context, registerView, "privacyPolicyMobile");
        });
        Runnable onCancel = () -> {
            dialog.dismiss();
            resultFuture.set(null);
        };
        registerView.setOnErrorListener(onCancel);
        registerView.setRegisterButtonListener(v -> {
            register(context, resultFuture, loginViewCreator, registerView, dialog, onCancel, opts);
        });
        dialog.show();
    }

    /**
     * Does nothing unless the form validates. Otherwise it runs the registration task behind a
     * progress view that cannot be cancelled and handles the outcome on the main executor. On
     * success, an upload-only session completes the future with a stub view. Without it, the login
     * view reopens filled with the new credentials. Either way the success message is shown 100 ms
     * later and the registration dialog is closed.
     */
    private static void register(Context context, SettableFuture<IViewCMPLogin> resultFuture,
                                 CmpLoginCreator loginViewCreator, ViewCmpRegister registerView, Dialog dialog, Runnable onCancel, AuthOptions opts) {
        if (registerView.formValidates()) {
            // return a task to start a progress view
            Task<CMPSession> taskRegister = register(context, registerView.getSelectedLanguageTag(),
                    registerView.getSelectedSalutation(), registerView.getFirstName(), registerView.getLastName(),
                    registerView.getEmail(), registerView.getPassword());
            Dlg.showTask(context, Optional.none(), ViewProgressTaskList.TaskType.NOT_CANCELABLE,
                    taskRegister.whenDone(Exec.inMain(), registerResult -> {

                        if (registerResult.isOk()) {
                            if (opts.acceptUploadOnlySession) {
                                // The stub only answers getUploadOnlySession. authenticate reads
                                // that first when acceptUploadOnlySession is set and returns the
                                // session without a password login. Its user and password are null
                                // and its setters do nothing.
                                resultFuture.set(new IViewCMPLogin() {
                                    @Override
                                    public CMPSession getUploadOnlySession() {
                                        return registerResult.get();
                                    }

                                    @Override
                                    public String getUser() {
                                        return null;
                                    }

                                    @Override
                                    public String getPwd() {
                                        return null;
                                    }

                                    @Override
                                    public void setUser(String user) {

                                    }

                                    @Override
                                    public void setPwd(String pwd) {

                                    }

                                    @Override
                                    public void setUploadOnlySession(CMPSession session) {

                                    }

                                    @Override
                                    public View getView() {
                                        return null;
                                    }

                                    @Override
                                    public void setBtnLoginClickListener(View.OnClickListener listener) {

                                    }

                                    @Override
                                    public void setBtnRegisterClickListener(View.OnClickListener listener) {

                                    }

                                    @Override
                                    public void setBtnRequestPasswordListener(View.OnClickListener listener) {

                                    }
                                });

                                main.runDelayed(100, () -> {
                                    Dlg.buildMessage(context)
                                            .setTitle(R.string.cmp_register_success_header_upload_only)
                                            .setMessage(R.string.cmp_register_success_upload_only)
                                            .addButtonOk(Dialog::dismiss).create().show();
                                });
                            } else {
                                // Reopening the login view with the new email and password lets
                                // the user sign in with one tap after registering.
                                showLoginDialog(resultFuture, registerView.getEmail(), registerView.getPassword(), loginViewCreator);
                                main.runDelayed(100, () -> {
                                    Dlg.buildMessage(context)
                                            .setTitle(R.string.cmp_register_success_header)
                                            .setMessage(R.string.cmp_register_success)
                                            .addButtonOk(Dialog::dismiss).create().show();
                                });
                            }
                            dialog.dismiss();
                        } else {
                            // The API cause is read two levels down the error's cause chain and
                            // mapped to the matching DlgType. Example: a MAIL_TAKEN cause yields
                            // LOGIN_ALREADY_TAKEN. A cause with no mapping leaves errDialog null.
                            DlgType errDialog = null;
                            if (registerResult.getErr().getCauseErr().isPresent()) {
                                Err cause = registerResult.getErr().getCauseErr().get().getCauseErr().get();
                                if (cause.getType() == APIError.Cause.MAIL_NOT_CONFIRMED) {
                                    errDialog = DlgType.LOGIN_NOT_CONFIRMED;
                                } else if (cause.getType() == APIError.Cause.PASSWORD_WEAK) {
                                    errDialog = DlgType.PASSWORD_TOO_WEAK;
                                } else if (cause.getType() == APIError.Cause.MAIL_TAKEN) {
                                    errDialog = DlgType.LOGIN_ALREADY_TAKEN;
                                } else if (cause.getType() == APIError.Cause.NAME_TAKEN) {
                                    errDialog = DlgType.NICKNAME_ALREADY_TAKEN;
                                } else if (cause.getType() == APIError.Cause.INVALID_MAIL) {
                                    errDialog = DlgType.EMAIL_INVALID;
                                }
                            }
                            // A mapped cause shows its message through createUI. That future is
                            // set to null right after the message appears, so the get returns, and
                            // the form then marks the fields that belong to that error type. If
                            // this fails, the generic exception dialog is shown instead. Its retry
                            // runs the whole registration again with the same form, and its cancel
                            // runs onCancel.
                            if (errDialog != null) {
                                try {
                                    ListenableFuture<IViewCMPLogin> errDialogFuture = createUI(context, registerView.getEmail(), registerView.getPassword(),
                                            null, loginViewCreator, errDialog);
                                    errDialogFuture.get();
                                    registerView.markInvalidFields(errDialog);
                                } catch (Exception e) {
                                    Log.e(SourceCWCloud.class.getSimpleName(), "Error creating error-message", e);
                                    DefaultFutureManager.showExceptionDialog(context, registerResult.getErr().getCauseErr().get(), () -> {
                                        register(context, resultFuture, loginViewCreator, registerView, dialog, onCancel, opts);
                                    }, onCancel, null);
                                }
                            } else {
                                try {
                                    // An unmapped error gets the exception dialog directly, with
                                    // the same retry and cancel actions. If building that dialog
                                    // throws, the error is logged and the same dialog is attempted
                                    // once more.
                                    DefaultFutureManager.showExceptionDialog(context, registerResult.getErr().getCauseErr().get(), () -> {
                                        register(context, resultFuture, loginViewCreator, registerView, dialog, onCancel, opts);
                                    }, onCancel, null);
                                } catch (Exception e) {
                                    Log.e(SourceCWCloud.class.getSimpleName(), "Error creating error-message", e);
                                    DefaultFutureManager.showExceptionDialog(context, registerResult.getErr().getCauseErr().get(), () -> {
                                        register(context, resultFuture, loginViewCreator, registerView, dialog, onCancel, opts);
                                    }, onCancel, null);
                                }
                            }
                        }
                        return Result.none();
                    })
            );
        }
    }

    /**
     * Loads the legal text for the language currently selected in the form and shows it as
     * shareable text. The title comes from the identifier: only the privacy and terms identifiers
     * are known, and any other one throws NotYetImplementedException once the text has arrived. On
     * failure an exception dialog offers a retry that repeats the whole lookup.
     */
    private static void showAGBOrTerms(Context context, ViewCmpRegister registerView, String identifier) {
        Task<CMPFormattedText> taskUri = createTextResourceUri(identifier, registerView.getSelectedLanguageTag(), context);
        Dlg.showTask(context, Optional.none(), ViewProgressTaskList.TaskType.NOT_CANCELABLE,
                taskUri.whenDone(Exec.inMain(), result -> {
                    if (result.isOk()) {
                        String title;
                        switch (identifier) {
                            case "privacyPolicyMobile":
                                title = context.getResources().getString(R.string.tabs_privacy_policy);
                                break;
                            case "termsAndConditions":
                                title = context.getResources().getString(R.string.tabs_agb);
                                break;
                            default:
                                throw new NotYetImplementedException();
                        }
                        ShareableTextDialog.showShareableText(context, title, result.get().getText());
                    } else {
                        DefaultFutureManager.showExceptionDialog(context, result.getErr().getCauseErr().get(),
                                () -> showAGBOrTerms(context, registerView, identifier), null, null);
                    }
                    return Result.none();
                })
        );
    }

    /**
     * Background task that fetches the formatted text for an identifier and locale tag. The
     * identifier is mapped to an endpoint type with fromValue. A missing API gives NoData, and the
     * API's Err is converted with CompatSession.mapErr.
     */
    private static Task<CMPFormattedText> createTextResourceUri(String identifier, String localeTag, Context ctx) {
        return Task.create(Exec.inBackground(), () -> {
            try {
                Optional<API> optionalAPI = SourceCWCloud.getCMPApi(ctx);
                if (!optionalAPI.isPresent()) {
                    return Result.err(new DSErr(DSErr.DSErrType.NoData));
                }
                Result<CMPFormattedText, Err> textResourceUriResult = optionalAPI.get().textResources.formattedTexts.get(FormattedTextsEndpoint.Type.fromValue(identifier), localeTag);
                return CompatSession.mapErr(textResourceUriResult);
            } catch (InterruptedException e) {
                return Result.err(DSErr.auto(e));
            }
        });
    }

    /**
     * Uses the generic settings view from the source manager library for this source.
     */
    @Override
    public View getSettingsView(ContextProvider contextProvider, ISourceManager.SettingsOwner owner) {
        return new BaseViewSettings(contextProvider, this, owner);
    }

    /**
     * Runs Common.onSourceLogout before the data-source logout, while the session is still in
     * place. The logout goes through the DSLogout abstraction with flatMap, so a missing
     * abstraction is returned as the error. Any error is logged and also returned.
     */
    @Override
    public Result<None, DSErr> logoutInternal(ContextProvider contextProvider) {

        Common.onSourceLogout(contextProvider, getDataSource());
        Result<None, DSErr> result = getDataSource().execute(DataSource.IsolationLevel.None,
                transaction -> transaction.getAbstraction(DSLogout.class)
                        .flatMap(DSLogout::logout));

        result.logErr();
        return result;
    }

    /**
     * Builds a new wrapper on every call over the given provider and this source's data source. It
     * is protected so a subclass can supply another cache.
     */
    protected TokenCacheAuthData getTokenCache(AuthCacheProvider authCacheProvider) {
        return new TokenCacheAuthData(authCacheProvider, getDataSource());
    }

    /**
     * The flag checkAccess asks for a checked access. This method never shows UI and only reports true or
     * false. It refreshes or clears the token cache exactly like loginInternal.
     */
    @Override
    public boolean isOnlineInternal(AuthCacheProvider authCacheProvider, boolean checkAccess) {

        // The transaction result is reduced to a boolean. Any error, including
        // AuthenticationDenied from an empty cache without a usable session, reads as offline.
        return getDataSource().execute(DataSource.IsolationLevel.None,
                transaction -> {

                    // Obtain authentication abstraction
                    DSAuthenticationToken token = transaction.getAbstraction(DSAuthenticationToken.class).get();

                    // Try to authenticate using token cache
                    TokenCacheAuthData tokenCache = getTokenCache(authCacheProvider);
                    // When cached data exists it is refreshed exactly as in loginInternal. The
                    // live-session branch below is only consulted when the cache is empty.
                    DSAuthenticationToken.AuthDataToken cacheData = tokenCache.get();

                    // Cache empty?
                    if (cacheData == null) {
                        // Check whether there is an existing session of a logged in user
                        if (getDataSource().getSession().isOk()) {
                            // With an empty cache but a live session, checkAccess true checks access against
                            // the server. With checkAccess false, the last known online state is trusted
                            // without a request. Otherwise the result is AuthenticationDenied,
                            // which reads as offline.
                            if (checkAccess) {
                                // Ensure authentication data is valid
                                return validateAccess();
                            } else if (isOnlineLastKnown().getOrDefault(Boolean.FALSE)) {
                                // We don't hit api since isOnlineInternal was called with checkAccess = false and isOnlineLastKnown from BaseSource returns true
                                return Result.none();
                            }
                        }
                        // Also reached when a live session exists, checkAccess is false and the
                        // last known online state is false or unknown.
                        return Result.err(new DSErr(DSErr.DSErrType.AuthenticationDenied));
                    }

                    // Use cache data loaded from device
                    Result<None, DSErr> updateResult = token.updateAuthentication(cacheData, true)
                            .map(updatedToken -> {
                                // Save to token cache
                                tokenCache.put(updatedToken);
                                return None.NIL;
                            });
                    updateResult.onErr(err -> Lang.matchTrace(err, Lang.unmatched(other -> None.NIL),
                            Lang.is(DSErr.class, DSErr.DSErrType.AuthenticationDenied, authErr -> {
                                tokenCache.remove();
                                return None.NIL;
                            })));
                    return updateResult;
                }
        ).isOk();
    }

    /**
     * Builds the data source from the static folder configuration. That configuration is null if
     * no constructor has run.
     */
    @Override
    protected DataSourceCeweMyPhotos createDataSource() {
        return new DataSourceCeweMyPhotos(mMyPhotosConfig);
    }

    /**
     * Instance entry point for the source manager. It resolves the context and delegates to the
     * static variant.
     */
    @Override
    public Task<None> reactivateExpiredAccount(ContextProvider contextProvider, Err errMsg) {
        return sreactivateExpiredAccount(contextProvider.getContext(), errMsg);
    }

    /**
     * Returns a task that the upselling dialog completes. Close sets an Interrupted error and
     * retry sets success. The incoming Err is converted to a DSErr by wrapping its exception, so
     * the dialog can search its cause chain for a redirect address.
     */
    public static Task<None> sreactivateExpiredAccount(Context ctx, Err errMsg) {
        Task.SettableTask<None> task = Task.SettableTask.create();
        UIProperties.postIfNeeded(() -> {
            showUpsellingDialog(ctx, () -> task.set(Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted))), DSErr.auto(errMsg.asException()),
                    () -> task.set(Result.none()));
        });
        return task;
    }

    /**
     * Finds the reactivation address off the main thread, then builds the dialog on the main
     * executor. The address is the redirect URI of a SessionRestrictedException in the error's
     * cause chain, or the website string resource when there is none. The dialog offers Close
     * (dismiss, then cancel), optionally Retry, and a website button that starts an ACTION_VIEW
     * intent without closing the dialog. The method returns before the dialog appears.
     */
    private static None showUpsellingDialog(Context ctx, Runnable cancelAction, DSErr errMsg, Runnable retryAction) {

        Task<String> uriTask = Task.create(Exec.inBackground(),
                () -> {
                    SessionRestrictedException le = Objects.getInTrace(errMsg.asException(), SessionRestrictedException.class);
                    if (le != null) {
                        return Result.ok(le.getRedirectUri());
                    }
                    return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed));
                });
        uriTask.whenDone(Exec.inMain(),
                result -> {
                    String uri;
                    if (result.isOk()) {
                        uri = result.get();
                    } else {
                        // Fall back to the website
                        uri = Uri.parse(ctx.getResources().getString(R.string.uri_cmp_website)).toString();
                    }
                    DialogBuilderMessage builder = Dlg.buildMessage(ctx)
                            .setMessage(TextRes.from(R.string.error_cmp_account_expired))
                            .addButtonClose(dialog -> {
                                dialog.dismiss();
                                if (cancelAction != null) {
                                    cancelAction.run();
                                }
                            });
                    if (retryAction != null) {
                        builder.addButton(TextRes.from(R.string.retry), dialog -> {
                            retryAction.run();
                            dialog.dismiss();
                        });
                    }
                    builder.addButton(R.string.to_website, dialog -> {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                        ctx.startActivity(i);
                    }).create().show().setOnDismissListener((dismissedDlg, wasDismissed) -> {
                        if (wasDismissed && cancelAction != null) {
                            cancelAction.run();
                        }
                    });
                    return Result.none();
                });
        return None.NIL;
    }

    /**
     * Links an XTCI session to the current cloud session. Empty or null tokens are rejected first.
     * Then the source must be online with checkAccess true, which is awaited on the calling
     * thread. Each failure is logged and returns false. Exceptions from the await are thrown on to
     * the caller.
     */
    public boolean connectXTCISession(AuthCacheProvider authCacheProvider, String xtciSession) throws Throwable {
        if (xtciSession == null || xtciSession.isEmpty()) {
            logger.warn("xtci token is null or empty");
            return false;
        }

        boolean isOk = isOnline(authCacheProvider, true).await().get();
        if (!isOk) {
            logger.warn("DS is not online");
            return false;
        }

        Result<None, DSErr> connectResult = getDataSource().getSession().get().connectXTCISession(xtciSession);
        if (!connectResult.isOk()) {
            logger.warn("failed to connect to XTCI session", connectResult.asException());
            return false;
        }
        return true;
    }

    /**
     * Finds the registered data source under the "cwcloud" key and builds its API object on first
     * use. The object is built from the API key, the parsed version string and the cloud URL taken
     * from the configuration, and a Client carrying the device metadata is attached to it. The
     * return value is read back from ds.getApi(), so it is whatever the data source holds after
     * setAPIIfNull, not necessarily the local object.
     */
    public static Optional<API> getCMPApi(Context ctx) throws InterruptedException {
        Optional<DataSource> dataSource = SourceManager.getDSP().getDataSource("cwcloud");
        if (!dataSource.isPresent()) {
            return Optional.none();
        }
        // The cast assumes that whatever is registered under "cwcloud" is a
        // DataSourceCeweMyPhotos.
        DataSourceCeweMyPhotos ds = (DataSourceCeweMyPhotos) dataSource.get();

        if (ds.getApi() == null) {
            AbsApplicationCewe app = AbsApplicationCewe.getInstance(ctx);
            String apiKey = Credentials.decrypt(mApiResource.getApiKey());
            // Build client object
            Client client = new Client(apiKey, "Android MPS", CWVersion.parse(app.getCEWEVersionName()), SourceCWCloud.getPhoneName(ctx), AbsApplicationCewe.getConfiguration(ctx).getEntry(CWCXTCIService.XTCI_KEYACCOUNT_ID).getInteger(0));

            API api = new API(apiKey, client.getVersion().toString(), AbsApplicationCewe.getMConfiguration(ctx).getPhotoworldConfiguration().getCWCloudUrl());
            ds.setAPIIfNull(api);
            api.setClient(client);

        }
        return Optional.some(ds.getApi());
    }

    /**
     * Connects the logged-in XTCI session to the cloud account, but only when all of these hold:
     * XTCI is connected and logged in, the trading partner list loads, XTCI's key account id is
     * one of the partner ids, and isDM is false. Every other case returns false. The source cast
     * and its .get() assume this source is registered with the source manager.
     */
    public static boolean connectToXTCI(Context ctx) throws Throwable {
        XTCIService xtci = AbsApplicationCewe.getInstance(ctx).getMXtciService().getXTCI();
        if (!xtci.isConnected() || !xtci.isLoggedIn()) {
            logger.warn("XTCI is not connected or not logged in");
            return false;
        }

        int xtciAccountId = xtci.getClientData().getKeyaccountId();
        List<CMPTradingPartner> tradingPartnersList = SourceCWCloud.getTradingPartnersList(ctx);
        if (tradingPartnersList == null) {
            logger.warn("failed to get tradingPartnersList");
            return false;
        }
        // The Kotlin stdlib map reduces the partners to their ids. contains then compares the
        // boxed key account id by value.
        List<Integer> tradingPartnerList = CollectionsKt.map(tradingPartnersList, CMPTradingPartner::getId);
        if (tradingPartnerList.contains(xtciAccountId) && !AbsApplicationCewe.getInstance(ctx).isDM()) {
            String xtciToken = xtci.getSessionInfo().getSession();

            SourceCWCloud sourceCwCode = (SourceCWCloud) SourceManager.get()
                    .getSourceBySourceId(SourceCWCloud.ID).get();

            boolean sessionConnected = sourceCwCode
                    .connectXTCISession(new AuthContextProvider(ctx), xtciToken);

            return sessionConnected;
        }
        return false;
    }

    /**
     * Runs connectToXTCI on a forked thread and discards its result. Any Throwable is only logged
     * at debug level, so callers get no signal of success or failure.
     */
    public static void connectToXTCI_ff(Context ctx) {
        Forked.fork(() -> {
            try {
                SourceCWCloud.connectToXTCI(ctx);
            } catch (Throwable ex) {
                Log.d(SourceCWCloud.class.getName(), "failed link xtci<->cmp", ex);
            }
        });
    }

    @Override
    public boolean hasMetaDataAPI() {
        return true;
    }

    @Override
    public boolean isIconForbiddenToBeColored() {
        return true;
    }

    public void setIsDebug(boolean isDebug) {
        mUseDebugLogin = isDebug;
    }

    /**
     * Copies a configured folder's title, description and representative icons into a root element
     * bound to the given data-source id.
     */
    private static SourceCWCloudRootElement elementFromConfig(DataSourceCeweMyPhotosConfig.Folder folder, Id id) {
        return new SourceCWCloudRootElement(folder.getTitle(), folder.getDescription(), folder.getRepresentatives(), id);
    }

    /**
     * Returns the three root elements in timeline, events, collections order, each paired with the
     * data source's matching id. The list is empty until a constructor has set the static
     * configuration.
     */
    public static List<SourceCWCloudRootElement> getRootElements() {
        List<SourceCWCloudRootElement> elements = new ArrayList<>();
        if (mMyPhotosConfig != null) {
            elements.add(elementFromConfig(mMyPhotosConfig.getTimelineFolder(), DataSourceCeweMyPhotos.TIMELINE_ID));
            elements.add(elementFromConfig(mMyPhotosConfig.getEventsFolder(), DataSourceCeweMyPhotos.EVENT_ID));
            elements.add(elementFromConfig(mMyPhotosConfig.getCollectionsFolder(), DataSourceCeweMyPhotos.COLLECTIONS_ID));
        }
        return elements;
    }

    @Override
    public boolean isOnlineSource() {
        return true;
    }

    @Override
    public int getPreferredLocation() {
        return 3;
    }

    @Override
    public String getId() {
        return ID;
    }

    /**
     * The contract between the login screens and the flow. The future completes with an instance
     * of it. loginAndHandleError reads getUser and getPwd, authenticate checks
     * getUploadOnlySession, and the button setters let a creator wire its own actions.
     */
    public interface IViewCMPLogin {

        String getUser();

        String getPwd();

        void setUser(String user);

        void setPwd(String pwd);

        void setUploadOnlySession(CMPSession el);

        CMPSession getUploadOnlySession();

        View getView();

        void setBtnLoginClickListener(View.OnClickListener listener);

        void setBtnRegisterClickListener(View.OnClickListener listener);

        void setBtnRequestPasswordListener(View.OnClickListener listener);

    }

    /**
     * createView must eventually complete the future with a view, or with null to abort. A caller
     * blocked in authenticate stays blocked until then. The returned view receives the prefilled
     * user and password.
     */
    public interface CmpLoginCreator {
        IViewCMPLogin createView(final SettableFuture<IViewCMPLogin> resultFuture);
    }

    /**
     * Options for the interactive authenticate. The copy constructor duplicates both flags, so a
     * Builder can start from existing options without changing them.
     */
    public static class AuthOptions {

        public boolean retry = true; // if no success retry with dialog
        public boolean acceptUploadOnlySession = false; // if there is an upload only session, just use it

        public AuthOptions() {
        }

        public AuthOptions(AuthOptions opts) {
            this.retry = opts.retry;
            this.acceptUploadOnlySession = opts.acceptUploadOnlySession;
        }

        /**
         * Extends AuthOptions, so a configured Builder can be passed directly wherever options are
         * expected. There is no separate build step, and the setters return this for chaining.
         */
        public static class Builder extends AuthOptions {
            public Builder() {

            }

            public Builder(AuthOptions opts) {
                super(opts);
            }

            public Builder setRetry(boolean retry) {
                this.retry = retry;
                return this;
            }

            public Builder setAcceptUploadOnlySession(boolean acceptExisting) {
                this.acceptUploadOnlySession = acceptExisting;
                return this;
            }
        }
    }

    /**
     * Selects which dialog createUI shows. Account expiry is shown through createUIAccountExpired
     * instead, and createUI has no case for it.
     */
    public enum DlgType {
        LOGIN,
        NO_HOST,
        WRONG_CREDENTIALS,
        SERVICE_UNAVAILABLE,
        API_DEACTIVATED,
        ACCOUNT_EXPIRED,
        OTHER_ERROR,
        TOO_MANY_REQUESTS,
        LOGIN_NOT_CONFIRMED,
        PASSWORD_TOO_WEAK,
        LOGIN_ALREADY_TAKEN,
        NICKNAME_ALREADY_TAKEN,
        EMAIL_INVALID
    }
}
