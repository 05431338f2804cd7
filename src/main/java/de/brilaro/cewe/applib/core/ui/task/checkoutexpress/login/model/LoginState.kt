package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login.model

/** How a login or registration screen ended. */
enum class LoginState {
    LoggedIn,
    RegisteredAndLoggedIn,
    Canceled,
    LoggedOut
}
