/*
 * Runs an HTTP GET and turns the outcome into a Result holding a JSONObject or a DSErr. A
 * transport failure becomes a ChannelError, and a status other than 200 or 201 is mapped to an
 * error type by checkCode. A successful body is parsed; an absent or empty body gives an empty
 * JSONObject and an info log entry.
 */
package de.brilaro.cewe.applib.core.utils;

import de.brilaro.core.json.JSONObject;
import de.brilaro.httpclient.HTTPErr;
import de.brilaro.httpclient.HTTPRequest;
import de.brilaro.httpclient.HTTPRequestBuilder;
import de.brilaro.httpclient.HTTPResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import std.Result;
import std.datasource.DSErr;

public class UtilHttp {

    /**
     * Builds a GET request for the given URL and hands it to the text-response handling.
     */
    public static Result<JSONObject, DSErr> getCheckJSON(String url) {
        HTTPRequestBuilder req = new HTTPRequestBuilder();
        req.setURL(url);
        req.setMethod("GET");
        HTTPRequest httpRequest = req.prepare();
        return handleJSONObject(httpRequest);
    }

    private static Result<JSONObject, DSErr> handleJSONObject(HTTPRequest httpRequest) {
        Result<HTTPResponse<String>, HTTPErr> resp = HTTPRequestBuilder.asText(httpRequest);
        return handleJSONObject(resp);
    }

    private static Result<JSONObject, DSErr> handleJSONObject(Result<HTTPResponse<String>, HTTPErr> resp) {
        if (resp.isOk()) {
            HTTPResponse<String> httpresp = resp.get();

            // A 201 with an empty body still ends as ok with an empty object.
            DSErr errCode = checkCode(httpresp);
            if (errCode != null) {
                return Result.err(errCode);
            }
            JSONObject json = new JSONObject();
            // The Optional itself, its presence and an empty string are each checked before
            // parsing.
            if (httpresp.getResponseContent() != null && httpresp.getResponseContent().isPresent()
                    && !httpresp.getResponseContent().get().equals("")) {
                json = new JSONObject(httpresp.getResponseContent().get());
            } else {
                Logger logger = LoggerFactory.getLogger(UtilHttp.class);
                logger.info("No response content in JSONObject! ResponseCode: " + httpresp.getCode());
            }
            return Result.ok(json);
        } else {
            return Result.err(new DSErr(DSErr.DSErrType.ChannelError, resp.getErr()));
        }
    }

    /**
     * Returns null only for 200 and 201. For example, 412 gives ProtocolError, 503 gives
     * ServiceUnavailable, and any unlisted code such as 204 or 302 gives ChannelError, each
     * carrying the response's text form.
     */
    private static DSErr checkCode(HTTPResponse<?> httpResponse) {
        int code = httpResponse.getCode();

        switch (code) {
            case 200:
            case 201:
                return null;
            case 400:
            case 405:
            case 411:
            case 412:
                return new DSErr(DSErr.DSErrType.ProtocolError, httpResponse.toString());
            case 401:
                return new DSErr(DSErr.DSErrType.AuthenticationDenied, httpResponse.toString());
            case 404:
                return new DSErr(DSErr.DSErrType.ResourceNotFound, httpResponse.toString());
            case 500:
            case 503:
                return new DSErr(DSErr.DSErrType.ServiceUnavailable, httpResponse.toString());
            default:
                return new DSErr(DSErr.DSErrType.ChannelError, httpResponse.toString());
        }
    }
}
