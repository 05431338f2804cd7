package de.brilaro.cewe.applib.core.ui.dialog

import android.content.Context
import de.brilaro.android.core.concurrent.main
import de.brilaro.core.concurrent.Interrupt
import de.brilaro.core.concurrent.ThreadUtils

/**
 * The CancelableTaskOverlay executes the task in a new thread and presents a progress dialog which is canceled simply by
 * interrupting the task if the dialog gets dismissed, e.g. by the user pressing the dialog's cancel button.
 */
class CancelableTaskOverlay(context: Context, val task: Runnable) :
    ProgressDialogOverlay(context) {
    private var thread: Thread? = null
    override fun show() {
        super.show()
        thread = ThreadUtils.switchThread(thread, Runnable {
            try {
                // An interrupt from dismiss surfaces here and is swallowed; the overlay is still
                // dismissed afterwards.
                task.run()
            } catch (e: InterruptedException) {
            }
            // Cleared on the main thread just before dismiss, so the dismiss below finds no thread and never
            // interrupts a task that has already finished.
            main.runLater(Runnable {
                thread = null
                dismiss()
            })
        })
    }

    override fun dismiss() {
        thread?.let {
            try {
                Interrupt.killThread(it)
            } catch (e: InterruptedException) {
            }
        }
        super.dismiss()
    }
}
