/*
 * Holds an authorized token, its Service and the data endpoint, and fetches the user's photo feeds
 * as Folder and File nodes. Requests in this class are built by http(), which adds the bearer
 * token and the timeout settings, and their responses are parsed through Service.handleJSON. The
 * four-argument getNode adds paging and a field selection to a link, then the two-argument getNode
 * performs the request and picks the node type from the feed category. The parse helpers turn feed
 * text into numbers and dates, returning defaults instead of throwing.
 */
package de.brilaro.picasa;

import com.brilaro.wdg.MetaTags;

import de.brilaro.core.json.JSONObject;
import de.brilaro.httpclient.HTTPRequestBuilder;
import de.brilaro.httpclient.URLBuilder;

import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import std.Result;

/**
 * A session is derived from a service once it is authentified by the
 * user. A session only grants access to the user specific data,
 * and not to public available/shared data.
 */
public class Session {
    private final PicasaToken mToken;
    private final Service mService;
    private final Endpoint mEndpoint;

    /**
     * The initial negative value leaves the builder's own connection and read/write timeouts in
     * place. Once set, one value and unit serve both timeouts.
     */
    private long timeout = -1;
    private TimeUnit timeoutUnit = TimeUnit.SECONDS;

    /**
     * If enabled forces the hard connection timeout of the http client.
     */
    private boolean forceTimeout = true;

    Session(Service service, PicasaToken t, Endpoint endpoint) {
        mToken = t;
        mService = service;
        mEndpoint = endpoint;
    }

    /**
     * an endpoint is usually used as base point to anchor from the root
     *
     * @return the endpoint of this session
     */
    public Endpoint getEndpoint() {
        return mEndpoint;
    }

    /**
     * Derives the root folder object for this given session (if any)
     *
     * @return the result of the http request
     */
    public Result<Folder, PicasaErr> getRootNode() {
        // The root is the default user's feed under the endpoint, requested as JSON in version 2.0
        // with the same deprecation-extension flag that File.addDeprecationExtensionToUri adds to
        // other URLs.
        URLBuilder urlBuilder = new URLBuilder(getEndpoint()
                .getContentUrl());
        urlBuilder.addPath("feed", "api", "user", "default");

        urlBuilder.addQuery("alt", "json");
        urlBuilder.addQuery("v", "2.0");

        urlBuilder.addQuery("deprecation-extension", "true");

        String url = urlBuilder.toString();
        Result<Folder, PicasaErr> r;
        HTTPRequestBuilder builder = http();
        builder.setURL(url);
        builder.setMethod("GET");
        // Only the feed object goes to the Folder, and the built URL is kept as its request URL.
        r = getService().handleJSON(builder.prepare()).match(json -> {

            Folder album = new Folder(Session.this, json.getJSONObject("feed"), url);
            return Result.ok(album);
        });
        return r;
    }

    /**
     * Widens a Folder result to Node; an error result is passed on as the same object through a
     * raw cast.
     */
    public Result<Node, PicasaErr> getRootNodeAsNode() {
        Result<Folder, PicasaErr> root = getRootNode();
        if (root.isOk()) {
            return Result.ok((Node) root.get());
        } else {
            Result.err(root);
            return (Result) root;
        }
    }

    public Result<Node, PicasaErr> getNode(String url, Node.NodeKind kind) {
        // The flag is joined with ? or &, depending on whether the URL already has a query.
        String fullUrl = File.addDeprecationExtensionToUri(url);

        HTTPRequestBuilder builder = http();
        builder.setURL(fullUrl);
        builder.setMethod("GET");
        return getService().handleJSON(builder.prepare()).match(json -> {
            // The node type comes from the term of the first category entry of the feed.
            String kindStr = json.getJSONObject("feed")
                    .getJSONArray("category")
                    .getJSONObject(0)
                    .getString("term");
            Node.NodeKind receivedKind = Node.NodeKind.fromId(kindStr);

            // A null kind accepts whatever type the feed reports. A PHOTO feed requested as ALBUM
            // or ROOT has no break, so it falls into the folder check and comes back as a Folder.
            // A kind that matches no branch ends in the Other error.
            switch (receivedKind) {
                case PHOTO:
                    if (kind == null || kind == Node.NodeKind.PHOTO) {
                        File aFile = new File(Session.this, json.getJSONObject("feed"), fullUrl);
                        aFile.setMetaData(new MetaData(Session.this, json));
                        return Result.ok(aFile);
                    }
                case ROOT: //fall through
                case ALBUM: //fall through
                    if (kind == null || kind == Node.NodeKind.ALBUM || kind == Node.NodeKind.ROOT) {
                        return Result.ok(new Folder(Session.this, json.getJSONObject("feed"), fullUrl));
                    }
            }

            return Result.err(new PicasaErr(PicasaErrorType.Other, "getNode(): unknown kind " + receivedKind));
        });
    }

    public Result<Node, PicasaErr> getNode(String nodeLink, Node.NodeKind kind, final int start_from, int count) {
        // Null links and links not starting with http fail as ResourceNotFound before any request
        // is made.
        if (nodeLink == null || !nodeLink.startsWith("http")) {
            return Result.err(new PicasaErr(PicasaErrorType.ResourceNotFound, "id invalid: " + nodeLink));
        }

        // Paging is added only when both values are set; -1 in either disables it. The parameters
        // are joined with & after the query the link already carries. For example, start 1 and
        // count 50 append &start-index=1&max-results=50.
        if (start_from != -1 && count != -1) {
            nodeLink += "&start-index=" + start_from + "&max-results=" + count;
        }

        String newLink;
        // A link containing photoid gets the photo field set, which selects the photo's own media
        // group and timestamp at the top level. Any other link gets the album set, with feed
        // title, photo count and entries. The selection is URL-encoded before it is appended.
        if (!nodeLink.contains("photoid")) {
            newLink = nodeLink + "&v=2.0&fields=" + URLEncoder.encode("title"
                    + ",link[@rel='http://schemas.google.com/g/2005#feed']"
                    + "(@href),id,updated,category,gphoto:numphotos,"
                    + "entry(gphoto:size,gphoto:rotation,gphoto:width"
                    + ",gphoto:height,exif:tags,id,published,updated,"
                    + "category,title,gphoto:size,gphoto:numphotos,gphoto:"
                    + "timestamp,media:group(media:title,media:content,media"
                    + ":thumbnail),link[@rel='http://schemas.google.com/g/2005#feed'](@href))");
        } else {
            newLink = nodeLink + "&v=2.0&fields=" + URLEncoder.encode("gphoto"
                    + ":timestamp,exif:tags,gphoto:size,gphoto:width,gphoto"
                    + ":height,id,updated,category,title,gphoto:timestamp,"
                    + "media:group(media:title,media:content,media:thumbnail)"
                    + ",link[@rel='http://schemas.google.com/g/2005#feed']"
                    + "(@href),entry(gphoto:size,gphoto:rotation,gphoto:width"
                    + ",gphoto:height,exif:tags,id,published,updated,"
                    + "category,title,gphoto:size,gphoto:numphotos,gphoto:"
                    + "timestamp,media:group(media:title,media:content,media"
                    + ":thumbnail),link[@rel='http://schemas.google.com/g/2005#feed'](@href))");

        }
        return getNode(newLink, kind);
    }

    public Result<Node, PicasaErr> getNode(String nodeLink) {
        // Defaults to any node kind and the first 50 entries, starting at index 1.
        return getNode(nodeLink, null, 1, 50);
    }

    /**
     * @return a new request builder carrying the authorization and timeout settings
     */
    HTTPRequestBuilder http() {
        // Each call builds a fresh builder with the access token the session was created with;
        // nothing in this class refreshes that token.
        HTTPRequestBuilder b = new HTTPRequestBuilder();
        b.putHeader("Authorization", "Bearer " + mToken.getAccessToken());
        b.setForceTimeout(forceTimeout);
        if (timeout > -1) {
            b.setConnectionTimeout(timeout, timeoutUnit);
            b.setReadWriteTimeout(timeout, timeoutUnit);
        }
        return b;
    }

    public Service getService() {
        return mService;
    }

    /**
     * retype a string to int or return the default on error
     */
    Integer parseIntOpt(String n, Integer defInt) {
        // Any failure, including a null or non-numeric string, returns defInt, which may itself be
        // null.
        try {
            return Integer.parseInt(n);
        } catch (Exception ex) {
            return defInt;
        }
    }

    /**
     * parses a date to milliseconds or returns the default on error
     */
    Long parseDateOptAsLong(String timestampIn, Long defLong) {
        try {
            // Any exception from parseDate, including the RuntimeException it throws when nothing
            // fits, yields defLong.
            return parseDate(timestampIn).getTime();

        } catch (Exception ex) {
            return defLong;
        }
    }

    Date parseDate(String timestampIn) {

        // Formats are tried in the order of MetaTags.DATE_FORMATS, and the first that parses wins.
        // SimpleDateFormat.parse may stop before the end of the text, so an earlier format that
        // matches only a prefix takes precedence. A new formatter is made per attempt, so no
        // formatter state is shared between calls.
        for (String format : MetaTags.DATE_FORMATS) {
            try {
                SimpleDateFormat format1 = new SimpleDateFormat(format);
                return format1.parse(timestampIn);
            } catch (ParseException ex) {
                // try the next format
            }
        }

        try {
            // When no format fits, the text is read as epoch milliseconds; for example, 1000 gives
            // one second after the epoch. Text that is not a number ends in a RuntimeException
            // wrapping the parse error.
            return new Date(Long.parseLong(timestampIn));
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
}
