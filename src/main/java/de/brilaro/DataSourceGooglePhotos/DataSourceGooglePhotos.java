/*
 * Exposes a Google Photos library as a data source whose transactions hand out a query, id reads,
 * thumbnails, OAuth2 sign-in and logout. Sign-in builds the authorization URL and trades the
 * returned code for a token at the token endpoint. oauthUpdateAuthentication then installs a
 * PhotosClient for that token, optionally checked by listing albums. The client and a cache of
 * media item JSON are shared by every transaction. A read takes the item from the cache or fetches
 * it, then downloads from its base url with parameters. Logout clears both, after which reads are
 * denied.
 */
package de.brilaro.DataSourceGooglePhotos;

import de.brilaro.core.json.JSONObject;
import de.brilaro.google.exceptions.GoogleException;
import de.brilaro.googlephotos.PhotosClient;
import de.brilaro.httpclient.HTTPErr;
import de.brilaro.httpclient.HTTPRequestBuilder;
import de.brilaro.httpclient.HTTPResponse;
import de.brilaro.httpclient.URLBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import std.ExceptionalFunction;
import std.Function;
import std.None;
import std.Optional;
import std.Panic;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSAuthenticationOAuth2;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSImageThumbnails;
import std.datasource.abstractions.ds.DSLogout;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.abstractions.ds.DSRemote;

/**
 * Google Photos as a data source: albums and their media items, read in full or scaled. Sign-in
 * trades an OAuth2 code for a token; until then, and after logout, every call is denied.
 */
public class DataSourceGooglePhotos implements DataSource
{
    /**
     * The requested scope allows reading the photo library only.
     */
    static final String SCOPE = "https://www.googleapis.com/auth/photoslibrary.readonly";

    /**
     * Set by sign-in and cleared by logout or a failed validation; reads copy it to a local before
     * use.
     */
    private volatile PhotosClient mPhotosClient;
    /**
     * Keyed by the second segment of an item id and filled on a read's cache miss; logout empties
     * it.
     */
    private final Map<String, JSONObject> mCache = new ConcurrentHashMap<>();

    @Override
    public String getId()
    {
        return GooglePhotosDTO.ID;
    }

    @Override
    public <T> Result<T, DSErr> execute(IsolationLevel isolationLevel, Function<Result<T, DSErr>, DataSourceTransaction> f)
    {
        // Only Default and Best are accepted; any other level is refused before the closure runs.
        if (isolationLevel != IsolationLevel.Default && isolationLevel != IsolationLevel.Best)
        {
            return Result.err(DSErr.invalidIsolationLevel(isolationLevel));
        }
        // Each call gets a fresh Transaction over the shared fields; nothing is committed or
        // rolled back afterwards.
        return f.apply(new Transaction());
    }

    /**
     * The client of the signed-in user, null when nobody is signed in.
     */
    PhotosClient getPhotosClient()
    {
        return mPhotosClient;
    }

    /**
     * The media items met so far, by id.
     */
    Map<String, JSONObject> getCache()
    {
        return mCache;
    }

    /**
     * Maps each requested type to one of the shared instances; only the query is created anew,
     * around this data source. An unknown type gives an invalid-abstraction error.
     */
    private class Transaction implements DataSourceTransaction, DSRemote
    {
        @Override
        public <T> Result<T, DSErr> getAbstraction(Class<T> type)
        {
            if (type == DSQuery.class)
            {
                return Result.ok((T) new DataSourceGooglePhotosQuery(DataSourceGooglePhotos.this));
            }
            if (type == DSIdRead.class)
            {
                return Result.ok((T) mIdRead);
            }
            if (type == DSImageThumbnails.class)
            {
                return Result.ok((T) mThumbnails);
            }
            if (type == DSRemote.class)
            {
                return Result.ok((T) this);
            }
            if (type == DSAuthenticationOAuth2.class)
            {
                return Result.ok((T) mAuthentication);
            }
            if (type == DSLogout.class)
            {
                return Result.ok((T) mLogout);
            }
            return Result.err(DSErr.invalidAbstraction(type));
        }
    }

    /**
     * Reads a media item's content at its base url with the given parameters ("d": original).
     */
    private <Res> Result<Res, DSErr> read(Id id, String parameters, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> reader)
    {
        // Read once into a local, so one read uses a single client even if a logout clears the
        // field meanwhile.
        PhotosClient client = mPhotosClient;
        if (client == null)
        {
            return Result.err(ExceptionMapper.createAuthDenied(null));
        }
        // Only a two-segment id names a media item, and the item is the second segment.
        if (id.getSegmentCount() != 2)
        {
            return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "no media item: " + id));
        }
        try
        {
            JSONObject item = mCache.get(id.getSegment(1));
            if (item == null)
            {
                item = client.getMediaItem(id.getSegment(1));
                mCache.put(id.getSegment(1), item);
            }
            // The download URL is the item's baseUrl, then '=', then the parameters, such as d for
            // the original or w300-h300 for a thumbnail.
            return client.download(item.getString("baseUrl") + "=" + parameters, reader);
        }
        catch (GoogleException e)
        {
            return Result.err(ExceptionMapper.mapException(e));
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt flag so callers further up still see the interruption.
            Thread.currentThread().interrupt();
            return Result.err(DSErr.auto(e));
        }
    }

    private final DSIdRead mIdRead = new DSIdRead()
    {
        @Override
        public <Res> Result<Res, DSErr> read(Id id, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> reader)
        {
            return DataSourceGooglePhotos.this.read(id, "d", reader);
        }
    };

    private final DSImageThumbnails mThumbnails = new DSImageThumbnails()
    {
        @Override
        public Optional<ThumbnailMapping> mapSize(int width, int height)
        {
            // any size is served, scaled to fit a square of the larger side
            return Optional.some(ThumbnailMapping.createWithId(Math.max(width, height)));
        }

        @Override
        public <Res> Result<Res, DSErr> read(Id id, ThumbnailMapping mapping, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> consumer)
        {
            // The mapping id is the side that mapSize chose, used for both width and height. A
            // 300x200 request maps to 300 and reads with w300-h300.
            return DataSourceGooglePhotos.this.read(id, "w" + mapping.getId() + "-h" + mapping.getId(), consumer);
        }
    };

    private final DSLogout mLogout = () -> {
        // Dropping the client makes later reads fail with an authentication denial until a new
        // token is installed.
        mPhotosClient = null;
        mCache.clear();
        return Result.none();
    };

    private final DSAuthenticationOAuth2 mAuthentication = new DSAuthenticationOAuth2()
    {
        @Override
        public URL oauthStart(Client client)
        {
            // Builds the consent URL for the authorization code flow. Offline access lets the
            // token reply carry a refresh token.
            URLBuilder url = new URLBuilder(PhotosClient.host("https://accounts.google.com") + "/o/oauth2/auth");
            url.addQuery("scope", SCOPE);
            url.addQuery("redirect_uri", client.getRedirectURL().toString());
            url.addQuery("response_type", "code");
            url.addQuery("client_id", client.getId());
            url.addQuery("access_type", "offline");
            try
            {
                return new URL(url.toString());
            }
            catch (MalformedURLException e)
            {
                // A URL built from these parts is not expected to be malformed, so a failure
                // panics instead of returning an error.
                throw new Panic(e);
            }
        }

        @Override
        public Result<Token, DSErr> oauthFinish(Client client, URL redirectURL)
        {
            Result<de.brilaro.httpclient.URL, HTTPErr> parsed = de.brilaro.httpclient.URL.parse(redirectURL.toString());
            if (parsed.hasErr())
            {
                return Result.err(DSErr.channelIoErr(parsed.getErr()));
            }
            // The code is taken from the query of the redirect URL that came back; with no code
            // the sign-in is treated as denied.
            Object code = parsed.get().getQueryParameters().get("code");
            // the user declined (error=access_denied)
            if (code == null)
            {
                return Result.err(ExceptionMapper.createAuthDenied(null));
            }
            Map<String, String> form = new TreeMap<>();
            form.put("grant_type", "authorization_code");
            form.put("code", (String) code);
            form.put("client_id", client.getId());
            form.put("client_secret", client.getSecret());
            form.put("redirect_uri", client.getRedirectURL().toString());
            // The code is exchanged together with the client id, the secret and the same redirect
            // URL that was used at the start.
            Result<HTTPResponse<String>, HTTPErr> res = HTTPRequestBuilder.postForm(PhotosClient.host("https://oauth2.googleapis.com") + "/token", form);
            if (res.hasErr())
            {
                return Result.err(DSErr.channelIoErr(res.getErr()));
            }
            // A reply other than 200 becomes an authentication denial carrying the status and the
            // body.
            if (res.get().getCode() != 200)
            {
                return Result.err(new DSErr(DSErr.DSErrType.AuthenticationDenied, res.get().getCode() + ": " + res.get().getResponseContent().get()));
            }
            JSONObject json = new JSONObject(res.get().getResponseContent().get());
            Map<String, String> extra = new TreeMap<>();
            // expires_in defaults to 0 when it is absent, and a refresh token is passed on only if
            // the server sent one; the token type defaults to Bearer.
            extra.put("expires_in", String.valueOf(json.optLong("expires_in", 0)));
            if (json.has("refresh_token"))
            {
                extra.put("refresh_token", json.getString("refresh_token"));
            }
            return Result.ok(new Token(json.getString("access_token"), json.optString("token_type", "Bearer"), extra));
        }

        @Override
        public Result<None, DSErr> oauthUpdateAuthentication(Client client, Token token, boolean validate)
        {
            // Validation lists albums with the new client. A Google error also drops the current
            // client, signing the user out; an interrupt leaves the current client as it was.
            PhotosClient photosClient = new PhotosClient(token.getAccessToken());
            if (validate)
            {
                try
                {
                    photosClient.listAlbums(null);
                }
                catch (GoogleException e)
                {
                    mPhotosClient = null;
                    return Result.err(ExceptionMapper.mapException(e));
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                    return Result.err(DSErr.auto(e));
                }
            }
            // Without validation, the token is installed unchecked.
            mPhotosClient = photosClient;
            return Result.none();
        }
    };
}
