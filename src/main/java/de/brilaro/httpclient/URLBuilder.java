package de.brilaro.httpclient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import std.Panic;
import std.Result;

/**
 * Builds up and maintains an URL
 */
public class URLBuilder implements CharSequence {
    
    private StringBuilder mUrl;
    private boolean mHasQuery;
    private boolean mHasFragment;
    
    public URLBuilder() {
        mUrl = new StringBuilder();
    }
    
    /**
     * The query and fragment flags come from the given text, so a URL passed in with '?' or '#'
     * already counts as having them.
     */
    public URLBuilder(String url) {
        mUrl = new StringBuilder(url);
        mHasQuery = url.indexOf('?') != -1;
        mHasFragment = url.indexOf('#') != -1;
    }
    
    /**
     * Adds up a new path and takes care of '/' separators in the url.
     *
     * @param paths an object, which is used to invoke {@link Object#toString()}
     */
    public URLBuilder addPath(Object... paths) {
        addPath(true, paths);
        return this;
    }
    
    /**
     * allows to append arbitrary stuff
     */
    public URLBuilder append(Object cs) {
        if (cs == null) {
            return this;
        }
        
        mUrl.append(cs.toString());
        return this;
    }
    
    /**
     * Append a separator to the end of the URL. Is ignored, if an separator is already present.
     */
    public URLBuilder addSeparator() {
        // With a query present, the '/' is inserted just before the '?', e.g. "a?x=1" becomes
        // "a/?x=1".
        int qIndex = queryBegin();
        
        if (qIndex == -1) {
            // no query
            if (!endsWith('/')) {
                mUrl.append('/');
            }
        } else {
            if (qIndex == 0 || mUrl.charAt(qIndex - 1) != '/') {
                mUrl.insert(qIndex, "/");
                
            }
        }
        
        return this;
    }
    
    /**
     * Remove a trailing / before a separator ? or at the end of the string, if no query parameters are present
     */
    public URLBuilder removeSeparator() {
        // Example: "a/?x=1" becomes "a?x=1", and "a/" becomes "a".
        int qIndex = queryBegin();
        
        if (qIndex == -1) {
            // no query
            if (endsWith('/')) {
                mUrl.deleteCharAt(mUrl.length() - 1);
            }
        } else {
            if (qIndex > 0 && mUrl.charAt(qIndex-1) == '/') {
                mUrl.deleteCharAt(qIndex-1);
                
            }
        }
        
        return this;
    }
    
    /**
     * Adds up a new path and takes care of '/' separators in the url.
     *
     * @param urlEncode true, if the argument should be url encoded
     * @param paths     an object, which is used to invoke {@link Object#toString()}
     */
    public URLBuilder addPath(boolean urlEncode, Object... paths) {
        addSeparator();
        try {
            for (Object obj : paths) {
                if (obj == null) {
                    continue;
                }
                
                // With urlEncode, a '/' inside one argument becomes "%2F", so a single argument
                // never adds path levels.
                String d = urlEncode ? URLEncoder.encode(obj.toString(), "UTF-8").replace("+", "%20") : obj.toString();
                
                // determine ? or end index
                int index = queryBegin();
                
                if (index == -1) {
                    mUrl.append(d);
                    addSeparator();
                } else {
                    mUrl.insert(index, d);
                    // there must be now an separator, however we need to take care, if the query starts directly after insertion
                    addSeparator();
                }
                
            }
            
            
            return this;
        } catch (UnsupportedEncodingException e) {
            // Java platforms must support UTF-8, so this is not expected to be reached.
            throw new Panic(e);
        }
        
    }
    
    /**
     * Index of the first '?', or of the first '#' if there is no '?', or -1. Any later '?' is treated as part of the query.
     */
    private int queryBegin() {
        int q = mUrl.indexOf("?");
        return q != -1 ? q : mUrl.indexOf("#");
        
    }
    
    /**
     * Adds up a query parameter. If an argument is null, it will be the same as calling with an empty string.
     * This especially handy, if you just like to add this parameter without any value.
     */
    public URLBuilder addQuery(Object key, Object value) {
        // Parameters are appended at the end, which would place them after the '#'.
        if (mHasFragment) {
            throw new Panic("builder cannot do that: url has already a fragment " + mUrl);
        }
        
        try {
            String k = URLEncoder.encode(key.toString(), "UTF-8");
            // A null value yields "key=". The key must not be null.
            value = value==null ? "" : value;
            String v = URLEncoder.encode(value.toString(), "UTF-8");
            
            // remove separator stuff if any
            removeSeparator();
            
            if (!mHasQuery) {
                mUrl.append('?');
            } else {
                // A URL ending in '?' gets no '&', e.g. "a?" becomes "a?k=v".
                if (!endsWith('?')) {
                    mUrl.append('&');
                }
            }
            mHasQuery = true;
            
            mUrl.append(k).append('=').append(v);
            
            return this;
        } catch (UnsupportedEncodingException e) {
            throw new Panic(e);
        }
    }
    
    public boolean endsWith(char c) {
        if (mUrl.length() == 0) {
            return false;
        }
        return mUrl.charAt(mUrl.length() - 1) == c;
    }
    
    @Override
    public String toString() {
        return mUrl.toString();
    }
    
    public URL buildURL() {
        Result<URL, HTTPErr> r = URL.parse(toString());
        r.assertOk();
        return r.get();
    }
    
    @Override
    public int length() {
        return mUrl.length();
    }
    
    @Override
    public char charAt(int i) {
        return mUrl.charAt(i);
    }
    
    @Override
    public CharSequence subSequence(int start, int end) {
        return mUrl.subSequence(start, end);
    }
    
}
