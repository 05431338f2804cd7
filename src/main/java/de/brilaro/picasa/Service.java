/*
 * Builds the OAuth2 authorization URL, exchanges the returned code or a stored refresh token for a
 * PicasaToken, and opens Sessions after first refreshing the token. It also turns HTTP results
 * into JSON objects or typed PicasaErr values. handleJSON maps the status through checkCode and
 * createErr and then inspects the JSON body for error fields, while handleIOErr classifies
 * transport failures. The calls go in order: oauthStart, then oauthFinish with the redirected URL,
 * then getSession with the token. Session and File call back into handleJSON and handleIOErr for
 * their own requests. The only state is the client configuration, which is fixed at creation.
 */
package de.brilaro.picasa;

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

import std.Optional;
import std.Result;

/**
 * A Service represents a particular PicasaWeb service instance for a given
 * client configuration.
 */
public class Service {
    /**
     * Client configuration that supplies the id, secret, scope, redirect URI and response type
     * used by the OAuth requests; it is set once through create.
     */
    private final PicasaClient mClient;

    private Service(PicasaClient client) {
        mClient = client;
    }

    public static Service create(PicasaClient client) {
        return new Service(client);
    }

    /**
     * First step to perform OAUTH2.
     *
     * @return the start request
     */
    public String oauthStart() {
        // The host goes through host(), so the picasa.url property can redirect the authorization
        // page as well. The query carries scope, redirect URI, response type and client id as the
        // user's browser will submit them.
        URLBuilder urlBuilder = new URLBuilder(host("https://accounts.google" +
                ".com") + "/o/oauth2/auth");
        urlBuilder.addQuery("scope", mClient.getScope().getId());
        urlBuilder.addQuery("redirect_uri", mClient.getRedirectURI());
        urlBuilder.addQuery("response_type", mClient.getResponseType().getId());
        urlBuilder.addQuery("client_id", mClient.getId());

        // we always want a refresh token and not only one access token
        urlBuilder.addQuery("approval_prompt", "force");
        urlBuilder.addQuery("access_type", "offline");

        return urlBuilder.toString();
    }

    /**
     * Analyzes the URL returned by the OAuth argument and extract the
     * credentials from it
     *
     * @param result the result passed back by the activity containing the url
     *               with attached query parameters
     * @return a new token if everything worked as expected
     */
    public Result<PicasaToken, PicasaErr> oauthFinish(String result) {
        // A URL that fails to parse ends in the else branch as an Http error carrying the parse
        // error.
        Result<URL, HTTPErr> parseRes = URL.parse(result);
        if (parseRes.isOk()) {
            URL url = parseRes.get();
            Map<?, ?> params = url.getQueryParameters();
            String code = (String) params.get("code");
            // said code is the auth code, we can exchange it for an
            // access token
            String notApproved = (String) params.get("not_approved");
            // A not_approved value of true, in any letter case, means the user declined, and the
            // flow ends as Unauthorized before any token request. The comparison uses Locale.US so
            // that the default locale cannot change the lower casing.
            if (notApproved != null && (notApproved.toLowerCase(Locale
                    .US).equals("true"))) {
                return Result.err(new PicasaErr(PicasaErrorType
                        .Unauthorized));
            }

            // The token exchange posts the authorization code with the client credentials and the
            // same redirect URI that oauthStart sent. The TreeMap keeps the form fields in key
            // order.
            Map<String, String> postForm = new TreeMap<>();
            postForm.put("grant_type", "authorization_code");
            postForm.put("code", code);
            postForm.put("client_id", mClient.getId());
            postForm.put("client_secret", mClient.getSecret());
            postForm.put("redirect_uri", mClient.getRedirectURI());
            // postForm yields no HTTPRequest object, so Optional.none is passed, and a JSON parse
            // failure is logged with NONE as the request.
            Result<JSONObject, PicasaErr> exchangeRes = handleJSON
                    (HTTPRequestBuilder.postForm(host("https://www.googleapis" +
                            ".com") + "/oauth2/v3/token", postForm), Optional.none());
            // The parsed token JSON is wrapped into a PicasaToken.
            return exchangeRes.ifOk((json) -> {
                return Result.ok(new PicasaToken(json));
            });
        } else {
            return Result.err(new PicasaErr(PicasaErrorType.Http, parseRes
                    .getErr()));
        }
    }

    /**
     * Requests a new access token for the refresh token of the given token
     * without asking the user.
     *
     * @param oldToken the token whose refresh token is used
     * @return the new token, keeping the old refresh token
     */
    public Result<PicasaToken, PicasaErr> refresh(PicasaToken oldToken) {
        Result<JSONObject, PicasaErr> r;
        // Posts the refresh_token grant to the same token endpoint as oauthFinish; unlike the code
        // exchange, no redirect URI is sent.
        Map<String, String> req = new TreeMap<>();
        req.put("grant_type", "refresh_token");
        req.put("refresh_token", oldToken.getRefreshToken());
        req.put("client_id", mClient.getId());
        req.put("client_secret", mClient.getSecret());
        r = handleJSON(HTTPRequestBuilder.postForm(host("https://www.googleapis" +
                ".com") + "/oauth2/v3/token", req), Optional.none());

        return r.match((o) -> {
            return Result.ok(new PicasaToken(o, oldToken.getRefreshToken()));
        });
    }

    /**
     * Creates a session using an existing token. The token is refreshed
     * first.
     *
     * @param token the token to use
     * @return valid session if the token is ok
     */
    public Result<Session, PicasaErr> getSession(PicasaToken token) {
        // always refresh the token before creating the session
        return refresh(token).match((t) -> {
            // The session's data endpoint is the resolved host plus /data, so setting picasa.url
            // also moves all feed requests.
            return Result.ok(new Session(this, t, new Endpoint
                    (host("https://picasaweb.google.com") + "/data")));
        });
    }

    /**
     * The Google host to talk to; the setting picasa.url points all of them at one other host.
     */
    static String host(String googleHost) {
        return System.getProperty("picasa.url", googleHost);
    }

    /**
     * Reads the Message field of a JSON error body. A body that is not JSON is logged together
     * with its status code and yields an empty string, so createErr still builds a message of the
     * form "code: ".
     */
    private String getErrMessage(HTTPResponse<String> res) {
        try {
            JSONObject jsonObject = new JSONObject(res.getResponseContent()
                    .get());
            return jsonObject.optString("Message", "");
        } catch (Exception e) {
            LoggerFactory.getLogger(Service.class).warn("failed to parse " +
                    "generic error response: " + res.getResponseContent()
                    .get() + " (" + res.getCode() + ")");
            return "";
        }
    }

    /**
     * Returns null only for 200 and 201. The default branch sits between other cases, which Java
     * allows because labels are matched by value, not by position. Any status that is not listed,
     * such as 204 or 302, becomes Other.
     */
    private PicasaErr checkCode(HTTPResponse<?> res) {
        switch (res.getCode()) {
            case 200:
            case 201:
                return null;
            case 401:
                return createErr(PicasaErrorType.InvalidAuthToken, res);
            case 409:
                return createErr(PicasaErrorType.Conflict, res);
            case 403:
                return createErr(PicasaErrorType.InvalidGrant, res);
            case 429:
                return createErr(PicasaErrorType.TooManyRequests, res);
            case 404:
                return createErr(PicasaErrorType.ResourceNotFound, res);
            case 405:
            case 411:
            case 412:
                return createErr(PicasaErrorType.ProtocolError, res);
            default:
                return createErr(PicasaErrorType.Other, res);
            case 500:
                return createErr(PicasaErrorType.ServiceDownRetryLater, res);
            case 503:
                return createErr(PicasaErrorType.ServiceUnavailable, res);
        }
    }

    /**
     * Only a String body keeps the requested type and gets a message; any other content downgrades
     * the error to Other with the bare code. Example: 404 with body {"Message":"gone"} gives
     * ResourceNotFound with text 404: gone.
     */
    private PicasaErr createErr(PicasaErrorType type, HTTPResponse<?> res) {
        int code = res.getCode();

        if (res.getResponseContent().get() instanceof String) {
            return new PicasaErr(type, code + ": " + getErrMessage((HTTPResponse<String>) res));
        }
        return new PicasaErr(PicasaErrorType.Other, code + "");

    }

    Result<JSONObject, PicasaErr> handleJSON(HTTPRequest req) {
        return handleJSON(HTTPRequestBuilder.asText(req), Optional.some(req));
    }

    Result<JSONObject, PicasaErr> handleJSON(Result<HTTPResponse<String>,
            HTTPErr> execute, Optional<HTTPRequest> req) {

        // Transport failures never reach the status checks; handleIOErr classifies them instead.
        if (execute.hasErr()) {
            return handleIOErr(execute.getErr());
        }

        // Checked after the request has returned, so an interrupt raised during the call discards
        // the response. The flag is only read here, not cleared.
        if (Thread.currentThread().isInterrupted()) {
            return Result.err(new PicasaErr(PicasaErrorType.LoadingInterruptedByApp));
        }

        HTTPResponse<String> res = execute.get();

        int code = res.getCode();
        String respmsg = "";

        // A known error status returns at once. Other, which also covers 2xx and 3xx codes besides
        // 200 and 201, is held back so the body can supply a more exact error or, below 400, still
        // count as success.
        PicasaErr errCode = checkCode(res);
        if (errCode != null && errCode.getType() != PicasaErrorType.Other) {
            return Result.err(errCode);
        }

        if (res.getResponseContent().isPresent() && res
                .getResponseContent().get() != null) {
            respmsg = res.getResponseContent().get();
            try {
                JSONObject jsonObject = new JSONObject(res.getResponseContent
                        ().get());

                // An error_description replaces the raw body as the message used by the errors
                // built below.
                String errDesc = jsonObject.optString("error_description", "");

                if (!errDesc.isEmpty()) {
                    LoggerFactory.getLogger(this.getClass()).error("Got error_description: " + errDesc);
                    respmsg = errDesc;
                }

                if (respmsg.isEmpty()) {
                    return Result.err(new PicasaErr(PicasaErrorType.ServiceDownRetryLater,
                            "resCode: " + code + ", no message available. Most likely a timeout in http."
                    ));
                }


                // An error field turns even a 200 response into a failure, with the code and
                // message in its text.
                String errMsg = jsonObject.optString("error", "");

                if (!errMsg.isEmpty()) {
                    // errors about the grant are reported separately, so the
                    // caller can discard the token
                    if (errMsg.contains("grant")) {
                        return Result.err(new PicasaErr(PicasaErrorType
                                .InvalidGrant, code + ": " + respmsg));
                    }

                    return Result.err(new PicasaErr
                            (PicasaErrorType.Other, code + ": " + respmsg));
                }

                // Reached only with an Other status or none. From 400 up the createErr result is
                // returned; below 400 the parsed JSON counts as success. Example: a 204 with a
                // JSON body and no error field returns ok, while a 418 returns Other.
                if (errCode != null && code >= 400) {
                    return Result.err(errCode);
                }

                return Result.ok(jsonObject);
            } catch (JSONException ex) {
                // A body that is not JSON falls through to the ProtocolError below, which carries
                // the raw body as its message.
                LoggerFactory.getLogger(Service.class).error("Could not read json! Msg: " + respmsg + ", Request: " + (req.isPresent() ? req.get().toString() : "NONE"));
            }
        }
        // Also reached when the response has no content at all.
        return Result.err(new PicasaErr(PicasaErrorType.ProtocolError,
                "resCode: " + code + ", Msg: "
                        + respmsg));
    }

    /**
     * Also used by File for downloads. An IOErr cause of type Timeout becomes
     * ServiceDownRetryLater so that callers may retry. Every other failure, including one without
     * a cause, becomes Http with the HTTPErr attached.
     */
    public static <T> Result<T, PicasaErr> handleIOErr(HTTPErr err) {

        Optional<?> cause = err.getCauseErr();
        if (cause.isPresent()) {
            if (cause.get() instanceof IOErr
                    && ((IOErr) cause.get()).getType() == IOErr
                    .IOErrType.Timeout) {
                return Result.err((new PicasaErr(PicasaErrorType
                        .ServiceDownRetryLater, err)));
            }
        }
        return Result.err(new PicasaErr(PicasaErrorType.Http, err));
    }
}
