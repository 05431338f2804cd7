/*
 * Holds one logged-in state, made of the access token, the owning Service and the Endpoint, and
 * issues authorized metadata requests with it. Each request starts from http(), which adds the
 * bearer header, targets the endpoint's metadata URL and goes through Service.handleJSON, so
 * status and JSON errors arrive as ACDErr. Results are built by passing this session into Folder,
 * File and MetaData. Package-private helpers parse numbers and dates with fallbacks.
 */
package de.brilaro.acd;

import de.brilaro.core.json.JSONObject;
import de.brilaro.httpclient.HTTPRequestBuilder;
import de.brilaro.httpclient.URLBuilder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import std.Result;

public class Session {
    private final ACDToken mToken;
    private final Service mService;
    private final Endpoint mEndpoint;

    /**
     * Starts true and nothing in this class changes it; it is read through
     * isOptionSimulateImagePreRotate.
     */
    private boolean mOptionSimulateImagePreRotate = true;

    Session(Service service, ACDToken token, Endpoint endpoint) {
        mToken = token;
        mService = service;
        mEndpoint = endpoint;
    }

    boolean isOptionSimulateImagePreRotate() {
        return mOptionSimulateImagePreRotate;
    }

    public Result<Folder, ACDErr> getRootNode() {

        Service service = mService;
        HTTPRequestBuilder b = http();
        // Asks for nodes filtered by isRoot:true and takes the first entry of the data array as
        // the root Folder.
        URLBuilder url = new URLBuilder(getEndpoint().getMetadataUrl());
        url.addPath("nodes");
        url.addQuery("filters", "isRoot:true");
        b.setURL(url);
        b.setMethod("GET");

        return service.handleJSON(b.prepare()).match((JSONObject in) -> {
            Folder f = new Folder(Session.this, in.getJSONArray("data").getJSONObject(0));
            return Result.ok(f);
        });
    }

    /**
     * @api-note data section of root node
     */
    public Result<Node, ACDErr> getRootNodeAsNode() {
        // Widens Result<Folder> to Result<Node>; on failure the same error result is returned
        // through a raw cast.
        Result<Folder, ACDErr> rootNode = getRootNode();
        if (rootNode.isOk()) {
            return Result.ok((Node) rootNode.get());
        } else {
            Result.err(rootNode);
            return (Result) rootNode;
        }
    }


    public Result<Node, ACDErr> getNode(final String id) {

        final Service service = getService();
        HTTPRequestBuilder b = http();
        URLBuilder url = new URLBuilder(getEndpoint().getMetadataUrl());
        // Every lookup by id also sends asset=ALL and tempLink=true as query parameters.
        url.addPath("nodes", id);
        url.addQuery("asset", "ALL");
        url.addQuery("tempLink", "true");

        b.setURL(url);
        b.setMethod("GET");

        final Session self = this;

        return service.handleJSON(b.prepare()).match((JSONObject in) -> {

            // The kind string picks the node class: FILE gives a File with its MetaData attached,
            // FOLDER gives a Folder, and any other kind gives an Other error.
            final Node.NodeKind kind = Node.NodeKind.fromId(in.getString("kind"));

            switch (kind) {
                case FILE: {

                    File f = new File(self, in);
                    MetaData meta = new MetaData(self, in);
                    f.setMetaData(meta);

                    return Result.ok((Node) f);
                }
                case FOLDER:
                    return Result.ok((Node) new Folder(self, in));

            }

            return Result.err(new ACDErr(ACDErrorType.Other, "getNode(): unkown kind " + kind));
        });


    }

    Endpoint getEndpoint() {
        return mEndpoint;
    }

    /**
     * Builds a fresh builder for each request, carrying the session's access token unchanged; a
     * 401 reply maps to InvalidAuthToken through checkCode.
     */
    HTTPRequestBuilder http() {
        HTTPRequestBuilder http = new HTTPRequestBuilder();
        http.putHeader("Authorization", "Bearer " + mToken.getAccessToken());
        return http;
    }


    public Service getService() {
        return mService;
    }


    /**
     * Falls back to defVal on any failure. For example, "42" gives 42, while "4x" or null gives
     * defVal.
     */
    Integer parseIntOpt(String val, Integer defVal) {
        try {
            return Integer.parseInt(val);
        } catch (Exception e) {
            return defVal;
        }
    }

    /**
     * Gives milliseconds since the epoch from parseDate, or defVal when parsing throws, including
     * for null input.
     */
    Long parseDateOptAsLong(String isoDate, Long defVal) {
        try {
            return parseDate(isoDate).getTime();
        } catch (Exception e) {
            return defVal;
        }
    }

    /**
     * Expects the pattern with milliseconds and a trailing Z. A new SimpleDateFormat per call
     * avoids sharing that class, which is not thread-safe, and a ParseException is rethrown
     * unchecked.
     */
    Date parseDate(String isoDate) {

        try {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").parse(isoDate);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

}
