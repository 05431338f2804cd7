package de.brilaro.cewe.applib.core.ui.task.editor_new

import android.app.AlertDialog
import android.content.Context
import de.brilaro.cewe.applib.core.R

/**
 * Explains the editor's low resolution warning: the photo in the selected area has too few pixels
 * for its printed size.
 */
class LowResolutionHint(private val context: Context) {
    fun show() {
        AlertDialog.Builder(context)
            .setMessage(R.string.project_issue_image_low_resolution)
            .setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }
            .show()
    }
}
