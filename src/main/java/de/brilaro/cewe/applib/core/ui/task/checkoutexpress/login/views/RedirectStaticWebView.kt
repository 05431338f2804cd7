/*
 * A StaticWebView that intercepts navigation to a configured redirect URI. Its private client
 * checks each URL the page tries to load. When a URL starts with redirectUri, the client passes
 * the URI to redirectListener and stops the web view from loading it. Cancelling the client's
 * error dialog is forwarded to cancelErrorListener. The init block sets a fixed user agent,
 * enables JavaScript and DOM storage, and installs the client.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login.views

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.webkit.WebResourceRequest
import android.webkit.WebView
import de.brilaro.cewe.applib.core.ui.views.ErrorHandlingWebViewClient

/**
 * Like a static web view but supports redirects
 */
class RedirectStaticWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : StaticWebView(
    context,
    attrs,
    defStyleAttr
) {

    /**
     * The redirect uri that will be intercepted
     */
    var redirectUri: Uri? = null

    /**
     * The listener that will get called on redirect
     */
    var redirectListener: ((uri:Uri) -> Unit)? = null

    /**
     * Invoked when the client's error dialog is cancelled.
     */
    var cancelErrorListener: (() -> Unit)? = null

    private inner class StaticWebViewClient(
        context: Context,
    ) : ErrorHandlingWebViewClient(context) {

        /**
         * Both overloads go through handleUri, so older and newer WebView callbacks intercept the
         * same URLs.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean  = handleUri(url?.let { Uri.parse(it) })

        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean  = handleUri(request?.url)

        override fun onCancelDialogBecauseOfError() {
            cancelErrorListener?.invoke()
        }

        private fun handleUri(uri: Uri?): Boolean {
            val uriString = uri?.toString()
            if (uri != null && uriString != null && redirectUri?.toString()?.let { uriString.startsWith(it) } == true) {
                redirectListener?.invoke(uri)
                return true
            }
            return false
        }
    }

    init {
        settings.apply {
            userAgentString =
                "Mozilla/5.0 (Linux; Android 4.0.4; Galaxy Nexus Build/IMM76B) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.133 Mobile Safari/535.19"
            javaScriptEnabled = true
            domStorageEnabled = true
        }
        // Assigning through the webViewClient setter attaches the client to the inner WebView, and
        // StaticWebView reattaches it when it restores a cached view.
        webViewClient = StaticWebViewClient(context)
    }
}
