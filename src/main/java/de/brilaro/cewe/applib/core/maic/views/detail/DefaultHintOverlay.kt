/*
 * Dialog around a hint view that is dismissed by a tap on the view or on its close button, and
 * that showIfNeverSeen shows at most once per subclass.
 */
package de.brilaro.cewe.applib.core.maic.views.detail

import android.content.Context
import de.brilaro.cewe.applib.core.ui.dialog.OverlayDialog

open class DefaultHintOverlay(context: Context, val layout: HintOverlayContentView = HintOverlayContentView(context)) : OverlayDialog(layout) {

    val hintId = this::class.java.simpleName

    init {
        layout.setOnClickListener { dismiss() }
        layout.binding.hintOverlayClose.setOnClickListener { dismiss() }
    }

    fun showIfNeverSeen() {
        // The preference file and the key both use the runtime class name, so each subclass keeps
        // its own seen flag; the flag is set before show.
        val sharedPreferences = context.getSharedPreferences(this::class.java.simpleName, Context.MODE_PRIVATE)
        if (!sharedPreferences.getBoolean(hintId, false)) {
            sharedPreferences.edit().putBoolean(hintId, true).apply()
            show()
        }
    }
}
