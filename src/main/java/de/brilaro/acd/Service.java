/*
 * Drives the OAuth login against the token and drive hosts, and turns every HTTP reply into either
 * a JSONObject or an ACDErr. oauthStart builds the URL the user opens. oauthFinish trades the code
 * from the returning redirect for an ACDToken, and refresh trades a token's refresh token for a
 * new one. getSession refreshes first, then asks for the account endpoint and hands itself, the
 * fresh token and the Endpoint to a new Session. Token and endpoint calls funnel through
 * handleJSON, which checks the status with checkCode, parses the body and maps transport failures
 * through handleIOErr.
 */
package de.brilaro.acd;

import de.brilaro.core.json.JSONException;
import de.brilaro.core.json.JSONObject;
import de.brilaro.httpclient.HTTPErr;
import de.brilaro.httpclient.HTTPRequest;
import de.brilaro.httpclient.HTTPRequestBuilder;
import de.brilaro.httpclient.HTTPResponse;
import de.brilaro.httpclient.URL;
import de.brilaro.httpclient.URLBuilder;

import io.IOErr;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.LoggerFactory;

import std.Err;
import std.Optional;
import std.Result;

/**
 * @short Represents the service, which in fact is an authentication and authorization thing.
 */


public class Service {
    /**
     * Supplies the id, secret, scope, response type and redirect URI used in the OAuth requests;
     * it is set once by create and never replaced.
     */
    private final ACDClient mClient;

    private Service(ACDClient client) {

        mClient = client;


    }

    /**
     * The Amazon host to talk to; the setting acd.url points all of them at one other host.
     */
    static String host(String amazonHost) {
        // Returns the acd.url system property when it is set, otherwise amazonHost, so one
        // property redirects all three hosts at once; callers append paths such as /auth/o2/token
        // directly to the returned value.
        return System.getProperty("acd.url", amazonHost);
    }

    /**
     * Factory
     */
    public static Service create(ACDClient client) {

        return new Service(client);
    }

    /**
     * Creates an url, which represents the first step of the oauth flow
     *
     * @return the oauth first step url
     */
    public String oauthStart() {

        // Each client value becomes one query parameter; the redirect that comes back from this
        // URL is what oauthFinish expects as its argument.
        URLBuilder b = new URLBuilder(host("https://www.amazon.com") + "/ap/oa");
        b.addQuery("client_id", mClient.getId());
        b.addQuery("scope", mClient.getScope().getId());
        b.addQuery("response_type", mClient.getResponseType().getId());
        b.addQuery("redirect_uri", mClient.getRedirectURI());

        return b.toString();


    }

    /**
     * prepares the final step 2: exchanges the authorization code for an access token
     */
    public Result<ACDToken, ACDErr> oauthFinish(String uri) {

        // A URI that does not parse gives an Http error that carries the parse HTTPErr, and no
        // request is sent.
        Result<URL, HTTPErr> resUrl = URL.parse(uri);
        if (resUrl.isOk()) {
            URL url = resUrl.get();
            final String code = url.getQueryParameters().get("code");
            final String appr = url.getQueryParameters().get("not_approved");
            // Locale.US keeps the lower-casing independent of the default locale, so
            // not_approved=TRUE or True also ends in Unauthorized before any request.
            if (appr != null && appr.toLowerCase(Locale.US).equals("true")) {
                return Result.err(new ACDErr(ACDErrorType.Unauthorized));
            }

            // TreeMap keeps the form fields sorted by key.
            Map<String, String> parms = new TreeMap<String, String>();
            parms.put("grant_type", "authorization_code");
            parms.put("code", code);
            parms.put("client_id", mClient.getId());
            parms.put("client_secret", mClient.getSecret());
            parms.put("redirect_uri", mClient.getRedirectURI());
            // The reply goes through handleJSON, so a failing status or an error field becomes an
            // ACDErr, and only a parsed body reaches the ACDToken constructor.
            return handleJSON(HTTPRequestBuilder.postForm(host("https://api.amazon.com") + "/auth/o2/token", parms)).ifOk((JSONObject in) -> Result.ok(new ACDToken(in)));

        } else {
            return Result.err(new ACDErr(ACDErrorType.Http, resUrl.getErr()));
        }
    }

    /**
     * provides the refresh one step, passing the old token.
     *
     * @return either a new token or an err
     */
    public Result<ACDToken, ACDErr> refresh(final ACDToken token) {
        // Uses the same token endpoint as oauthFinish, but sends grant_type refresh_token and the
        // stored refresh token in place of the code, and sends no redirect_uri.
        Map<String, String> parms = new TreeMap<String, String>();
        parms.put("grant_type", "refresh_token");
        parms.put("refresh_token", token.getRefreshToken());
        parms.put("client_id", mClient.getId());
        parms.put("client_secret", mClient.getSecret());
        return handleJSON(HTTPRequestBuilder.postForm(host("https://api.amazon.com") + "/auth/o2/token", parms)).match((JSONObject in) -> Result.ok(new ACDToken(in)));
    }


    /**
     * Refreshes the token and retrieves the storage urls (endpoint) for a new session
     */
    public Result<Session, ACDErr> getSession(final ACDToken token) {

        // The endpoint lookup authorizes with freshToken, not the token passed in, and the new
        // Session keeps that fresh token for its own requests.
        return refresh(token).match((ACDToken freshToken) -> {

            HTTPRequestBuilder http = new HTTPRequestBuilder();
            http.putHeader("Authorization", "Bearer " + freshToken.getAccessToken());
            http.setMethod("GET");
            http.setURL(host("https://drive.amazonaws.com") + "/drive/v1/account/endpoint");

            return handleJSON(http.prepare()).match((JSONObject in) -> Result.ok(new Session(Service.this, freshToken, new Endpoint(in))));


        });

    }

    /**
     * Reads the Message field of a JSON error body; a body that is not JSON, or any other
     * exception while reading it, is logged as a warning and gives an empty string.
     */
    private String getErrMessage(HTTPResponse<String> err) {
        try {
            JSONObject lo = new JSONObject(err.getResponseContent().get());
            return lo.optString("Message", "");
        } catch (Exception e) {
            LoggerFactory.getLogger(Service.class).warn("failed to parseDate resp", e);
        }
        return "";
    }

    /**
     * A null result means success, and only 200 and 201 give it. For example, 429 becomes
     * TooManyRequests, while a code not listed, such as 403 or 502, falls to Other.
     */
    private ACDErr checkCode(HTTPResponse<?> httpResponse) {
        switch (httpResponse.getCode()) {
            case 200:
            case 201:
                return null;
            case 400:
                return createErr(ACDErrorType.ProtocolError, httpResponse);
            case 401:
                return createErr(ACDErrorType.InvalidAuthToken,httpResponse);
            case 404:
                return createErr(ACDErrorType.ResourceNotFound, httpResponse);
            case 405:
                return createErr(ACDErrorType.ProtocolError,httpResponse);
            case 409:
                return createErr(ACDErrorType.Conflict,httpResponse);
            case 429:
                return createErr(ACDErrorType.TooManyRequests,httpResponse);
            case 500:
                return createErr(ACDErrorType.ServiceDownRetryLater,httpResponse);
            case 503:
                return createErr(ACDErrorType.ServiceUnavailable,httpResponse);
            case 412:
                return createErr(ACDErrorType.ProtocolError,httpResponse);
            case 411:
                return createErr(ACDErrorType.ProtocolError,httpResponse);

            default:
                return createErr(ACDErrorType.Other,httpResponse);
        }
    }

    /**
     * When the body is a String, the text is the code, a colon and the Message field, so a 404
     * whose Message is x gives "404: x". For any other body, the given type is dropped and the
     * error is Other with just the code.
     */
    private ACDErr createErr(ACDErrorType type, HTTPResponse<?> httpResponse) {
       int code = httpResponse.getCode();
        if (httpResponse.getResponseContent().get() instanceof String) {
            return new ACDErr(type, code + ": " + getErrMessage((HTTPResponse<String>) httpResponse));
        } else {
            return new ACDErr(ACDErrorType.Other, "" + code);
        }
    }

    /**
     * converts the content to json and does some error algs
     */
    Result<JSONObject, ACDErr> handleJSON(HTTPRequest httpRequest) {

        // Runs the request with the body read as text, then applies the checks of the overload
        // below.
        return handleJSON(HTTPRequestBuilder.asText(httpRequest));
    }

    /**
     * Transport failures go to handleIOErr and a failing status to checkCode's error; after that
     * the body is parsed, and an empty body yields an empty JSONObject.
     */
    Result<JSONObject, ACDErr> handleJSON(Result<HTTPResponse<String>, HTTPErr> res) {
        if (res.isOk()) {
            HTTPResponse<String> httpResponse = res.get();


            final int code = httpResponse.getCode();

            // Because checkCode rejects every code except 200 and 201, the rest of this branch
            // only ever sees those two.
            ACDErr err = checkCode(httpResponse);
            if (err != null) {
                return Result.err(err);
            }

            // msg is the error_description field of a JSON body, or the raw body when it is not
            // JSON, and it appears only in the error texts below.
            String msg = "";
            try {
                if (httpResponse.getResponseContent().get() != null) {
                    msg = new JSONObject(httpResponse.getResponseContent().get()).optString("error_description", "");
                }
            } catch (JSONException e) {
                msg = httpResponse.getResponseContent().get();
            }


            final JSONObject lo;
            try {
                if (!httpResponse.getResponseContent().get().equals("")) {
                    lo = new JSONObject(httpResponse.getResponseContent().get());
                } else {
                    lo = new JSONObject();
                }
            } catch (JSONException e) {
                // A body that is not JSON gives Other with code and msg, for example "200: "
                // followed by the raw body.
                return Result.err(new ACDErr(ACDErrorType.Other, code + ": " + msg));
            }
            // A parsed body that has an error field counts as a failure even though the status was
            // a success.
            if (lo.has("error")) {

                switch (code) {
                    case 403:
                        return Result.err(new ACDErr(ACDErrorType.InvalidGrant, code + ": " + msg));
                    default:
                        return Result.err(new ACDErr(ACDErrorType.Other, code + ": " + msg));
                }

            }

            return Result.ok(lo);
        }
        HTTPErr err = res.getErr();
        return handleIOErr(err);
    }

    /**
     * Generic in T so that any caller can return the result as its own Result type. Only an IOErr
     * cause of type Timeout becomes ServiceDownRetryLater; every other HTTPErr, with or without a
     * cause, becomes Http.
     */
    public static <T> Result<T, ACDErr> handleIOErr(HTTPErr err) {
        Optional<Err> root = err.getCauseErr();
        if (root.isPresent() && (root.get() instanceof IOErr) && ((IOErr) root.get()).getType() == IOErr.IOErrType.Timeout) {
            return Result.err(new ACDErr(ACDErrorType.ServiceDownRetryLater, err));
        }
        return Result.err(new ACDErr(ACDErrorType.Http, err));

    }
}
