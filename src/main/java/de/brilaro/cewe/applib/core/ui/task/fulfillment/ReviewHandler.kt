/*
 * Fetches a Play review ReviewInfo ahead of time and later shows the in-app review before running
 * a caller's follow-up. Construction starts a request whose outcome goes into flow. triggerFlow
 * then waits on flow: a ReviewInfo is launched, while a null outcome skips straight to the
 * follow-up. A timer caps each request at three seconds by setting null.
 */
package de.brilaro.cewe.applib.core.ui.task.fulfillment

import android.app.Activity
import android.content.Context

import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.play.core.tasks.OnCompleteListener
import com.google.android.play.core.tasks.Task

import de.brilaro.core.concurrent.TriggerValue

import java.util.Timer
import java.util.TimerTask

class ReviewHandler(val context: Context, val runner: TriggerValue.Runner) {

    private val manager: ReviewManager = ReviewManagerFactory.create(context)
    /**
     * Outcome of the review request: a ReviewInfo, or null when the request failed or timed out.
     * It stays unset while nothing has been decided.
     */
    private var flow: TriggerValue<ReviewInfo?> = TriggerValue(runner)

    init {
        // An early request whose failure leaves flow unset, so a later triggerFlow can try once
        // more.
        prepareFlow(true)
    }

    private fun prepareFlow(ignoreFail: Boolean = false) {
        // Once flow holds any outcome, including null, no further request is made.
        if (flow.isSet)
            return
        val request = manager.requestReviewFlow()
        request.addOnCompleteListener(object : OnCompleteListener<ReviewInfo> {
            override fun onComplete(task: Task<ReviewInfo>) {
                if (task.isSuccessful)
                    flow.set(task.result)
                else {
                    // Example: the init request fails and flow stays unset. triggerFlow then calls
                    // prepareFlow() with ignoreFail false, and a second failure sets null so the
                    // waiting job can run.
                    if (!ignoreFail)
                        flow.set(null)
                }
            }
        })
        val timer = Timer("whatevs")
        // Runs once after 3000 ms and cancels its own timer. It sets null only if the request has
        // not finished, so a slow request does not hold back the follow-up.
        timer.schedule(object : TimerTask() {
            override fun run() {
                timer.cancel()
                if (!request.isComplete)
                    flow.set(null)
            }
        }, 3000)
    }

    fun triggerFlow(activity: Activity, runnable: Runnable) {
        prepareFlow()
        flow.then(object : TriggerValue.Job<ReviewInfo?> {
            override fun run(info: ReviewInfo?) {
                if (info != null) {
                    manager.launchReviewFlow(activity, info)
                            .addOnCompleteListener(object : OnCompleteListener<Void> {
                                override fun onComplete(task: Task<Void>) {
                                    // The follow-up goes through runner whether or not the review
                                    // was actually shown.
                                    runner.run(runnable)
                                }
                            })
                } else {
                    // in case of an error, it does not matter any more :-)
                    runnable.run()
                }
            }
        })
    }
}
