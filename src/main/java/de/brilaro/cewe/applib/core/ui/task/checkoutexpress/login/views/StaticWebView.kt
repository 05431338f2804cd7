package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login.views

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import java.util.HashMap
import java.util.UUID

/**
 * A special WebView that has a generated instance id, so that it can only be opened once per instance
 *
 * It allows loading a certain URI / Page just once per instance.
 */
open class StaticWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(
    context,
    attrs,
    defStyleAttr
) {
    companion object {
        /**
         * Web views cached by their state key between saving and restoring the instance state (or
         * until their activity finishes)
         */
        var cachedWebViews = HashMap<UUID, WebView>()
    }

    /**
     * Returns the real native android WebSettings
     */
    val settings : WebSettings get() = webView.settings


    /**
     * Holds the current / active InstanceState, associated to the webView which will be restored
     */
    private var currentState = State()

    /**
     * Holds the current web view
     */
    var webView: WebView

    /**
     * Creates the web view and adds it to this layout
     */
    init {
        webView = WebView(context).also {
            addView(it)
        }
    }

    /**
     * Saves the states and the web view on saveInstanceState
     */
    override fun onSaveInstanceState(): Parcelable? = Bundle().apply {
        // Caching the live WebView under the state key lets a restore reattach the same instance,
        // with its loaded page, instead of a fresh one.
        cachedWebViews[currentState.webViewKey] = webView // store the current state's view and cache it
        putParcelable("state", currentState) // store the current state
        putParcelable("super", super.onSaveInstanceState()) // store the super call
    }

    /**
     * Restores the old view of this element ON super restore, because its in the super state
     */
    override fun onRestoreInstanceState(state: Parcelable) {
        state as Bundle
        super.onRestoreInstanceState(state.getParcelable("super")) // restore the supers state
        // onSaveInstanceState always writes "state", so a Bundle from this view always has it.
        val oldViewKey = state.getParcelable<State>("state")!!
        currentState = oldViewKey
        val cachedWebView = cachedWebViews.remove(oldViewKey.webViewKey) // try to restore the web view
        if (cachedWebView == null) currentState.openOnceUri = null // a fresh web view has loaded nothing yet
        if (cachedWebView != null && cachedWebView != webView) {
            // The setter writes to whichever webView is current, so the client must be captured
            // before the swap and reassigned after it.
            val existingClient = webViewClient // get the existing client on the to-be-resolved webView
            (cachedWebView.parent as? ViewGroup)?.removeView(cachedWebView) // detach the cached view from its old parent
            removeView(webView) // remove the current web view
            addView(cachedWebView) // add the cached re-placed one
            webView = cachedWebView // update web view
            webViewClient = existingClient // set the web client on the restored web view
        }
    }

    /**
     * Drops the cached web view once its activity finishes, as no restore follows then
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if ((context as? Activity)?.isFinishing == true) cachedWebViews.remove(currentState.webViewKey)
    }

    /**
     * Loads the uri in the web view, but only if it isn't the one already opened with the current state.
     *
     * Optionally clears all cookies before loading.
     */
    fun openUriOnce(uri: Uri, clearCookies:Boolean = false) {
        if (currentState.openOnceUri == uri) return // only load this resource once
        // The uri is recorded before loading, so a repeated call made while cookies are still
        // being cleared does not load twice.
        currentState.openOnceUri = uri // mutates the state object to hold what was loaded
        if (clearCookies) {
            // Loading waits for the callback so the page never sees cookies that are being
            // removed. The callback's success flag is ignored.
            CookieManager.getInstance().removeAllCookies(object : ValueCallback<Boolean> {
                override fun onReceiveValue(value: Boolean?) {
                    webView.loadUrl(uri.toString())
                }
            })
        } else {
            webView.loadUrl(uri.toString())
        }
    }

    /**
     * The field keeps the client so it can be put onto a restored WebView.
     */
    var webViewClient: WebViewClient? = null
        /**
         * Sets this client to be used back with the webView
         */
        set(value) {
            webView.webViewClient = value
            field = value
        }


    /**
    Holds the current state for the views lifecycle.
    The whole state object is persisted with the instance state.
     */
    data class State(
        // holds the active web view key which is stable
        val webViewKey : UUID = UUID.randomUUID(),
        // this keeps what was opened ONCE with this state
        var openOnceUri: Uri? = null
    ): Parcelable {
        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // Fields must be written in the same order that createFromParcel reads them: key, then
            // uri.
            parcel.writeSerializable(webViewKey)
            parcel.writeParcelable(openOnceUri,flags)
        }

        companion object {
            @JvmField
            val CREATOR = Creator()
        }

        class Creator : Parcelable.Creator<State> {
            override fun createFromParcel(source: Parcel): State {
                return State(
                    source.readSerializable()!! as UUID,
                    source.readParcelable(State::class.java.classLoader)
                )
            }

            override fun newArray(size: Int): Array<State?> = arrayOfNulls(size)
        }
    }
}
