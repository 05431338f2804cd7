/*
 * A WebViewClient that turns load errors into message dialogs followed by the abstract
 * onCancelDialogBecauseOfError callback. When mInterceptRequests is set, it fetches pages itself
 * with HttpURLConnection instead of letting the WebView load them. Interception copies cookies
 * from the WebView cookie jar into a private java.net cookie store before each request, and back
 * again after a successful response. The first HTTPS resource fetched this way supplies the server
 * certificate that is shown on the WebView and kept for getFirstCert.
 */
package de.brilaro.cewe.applib.core.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.core.log.Log;
import de.brilaro.core.text.Obfuscator;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class for webviews, which handles errors and sets a cookiestore once and
 * calls onCancelDialogBecauseOfError
 */
public abstract class ErrorHandlingWebViewClient extends WebViewClient {

    Context mContext;
    /**
     * Visible within the package and off by default; while false, shouldInterceptRequest leaves
     * every request to the WebView.
     */
    boolean mInterceptRequests = false;
    /**
     * ensures first res is intercepted only once. setCertificate has to be called on the main thread
     */
    private AtomicBoolean mFirstResource = new AtomicBoolean();
    /**
     * Set at most once, by the single request thread whose compareAndSet on mFirstResource
     * succeeds; it stays null until an intercepted HTTPS response carries an X509 certificate.
     */
    X509Certificate mFirstCert; //we keep this certificate alive
    /**
     * Private cookie store that carries cookies between the WebView jar and HttpURLConnection,
     * which does not read the WebView jar itself.
     */
    private CookieHandler mCookies = new CookieManager();

    public ErrorHandlingWebViewClient(Context context) {
        mContext = context;
    }

    protected abstract void onCancelDialogBecauseOfError();

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        handleError(description, failingUrl, errorCode);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Logger logger = LoggerFactory.getLogger(getClass());
        logger.debug("Webview loading URL: " + Obfuscator.obfuscateString(url));

        super.onPageStarted(view, url, favicon);
    }

    /**
     * Reduces the failing URL to protocol and host for the user-facing message, using an empty
     * string when the URL cannot be parsed. Codes -2 and -8, or a description containing
     * ERR_NAME_NOT_RESOLVED, show the name-resolution message and cancel. Code -10 shows a message
     * without cancelling, and every other error goes to onUnknownError.
     */
    private void handleError(String description, String failingUrl, int errorCode) {
        String urlProtocolWithHost;
        try {
            URL parsedUrl = new URL(failingUrl);
            urlProtocolWithHost = parsedUrl.getProtocol() + "://" + parsedUrl.getHost();
        } catch (MalformedURLException e) {
            Logger logger = LoggerFactory.getLogger(getClass());
            logger.debug("Could not parse url: " + Obfuscator.obfuscateString(failingUrl));
            urlProtocolWithHost = "";
        }

        if (description.contains("ERR_NAME_NOT_RESOLVED") || errorCode == -2 || errorCode == -8) {
            DialogBuilderFactory.showMessageDialog(mContext, null, TextRes.from(
                    mContext.getString(R.string.error_website_err_name_not_resolved, Obfuscator.obfuscateString(urlProtocolWithHost))));
            onCancelDialogBecauseOfError();
        } else if (errorCode == -10 /*WebViewClient.ERROR_UNSUPPORTED_SCHEME*/) {
            DialogBuilderFactory.showMessageDialog(mContext, null, TextRes.from(
                    mContext.getString(R.string.error_website_err_unsupported_function)));

        } else {
            onUnknownError(failingUrl, description, errorCode);
        }
    }


    /**
     * Overridable fallback; the default puts the full failing URL, the description and the code
     * into an exception dialog and then cancels.
     */
    protected void onUnknownError(String failingUrl, String description, int errorCode) {
        DefaultFutureManager.showExceptionDialog(mContext, new RuntimeException(mContext.getString(R.string.error_website_connection, failingUrl) + " " + description + "(code: " + errorCode + ")"), null, null, null);
        onCancelDialogBecauseOfError();
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        Log.e(getClass(), "onReceiveSslError " + error.getPrimaryError());
        // The base class handling is kept, and by platform default it cancels the load instead of
        // proceeding.
        super.onReceivedSslError(view, handler, error);
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        Log.d(getClass(), "onLoadResource " + Obfuscator.obfuscateString(url));
        super.onLoadResource(view, url);
    }


    /**
     * Runs off the main thread, which is why the certificate update below is posted to the main
     * looper. Returning the super result hands the request back to the WebView. A null return
     * after an IOException does the same, after onCancelDialogBecauseOfError has run.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(final WebView view, String url) {
        Log.d(getClass(), "beforeRequest: " + Obfuscator.obfuscateString(url));
        if (!mInterceptRequests)
            return super.shouldInterceptRequest(view, url);

        HttpURLConnection connection = null;
        try {
            final HttpURLConnection httpUrlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URI(url).toURL().openConnection());
            connection = httpUrlConnection;

            //add cookies send
            android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();
            String cookieStr = cookieManager.getCookie(url);
            // Example: a jar string "a=1; b=2" is split into "a=1" and "b=2" and stored as
            // Set-Cookie values, which the store records as cookies for this URI.
            if (cookieStr != null) {
                //inject cookies to java implementation
                Map<String, List<String>> header = new TreeMap<String, List<String>>();
                ArrayList<String> values = new ArrayList<String>();
                for (String cookie : cookieStr.split(";")) {
                    values.add(cookie.trim());
                }
                header.put("Set-Cookie", values);
                mCookies.put(new URI(url), header);
            }

            // The store turns the cookies it holds for this URI into request headers such as
            // Cookie.
            Map<String, List<String>> map = mCookies.get(new URI(url), httpUrlConnection.getRequestProperties());
            for (Map.Entry<String, List<String>> entry : map.entrySet()) {
                // Each header's values are merged into one semicolon-separated value.
                httpUrlConnection.setRequestProperty(entry.getKey(), TextUtils.join("; ", entry.getValue()));
            }
            httpUrlConnection.setConnectTimeout(30000);
            httpUrlConnection.setReadTimeout(30000);
            httpUrlConnection.connect();

            if (httpUrlConnection instanceof HttpsURLConnection) {

                if (((HttpsURLConnection) httpUrlConnection).getServerCertificates().length > 0) {
                    final Certificate cert = ((HttpsURLConnection) httpUrlConnection).getServerCertificates()[0];
                    if (cert instanceof X509Certificate && mFirstResource.compareAndSet(false, true)) {
                        //we set the first certificate we find to the view, if not set
                        //to support HTTPS
                        mFirstCert = (X509Certificate) cert;
                        final Object lock = new Object();
                        // The worker holds lock while posting, so the posted task cannot enter its
                        // own synchronized block until wait releases the lock; this order keeps
                        // notifyAll from firing before the worker waits. The worker then blocks
                        // until the main thread has handled the certificate.
                        synchronized (lock) {
                            Handler handler = new Handler(Looper.getMainLooper());

                            handler.post(() -> {
                                if (view.getCertificate() == null) {
                                    view.setCertificate(new SslCertificate((X509Certificate) cert));
                                }
                                synchronized (lock) {
                                    lock.notifyAll();
                                }
                            });
                            try {
                                lock.wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    // An HTTPS response without certificates still uses up the first-resource
                    // slot, so no later response will set a certificate.
                    mFirstResource.compareAndSet(false, true);
                }
            }

            String contentType = "text/html";
            // Any type containing html is reported as plain text/html, dropping its parameters;
            // other types pass through whole, parameters included.
            if (httpUrlConnection.getContentType() != null && !httpUrlConnection.getContentType().contains("html")) {
                contentType = httpUrlConnection.getContentType();
            }
            String encoding = "UTF-8";
            // The charset parameter of the Content-Type header is used when present, otherwise UTF-8.
            String rawContentType = httpUrlConnection.getContentType();
            if (rawContentType != null) {
                for (String param : rawContentType.split(";")) {
                    param = param.trim();
                    // Example: text/html; charset="ISO-8859-1" yields ISO-8859-1, and a later
                    // charset parameter would overwrite an earlier one.
                    if (param.regionMatches(true, 0, "charset=", 0, 8)) {
                        encoding = param.substring(8).trim().replace("\"", "");
                    }
                }
            }

            int httpCode = httpUrlConnection.getResponseCode();
            // For any status other than 200, this connection is closed and the WebView loads the
            // URL itself.
            if (httpCode != HttpURLConnection.HTTP_OK) {
                Log.e(getClass(), "Code " + httpCode + " loading " + Obfuscator.obfuscateString(url));
                httpUrlConnection.disconnect();
                return super.shouldInterceptRequest(view, url);
            }

            // Response headers, Set-Cookie among them, update the store, and the store's cookies
            // for the URL are then written back into the WebView jar one value at a time.
            mCookies.put(new URI(url), httpUrlConnection.getHeaderFields());

            map = mCookies.get(new URI(url), new TreeMap<>());

            for (Map.Entry<String, List<String>> entry : map.entrySet()) {
                for (String value : entry.getValue()) {
                    android.webkit.CookieManager.getInstance().setCookie(url, value);
                }
            }

            // The WebView reads the body from the open connection's stream, so the connection is
            // not disconnected here.
            return new WebResourceResponse(contentType, encoding, httpUrlConnection.getInputStream());

        } catch (IOException e) {
            if (connection != null) {
                connection.disconnect();
            }
            onCancelDialogBecauseOfError();
            return null;
        } catch (URISyntaxException e) {
            return super.shouldInterceptRequest(view, url);
        }

    }

    public X509Certificate getFirstCert() {
        return mFirstCert;
    }
}
