/*
 * Client for a remote HTTP/JSON service; each endpoint object receives this instance and builds
 * its requests through it. getServiceRequest produces a builder carrying the API key, the client
 * version, optional JSON and gzip accept headers and 30-second timeouts; the authenticated
 * variants add the session's cldId as a header or query parameter, or return an UNAUTHORIZED
 * APIError when there is no session or the cldId is empty. getServiceURL resolves the base URL
 * from the static override, then the cached discovered URI, else a discovery GET whose answer is
 * cached. The getResponseObject methods execute a request, map HTTP errors through APIError and
 * parse the body.
 */
package de.brilaro.cewe.cmp2;

import de.brilaro.cewe.cmp2.account.AccountEndpoint;
import de.brilaro.cewe.cmp2.account.session.CMPSession;
import de.brilaro.cewe.cmp2.errors.APIError;
import de.brilaro.cewe.cmp2.photoAlbums.PhotoAlbumsEndpoint;
import de.brilaro.cewe.cmp2.photoEvents.PhotoEventsEndpoint;
import de.brilaro.cewe.cmp2.photos.PhotosEndpoint;
import de.brilaro.cewe.cmp2.projects.CMPProject;
import de.brilaro.cewe.cmp2.projects.ProjectsEndpoint;
import de.brilaro.cewe.cmp2.system.SystemEndpoint;
import de.brilaro.cewe.cmp2.textResources.TextResourcesEndpoint;
import de.brilaro.cewe.cmp2.tradingPartners.TradingPartnersEndpoint;
import de.brilaro.core.concurrent.ReferenceMap;
import de.brilaro.core.json.JSONException;
import de.brilaro.core.json.JSONObject;
import de.brilaro.httpclient.HTTPRequest;
import de.brilaro.httpclient.HTTPRequestBuilder;
import de.brilaro.httpclient.HTTPResponse;
import de.brilaro.httpclient.Method;
import de.brilaro.httpclient.URLBuilder;

import hirondelle.date4j.DateTime;

import java.io.IOException;
import java.io.InputStream;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import std.Err;
import std.ExceptionalFunction;
import std.Result;
import std.datasource.DSErr;

public class API {
    public static final TimeZone UTC = TimeZone.getTimeZone("UTC");
    public static final long MISSING_TIMESTAMP_DEFAULT =
            DateTime.forDateOnly(1, 1, 1).getMilliseconds(UTC);
    /**
     * Static, so one map is shared by every API instance in the process.
     */
    public static final ReferenceMap<String, CMPProject> projectReferences = new ReferenceMap<>();
    /**
     * When non-null, getServiceURL returns this for every instance, ahead of the cached URI and
     * discovery.
     */
    public static String apiURLOverride = null;
    private final String HEADER_APIACCESSKEY = "apiAccessKey";
    private final String HEADER_CLIENTVERSION = "clientVersion";
    public final String HEADER_LOCKID = "lockId";
    /**
     * Field initialisers run before each constructor body, so the endpoints receive this before
     * apiKey, clientVersion and discoveryUrl are assigned.
     */
    public final AccountEndpoint account = new AccountEndpoint(this, null, "account");
    public final PhotoAlbumsEndpoint photoAlbums =
            new PhotoAlbumsEndpoint(this, null, "photoAlbums");
    public final PhotoEventsEndpoint photoEvents =
            new PhotoEventsEndpoint(this, null, "photoEvents");
    public final PhotosEndpoint photos = new PhotosEndpoint(this, null, "photos");
    public final ProjectsEndpoint projects = new ProjectsEndpoint(this, null, "projects");
    public final TextResourcesEndpoint textResources =
            new TextResourcesEndpoint(this, null, "textResources");
    public final TradingPartnersEndpoint tradingPartners =
            new TradingPartnersEndpoint(this, null, "tradingPartners");
    public final SystemEndpoint system = new SystemEndpoint(this, null, "system");
    private String discoveryUrl;
    private String discoveredUri = null;
    private String apiKey;
    private String clientVersion;
    private Client client;
    private CMPSession session;

    /**
     * Copies the key, version and both URLs, and builds a new Client and a new CMPSession from the
     * session's raw JSON instead of sharing them; the endpoint fields are freshly created for the
     * copy.
     */
    public API(final API copy) {
        this.discoveredUri = null;
        this.apiKey = copy.apiKey;
        this.clientVersion = copy.clientVersion;
        this.discoveredUri = copy.discoveredUri;
        this.discoveryUrl = copy.discoveryUrl;
        this.client = (copy.client != null) ? new Client(copy.client) : null;
        this.session = (copy.session != null) ? new CMPSession(copy.session.getRawJSON()) : null;
    }

    /**
     * A null override selects the built-in discovery endpoint; discovery runs only on the first
     * getServiceURL call.
     */
    public API(final String apiKey, final String clientVersion, final String discoveryUrlOverride) {
        this.discoveredUri = null;

        this.apiKey = apiKey;
        this.clientVersion = clientVersion;
        this.discoveryUrl = (discoveryUrlOverride == null) ?
                "https://cmp.api.example/discovery/discover" :
                discoveryUrlOverride;
    }

    public API(final String apiKey, final String clientVersion) {
        this(apiKey, clientVersion, null);
    }

    public CMPSession getSession() {
        return this.session;
    }

    public void setSession(final CMPSession session) {
        this.session = session;
    }

    public HTTPRequestBuilder getServiceRequest() {
        return this.getServiceRequest(true);
    }

    /**
     * The key, version and timeout settings are always set; strictHeaders only controls the Accept
     * and Accept-Encoding headers.
     */
    public HTTPRequestBuilder getServiceRequest(final boolean strictHeaders) {
        final HTTPRequestBuilder request = new HTTPRequestBuilder();
        request.putHeader(this.HEADER_APIACCESSKEY, this.apiKey);
        request.putHeader(this.HEADER_CLIENTVERSION, this.clientVersion);
        if (strictHeaders) {
            request.putHeader("Accept", "application/json");
            request.putHeader("Accept-Encoding", "gzip", "deflate");
        }
        request.setConnectionTimeout(30L, TimeUnit.SECONDS);
        request.setReadWriteTimeout(30L, TimeUnit.SECONDS);
        request.setForceTimeout(true);
        return request;
    }

    public Result<HTTPRequestBuilder, Err> getAuthenticatedServiceRequest() {
        return this.getAuthenticatedServiceRequest(true);
    }

    /**
     * includeHeaders is passed on as strictHeaders, so false drops only the Accept headers and the
     * cldId header is still added.
     */
    public Result<HTTPRequestBuilder, Err> getAuthenticatedServiceRequest(final boolean includeHeaders) {
        final HTTPRequestBuilder request = this.getServiceRequest(includeHeaders);
        if (this.session == null || this.session.getSession().getCldId().isEmpty()) {
            final JSONObject info = new JSONObject();
            info.put("Info", "cldId is nil or empty.");
            return Result.err(new APIError(APIError.Cause.UNAUTHORIZED, info));
        } else {
            request.putHeader("cldId", this.session.getSession().getCldId());
            return Result.ok(request);
        }
    }

    /**
     * Passing true clears the cached URI so the next lookup repeats discovery, unless
     * apiURLOverride is set, which still wins.
     */
    public synchronized Result<URLBuilder, Err> getServiceURL(final boolean discover) {
        if (discover) {
            this.discoveredUri = null;
        }

        return getServiceURL();
    }

    /**
     * Synchronized, so a second caller on the same instance waits while discovery runs and then
     * returns the cached URI instead of asking again.
     */
    public synchronized Result<URLBuilder, Err> getServiceURL() {
        if (apiURLOverride != null) {
            return Result.ok(new URLBuilder(apiURLOverride));
        }

        if (this.discoveredUri != null) {
            return Result.ok(new URLBuilder(this.discoveredUri));
        }

        final URLBuilder url = new URLBuilder(this.discoveryUrl);
        url.addQuery("apiVersionHint", "2.0");

        final HTTPRequestBuilder request = this.getServiceRequest();
        request.setURL(url.buildURL());
        request.setMethod(Method.GET);

        // On error nothing is cached, so the next call tries discovery again.
        final Result<CMPDiscovery, Err> deco =
                this.getResponseObject(request.prepare(), CMPDiscovery.factory());
        if (deco.hasErr()) {
            return Result.castErr(deco);
        } else {
            this.discoveredUri = deco.get().getUrl();
            return Result.ok(new URLBuilder(this.discoveredUri));
        }
    }

    /**
     * The service URL is resolved before the session is checked, so a discovery failure is
     * reported even when there is no session; each call gets a new URLBuilder, so the added
     * queries never change the cached URI.
     */
    public synchronized Result<URLBuilder, Err> getAuthenticatedServiceURL() {
        final Result<URLBuilder, Err> serviceURL = this.getServiceURL();
        if (serviceURL.hasErr()) {
            return Result.castErr(serviceURL);
        }

        final URLBuilder url = serviceURL.get();
        if (this.session == null || this.session.getSession().getCldId().isEmpty()) {
            final JSONObject info = new JSONObject();
            info.put("Info", "cldId is nil or empty.");
            return Result.err(new APIError(APIError.Cause.UNAUTHORIZED, info));
        } else {
            url.addQuery("cldId", this.session.getSession().getCldId());
            url.addQuery("clientVersion", this.clientVersion);
            return Result.ok(url);
        }
    }

    /**
     * The response is read as text, mapped through APIError.mapResponseError, then parsed by the
     * factory; an empty body or a JSONException both give UNEXPECTED_JSON with the response's
     * support info, and the latter also keeps the exception.
     */
    public <T> Result<T, Err> getResponseObject(final HTTPRequest request,
                                                final CMPResponseFactory<T> fac) {
        final Result response = HTTPRequestBuilder.asText(request);
        if (response.hasErr()) {
            return Result.castErr(response);
        }

        final HTTPResponse resp = (HTTPResponse) response.get();
        final Result error = APIError.mapResponseError(resp);
        if (error.hasErr()) {
            return Result.castErr(error);
        }

        if (resp.getResponseContent().isPresent()) {
            final String data = (String) resp.getResponseContent().get();
            try {
                return Result.ok(fac.instance(data));
            } catch (JSONException e) {
                return Result.err(new APIError(APIError.Cause.UNEXPECTED_JSON, e,
                        APIError.getSupportInfo(resp)));
            }
        }

        return Result
                .err(new APIError(APIError.Cause.UNEXPECTED_JSON, APIError.getSupportInfo(resp)));
    }

    /**
     * The stream is handed to fac inside execute, and the Result that fac builds comes back as the
     * response content; after the status check that content is returned, or DSErr NoData when
     * there is none.
     */
    public <Res> Result<Res, Err> getResponseObject(final HTTPRequest request,
                                                    final ExceptionalFunction<Result<Res,Err>, InputStream, IOException>fac) {

        final Result validationResult = request.execute((httpResponse, inputStream) -> fac.apply(inputStream));

        if(validationResult.hasErr()){
            return Result.castErr(validationResult);
        }

        final HTTPResponse resp = (HTTPResponse) validationResult.get();
        final Result error = APIError.mapResponseError(resp);
        if (error.hasErr()) {
            return Result.castErr(error);
        }

        return (Result<Res, Err>) resp.getResponseContent().getOrDefault(()-> Result.err(new DSErr(DSErr.DSErrType.NoData)));
    }


    public void setClient(final Client client) {
        this.client = client;
    }

    public Client getClient() {
        return client;
    }

    /**
     * Sets the cached discovered URI directly; a later getServiceURL(true) clears it, and
     * apiURLOverride still takes precedence.
     */
    public void overrideServiceUrl(final String url){
        this.discoveredUri = url;
    }
}
