/*
 * Runs an OAuth-style login for a LoginFlow and reports a LoginState back to the caller that
 * started it through launchOrAttachListener. If the flow's redirect URI is this app's deep link,
 * the authorization URI opens in a Custom Tab and the redirect comes back as intent data (onCreate
 * or onNewIntent). Otherwise an embedded web view loads it and reports the redirect through its
 * listener. Each path ends in onReceiveRedirectUri, which runs flow.login behind a waiting dialog
 * and finishes. mFlow and the tab flag survive recreation through the saved state, while
 * sLoginsInProgress is shared by all instances in the process.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import de.brilaro.android.core.concurrent.main
import de.brilaro.android.core.ui.dialogs.WaitingDialog
import de.brilaro.cewe.applib.core.R
import de.brilaro.cewe.applib.core.databinding.Oauth2AuthorizeWebviewActivityBinding
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login.model.LoginState
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login.model.flow.LoginFlow
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login.util.ActivityWithLoginState
import de.brilaro.cewe.applib.core.utils.ActivityLauncherFragment
import de.brilaro.cewe.applib.core.utils.UtilDrawable
import de.brilaro.core.concurrent.Interrupt
import de.brilaro.dsError.UtilDSError
import saschpe.android.customtabs.CustomTabsHelper

class WebLoginActivity : AppCompatActivity(), ActivityWithLoginState {
    /**
     * Taken from the saved state first and the start intent second; requireNotNull throws when
     * neither has it.
     */
    private lateinit var mFlow: LoginFlow

    /**
     * Set once a Custom Tab is opened and cleared again when the fallback switches to the web
     * view. It is saved across recreation so that onResume can tell that the user returned from
     * the tab.
     */
    private var mIsCustomTabStarted = false

    /**
     * True only between a fresh launch without redirect data and its first onResume. This keeps
     * that first resume from being read as a cancelled login.
     */
    private var mComingFromLaunchIntent = false

    companion object {

        private const val EXTRA_LOGIN_FLOW = "LOGIN_FLOW"
        private const val EXTRA_IS_CUSTOM_TAB_STARTED = "CUSTOM_TAB_STARTED"

        private const val TAG_WEB_LOGIN_ACTIVITY = "WEB_LOGIN_ACTIVITY"

        /**
         * Redirect URIs whose login runs in this process (main thread only). A recreated activity
         * leaves these to the running login; after a process death the set is empty again.
         */
        private val sLoginsInProgress = HashSet<Uri>()

        private fun redirectUriIsDeepLink(context: Context, redirectUri: Uri): Boolean {
            val deepLinkString = "${context.getString(R.string.app_uri_scheme)}://${context.getString(
                R.string.app_uri_host_auth_callback
            )
            }"
            return redirectUri.toString().startsWith(deepLinkString, ignoreCase = true)

        }

        @JvmStatic
        fun removeFragment(context: Context) {
            ActivityLauncherFragment.remove(context, TAG_WEB_LOGIN_ACTIVITY)
        }


        private fun makeStartIntent(context: Context, flow: LoginFlow): Intent {
            return Intent(context.applicationContext, WebLoginActivity::class.java).apply {
                putExtra(EXTRA_LOGIN_FLOW, flow)
            }
        }

        /**
         * The intent factory builds the start intent, and the result intent handed back is
         * converted to a LoginState before the listener is called.
         */
        fun launchOrAttachListener(context: Context, flow: LoginFlow, listener: (LoginState) -> Unit) {
            ActivityLauncherFragment.launchSingleIntent(
                context,
                TAG_WEB_LOGIN_ACTIVITY,
                intentFactory = {
                    makeStartIntent(context, flow)
                }
            ) { _, intent ->
                listener(ActivityWithLoginState.getResult(intent))
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mIsCustomTabStarted = savedInstanceState?.getBoolean(EXTRA_IS_CUSTOM_TAB_STARTED) ?: false
        mFlow = requireNotNull(savedInstanceState?.getParcelable<LoginFlow>(EXTRA_LOGIN_FLOW) ?: intent.getParcelableExtra<LoginFlow>(EXTRA_LOGIN_FLOW))
        // Redirect data in the intent starts the login unless the activity was recreated while the
        // same URI is still being processed in this process. Without data, the browser path is
        // chosen, but the URI is opened only on a fresh launch.
        intent?.data?.let { if (savedInstanceState == null || it !in sLoginsInProgress) onReceiveRedirectUri(mFlow, it) } ?: run {
            mComingFromLaunchIntent = savedInstanceState == null
            if (redirectUriIsDeepLink(this, mFlow.redirectUri)) {
                launchChromeCustomTab(mFlow, mComingFromLaunchIntent)
            } else {
                launchWebView(mFlow, mComingFromLaunchIntent)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (!mComingFromLaunchIntent) {
            //custom tab has been opened, but on resuming no redirect uri has arrived, so the user probably canceled the login
            if (mIsCustomTabStarted && intent?.data == null) {
                finishWithResult(LoginState.Canceled)
            }
        }
        mComingFromLaunchIntent = false
    }

    /**
     * After recreation the restored flag returns early, so a second tab is not opened.
     */
    private fun launchChromeCustomTab(flow: LoginFlow, doOpenUri: Boolean) {
        if (mIsCustomTabStarted) return
        mIsCustomTabStarted = true
        val closeIcon = UtilDrawable.getTintedDrawable(this, R.drawable.ic_arrow_back_white, R.color.actionbar_icon_color).toBitmap()
        val customTabsIntent = CustomTabsIntent.Builder().apply {
            setToolbarColor(ContextCompat.getColor(this@WebLoginActivity, R.color.cd_main))
            setShowTitle(true)
            setSecondaryToolbarColor(ContextCompat.getColor(this@WebLoginActivity, R.color.actionbar_text_color))
            setCloseButtonIcon(closeIcon)
        }
            .build()
        // Runs when no Custom Tab can be used. Resetting the flag stops onResume from finishing
        // the login as cancelled while the web view is in use.
        CustomTabsHelper.openCustomTab(this, customTabsIntent, flow.authorizationUri, object : CustomTabsHelper.CustomTabFallback {
            override fun openUri(context: Context?, uri: Uri?) {
                mIsCustomTabStarted = false
                launchWebView(flow, doOpenUri)
            }
        })
    }

    /**
     * The layout is rebuilt on every call, but the authorization URI is loaded only when doOpenUri
     * is true, which is only on a fresh launch.
     */
    private fun launchWebView(flow: LoginFlow, doOpenUri: Boolean) {
        val binding = Oauth2AuthorizeWebviewActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        binding.toolbar.setNavigationOnClickListener { onBackPressed() }

        binding.webView.redirectUri = flow.redirectUri
        binding.webView.redirectListener = { uri -> onReceiveRedirectUri(flow, uri) }
        binding.webView.cancelErrorListener = { finishWithResult(LoginState.Canceled) }

        if (doOpenUri) {
            flow.authorizationUri?.let { binding.webView.openUriOnce(it, flow.clearCookies) }
        }
    }

    private fun onReceiveRedirectUri(flow: LoginFlow, redirectUri: Uri) {
        // Registered before the background work starts, so that an activity recreated meanwhile
        // does not start the same login again.
        sLoginsInProgress.add(redirectUri)
        WaitingDialog.forRunnable(this, true, null, Runnable {

            try {
                UtilDSError.handleErrorsOrInterrupt(this, Interrupt.ExceptionalRunnable<Throwable> {
                    flow.login(this, redirectUri)
                })
                // Removals and finishing are moved to the main thread, since the set is only
                // touched there.
                main.runNow {
                    sLoginsInProgress.remove(redirectUri)
                    finishWithResult(LoginState.LoggedIn)
                }
            } catch (e: InterruptedException) {
                main.runNow {
                    sLoginsInProgress.remove(redirectUri)
                    finishWithResult(LoginState.Canceled)
                }
            }
        })
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replacing the intent lets onResume see the redirect data, so it does not report Canceled
        // while the login runs.
        setIntent(intent)
        intent?.data?.let { onReceiveRedirectUri(mFlow, it) }
    }

    /**
     * mComingFromLaunchIntent is not saved; it defaults to false after recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {

        super.onSaveInstanceState(outState)
        outState.putBoolean(EXTRA_IS_CUSTOM_TAB_STARTED, mIsCustomTabStarted)
        outState.putParcelable(EXTRA_LOGIN_FLOW, mFlow)
    }

}
