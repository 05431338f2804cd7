/*
 * Editor project model for a book, opening on the cover group when no group is given. It enables
 * page changing at page scope, plus image rotation and move-and-zoom at area scope. It offers no
 * mask area.
 */
package de.brilaro.cewe.applib_book

import android.content.Context

import androidx.core.util.Pair

import de.brilaro.cewe.applib.core.ui.task.editor_new.AbsProjectModel
import de.brilaro.cewe.applib.core.ui.task.editor_new.features.EditorFeatureChangePages
import de.brilaro.cewe.applib.core.ui.task.editor_new.features.EditorFeatureImageRotation
import de.brilaro.cewe.applib.core.ui.task.editor_new.features.EditorFeatureMoveAndZoom
import de.brilaro.cewe.applib.core.ui.task.editor_new.features.EditorFeatureScopes
import de.brilaro.cewe.applib.core.ui.task.editor_new.features.IEditorFeature
import de.brilaro.cewe.book.CWProjectBook
import de.brilaro.cewe.book.ProjectDocumentBook
import de.brilaro.cewe.project.CWProject
import de.brilaro.cewe.wdyppm.v1.AreaSVGArtwork
import de.brilaro.cewe.wdyppm.v1.GroupId

import std.datasource.DataSourcePool

class ProjectModelBook(
    context: Context, project: CWProjectBook, dsp: DataSourcePool, groupId: GroupId?
) : AbsProjectModel<CWProjectBook>(
    context, project, dsp,
    groupId ?: GroupId.Cover
) {

    /**
     * Each pair binds a feature class to the scope it acts on.
     */
    override fun getFeatures(): List<Pair<EditorFeatureScopes, Class<out IEditorFeature>>> {
        return listOf(
            Pair(EditorFeatureScopes.PAGE, EditorFeatureChangePages::class.java),
            Pair(EditorFeatureScopes.AREA, EditorFeatureImageRotation::class.java),
            Pair(EditorFeatureScopes.AREA, EditorFeatureMoveAndZoom::class.java)
        )
    }

    /**
     * Stores a copy of the current document in the project, then saves the project as a user save;
     * the document must be a ProjectDocumentBook or the cast throws.
     */
    override fun internalPersistData(context: Context) {
        project.setModel(ProjectDocumentBook.createCopy(document as ProjectDocumentBook))
        project.save(CWProject.SafeKind.User)
    }

    override fun getMaskArea(): AreaSVGArtwork? = null
}
