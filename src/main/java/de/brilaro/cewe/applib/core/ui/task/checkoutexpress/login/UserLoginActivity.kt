/*
 * Shows the login/registration view and finishes with a LoginState once that view reports a login
 * or a registration. The companion starts the activity through ActivityLauncherFragment under a
 * fixed tag. It reads the LoginState from the returned Intent and hands it to a listener through
 * main.runLater. LoginController uses removeFragment to drop that launcher fragment after a
 * successful auto-login.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import de.brilaro.android.core.concurrent.main
import de.brilaro.cewe.applib.core.R
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login.model.LoginState
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login.util.ActivityWithLoginState
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login.views.ViewLoginRegister
import de.brilaro.cewe.applib.core.utils.ActivityLauncherFragment

/**
 * Activity that shows the login/registration view.
 * After finishing a login or a registration the Activity finishes itself and returns a [LoginState] as result.
 */
class UserLoginActivity : AppCompatActivity(), ActivityWithLoginState {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.user_login_activity)
        setSupportActionBar(findViewById(R.id.toolbar))
        // The toolbar's navigation button acts like the system back button, which leaves the
        // activity without calling finishWithResult.
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { onBackPressed() }
        // The view's callbacks are the only places here that finish with a result: a registration
        // maps to RegisteredAndLoggedIn and a plain login to LoggedIn.
        findViewById<ViewLoginRegister>(R.id.login_view).setListener(object : ViewLoginRegister.IViewLoginRegister {
            override fun onRegisteredUserAndLoggedIn() {
                this@UserLoginActivity.finishWithResult(LoginState.RegisteredAndLoggedIn)
            }

            override fun onFinishedLogin() {
                this@UserLoginActivity.finishWithResult(LoginState.LoggedIn)
            }
        })
    }

    companion object {
        /**
         * Keys the launcher fragment, so launchOrAttachListener and removeFragment must use this
         * same value.
         */
        private const val TAG_USER_LOGIN_ACTIVITY = "USER_LOGIN_ACTIVITY"

        fun makeStartIntent(context: Context): Intent {
            return Intent(context.applicationContext, UserLoginActivity::class.java)
        }

        /**
         * Launches the login activity and handles its result, returns one of the [LoginState]
         * on [listener]
         * @param context: The context
         * @param listener: A lambda to handle the [LoginState]
         */
        fun launchOrAttachListener(context: Context, listener: (loginResult: LoginState) -> Unit) {
            // The Intent is built in a lambda rather than passed in directly. The result callback
            // ignores its first argument and uses only the returned data.
            ActivityLauncherFragment.launchSingleIntent(context,
                    TAG_USER_LOGIN_ACTIVITY,
                    { makeStartIntent(context) },
                    { _, data ->
                        main.runLater {
                            // Reads the result from the returned Intent inside the posted block,
                            // so both reading it and calling the listener happen via
                            // main.runLater.
                            val loginResultReceived = ActivityWithLoginState.getResult(data)
                            listener(loginResultReceived)
                        }
                    })
        }

        /**
         * Removes the launcher fragment registered under the shared tag.
         */
        fun removeFragment(context: Context) {
            ActivityLauncherFragment.remove(context, TAG_USER_LOGIN_ACTIVITY)
        }
    }
}
