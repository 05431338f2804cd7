/*
 * Simulates progress by reporting evenly spaced fractions from a Timer thread until all ticks are
 * done or stop is called. All state changes are synchronized on the instance, and start does
 * nothing while a timer is running.
 */
package de.brilaro.cewe.applib.core.utils

import de.brilaro.core.lang.ProgressCallback
import java.util.Timer
import java.util.TimerTask

class FakeProgressCaller(
    val progress: ProgressCallback<Float>,
    val ticks: Int,
    val duration: Long,
) {
    private var timer: Timer? = null

    private var currentTick = 0

    fun start() {
        synchronized(this) {
            if (timer == null) {
                currentTick = 0
                timer = Timer()
                // This is the period per tick: for a duration of 1000 and 4 ticks, it reports
                // 0.25, 0.5, 0.75 and 1.0 every 250 ms.
                val mDuration = (duration / ticks)
                timer?.scheduleAtFixedRate(object : TimerTask() {
                    override fun run() {
                        tick()
                    }
                }, mDuration, mDuration)
            }
        }
    }

    fun stop(finishProgress: Boolean = true) {
        synchronized(this) {
            timer?.cancel()
            timer = null
            if (finishProgress) {
                progress.notifyProgress(1.0f)
            }
        }
    }

    private fun tick() {
        synchronized(this) {
            currentTick++
            progress.notifyProgress(currentTick / ticks.toFloat())
            // stops itself once all ticks are done
            if (currentTick >= ticks) {
                // Passes false because the last tick already reported 1.0.
                stop(false)
            }
        }
    }
}
