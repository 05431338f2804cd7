/*
 * Passes a LoginState from a finishing login activity back to the activity that started it. An
 * activity that implements this interface calls finishWithResult, which wraps the state in a
 * private Parcelable under one fixed extra key and finishes the activity. The caller then reads
 * the state back from the result intent with getResult. The state travels as its enum name and is
 * rebuilt with valueOf.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login.util

import android.app.Activity
import android.content.Intent
import android.os.Parcel
import android.os.Parcelable
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login.model.LoginState

interface ActivityWithLoginState {
    companion object {

        private const val RESULT_EXTRA_LOGIN_STATE = "LOGIN_STATE"
        /**
         * Returns LoginState.Canceled when the intent is null or has no result extra, for example
         * when the activity closed without calling finishWithResult.
         */
        fun getResult(data: Intent?): LoginState {
            return data?.getParcelableExtra<LoginActivityResult>(
                RESULT_EXTRA_LOGIN_STATE
            )?.loginState ?: LoginState.Canceled
        }
    }

    @Suppress("DEPRECATION")
    fun Activity.finishWithResult(loginState: LoginState) {
        val resultIntent = Intent()
        resultIntent.putExtra(RESULT_EXTRA_LOGIN_STATE, LoginActivityResult(loginState))
        // RESULT_OK is set for every state, so the caller learns the outcome only from the extra.
        setResult(Activity.RESULT_OK, resultIntent)
        finish()
    }

    private data class LoginActivityResult(val loginState: LoginState): Parcelable {
        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(loginState.name)
        }

        companion object {
            @JvmField
            val CREATOR = Creator()
        }

        class Creator : Parcelable.Creator<LoginActivityResult> {
            override fun createFromParcel(source: Parcel): LoginActivityResult {
                // Only the enum name was written, so valueOf must find a LoginState constant with
                // exactly that name.
                return LoginActivityResult(LoginState.valueOf(source.readString()!!))
            }

            override fun newArray(size: Int): Array<LoginActivityResult?> = arrayOfNulls(size)
        }
    }
}
