package de.brilaro.cewe.applib.core.ui.task.editor_new.features

import android.content.Context
import android.view.View
import de.brilaro.cewe.applib.core.ui.task.editor_new.EditorEngine

/**
 * One tool of the editor (page change, rotation, move and zoom ...). The engine creates it through
 * FeatureFactory, inits it once, binds it to each layout that has its required views and activates
 * it while the editor is in the feature's scope.
 */
interface IEditorFeature {
    fun init(editingEngine: EditorEngine, context: Context)

    fun bind(layout: View)

    fun unbind()

    fun activate()

    fun deactivate()

    /**
     * The view ids bind needs; a layout lacking one of them is not bound (see bindSafely).
     */
    fun requiredViews(): List<Int>
}
