/*
 * Relaunches an activity by class name. startRestartActivity stores the target's class name in an
 * extra and starts this activity, whose onCreate resolves that name, starts the target and
 * finishes itself.
 */
package de.brilaro.cewe.applib.core.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import de.brilaro.android.core.concurrent.main

class RestartActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val activityName: String? = intent?.getStringExtra(EXTRA_ACTIVITY)
        // A missing extra or an unknown class name makes onCreate throw a RuntimeException instead
        // of finishing.
        val activityClass = try {
            Class.forName(activityName!!) as Class<out Activity>
        } catch (e: Throwable) {
            throw RuntimeException("failed to create restartActivity", e)
        }

        main.runNow {
            val intent = Intent(this@RestartActivity, activityClass)
            startActivity(intent)
            // Finishing removes this intermediate activity from the back stack.
            finish()
        }
    }

    companion object {
        private const val EXTRA_ACTIVITY = "activity"

        @JvmStatic
        fun startRestartActivity(context: Context, activity: Class<out Activity>) {
            val intent = Intent(context, RestartActivity::class.java)
            intent.putExtra(EXTRA_ACTIVITY, activity.name)
            context.startActivity(intent)
        }
    }
}
