/*
 * Runs a runtime permission request for one permission from a headless fragment and hands the
 * outcome to a listener. launchPermissionRequest returns true at once when the platform predates
 * runtime permissions or the permission is already held. Otherwise it sets the listener, request
 * code and permission on a new fragment, adds it synchronously, and returns false. Attaching
 * issues the request, and a matching result is stored and then dispatched, removing the fragment
 * first when autoRemove is set. A result that arrives with no listener stays in the result field
 * until a listener is assigned.
 */
package de.brilaro.cewe.applib.core.utils

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import de.brilaro.android.core.concurrent.main
import de.brilaro.android.core.utils.UtilsAndroid
import java.util.concurrent.atomic.AtomicReference

open class ActivityPermissionFragment : Fragment() {

    protected var requestCode: Int = 0
    protected var permissions: Array<String>? = null
    /**
     * Holds the last matching result so that assigning a listener later can still deliver it.
     */
    protected var result: SavedResult? = null

    var autoRemove = true

    /**
     * Assigning a listener re-dispatches any stored result, so a result that came in before the
     * listener was set is not lost.
     */
    @set:Synchronized
    var listener: ((Array<String>, IntArray) -> Unit)? = null
        set(value) {
            field = value
            dispatchSavedResult()
        }

    init {
        retainInstance = false
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // permissions must be set before the fragment is attached for a request to be issued. A
        // recreated fragment has none and only receives the pending result.
        permissions?.let { requestPermissions(it, requestCode) }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        Log.i(javaClass.simpleName, "Got result! Request code: " + requestCode)

        // Results for any other request code are ignored and nothing is stored.
        if (requestCode == this.requestCode) {
            result = SavedResult(permissions, grantResults)
            dispatchSavedResult()
        }
    }

    protected fun dispatchSavedResult() {
        // The local copy fixes which result the deferred block delivers, even if the field changes
        // before it runs.
        val result = result
        if (result != null) {
            main.runLater {
                dispatchResult(result)
            }
        }
    }

    /**
     * MUST be called first when dispatching a result
     */
    protected fun dispatchAutoRemove() {
        // Removal allows state loss so it still succeeds after the activity saved its state;
        // activity!! requires the fragment to still be attached.
        if (autoRemove) {
            main.runNow {
                activity!!.supportFragmentManager.beginTransaction().remove(this).commitNowAllowingStateLoss()
            }
        }
    }

    /**
     * With a listener, the fragment is removed before the listener gets the arrays; with no
     * listener, the result is kept in the field for the next listener.
     */
    protected fun dispatchResult(result: SavedResult) {
        val listener = listener
        if (listener != null) {
            dispatchAutoRemove()
            listener(result.permissions, result.grantResults)
            if (listener != null) {
                return
            }
        }
        this.result = result
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Read back in onCreate, so a recreated fragment still matches results against the
        // original request code.
        outState.putInt("requestCode", requestCode)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        savedInstanceState?.let { requestCode = it.getInt("requestCode") }
    }

    protected class SavedResult(var permissions: Array<String>, var grantResults: IntArray)

    companion object {

        /**
         * Throws an InterruptedException if the activity state was already saved.
         */
        @JvmStatic
        fun launchPermissionRequest(
                context: Context,
                customTag: String,
                permission: String,
                requestCode: Int,
                listener: (Array<String>, IntArray) -> Unit
        ): Boolean {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // runtime permissions only exist from API 23 on
                return true
            }

            // The context must resolve to an AppCompatActivity, otherwise this throws.
            val activity = UtilsAndroid.contextToActivity(context)!! as AppCompatActivity

            // Captures any failure from the main-thread block so it can be rethrown on the calling
            // thread after main.ran.
            val err = AtomicReference<Throwable>()

            if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
                return true
            }

            // All fields must be set before the fragment is added, because onAttach reads
            // permissions and requestCode.
            val fragment = ActivityPermissionFragment()
            fragment.listener = listener
            fragment.requestCode = requestCode
            fragment.permissions = arrayOf(permission)

            main.ran {
                try {
                    // commitNow attaches the fragment immediately, which runs onAttach and issues
                    // the request.
                    activity.supportFragmentManager.beginTransaction().add(fragment, customTag).commitNow()
                } catch (t: Throwable) {
                    err.set(t)
                }
            }

            val illegalStateException = err.get()
            if (illegalStateException != null) {
                if (illegalStateException is IllegalStateException) {
                    // A commit rejected after onSaveInstanceState is reported as
                    // InterruptedException; any other failure is rethrown unchanged.
                    if (illegalStateException?.message?.contains("onSaveInstanceState") == true) {
                        throw InterruptedException()
                    }

                }
                throw illegalStateException
            }

            // False means the request is pending and the outcome arrives only through the
            // listener.
            return false
        }

        @JvmStatic
        @Throws(InterruptedException::class)
        fun remove(context: Context, launchedIntent: String) {
            // Looks up the fragment by the tag given at launch and removes it with an asynchronous
            // commit; does nothing if no fragment has that tag.
            val activity = UtilsAndroid.contextToActivity(context)!! as AppCompatActivity
            main.ran {
                val fragmentManager = activity.supportFragmentManager
                val instance = fragmentManager.findFragmentByTag(launchedIntent)
                if (instance != null) {
                    fragmentManager.beginTransaction().remove(instance).commit()
                }
            }

        }
    }

}
