/*
 * Fills the hint overlay with a title and a generic password hint right away, then reads the
 * password policy in a background job. When it has the policy, it posts an update to the main
 * thread that replaces the hint with one naming the minimum number of characters.
 */
package de.brilaro.cewe.applib.core.ui.form

import android.content.Context
import de.brilaro.cewe.applib.core.AbsApplicationCewe
import de.brilaro.cewe.applib.core.R
import de.brilaro.cewe.applib.core.maic.views.detail.DefaultHintOverlay
import de.brilaro.cewe.applib.core.utils.viewThreads
import de.brilaro.core.concurrent.Forked

class PasswordStrengthHintOverlay(context: Context) :
    DefaultHintOverlay(context) {
    init {
        layout.binding.hintOverlayTitle.text =
            context.resources.getString(R.string.register_password_strength)
        layout.binding.hintOverlayInfo.text =
            context.resources.getString(R.string.password_strength_hint)
        // The service lookup runs in a forked job, and the view text is only changed inside the
        // main-thread runnable below.
        layout.viewThreads.forkIgnoreInterrupt(object : Forked.Job {
            override fun run() {
                val xtciService =
                    AbsApplicationCewe.getXtciService(layout.context)
                val orderDetails = xtciService.orderingDetails
                val content = orderDetails.content
                // Both !! calls throw when content or the policy is null, and the job then stops
                // before posting, which leaves the generic hint in place.
                val passwordPolicy = content!!.passwordPolicy
                val minCharacters = passwordPolicy!!.minCharacters
                layout.viewThreads.main(Runnable {
                    // The count is formatted as a string argument, so 8 gives "8".
                    layout.binding.hintOverlayInfo.text =
                        context.resources.getString(
                            R.string.password_strength_hint_x,
                            String.format("%d", minCharacters)
                        )
                })
            }
        })
    }
}
