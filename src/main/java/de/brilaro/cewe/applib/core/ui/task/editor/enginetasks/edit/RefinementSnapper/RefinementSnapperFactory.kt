package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.edit.RefinementSnapper

import de.brilaro.cewe.wdyppm.v1.ProjectDocument

/**
 * The snapper for the document's refinements; every product keeps its refined areas inside the
 * mirrored safe margin, so all documents get the default snapper.
 */
internal fun createRefinementSnapperForDocument(doc: ProjectDocument): RefinementSnapper {
    return DefaultRefinementSnapper()
}
