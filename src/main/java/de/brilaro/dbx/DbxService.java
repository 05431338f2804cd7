package de.brilaro.dbx;

import de.brilaro.core.json.JSONException;
import de.brilaro.core.json.JSONObject;
import de.brilaro.httpclient.HTTPErr;
import de.brilaro.httpclient.HTTPRequest;
import de.brilaro.httpclient.HTTPRequestBuilder;
import de.brilaro.httpclient.HTTPResponse;
import de.brilaro.httpclient.URL;
import de.brilaro.httpclient.URLBuilder;

import io.IOErr;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import std.Err;
import std.ExceptionalFunction;
import std.Optional;
import std.Panic;
import std.Result;
import std.Strings;

/**
 * The service instance, which allows creating a session using the complex oauth workflow.
 */
public class DbxService {


    private final DbxClient mClient;
    /**
     * One shared formatter for all timestamps. parseDate and printDate both go through it, so the
     * same pattern and zone apply both ways.
     */
    private static SimpleDateFormat jsonDateFormat;

    static {
        // dropbox gives utc + 0 timestamps which are formatted like this: "yyyy-MM-dd'T'HH:mm:ss'Z'"
        jsonDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        // Without UTC the literal 'Z' would be read in the default zone, shifting every timestamp
        // by the local offset.
        jsonDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private DbxService(DbxClient client) {
        mClient = client;
    }


    /**
     * Creates a service for the given client
     */
    public static DbxService create(DbxClient client) {
        return new DbxService(client);
    }



    /**
     * Builds the authorize URL the user opens. response_type comes from the client's flow. The
     * redirect URI must be the same one oauthFinish sends in the token request.
     */
    public String oauthStart() {
        /*
        https://www.dropbox.com/1/oauth2/authorize	client_id: (Required, string) The API Key of the app to ask authorization for (see base_url above).
    response_type: (Required, string)	Defaults to the only acceptable value: "token".
    redirect_uri: (Optional, string) Where to redirect the user after authorization has completed. This must be the exact URI registered with the system, or may be omitted if you have only registered one. A redirect URI must be HTTPS for production apps (unless it matches "http://localhost:*"). You can modify a redirect URI from Developers Console.
    state: (Optional, string) Up to 1024 bytes of arbitrary data that will be passed back to your redirect URI. This parameter should be used to protect against cross-site forgery. See Dropbox - Core API Documentation for more information.
    force_reapprove: (Optional, boolean) Whether or not to force the user to approve the app again if they've already done so. If false, a user who has already approved the application may be automatically redirected to the URI specified by redirect_uri. If true, the user will not be automatically redirected and will have to approve the app again.
    disable_signup: (Optional, boolean) When true (default is false) users will not be able to sign up for a Dropbox account via the authorization page. Instead, the authorization page will show a link to the Dropbox iOS app in the App Store. This is only intended for use when necessary for compliance with App Store policies.
    require_role: (Optional, string) If this parameter is specified, the user will be asked to authorize with a particular type of Dropbox account, either work for a team account or personal for a personal account. Your app should still verify the type of Dropbox account after authorization since the user could modify the URL parameter. If blank, the user may authorize with either a personal or team account. This feature is only available to apps that use the Dropbox Business API. Possible values: "work" or "personal".
    locale: (Optional, string)  Locale tag to force the user interface into a specific language. This can be any valid IETF language tag, such as nl_NL, pl_PL, etc. The locale tag will be ignored if it's invalid or an unsupported language.
    force_reauthentication: (Optional, boolean) Forces the user to authenticate even if they're already logged in to our website.
         */
        URLBuilder url = new URLBuilder(host("https://www.dropbox.com") + "/1/oauth2/authorize");
        url.addQuery("client_id", mClient.getId());
        url.addQuery("response_type", mClient.getFlow().getId());
        url.addQuery("redirect_uri", mClient.getRedirectURI());
        return url.toString();
    }

    /**
     * code is the whole redirect URL. not_approved=true gives Unauthorized. A "code" query
     * parameter is exchanged for a token; otherwise the token is read from the fragment. An
     * unparseable URL gives an Http error.
     */
    public Result<DbxToken, DBXErr> oauthFinish(String code) {
        /*
    Once a user approves the app, they will be presented with an access token. If the response_type specified was "code", they will be given an authorization code.

    If the response_type specified was "token", the access token will be returned to your app in the fragment part of the redirect_uri. The fragment will contain these parameters:

    access_token: The token that can be used to make requests to the Dropbox API on behalf of a user.

    token_type: The type of token, this will always be "bearer".

    uid: The Dropbox user ID of the user that authorized your app. (This can be used with webhooks.)
         */
        Result<URL, HTTPErr> url = URL.parse(code);

        if (url.isOk()) {
            Map<String, String> q = url.get().getQueryParameters();
            String authCode = q.get("code");
            String notApproved = q.get("not_approved");
            // Compared case-insensitively, so "TRUE" also counts. Locale.US keeps the lowercasing
            // independent of the default locale.
            if (notApproved != null && notApproved.toLowerCase(Locale.US).equals("true")) {
                return Result.err(new DBXErr(DBXErr.DBXErrType.Unauthorized));
            }

            if (authCode != null) {
                // TreeMap sends the form fields in a fixed, alphabetical order.
                TreeMap<String, String> form = new TreeMap<>();
                form.put("grant_type", "authorization_code");
                form.put("code", authCode);
                form.put("client_id", mClient.getId());
                form.put("client_secret", mClient.getSecret());
                form.put("redirect_uri", mClient.getRedirectURI());
                Result<HTTPResponse<String>, HTTPErr> c = HTTPRequestBuilder.postForm(host("https://api.dropboxapi.com") + "/oauth2/token", form);

                return parseJSON(c).ifOk((json) -> {
                    DbxToken t = new DbxToken(json);
                    return Result.ok(t);
                });
            } else {
                // Without a code in the query this is the token flow, with the values in the
                // fragment. Missing fragment values come through as null.
                Map<String, String> fragments = url.get().getFragmentParameters();
                return Result.ok(new DbxToken(fragments.get("access_token"), fragments.get("token_type"), fragments.get("uid")));
            }

        } else {
            return Result.err(new DBXErr(DBXErr.DBXErrType.Http, url.getErr()));
        }
    }


    /**
     * returns a new session
     *
     * @param token  the token
     * @param verify if true, check if the session is still valid
     * @return the session or the error of the verification
     */
    public Result<DbxSession, DBXErr> createSession(DbxToken token, boolean verify) {
        // Without verify no request is made, so an invalid token only shows up on the first API
        // call.
        DbxSession s = new DbxSession(this, token);
        if (verify) {
               /*
   https://api.dropboxapi.com/2/users/get_current_account
   {.tag=basic}
   Returned:
   app_folder
   Dropbox.AppFolder Null if not available
   root_folder
   Dropbox.RootFolder
   folder
   Dropbox.Folder Null if not available
            */
            Result<JSONObject, DBXErr> res = s.getUserInternal();
            // Only the error matters here. The account data itself is discarded.
            if(res.hasErr()){
                return Result.err(res.getErr());
            }
        }

        return Result.ok(s);
    }

    /**
     * The Dropbox host to talk to; the setting dbx.url points all of them at one other host.
     */
    static String host(String dropboxHost) {
        return System.getProperty("dbx.url", dropboxHost);
    }

    /**
     * Panics instead of returning a Result, so callers get no chance to recover from a malformed
     * timestamp.
     */
    static Date parseDate(String date) {
        try {
            synchronized (jsonDateFormat) {
                return jsonDateFormat.parse(date);
            }
        } catch (ParseException e) {
            throw new Panic(e);
        }
    }

    static String printDate(Date d) {
        synchronized (jsonDateFormat) {
            return jsonDateFormat.format(d);
        }
    }

    static Result<JSONObject, DBXErr> parseJSON(HTTPRequest c) {
        Result<HTTPResponse<String>, HTTPErr> httpResults = HTTPRequestBuilder.asText(c);
        return parseJSON(httpResults);
    }

    /**
     * starts download and pipes everything into mapperFunction while it is getting traversed by incoming data.
     * @param c the request
     * @param mapperFunction the function consuming the response stream
     * @param <T> the type of the mapped result
     * @return the mapped result or the error
     */
    static <T> Result<T, DBXErr> parseDownload(HTTPRequest c, ExceptionalFunction<T, InputStream, IOException> mapperFunction) {
        Result<HTTPResponse<Result<T, DBXErr>>, HTTPErr> httpResult = c.execute((httpResp, in) -> {
            // Only a 200 body goes to the mapper. Any other status is read as UTF-8 text and
            // turned into a DBXErr inside the callback. parseError returns null only for 200, so
            // the Panic cannot be reached from this branch.
            if (httpResp.getCode() == 200) {
                return Result.ok(mapperFunction.apply(in));
            } else {
                Result<String, IOErr> body = Strings.readUTF(in);
                DBXErr e = body.isOk() ? parseError(httpResp.setContent(body.get())) : parseError(httpResp.setContent(body));
                if (e != null) {
                    return Result.err(e);
                }
                throw new Panic("illegal state");
            }
        });
        if (httpResult.isOk()) {
            HTTPResponse<Result<T, DBXErr>> res = httpResult.get();
            // An error produced inside the callback is returned unchanged.
            if(res.getResponseContent().isPresent() && res.getResponseContent().get().hasErr()){
                Result<T, DBXErr> err = res.getResponseContent().get();
                Result.castErr(err);
                return err;
            }
            // Past this point the content is present and ok.
            res.getResponseContent().get().assertOk(); // this will lift to exception if set to err

            HTTPResponse<T> httpRes = res.setContent(res.getResponseContent().get().get());
            // Only a 200 response reaches this check, so parseError returns null and the mapped
            // value is returned.
            DBXErr e = parseError(httpRes);
            if (e == null) {
                return Result.ok(httpRes.getResponseContent().get());
            }

            return Result.err(e);
        } else {
            // A DBXErr thrown inside the callback can surface as the cause of the HTTP error. It
            // is passed on as is instead of being wrapped as Http.
            if(httpResult.getErr().getCauseErr().isPresent() && httpResult.getErr().getCauseErr().get() instanceof DBXErr){
                return Result.err((DBXErr) httpResult.getErr().getCauseErr().get());
            }
            return handleIOErr(httpResult.getErr());
        }
    }

    static Result<JSONObject, DBXErr> parseJSON(Result<HTTPResponse<String>, HTTPErr> httpResults) {
        if (httpResults.isOk()) {
            HTTPResponse<String> json = httpResults.get();

            // The status is checked before parsing, so an error payload is never returned as a
            // successful object. A 200 body that is not JSON yields ProtocolGarbage.
            DBXErr err = parseError(json);
            if (err == null) {

                try {

                    return Result.ok(new JSONObject(json.getResponseContent().get()));
                } catch (JSONException je) {
                    return Result.err(new DBXErr(DBXErr.DBXErrType.ProtocolGarbage, "unparseable RPC " + json.getResponseContent().get()));
                }
            } else {
                return Result.err(err);
            }
        } else {
            return handleIOErr(httpResults.getErr());

        }
    }

    private static <T> Result<T, DBXErr> handleIOErr(HTTPErr e) {
        Optional<Err> causeErr = e.getCauseErr();
        // Only a timeout becomes TemporarilyUnavailable. Every other transport failure becomes
        // Http.
        if (causeErr.isPresent() && causeErr.get() instanceof IOErr && causeErr.get().getType() == IOErr.IOErrType.Timeout) {
            return Result.err(new DBXErr(DBXErr.DBXErrType.TemporarilyUnavailable, e));
        }
        return Result.err(new DBXErr(DBXErr.DBXErrType.Http, e));
    }

    static DBXErr parseError(HTTPResponse<?> r) {
        return parseErrJson(r);
    }

    private static DBXErr parseErrJson(HTTPResponse<?> r) {
        // 200 is the only success code. Any other status, including other 2xx codes, is treated as
        // an error.
        if (r.getCode() == 200) {
            return null; // not an error
        }

        // todo TEST ME
        /*
        The following HTTP response status codes can be returned by any endpoint:

            400: Bad request. This indicates that an invalid parameter was specified in the request URL or in the request body. The response body will contain a plaintext message describing how the request was invalid.
            401: Could not authenticate. Returned when the access token provided in the authorization header is invalid.
            403: Not allowed for user. This response is returned when a request specifies a user using the Dropbox-API-Select-User header that is not currently a member of the team. The response body will contain a JSON object describing the issue.
            409: Endpoint-specific error. The response body will always contain a JSON object with a field .tag indicating the type of error that occurred.
            429: Your app is making too many requests for the given user or team and is being rate limited.
            5xx: Server error. These errors are usually resolved by retrying your request, or waiting and retrying your request.
         */
        String desc = " ->" + r.getCode() + "@" + r.getRequest().getUrl().toString() + ": " + r.getRequest().getBody();
        String json;
        // Text bodies carry the error JSON directly. Otherwise the first Dropbox-API-Result header
        // is used. With neither, json stays "" and o stays null.
        if (r.getResponseContent().isPresent() && r.getResponseContent().get() instanceof CharSequence) {
            //noinspection unchecked
            json = ((HTTPResponse<CharSequence>) r).getResponseContent().get().toString();
        } else {
            // no textual content, e.g. from the download endpoints, which
            // report the error in the API-Result header
            List<String> resultHeader = r.getResponseHeaders().get("Dropbox-API-Result");
            if (resultHeader != null && resultHeader.size() > 0) {
                json = resultHeader.get(0);
            } else {
                json = "";
            }
        }
        JSONObject o = null;
        try {
            if (json.length() > 0) {
                o = new JSONObject(json);

            }
        } catch (JSONException se) {
            return new DBXErr(DBXErr.DBXErrType.ProtocolGarbage, "expected error json, but got: " + json + desc);
        }
        if (o == null) {
            return new DBXErr(DBXErr.DBXErrType.ProtocolGarbage, "expected error json but got nothing" + desc);
        }
        // Mapping depends only on error_summary. A response without one is not recognised.
        String summary = o.optString("error_summary");
        if (summary == null) {
            return new DBXErr(DBXErr.DBXErrType.ProtocolGarbage, "invalid error response: " + json + desc);
        }
        // Prefix matches, because the summary continues past these tags. not_found and not_file
        // both map to PathNotFound, and not_folder maps to MalformedPath. Any summary not listed
        // falls through to ProtocolGarbage.
        if (summary.startsWith("path/not_found")) {
            return new DBXErr(DBXErr.DBXErrType.PathNotFound, json + desc);
        }
        if (summary.startsWith("path/not_folder")) {
            return new DBXErr(DBXErr.DBXErrType.MalformedPath, json + desc);
        }
        if (summary.startsWith("path/malformed_path")) {
            return new DBXErr(DBXErr.DBXErrType.ProtocolError, json + desc);
        }
        if (summary.startsWith("path/not_file")) {
            return new DBXErr(DBXErr.DBXErrType.PathNotFound, json + desc);
        }
        if (summary.startsWith("unsupported_image/")) {
            return new DBXErr(DBXErr.DBXErrType.UnsupportedImage, json + desc);
        }
        return new DBXErr(DBXErr.DBXErrType.ProtocolGarbage, "unsupported error, implement me: " + json + desc);
    }
}
