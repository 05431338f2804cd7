/*
 * Shows a short, toast-like dialog with an icon and a text that fades out and then dismisses
 * itself. The window has no dim and is neither touchable nor focusable, so input goes on to
 * whatever lies underneath. After show(), the content stays fully opaque for fadeDelay, then fades
 * out over fadeDuration, for about 1.6 seconds in total.
 */
package de.brilaro.cewe.applib.core.ui.views.filepicker

import android.content.Context
import android.view.WindowManager
import android.view.animation.AlphaAnimation
import android.view.animation.Animation

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

import de.brilaro.cewe.applib.core.ui.dialog.OverlayDialog

class ToastOverlay @JvmOverloads constructor(
    context: Context,
    val layout: ToastOverlayView = ToastOverlayView(context)
) : OverlayDialog(layout) {

    /**
     * Delay in milliseconds before the fade starts.
     */
    val fadeDelay = 600L
    /**
     * Length of the fade-out in milliseconds.
     */
    val fadeDuration = 1000L

    init {
        window?.setDimAmount(0f)
        window?.addFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        )
    }

    fun show(@DrawableRes drawable: Int, @StringRes text: Int) {
        layout.binding.toastDrawable.setImageResource(drawable)
        layout.binding.toastText.setText(text)

        // The content is set before the dialog is shown, so the dialog never appears with the
        // previous icon and text.
        super.show()

        val fade = AlphaAnimation(1.0f, 0.0f).apply {
            duration = fadeDuration

            setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationRepeat(animation: Animation) {}
                override fun onAnimationStart(animation: Animation) {}
                override fun onAnimationEnd(animation: Animation) {
                    // The dialog is dismissed when the fade finishes.
                    this@ToastOverlay.dismiss()
                }
            })
        }

        // fade out over time
        layout.postDelayed({
            layout.startAnimation(fade)
        }, fadeDelay)
    }
}
