/*
 * Exposes an online asset service as a data source. The constructor declares a fixed capability
 * set: two filter-id queries, None and Default isolation, id-read, thumbnail and remote
 * abstractions, and five projections. execute rejects any other isolation level and otherwise runs
 * the caller's function inside a fresh transaction that carries this source and the shared client.
 * The static getApiURL helper uses no instance state. It fetches a JSON descriptor over HTTP, maps
 * the status code to a DSErr type and returns the "base-url" value on success.
 */
package de.brilaro.ds.onlineassets;

import de.brilaro.core.json.JSONException;
import de.brilaro.core.json.JSONObject;
import de.brilaro.httpclient.HTTPErr;
import de.brilaro.httpclient.HTTPRequestBuilder;
import de.brilaro.httpclient.HTTPResponse;
import de.brilaro.httpclient.URLBuilder;

import std.Function;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTRevision;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSImageThumbnails;
import std.datasource.abstractions.ds.DSRemote;
import std.datasource.cts.Capabilities;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterId;
import std.datasource.cts.queries.QueryByFilterIdChildren;

public class DataSourceOnlineAssets implements DataSource
{

    /**
     * Built once in the constructor and never reassigned; every entry is declared as guaranteed.
     */
    private final Capabilities capabilities;
    /**
     * Passed to every transaction that execute creates; the constructor does not check it for
     * null.
     */
    private CWClient           mCWClient;

    public DataSourceOnlineAssets(CWClient client)
    {
        final Capabilities.CapabilitiesBuilder b = Capabilities.CapabilitiesBuilder.declare();
        b.addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterId.class)));
        b.addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterIdChildren.class)));
        b.addIsolation(Capabilities.Cap.guaranteed(IsolationLevel.None));
        b.addIsolation(Capabilities.Cap.guaranteed(IsolationLevel.Default));
        b.addAbstraction(Capabilities.Cap.guaranteed(DSIdRead.class));
        b.addAbstraction(Capabilities.Cap.guaranteed(DSImageThumbnails.class));
        b.addAbstraction(Capabilities.Cap.guaranteed(DSRemote.class));
        b.addProjection(Capabilities.Cap.guaranteed(DTId.class));
        b.addProjection(Capabilities.Cap.guaranteed(DTParentId.class));
        b.addProjection(Capabilities.Cap.guaranteed(DTLastMod.class));
        b.addProjection(Capabilities.Cap.guaranteed(DTEntryType.class));
        b.addProjection(Capabilities.Cap.guaranteed(DTRevision.class));
        capabilities = b.create();
        mCWClient = client;

    }

    @Override
    public <T> Result<T, DSErr> execute(IsolationLevel desiredIsolation,
            Function<Result<T, DSErr>, DataSourceTransaction> fn)
    {

        // Only the two isolation levels declared in the constructor are accepted; any other level
        // returns an error without calling fn.
        if(desiredIsolation != IsolationLevel.None && desiredIsolation != IsolationLevel.Default)
        {
            return Result.err(DSErr.invalidIsolationLevel(desiredIsolation));
        }
        // A new transaction object is built per call, and whatever fn returns is passed back
        // unchanged.
        return fn.apply(new DataSourceOnlineAssetsTransaction(this,mCWClient));
    }

    @Override
    public String getId()
    {
        return "onlineassets";
    }

    public Capabilities getCapabilities()
    {
        return capabilities;
    }

    /**
     * The body is empty, so the argument has no effect.
     */
    @Deprecated
    public void setProductType(String type)
    {

    }
    
	/**
	 * The body is empty, so the argument has no effect.
	 */
	@Deprecated
	public void setCategoryId(String id){
		
	}

    /**
     * The request URL is the system property onlineassets.url, or the built-in default when it is
     * unset, with "/dlp-api.json" appended; the returned URL is the "base-url" string as stored,
     * not trimmed.
     */
    public static Result<String, DSErr> getApiURL()
    {
        HTTPRequestBuilder builder = new HTTPRequestBuilder();
        builder.setURL(new URLBuilder(System.getProperty("onlineassets.url", "https://onlineassets.example") + "/dlp-api.json"));
        builder.setMethod("GET");

        Result<HTTPResponse<String>, HTTPErr> httpResult = HTTPRequestBuilder.asText(builder.prepare());

        if (httpResult.isOk())
        {
            HTTPResponse<String> response = httpResult.get();
            DSErr result = null;
            // 200 and 201 leave result null, which marks success; each other listed code maps to a
            // specific error type, for example 503 to ServiceUnavailable, and 0 or any unlisted
            // code such as 302 falls to ChannelError.
            switch (response.getCode())
            {

                case 200:

                case 201:


                    break;
                case 400:

                case 405:

                case 411:

                case 412:

                    result = new DSErr(DSErr.DSErrType.ProtocolError, response.toString());

                    break;
                case 401:

                    result = new DSErr(DSErr.DSErrType.AuthenticationDenied, response.toString());

                    break;

                case 404:

                    result = new DSErr(DSErr.DSErrType.ResourceNotFound, response.toString());

                    break;
                case 500:

                case 503:

                    result = new DSErr(DSErr.DSErrType.ServiceUnavailable, response.toString());
                    break;
                case 0:

                default:
                    result = new DSErr(DSErr.DSErrType.ChannelError, response.toString());

            }


            // Reached with null only for a 200 or 201 response.
            if (result == null)
            {
                JSONObject json = new JSONObject();
                try
                {
                    String responseContent = response.getResponseContent().get();
                    // An empty body skips parsing and ends in the ChannelError below.
                    if (!responseContent.equals(""))
                    {
                        json = new JSONObject(response.getResponseContent().get());
                        String currentURL = json.optString("base-url");
                        // A missing, null or whitespace-only "base-url" also falls through to
                        // ChannelError.
                        if (currentURL != null && !currentURL.trim().isEmpty())
                        {

                            return Result.ok(currentURL);
                        }
                    }
                }
                catch (JSONException e)
                {
                    // A body that is not valid JSON is reported as ServiceUnavailable, not
                    // ChannelError.
                    return Result.err(
                            new DSErr(DSErr.DSErrType.ServiceUnavailable,
                                    response.toString()));
                }

                return Result.err(new DSErr(DSErr.DSErrType.ChannelError, response.toString()));
            }
            return Result.err(result);
        }

        // The request failed before any status code arrived, so the HTTP error itself is wrapped.
        return Result.err(new DSErr(DSErr.DSErrType.ChannelError, httpResult.getErr()));
    }


}
