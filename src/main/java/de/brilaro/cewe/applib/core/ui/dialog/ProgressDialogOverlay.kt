/*
 * Wraps a ProgressDialogOverlayView as the content of an OverlayDialog and drives it through its
 * binding, with each setter writing straight into the title, description, progress bar or cancel
 * button. Pressing the cancel button calls dismiss, so subclasses that override dismiss, such as
 * CancelableTaskOverlay, get their cleanup on cancel too.
 */
package de.brilaro.cewe.applib.core.ui.dialog

import android.content.Context
import android.view.View
import de.brilaro.cewe.applib.core.R

/**
 * An OverLayDialog to be used with async jobs. You can dismiss the dialog while the underlying job keeps running. You
 * must intercept completion or failure of the job and dismiss the dialog accordingly.
 */
open class ProgressDialogOverlay @JvmOverloads constructor(
    context: Context,
    val layout: ProgressDialogOverlayView = ProgressDialogOverlayView(context)
) :
    OverlayDialog(layout) {
    /**
     * Casts the base content view back to the view type this class passes to OverlayDialog at
     * construction.
     */
    override val contentView: ProgressDialogOverlayView
        get() = super.contentView as ProgressDialogOverlayView

    /**
     * Keeps the cancel button in step with cancelability, so a non-cancelable dialog shows no
     * button.
     */
    override fun setCancelable(flag: Boolean) {
        super.setCancelable(flag)
        contentView.binding.progressOverlayCancel.visibility =
            if (flag) View.VISIBLE else View.GONE
    }

    fun setIndeterminate(flag: Boolean) {
        contentView.binding.progressOverlayBar.isIndeterminate = flag
    }

    override fun setTitle(titleId: Int) {
        super.setTitle(titleId)
        contentView.binding.progressOverlayTitle.setText(titleId)
    }

    fun setDescription(descriptionId: Int) {
        contentView.binding.progressOverlayDescription.setText(descriptionId)
    }

    /**
     * Takes a fraction and scales it by 100, truncating, so 0.42 gives 42 and 0.999 gives 99.
     */
    fun progress(progress: Float): Unit {
        contentView.binding.progressOverlayBar.progress = (100 * progress).toInt()
    }

    /**
     * Makes the dialog non-cancelable, hides the description and sets the bar to indeterminate;
     * show runs last so this setup is in place before the dialog is displayed.
     */
    @JvmOverloads
    fun showSimpleWait(title: Int = R.string.please_wait, dimBackground: Boolean = true) {
        setTitle(title)
        setCancelable(false)
        contentView.binding.progressOverlayDescription.visibility = View.GONE
        contentView.binding.progressOverlayBar.isIndeterminate = true
        if (!dimBackground) {
            window?.setDimAmount(0.0f)
        }
        show()
    }

    init {
        // A click on cancel dismisses the dialog whatever state it is in.
        contentView.binding.progressOverlayCancel.setOnClickListener { v ->
            dismiss()
        }
    }
}
