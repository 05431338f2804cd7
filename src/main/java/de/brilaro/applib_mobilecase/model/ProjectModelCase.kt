/*
 * Editor project model for a phone case project. It falls back to page 0 when no group id is
 * given, offers no mask area and never allows an empty selection. On persist it copies the edited
 * document into the project, renders a case preview and saves the project as a user save.
 */
package de.brilaro.applib_mobilecase.model

import android.content.Context
import androidx.core.util.Pair
import de.brilaro.cewe.applib.core.ui.task.editor_new.AbsProjectModel
import de.brilaro.cewe.applib.core.ui.task.editor_new.features.EditorFeatureImageRotation
import de.brilaro.cewe.applib.core.ui.task.editor_new.features.EditorFeatureMaskRotation
import de.brilaro.cewe.applib.core.ui.task.editor_new.features.EditorFeatureMoveAndZoom
import de.brilaro.cewe.applib.core.ui.task.editor_new.features.EditorFeatureScopes
import de.brilaro.cewe.applib.core.ui.task.editor_new.features.IEditorFeature
import de.brilaro.cewe.cases.CWProjectCase
import de.brilaro.cewe.cases.ProjectDocumentCase
import de.brilaro.cewe.project.CWProject
import de.brilaro.cewe.wdyppm.v1.AreaSVGArtwork
import de.brilaro.cewe.wdyppm.v1.GroupId
import std.datasource.DataSourcePool

class ProjectModelCase(
    context: Context,
    project: CWProjectCase,
    dsp: DataSourcePool,
    id: GroupId?
) :
    AbsProjectModel<CWProjectCase>(context, project, dsp, id ?: GroupId.Page0) {

    override fun getMaskArea(): AreaSVGArtwork? {
        return null

    }

    override fun allowNullSelection(): Boolean {
        return false
    }

    @Throws(InterruptedException::class)
    override fun internalPersistData(context: Context?) {
        // setModel runs before the preview and the save, so both work on the project holding this
        // copy of the editor document.
        val pdc = ProjectDocumentCase.createCopy(getDocument() as ProjectDocumentCase)
        getProject().setModel(pdc)

        // A null context throws a NullPointerException here, after setModel but before the project
        // is saved.
        getProject().saveCasePreview(context!!)

        getProject().save(CWProject.SafeKind.User)
    }

    override fun getFeatures(): List<Pair<EditorFeatureScopes, Class<out IEditorFeature>>> {

        // Image rotation and move/zoom apply per area, and mask rotation applies to the whole
        // editor.
        return listOf(
            Pair(EditorFeatureScopes.AREA, EditorFeatureImageRotation::class.java),
            Pair(EditorFeatureScopes.AREA, EditorFeatureMoveAndZoom::class.java),
            Pair(EditorFeatureScopes.GLOBAL, EditorFeatureMaskRotation::class.java)
        )

    }

}
