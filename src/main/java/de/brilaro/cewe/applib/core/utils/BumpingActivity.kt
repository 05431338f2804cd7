/*
 * Defers its decision to the main thread and then checks whether this activity is the base of any
 * of the app's tasks. If it is, it starts the package's launch intent with its own extras. If it
 * is not, it passes the extras only to tasks whose top activity is the launch component. In both
 * cases it finishes afterwards.
 */
package de.brilaro.cewe.applib.core.utils

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import de.brilaro.android.core.concurrent.main
import org.slf4j.LoggerFactory

/**
 * Background activity that launches the main activity, or forwards its intent extras to the main activity
 * if that one is on top of an app task, and then finishes.
 */
class BumpingActivity : AppCompatActivity() {

    /**
     * Scans every app task and returns true if any task starts with this activity's component.
     * Below API 23 the base intent's component is used, because TaskInfo.baseActivity is only
     * available from API 23.
     */
    private fun isAppTaskBaseActivity(): Boolean {
        val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        var taskBase = false
        am.appTasks.forEach {
            val base = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                it.taskInfo.baseActivity
            } else {
                it.taskInfo.baseIntent.component
            }

            if (base == componentName) {
                taskBase = true
            }

        }

        return taskBase
    }


    private fun forwardIntentExtras(extras: Bundle) {
        val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Below API 23 nothing is forwarded. Each task whose top activity matches the launch
        // component causes one start, so two matching tasks give two starts.
        am.appTasks.forEach {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val act = it.taskInfo.topActivity

                 if(act!=null){
                     // the package's launch intent stands in for the top activity's intent
                     val original = packageManager.getLaunchIntentForPackage(packageName)
                     if(original?.component == act){
                         original.putExtras(extras)
                         startActivity(original)
                     }

                 }
            }
        }
    }

    private fun launchMainActivity(extras: Bundle?) {
        LoggerFactory.getLogger(BumpingActivity::class.java).debug("Launching Main Activity from Bumped Activity")
        // Throws if the package declares no launch intent.
        val mainIntent = packageManager.getLaunchIntentForPackage(packageName)!!
        if (extras != null) {
            mainIntent.putExtras(extras)
        }

        startActivity(mainIntent)
    }

    companion object {

        @JvmStatic
        fun startIntent(context: Context): Intent {
            return Intent(context.applicationContext, BumpingActivity::class.java)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LoggerFactory.getLogger(BumpingActivity::class.java).debug("Bumped")


        // finish runs on both paths, including when there are no extras and nothing is started.
        main.runLater {
            if (isAppTaskBaseActivity()) {
                launchMainActivity(intent.extras)
            } else {
                val extras = intent.extras
                if(extras != null){
                    forwardIntentExtras(extras)
                }
            }

            finish()
        }
    }
}
