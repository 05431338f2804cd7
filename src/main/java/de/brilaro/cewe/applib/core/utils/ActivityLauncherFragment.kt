package de.brilaro.cewe.applib.core.utils

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import de.brilaro.android.core.concurrent.main
import de.brilaro.android.core.utils.UtilBundle
import de.brilaro.android.core.utils.UtilsAndroid
import de.brilaro.core.log.Log

import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/**
 * Launches an activity, handling the result even after rotating the device. Make sure, that the remote
 * activity does not break the activity life cycle by calling finish immediately on a recreated Activity and
 * starts the intent. Example code:
 *
 * // we need a context, basically every view or activity, but also applicationContext
 * ActivityLauncherFragment.launchIntent(context, intent) { resultCode, data ->
 *                    switch (resultCode) {
 *                          case Activity.RESULT_OK: {
 *                           break;
 *                         }
 *                         default: {}
 *                     }
 *                 }
 *
 */
open class ActivityLauncherFragment : Fragment() {
    var listener: ((resultCode: Int, data: Intent?) -> Unit)? = null
        /**
         * Setting a listener also delivers any result that arrived while none was set, e.g. after
         * recreation.
         */
        @Synchronized
        set(value) {
            field = value
            dispatchSavedResult()
        }

    protected var result: SavedResult? = null

    /**
     * If enabled, we remove the fragment (also after rotation) automatically, if the consumer does not.
     */
    var autoRemove = true

    protected var requestCode = generateRequestCode()

    init {
        // The fragment is not retained, so state across recreation travels only through the saved
        // bundle.
        retainInstance = false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        Log.d(javaClass,
              "onActivityResult($requestCode,$resultCode,${data?.let { UtilBundle.toJSON(it.extras).toString() } ?: "{}"})")

        // Results for other request codes are ignored. The short code is positive, so toInt
        // compares exactly.
        if (requestCode == this.requestCode.toInt()) {
            result = SavedResult(resultCode, data)
            dispatchSavedResult()
        }
    }


    protected fun dispatchSavedResult() {
        result?.let {
            main.runLater {
                result?.let { saved -> dispatchResult(saved) }
            }
        }
    }

    protected fun dispatchAutoRemove() {
        if (autoRemove) {
            main.runNow {
                // The removal may happen after state was saved, hence allowing state loss. Throws
                // if the fragment is already detached.
                activity!!.supportFragmentManager.beginTransaction().let {
                    it.remove(this)
                    it.commitNowAllowingStateLoss()
                }
            }
        }
    }

    /**
     * Removes the fragment before calling the listener, so the listener may start other
     * activities. Without a listener, the result is kept until one is set.
     */
    protected fun dispatchResult(result: SavedResult) {
        listener?.let {
            this.result = null
            dispatchAutoRemove()
            //also the listener may initiate some other activities, afterwards (e.g. currency picker fragment aso)
            it(result.resultCode, result.data)
            return
        }
        this.result = result
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stored as a short because the code always fits in 16 bits.
        outState.putShort("requestCode", requestCode)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        savedInstanceState?.let {
            // Restores the saved code, so the result delivered to the recreated fragment still
            // matches instead of a freshly generated code.
            requestCode = it.getShort("requestCode")
        }

    }

    protected class SavedResult(var resultCode: Int, var data: Intent?)

    companion object {
        private val highByte = 0b0111000100000000.toShort()

        private val sequence = AtomicInteger()
        fun generateRequestCode(): Short {
            // Only the low 8 bits vary, so codes stay within 0x7100..0x71FF and repeat after 256
            // launches. For example, the first call yields 0x7101 (28929) and the 256th wraps to
            // 0x7100.
            return (highByte.toInt() or (sequence.incrementAndGet() and 0xFF)).toShort()
        }

        @JvmStatic
        @Throws(InterruptedException::class)
        internal fun launchIntentWithCustomTag(context: Context,
                                               customTag: String,
                                               startIntent: Intent,
                                               listener: (resultCode: Int, data: Intent?) -> Unit) {
            val fragment = ActivityLauncherFragment()
            fragment.listener = listener

            val activity = UtilsAndroid.contextToActivity(context) as AppCompatActivity

            val err = AtomicReference<Throwable>()
            main.ran {
                try {
                    activity.supportFragmentManager.beginTransaction().let {
                        it.add(fragment, customTag)
                        // Commits synchronously so the fragment is attached before it starts the
                        // activity.
                        it.commitNow()
                        fragment.startActivityForResult(startIntent, fragment.requestCode.toInt())
                    }
                } catch (t: Throwable) {
                    // Errors are captured here and rethrown to the caller after main.ran.
                    err.set(t)
                }

            }
            err.get()?.let {
                when (it) {
                    is IllegalStateException -> {
                        // Adding after state was saved is reported as InterruptedException, so
                        // callers can retry later.
                        if (it.message?.contains("onSaveInstanceState") == true) {
                            throw InterruptedException()
                        }

                        throw it
                    }
                    else -> throw it
                }
            }

        }

        /**
         * Simply launches the intent with the listener. Returns a unique identifier.
         */
        @JvmStatic
        @Throws(InterruptedException::class)
        fun launchIntent(context: Context,
                         startIntent: Intent,
                         listener: (resultCode: Int, data: Intent?) -> Unit): String {
            // A random tag, returned so the caller can later use it with setListenerOf or remove.
            val customTag = UUID.randomUUID().toString()
            launchIntentWithCustomTag(context, customTag, startIntent, listener)

            return customTag
        }

        /**
         * Replaces the listener matching the previous identifier again. Throws a RuntimeException if nothing found.
         */
        @JvmStatic
        fun setListenerOf(context: Context, launchedIntent: String, listener: (resultCode: Int, data: Intent?) -> Unit) {
            val activity = UtilsAndroid.contextToActivity(context) as AppCompatActivity
            var success = false
            main.ran {
                activity.supportFragmentManager.findFragmentByTag(launchedIntent)?.let {
                    (it as ActivityLauncherFragment).listener = listener
                    success = true
                }
            }
            // success is read only after main.ran returns.
            if (!success) {
                throw RuntimeException("fragment not found $launchedIntent")
            }
        }

        /**
         * Ensures, that an activity was only launched once
         * and then delivers the results back to the new listener, or calls back the listener with the given id.
         */
        @JvmStatic
        @Throws(InterruptedException::class)
        fun launchSingleIntent(context: Context,
                               customTag: String,
                               intentFactory: () -> Intent,
                               listener: (resultCode: Int, data: Intent?) -> Unit) {
            val activity = UtilsAndroid.contextToActivity(context) as AppCompatActivity

            main.ran {

                // If a fragment with this tag exists, only its listener is replaced, and that
                // delivers any saved result. Otherwise the intent is built and launched.
                val fragment = activity.supportFragmentManager.findFragmentByTag(customTag)

                (fragment as? ActivityLauncherFragment)?.let {
                    it.listener = listener
                } ?: run {
                    launchIntentWithCustomTag(context, customTag, intentFactory(), listener)
                }

            }
        }

        /**
         * Removes a previously launched intent completely, by its tag. This simply removes the ActivityLauncherFragment.
         */
        @JvmStatic
        @Throws(InterruptedException::class)
        fun remove(context: Context, launchedIntent: String) {
            val activity = UtilsAndroid.contextToActivity(context) as AppCompatActivity
            main.ran {
                activity.supportFragmentManager.findFragmentByTag(launchedIntent)?.let { fragment ->
                    activity.supportFragmentManager.beginTransaction().let {
                        it.remove(fragment)
                        // Plain commit: removal is not immediate and does not allow state loss.
                        it.commit()
                    }

                }
            }
        }
    }
}
