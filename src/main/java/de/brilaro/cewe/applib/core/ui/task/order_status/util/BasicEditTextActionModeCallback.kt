/*
 * Acts as the text selection callback: each time the menu is prepared, it greys out autofill, text
 * assist and process-text entries and leaves other items working, while creating no items and
 * handling no clicks itself.
 */
package de.brilaro.cewe.applib.core.ui.task.order_status.util

import android.content.Intent
import android.os.Build
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem

/**
 * Disables the autofill, text assist and translate [MenuItem]s of the text selection action mode.
 */
class BasicEditTextActionModeCallback : ActionMode.Callback {

    private fun isAutoFill(item: MenuItem): Boolean {
        // Below API 26 the check is skipped and the item counts as not autofill.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && item.itemId == android.R.id.autofill)
    }

    private fun isTextAssistAction(item: MenuItem): Boolean {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && item.groupId == android.R.id.textAssist)
    }

    private fun isTranslateAction(item: MenuItem): Boolean {
        // Items without an intent give a null action here, so they stay enabled.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && item.intent?.action == Intent.ACTION_PROCESS_TEXT)
    }

    private fun getItems(menu: Menu): List<MenuItem> {
        val items = ArrayList<MenuItem>()
        // Copies the menu into a list so the loop below can walk it.
        for (i in 0 until menu.size()) {
            items.add(menu.getItem(i))
        }
        return items
    }

    override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        menu?.let { it ->
            val entries = getItems(it)
            // Disable the unwanted items
            entries.forEach {
                if (isAutoFill(it) || isTextAssistAction(it) || isTranslateAction(it)) {
                    // The item is disabled, not removed, so it still shows.
                    it.isEnabled = false
                }
            }
        }

        // Returning true reports that the menu was updated.
        return true
    }

    override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
        // Returning false leaves clicks to the system's own handling.
        return false
    }

    override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        // Returning true lets the action mode start.
        return true
    }

    override fun onDestroyActionMode(mode: ActionMode?) {
        // Nothing
    }
}
