/*
 * Provides the editor's project model for an advent calendar project, starting on the cover group
 * when no group is given. Saving first stores a copy of the edited document in the project, then
 * makes that project the working project, writes its preview and saves it. The editor exposes
 * image rotation and move-and-zoom, both scoped to areas, and defines no mask area.
 */
package de.brilaro.cewe.applib.calendar.ui.task.editor;

import android.content.Context;

import androidx.core.util.Pair;

import de.brilaro.cewe.adventcalendar.CWProjectAdventCalendar;
import de.brilaro.cewe.adventcalendar.ProjectDocumentAdventCalendar;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.ui.task.editor_new.AbsProjectModel;
import de.brilaro.cewe.applib.core.ui.task.editor_new.features.EditorFeatureImageRotation;
import de.brilaro.cewe.applib.core.ui.task.editor_new.features.EditorFeatureMoveAndZoom;
import de.brilaro.cewe.applib.core.ui.task.editor_new.features.EditorFeatureScopes;
import de.brilaro.cewe.applib.core.ui.task.editor_new.features.IEditorFeature;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.wdyppm.v1.AreaSVGArtwork;
import de.brilaro.cewe.wdyppm.v1.GroupId;

import java.util.List;

import kotlin.collections.CollectionsKt;

import std.datasource.DataSourcePool;

public class ProjectModelAdventCalendar extends AbsProjectModel<CWProjectAdventCalendar> {
    public ProjectModelAdventCalendar(Context context, CWProjectAdventCalendar project, DataSourcePool dataSourcePool, GroupId currentGrpId) {
        // A null group id falls back to GroupId.Cover, so a caller that passes null opens the
        // editor on the cover.
        super(context, project, dataSourcePool, currentGrpId != null ? currentGrpId : GroupId.Cover);
    }

    @Override
    public void internalPersistData(Context ctx) {
        // The live document is cast to the advent calendar type, so a document of another type
        // fails here with a ClassCastException before anything is stored.
        ProjectDocumentAdventCalendar copy = ProjectDocumentAdventCalendar.createCopy(
                (ProjectDocumentAdventCalendar) getDocument());
        CWProjectAdventCalendar proj = getProject();
        // The copy is set as the model before the preview and the save, so both of them see the
        // current edits.
        proj.setModel(copy);
        AbsApplicationCewe.setWorkingProject(ctx, getProject());
        UtilProjectAdventCalenderKt.savePreview(proj, ctx);
        getProject().save(CWProject.SafeKind.User);
    }

    @Override
    public List<Pair<EditorFeatureScopes, Class<? extends IEditorFeature>>> getFeatures() {
        // Both features use the AREA scope, so they apply to a selected area and not to the page
        // as a whole.
        return CollectionsKt.listOf(
                new Pair<EditorFeatureScopes, Class<? extends IEditorFeature>>(EditorFeatureScopes.AREA, EditorFeatureImageRotation.class),
                new Pair<EditorFeatureScopes, Class<? extends IEditorFeature>>(EditorFeatureScopes.AREA, EditorFeatureMoveAndZoom.class)
        );
    }

    @Override
    public boolean allowNullSelection() {
        return false;
    }

    @Override
    public AreaSVGArtwork getMaskArea() {
        // Returning null means this editor has no mask area.
        return null;
    }

}
