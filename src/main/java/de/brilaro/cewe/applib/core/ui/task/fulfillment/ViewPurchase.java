/*
 * Hosts a payment form in a WebView and turns its navigation into a result. The constructor reads
 * a payment template on a background thread, then on the main thread builds the base URL and loads
 * it into a hidden web view. The client checks every navigation. URLs starting with the success or
 * failure URL complete the shared provider-response future, http links load in place, and other
 * schemes are parsed as intents and handed to a matching activity. Each finished page sets the
 * certificate future, and unknown load errors complete the response exceptionally from a callback
 * on that future, while pages opened by script in new windows get their own web views stacked on
 * top.
 */
package de.brilaro.cewe.applib.core.ui.task.fulfillment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.lifecycle.ViewPleaseWait;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.actions.OrderAction;
import de.brilaro.cewe.applib.core.ui.views.ErrorHandlingWebViewClient;
import de.brilaro.cewe.applib.core.utils.Compat;
import de.brilaro.cewe.cart.ProviderResponse;
import de.brilaro.cewe.cart.XTCIFulfillmentProcessor;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.concurrent.SettableFuture;
import de.brilaro.core.text.Obfuscator;

import java.net.URISyntaxException;
import java.util.concurrent.ExecutionException;

import org.slf4j.LoggerFactory;

public class ViewPurchase extends FrameLayout
{
    /**
     * The base web view that loads mUrl; it stays null until the main-thread callback in the
     * constructor has run init, so reloadBaseURL and isBaseURLLoaded depend on that having
     * happened.
     */
    private WebView mWebView;

    private XTCIFulfillmentProcessor.PurchaseFormPaymentContext mPurchaseContext;
    /**
     * Completed by handleUri when a success or failure URL is reached, or exceptionally by
     * onUnknownError; setNewProviderResponse may swap it while it is still pending.
     */
    private SettableFuture<ProviderResponse> mProviderResponse;
    /**
     * Set in onPageFinished with the loaded page's certificate; getCertificateInfo exposes it as a
     * plain ListenableFuture, and onUnknownError waits on it before reporting.
     */
    private SettableFuture<SslCertificate>   mSslInformation;
    /**
     * The base payment URL after the template swap, also compared against in isBaseURLLoaded and
     * the page callbacks.
     */
    private String                           mUrl;

    public ViewPurchase(final Context context,
                        final XTCIFulfillmentProcessor.PurchaseFormPaymentContext purchaseContext,
                        final SettableFuture<ProviderResponse> providerResponse,
                        final SettableFuture<SslCertificate> sslInformation,
                        final Bundle savedInstanceState) {
        super(context);
        mPurchaseContext = purchaseContext;
        mProviderResponse = providerResponse;
        mSslInformation = sslInformation;

        // The configuration is read off the main thread, but WebView calls must happen on the main
        // thread, hence the hop back through main.runLater before init.
        Forked.forkRunIgnoreInterrupt(() -> {
            String template = AbsApplicationCewe.getMConfiguration(getContext()).getPhotoworldConfiguration()
                    .getPaymentTemplate();

            main.runLater(() -> {

                String baseURL = purchaseContext.getFormData().getFormBasedPaymentURL();
                // Only the exact "&template=torviria_default" parameter is swapped. With template
                // "x", "...&template=torviria_default" becomes "...&template=x", and a URL
                // without that parameter stays unchanged.
                if (template != null && !template.equals("torviria_default")) {
                    baseURL = baseURL.replace("&template=torviria_default", "&template=" + template);
                }
                mUrl = baseURL;
                init(savedInstanceState);
            });
        });
    }

    /**
     * If the current future already holds a result, that result is copied into the new future and
     * the field keeps the old one. Otherwise the new future replaces the field, so a later success
     * or failure URL completes it instead. An exceptional result is only printed and leaves the
     * new future pending.
     */
    public void setNewProviderResponse(SettableFuture<ProviderResponse> providerResponse) {
        if (mProviderResponse.isDone()) {
            try {
                providerResponse.set(mProviderResponse.get());
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        } else {
            mProviderResponse = providerResponse;
        }
    }

    protected ListenableFuture<SslCertificate> getCertificateInfo() {
        return mSslInformation;
    }

    /**
     * The web view starts invisible; onPageFinished makes it visible once a page has loaded.
     */
    private void init(final Bundle savedInstanceState) {

        mWebView = createAndAddWebView();
        mWebView.setVisibility(INVISIBLE);
        mWebView.loadUrl(mUrl);
    }

    /**
     * Builds a script-enabled web view with DOM storage, gives it its own DlgWebViewClient and the
     * chrome client below, and adds it as a full-size child; it is used both for the base view and
     * for each popup window.
     */
    @SuppressLint("SetJavaScriptEnabled")
    WebView createAndAddWebView() {
        WebView webView = new WebView(getContext());
        webView.setId(99999);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Multiple-window support together with automatic window opening routes script window.open
        // calls to onCreateWindow below.
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.setWebViewClient(new DlgWebViewClient(getContext()));
        webView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public void onCloseWindow(final WebView webView) {
                // keep the base web view
                if (webView != mWebView) {
                    removeView(webView);
                }
            }

            @Override
            public boolean onCreateWindow(final WebView view, final boolean isDialog, final boolean isUserGesture, final Message resultMsg) {
                // The popup gets a fresh web view added on top as another child; handing it over
                // through the transport and sending the message lets the WebView load the new
                // window into it.
                WebView nWebView = createAndAddWebView();
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(nWebView);
                resultMsg.sendToTarget();
                return true;
            }

        });
        webView.getSettings().setSavePassword(false);

        // replace the fixed id with a generated unique one
        webView.setId(Compat.generateViewId());

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.alignWithParent = true;
        params.addRule(RelativeLayout.BELOW, R.id.toolbar);

        addView(webView, params);
        return webView;
    }

    public void reloadBaseURL() {
        mWebView.loadUrl(mUrl);
    }

    /**
     * Exact string comparison, so a redirect or any change to the query makes this false.
     */
    public boolean isBaseURLLoaded() {
        return (mWebView.getUrl().equals(mUrl));
    }

    /**
     * One instance per web view, so each keeps its own waiting-overlay state, while the futures it
     * completes are the outer view's shared fields.
     */
    private class DlgWebViewClient extends ErrorHandlingWebViewClient
    {
        boolean mLoadedFirstPage     = false;
        View    mCurrentWaitingDialog = null;

        public DlgWebViewClient(final Context context) {
            super(context);
        }

        @Override
        protected void onCancelDialogBecauseOfError() {

        }

        /**
         * Returns true when the WebView must not load the URL itself. Success and failure prefixes
         * are checked before the http test because an http success URL would otherwise just load
         * and never complete the future.
         */
        protected boolean handleUri(Uri uri) {

            // the success URL denotes a successful payment
            if (uri.toString().startsWith(mPurchaseContext.getFormData().getUrlSuccess())) {
                LoggerFactory.getLogger(getClass()).info("payment success");
                // The analytics event is sent on a background thread so the navigation callback
                // does not wait for it.
                Forked.forkRunIgnoreInterrupt(() -> {
                    AbsApplicationCewe.getAnalytics(ViewPurchase.this.getContext()).eventOrder(OrderAction.PAYMENT_SUCCESSFUL);
                });

                ProviderResponse response = new ProviderResponse(true, "Payment Successfull", uri.toString());
                mProviderResponse.set(response);
                return true;
            }
            // the failure URL denotes a failed payment
            if (uri.toString().startsWith(mPurchaseContext.getFormData().getUrlFailure())) {
                LoggerFactory.getLogger(getClass()).info("payment failed");

                ProviderResponse response = new ProviderResponse(false, "Payment Failed", uri.toString());
                mProviderResponse.set(response);
                return true;
            }

            // Any scheme starting with "http", so both http and https, is left to the WebView to
            // load normally.
            if (uri.getScheme().startsWith("http")) {
                return false;
            }

            Intent intent = null;
            try {
                // Other schemes, such as intent: links, are parsed as intent URIs; a URI that
                // cannot be parsed is handed back to the WebView.
                intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
            } catch (URISyntaxException e) {
                return false;
            }

            if (intent == null) {
                return true;
            }

            // Adding BROWSABLE and clearing the component and selector means only activities that
            // accept browser links can match, not a component named inside the URI.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);

            Context context = ViewPurchase.this.getContext();

            // When no activity resolves, returning true stops the WebView from trying to load an
            // unknown scheme, so the link does nothing.
            if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null) {
                return true;
            }
            // The launched intent always uses ACTION_VIEW, replacing any action carried in the
            // URI.
            intent.setAction(Intent.ACTION_VIEW);
            context.startActivity(intent);
            return true;
        }

        /**
         * Both the string-based and the request-based override pass through handleUri, so either
         * WebView callback path gives the same decision.
         */
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            Uri uri = Uri.parse(url);

            return handleUri(uri);
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
            final Uri          uri    = request.getUrl();
            return handleUri(uri);
        }

        @Override
        public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        /**
         * The load error becomes an exceptional provider response only from a callback on the
         * certificate future, and only if no success or failure has been recorded by then.
         */
        @Override
        protected void onUnknownError(String url, String desc, int code) {
            mSslInformation.addCallback(new PostFutureCallback<SslCertificate>()
            {
                @Override
                public void onFinished() {
                    if (!mProviderResponse.isDone()) {
                        mProviderResponse.setException(new DialogWebsiteFormPayment.UnknownHTTPError(url, desc, code));
                    }
                    super.onFinished();
                }
            });
        }

        /**
         * Adds a full-size ViewPleaseWait overlay above the web views; while a reference to one is
         * held, further calls add nothing.
         */
        protected synchronized void showWaitingDialog() {

            if (mCurrentWaitingDialog != null) {
                return;
            }

            mCurrentWaitingDialog = new ViewPleaseWait(ViewPurchase.this.getContext());

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            addView(mCurrentWaitingDialog, params);
        }

        protected synchronized void releaseWaitingDialog() {
            if (mCurrentWaitingDialog != null) {
                removeView(mCurrentWaitingDialog);
            }
        }

        @Override
        public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            showWaitingDialog();

            if (url.equals(mUrl)) {
                LoggerFactory.getLogger(getClass()).info("started loading base url");
            } else {
                LoggerFactory.getLogger(getClass()).warn("unkown url {}", Obfuscator.obfuscateString(url));
            }
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            releaseWaitingDialog();

            super.onPageFinished(view, url);
            // A certificate captured by the parent class through getFirstCert wins over the one
            // the WebView reports for the page; set is called again on each finished page.
            mSslInformation.set(getFirstCert() != null ? new SslCertificate(getFirstCert()) : view.getCertificate());
            if (!mLoadedFirstPage) {
                mLoadedFirstPage = true;
            }

            // This reveals the base web view after the first finished page, including when a
            // popup's client is the one finishing.
            setBackgroundColor(Color.TRANSPARENT);
            mWebView.setVisibility(VISIBLE);

            if (url.equals(mUrl)) {
                LoggerFactory.getLogger(getClass()).info("finished loading base url");

            }
        }

    }
}
