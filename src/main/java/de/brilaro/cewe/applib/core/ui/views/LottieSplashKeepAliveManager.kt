/*
 * Shares one LottieDrawable, which loads a Lottie asset and plays it under a white color filter,
 * across every ImageView given to applyToImage. Each such view counts up when attached to a window
 * and down when detached. Half a second after a detach, the cached drawable is dropped if the
 * count is zero or below, so the next applyToImage builds and starts a new one. waitForLottie
 * blocks a background thread until the current drawable's animation ends, or returns at once when
 * there is no drawable or it is not animating.
 */
package de.brilaro.cewe.applib.core.ui.views

import android.animation.ValueAnimator
import android.content.Context
import android.view.View
import android.widget.ImageView

import com.airbnb.lottie.LottieCompositionFactory
import com.airbnb.lottie.LottieDrawable
import com.airbnb.lottie.SimpleColorFilter

import de.brilaro.android.core.concurrent.main
import de.brilaro.core.concurrent.ConditionalValue

import org.slf4j.LoggerFactory

/**
 * Manages a dedicated global drawable, which plays a lottie document and is shared between the attached views.
 */
object LottieSplashKeepAliveManager {
    private val mLogger = LoggerFactory.getLogger(LottieSplashKeepAliveManager::class.java.name)
    private var drawable: LottieDrawable? = null

    /**
     * Number of window-attached views using the drawable; only views passed to applyToImage change
     * it.
     */
    private var refCount: Int = 0

    fun attach() {
        refCount++
        mLogger.info("Attached: $refCount")
    }

    fun detach() {
        refCount--
        mLogger.info("Detached: $refCount")
        // do the cleanup with a delay
        main.runDelayed(500) {
            // Checked after the delay, so a view reattached within 500 ms keeps the drawable in
            // use.
            if (refCount <= 0) {
                drawable = null
            }
        }
    }

    private fun createOrReuseDrawable(context: Context): LottieDrawable {
        // Returns the cached instance when there is one, so every view shows the same drawable and
        // animation state.
        drawable?.let {
            return it
        }

        val d = LottieDrawable()
        d.colorFilter = SimpleColorFilter(0xFFFFFFFF.toInt())
        // The composition may arrive after playAnimation below has already been called.
        LottieCompositionFactory.fromAsset(context, "lottie/xmas_signet.json").addListener { composition ->
            d.composition = composition
        }
        d.playAnimation()
        drawable = d
        return d
    }

    @JvmStatic
    fun applyToImage(view: ImageView) {
        view.setImageDrawable(createOrReuseDrawable(view.context))
        // Counting starts only at window attach, so a view that gets the drawable but is never
        // attached does not hold it.
        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                attach()
            }

            override fun onViewDetachedFromWindow(v: View) {
                detach()
            }
        })
    }

    @JvmStatic
    fun waitForLottie() {
        // Must run off the main thread, since it may block in await.
        main.assertNotInMain()
        mLogger.info("creating a waiter")
        val lock = ConditionalValue<Float>()

        var touched = false
        var cleanup: (() -> Unit)? = null
        drawable?.let { d ->
            touched = true
            // Releases the waiter only on the update whose fraction is exactly 1.0, the
            // animation's end.
            val listener = ValueAnimator.AnimatorUpdateListener { animation ->
                if (animation.animatedFraction == 1.0f) {
                    lock.set(animation.animatedFraction)
                    mLogger.info("Set waiting-value to ${animation.animatedFraction}")
                }
            }
            d.addAnimatorUpdateListener(listener)
            // Checked after adding the listener, so an end that happens in between is not missed.
            if (!d.isAnimating) {
                // lottie is not running anymore
                d.removeAnimatorUpdateListener(listener)
                lock.set(0f)
                return
            }
            cleanup = { d.removeAnimatorUpdateListener(listener) }
        }

        mLogger.info("Waiting")
        // Blocks only when a running drawable was found.
        if (touched) lock.await()
        cleanup?.invoke()
        mLogger.info("Waiting done")
    }
}
