/*
 * Binds the feature only if every required view id resolves in layout, otherwise returns false
 * unbound.
 */
package de.brilaro.cewe.applib.core.ui.task.editor_new.features

import android.view.View

fun IEditorFeature.bindSafely(layout: View): Boolean {
    requiredViews().forEach {
        val find = layout.findViewById<View>(it)
        if (find == null) return false
    }

    this.bind(layout)
    return true
}
