/*
 * Obtains a server auth code from Google for a given OAuth2 client and scope. An account is first
 * chosen through the Play Services sign-in activity, or through the system account chooser when
 * Play Services report anything but success. That account is then used with GoogleAuthUtil,
 * retrying when the result is empty. Every activity is launched and awaited through
 * UtilsAndroid.waitForActivity with one of the request codes declared here, so the calling thread
 * blocks until the user finishes each step. Responses that show the Android OAuth client is not
 * registered are turned into InvalidClientException.
 */
package de.brilaro.cewe.applib.core.sources;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;

import de.brilaro.android.core.fragment.ActivityLaunchFailedException;
import de.brilaro.android.core.utils.UtilsAndroid;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.slf4j.LoggerFactory;

import std.Panic;
import std.datasource.abstractions.ds.DSAuthenticationOAuth2;

/*
 * Utility class for Google Play Services compatible login with Google accounts. If there are no Google Play Services available,
 * it shows an app-local Accountpicker.
 */
@Deprecated
public class UtilGoogleCompatSignIn{
    /**
     * Request codes handed to waitForActivity, one per activity kind, so the results of sign-in,
     * account picking and the permission prompt can be told apart.
     */
    public static final int REQUEST_SIGN_IN = 9001; //use arbitrary number
    public static final int REQUEST_ACCOUNT_PICKER = 9002;
    public static final int REQUEST_PERMISSIONS = 9003;

    /**
     * Unchecked, since it extends IllegalStateException; raised by the sign-in and token paths
     * when Google reports the Android client as unregistered.
     */
    public static class InvalidClientException extends IllegalStateException{
        public InvalidClientException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Runs the sign-in activity with email and read-only Photos scope requested, then returns the
     * email of the account carried in the result intent. The client is signed out right after the
     * intent arrives, but the account is still decoded from that intent afterwards.
     */
    private static String getLoginNameByGoogleSignIn(Context context) throws InterruptedException, InvalidClientException, ActivityLaunchFailedException {
        GoogleSignInOptions.Builder optsBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        optsBuilder.requestScopes(new Scope("https://www.googleapis.com/auth/photoslibrary.readonly"));
        optsBuilder.requestEmail();
        GoogleSignInOptions opts = optsBuilder.build();
        GoogleSignInClient signInClient = GoogleSignIn.getClient(context, opts);
        Intent signInIntent = signInClient.getSignInIntent();
        try {
            Intent token = UtilsAndroid.waitForActivity(context, signInIntent, REQUEST_SIGN_IN);
            signInClient.signOut();
            Task<GoogleSignInAccount> googleSignInAccountTask = GoogleSignIn.getSignedInAccountFromIntent(token);
            // Task.getResult throws a RuntimeExecutionException if the returned intent holds a
            // failed sign-in, so such a failure leaves this method unchecked.
            GoogleSignInAccount googleSignInAccount = googleSignInAccountTask.getResult();
            return googleSignInAccount.getEmail();
        } catch (ActivityLaunchFailedException e) {
            // A failed launch still carries result data; it is decoded only to check for
            // DEVELOPER_ERROR, and any other status, or no exception at all, rethrows the original
            // launch failure.
            Task<GoogleSignInAccount> googleSignInAccountTask = GoogleSignIn.getSignedInAccountFromIntent(e.getData());
            ApiException exception = (ApiException) googleSignInAccountTask.getException();
            if(exception != null && exception.getStatusCode() == GoogleSignInStatusCodes.DEVELOPER_ERROR) {
                throw new InvalidClientException("Android OAuth Client is not registered at console.developers.google.com", e);
            } else {
                throw e;
            }
        }
    }

    /**
     * Only ConnectionResult.SUCCESS counts as available; any other status is logged with its
     * readable error text and selects the local account picker.
     */
    private static boolean isGooglePlayServicesAvailable(Context ctx){
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ctx);
        if(status == ConnectionResult.SUCCESS){
            return true;
        }
        LoggerFactory.getLogger(UtilGoogleCompatSignIn.class).warn("Could not sign in with Google Play Services. Using local Account Picker. Error Code: " + GoogleApiAvailability.getInstance().getErrorString(status));
        return false;
    }

    private static String getLoginNameByAccountPicker(final Context context) throws InterruptedException, ActivityLaunchFailedException {
        // The chooser is limited to accounts of type "com.google", and the name comes back in the
        // KEY_ACCOUNT_NAME extra of the result intent.
        final Intent intent = AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, true, null, null, null, null);
        final Intent resultIntent = UtilsAndroid.waitForActivity(context, intent, REQUEST_ACCOUNT_PICKER);
        return resultIntent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
    }

    public static String getAuthCode(Context context, DSAuthenticationOAuth2.Client cl, String scope) throws InterruptedException, IOException, InvalidClientException, ActivityLaunchFailedException {
        final String accountName;
        if(isGooglePlayServicesAvailable(context)){
            accountName = getLoginNameByGoogleSignIn(context);
        } else{
            accountName = getLoginNameByAccountPicker(context);
        }
        // The account type matches the one the chooser was limited to.
        Account account  = new Account(accountName, "com.google");

        // The counter is raised before the check, so getToken runs at most twice: passes 1 and 2
        // try, and pass 3 throws the IOException.
        int loop = 0;
        String authcode = "";
        while(authcode.isEmpty()) {
            loop++;
            if(loop >= 3) {
                throw new IOException("endless loop");
            }
            try {
                // This scope string asks for a one-time server auth code for the client id instead
                // of an access token. clearToken then drops it from the local cache, so the next
                // request fetches a fresh one.
                authcode = GoogleAuthUtil.getToken(context, account, "oauth2:server:client_id:" + cl.getId() + ":api_scope:" + scope);
                GoogleAuthUtil.clearToken(context, authcode);
                if (authcode.isEmpty()){
                    LoggerFactory.getLogger(UtilGoogleCompatSignIn.class).error("Authcode is empty, but no exception happened!");
                }
            } catch(final UserRecoverableAuthException e) {
                LoggerFactory.getLogger(UtilGoogleCompatSignIn.class).error("Authentication failed, but should be recoverable.", e);
                final Intent intent = e.getIntent();
                final Intent data = UtilsAndroid.waitForActivity(context, intent, REQUEST_PERMISSIONS);

                Bundle extras = data.getExtras();
                final String token = extras.getString(AccountManager.KEY_AUTHTOKEN);
                if(token != null){
                    return token;
                }

            } catch(GoogleAuthException e) {
                LoggerFactory.getLogger(UtilGoogleCompatSignIn.class).error("Authentication failed.", e);
                // Only a message containing INVALID_AUDIENCE maps to InvalidClientException; every
                // other GoogleAuthException becomes a bare InterruptedException without the cause.
                if(e.getMessage().contains("INVALID_AUDIENCE")) {
                    throw new InvalidClientException("Android OAuth Client is not registered at console.developers.google.com", e);
                } else {
                    throw new InterruptedException();
                }   
            }
        }
        return authcode;
    }

    /**
     * The code is concatenated into the query string as given, and a MalformedURLException is
     * rethrown as Panic.
     */
    public static URL createAuthCodeURL(String code){
        try {
            return new URL("https://www.printshop.example?code=" + code);
        } catch (MalformedURLException e) {
            throw new Panic("broken auth url", e);
        }
    }

}
