package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login

import android.content.Context

import de.brilaro.android.core.concurrent.main
import de.brilaro.android.core.ui.dialogs.WaitingDialog
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login.model.LoginState
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login.model.flow.LoginFlow
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login.model.flow.OAuth2LoginFlow
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login.model.flow.OpenConnectLoginFlow
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login.util.UtilAuthXtci
import de.brilaro.dsError.UtilDSError

object LoginController {
    /**
     * Launches the login activity and handles its result, returns one of the [LoginState]
     * on [onLoginResult]
     * @param context: The context
     * @param tryAutoLogin will first try to log in automatically
     * @param onLoginResult: A lambda to handle the [LoginState]
     */
    @JvmStatic
    @JvmOverloads
    fun launchOrAttachListener(context: Context, tryAutoLogin: Boolean = true, onLoginResult: (loginResult: LoginState) -> Unit) {
        // The whole check runs behind a waiting dialog; every path ends in exactly one
        // onLoginResult call or a launched login screen.
        WaitingDialog.forRunnable(context, true, null, {
            try {
                UtilDSError.handleErrors<Throwable>(context) {
                    if (tryAutoLogin && UtilAuthXtci.tryAutoLogin(context)) {
                        // Auto-login succeeded, so the launcher fragments under both login tags
                        // are removed before LoggedIn is reported.
                        UserLoginActivity.removeFragment(context)
                        WebLoginActivity.removeFragment(context)
                        
                        // The success result is posted to the main thread rather than delivered
                        // inline.
                        main.runLater {
                            onLoginResult(LoginState.LoggedIn)
                        }
                    } else {
                        // OAuth2 is tried before OpenConnect; each gets the inverse of
                        // tryAutoLogin.
                        var loginFlow: LoginFlow? = OAuth2LoginFlow.tryCreateFromOrderingDetails(context, !tryAutoLogin)
                        if (loginFlow == null) {
                            loginFlow = OpenConnectLoginFlow.tryCreateFromOrderingDetails(context, !tryAutoLogin)
                        }
                        if (loginFlow != null) {
                            WebLoginActivity.launchOrAttachListener(context, loginFlow, onLoginResult)
                        } else {
                            UserLoginActivity.launchOrAttachListener(context, onLoginResult)
                        }
                    }
                }
            } catch (t: Throwable) {
                // if there is a Problem use the LoginState Canceled in this case
                onLoginResult(LoginState.Canceled)
            }
        })
    }
}
