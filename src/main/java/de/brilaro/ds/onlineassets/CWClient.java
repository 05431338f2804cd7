package de.brilaro.ds.onlineassets;

import std.Result;
import std.datasource.DSErr;

/**
 * Who asks the design portal: the app's client id, its version, the language and the key account.
 * Knows the portal's API link, either set or looked up once (and kept in the cache, if any).
 */
public class CWClient
{
    /**
     * Where the looked-up API link is kept between runs.
     */
    public interface Cache
    {
        String read(String key);

        void write(String key, String data);
    }

    private static final String KEY_API_LINK = "alternateApiLink";

    private final int    mClientId;
    private final int    mVersion;
    private final String mLanguage;
    private final int    mKeyaccount;
    private final Cache  mCache;
    private String       mAlternateApiLink;

    public CWClient(int clientId, int version, String language, int keyaccount, Cache cache)
    {
        mClientId = clientId;
        mVersion = version;
        mLanguage = language;
        mKeyaccount = keyaccount;
        mCache = cache;
    }

    public int getClientId()
    {
        return mClientId;
    }

    public int getVersion()
    {
        return mVersion;
    }

    public String getLanguage()
    {
        return mLanguage;
    }

    public int getKeyaccount()
    {
        return mKeyaccount;
    }

    public synchronized void setAlternateAPILink(String link)
    {
        mAlternateApiLink = link;
    }

    /**
     * The set link, else the cached one, else the one the portal's config names (then cached).
     * Null while none can be had.
     */
    public synchronized String getAlternateApiLink()
    {
        if (mAlternateApiLink == null && mCache != null)
        {
            mAlternateApiLink = mCache.read(KEY_API_LINK);
        }
        if (mAlternateApiLink == null)
        {
            Result<String, DSErr> url = DataSourceOnlineAssets.getApiURL();
            if (url.isOk())
            {
                mAlternateApiLink = url.get();
                if (mCache != null)
                {
                    mCache.write(KEY_API_LINK, mAlternateApiLink);
                }
            }
        }
        return mAlternateApiLink;
    }
}
