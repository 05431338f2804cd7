/*
 * Editor model for event box projects on the shared AbsProjectModel. It starts on the page group
 * given by the caller, or the outer cover when none is given. It keeps an EventBoxEditor over the
 * document for mask lookups. On persisting, it saves through EventBoxProject.
 */
package de.brilaro.applib.eventbox.editor;

import android.content.Context;

import androidx.core.util.Pair;

import de.brilaro.cewe.applib.core.ui.task.editor_new.AbsProjectModel;
import de.brilaro.cewe.applib.core.ui.task.editor_new.features.EditorFeatureChangePages;
import de.brilaro.cewe.applib.core.ui.task.editor_new.features.EditorFeatureImageRotation;
import de.brilaro.cewe.applib.core.ui.task.editor_new.features.EditorFeatureMoveAndZoom;
import de.brilaro.cewe.applib.core.ui.task.editor_new.features.EditorFeatureOverlayToggle;
import de.brilaro.cewe.applib.core.ui.task.editor_new.features.EditorFeatureScopes;
import de.brilaro.cewe.applib.core.ui.task.editor_new.features.IEditorFeature;
import de.brilaro.cewe.event_box.CWProjectEventBox;
import de.brilaro.cewe.event_box.EventBoxEditor;
import de.brilaro.cewe.event_box.ProjectDocumentEventBox;
import de.brilaro.cewe.wdyppm.v1.AreaSVGArtwork;
import de.brilaro.cewe.wdyppm.v1.GroupId;

import java.util.List;

import kotlin.collections.CollectionsKt;

import std.datasource.DataSourcePool;

public class ProjectModelEventBox extends AbsProjectModel<CWProjectEventBox> {

    /**
     * Built once from the document present at construction; getMaskArea always goes through it.
     */
    private EventBoxEditor mEditor;

    public ProjectModelEventBox(Context context, CWProjectEventBox project, DataSourcePool dsp, GroupId firstPageGroup) {
        super(context, project, dsp, firstPageGroup != null ? firstPageGroup : GroupId.OuterCover);
        mEditor = new EventBoxEditor((ProjectDocumentEventBox) getDocument());
    }

    @Override
    public void internalPersistData(Context context) throws InterruptedException {
        // The result of createCopy, not the live editor document, becomes the project model before
        // saveProject runs.
        ProjectDocumentEventBox copiedDocument = ProjectDocumentEventBox.createCopy((ProjectDocumentEventBox) getDocument());


        getProject().setModel(copiedDocument);
        EventBoxProject.saveProject(context, getProject());

    }

    @Override
    public AreaSVGArtwork getMaskArea() {
        // Returns the mask of whichever group the current page shows, so it changes as pages
        // change.
        return mEditor.getMaskArea(getCurrentPage().getGroup());
    }


    @Override
    public List<Pair<EditorFeatureScopes, Class<? extends IEditorFeature>>> getFeatures() {
        // Page switching and overlay toggling act globally, while rotation and move-and-zoom act
        // on the selected area.
        return CollectionsKt.listOf(new Pair<EditorFeatureScopes, Class<? extends IEditorFeature>>(EditorFeatureScopes.GLOBAL, EditorFeatureChangePages.class),
                new Pair<EditorFeatureScopes, Class<? extends IEditorFeature>>(EditorFeatureScopes.AREA, EditorFeatureImageRotation.class),
                new Pair<EditorFeatureScopes, Class<? extends IEditorFeature>>(EditorFeatureScopes.AREA, EditorFeatureMoveAndZoom.class),
                new Pair<EditorFeatureScopes, Class<? extends IEditorFeature>>(EditorFeatureScopes.GLOBAL, EditorFeatureOverlayToggle.class)
        );
    }

    /**
     * A selection is always required in this editor, and selecting an area does not zoom onto it.
     */
    @Override
    public boolean allowNullSelection() {
        return false;
    }

    @Override
    public boolean zoomInOnSelectedArea() {
        return false;
    }


}
