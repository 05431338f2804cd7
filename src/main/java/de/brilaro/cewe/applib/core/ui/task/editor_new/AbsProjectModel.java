/*
 * Holds the editing state for one project document: the document being edited, the page or group
 * currently shown, and the data source pool and minimum-DPI check used for images. Paging works in
 * two modes. When the document is a ProductPreview, nextPage and previousPage move an index into
 * its preview elements; otherwise they step mGroup through the document's group list.
 * getUserAreaImage picks the editable image areas of mGroup, and getDefaultArea builds on it.
 * Subclasses supply the mask area and internalPersistData, which persistData runs behind a waiting
 * dialog, and may override the feature list, default plane and the two boolean flags.
 */
package de.brilaro.cewe.applib.core.ui.task.editor_new;

import android.content.Context;
import android.widget.Toast;

import androidx.core.util.Pair;

import com.brilaro.wdg.UtilBitmap;

import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.editor_new.features.EditorFeatureChangePages;
import de.brilaro.cewe.applib.core.ui.task.editor_new.features.EditorFeatureImageRotation;
import de.brilaro.cewe.applib.core.ui.task.editor_new.features.EditorFeatureMoveAndZoom;
import de.brilaro.cewe.applib.core.ui.task.editor_new.features.EditorFeatureScopes;
import de.brilaro.cewe.applib.core.ui.task.editor_new.features.IEditorFeature;
import de.brilaro.cewe.applib.core.ui.task.prjcheck.collector.ProjectCheckPPM;
import de.brilaro.cewe.project.CWProjectPPM;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaSVGArtwork;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.previews.PreviewElement;
import de.brilaro.cewe.wdyppm.v1.previews.ProductPreview;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;

import std.datasource.DataSourcePool;
import std.datasource.VFS;

public abstract class AbsProjectModel<T extends CWProjectPPM<? extends ProjectDocument>> {
    /**
     * Supplies the per-area minimum DPI used by isUserImageResolutionTooLow; the cast requires
     * ProjectSpecifics to return a ProjectCheckPPM for this project.
     */
    private final ProjectCheckPPM mProjectCheck;
    private final T mProject;
    /**
     * Document that all editing and paging reads, obtained through createCopy in the constructor;
     * getUserAreaImage also uses it as its lock.
     */
    private final ProjectDocument mDocument;
    private final DataSourcePool mDsp;
    /**
     * Defines the currently edited page
     * <p>
     * NOTE: This is only used when the document is a ProductPreview, see getCurrentPage for details
     */
    private int mCurrentPage = 0;
    /**
     * In some cases only one Group and thereby only one page is edited.
     * In this case paging has to only affect one group.
     */
    private Group mGroup;

    /**
     * groupId selects mGroup and, for a ProductPreview, the first preview element whose group is
     * that same GroupId instance (compared with ==); if none matches, paging starts at element 0.
     * The passed pool is changed in place: its cache is set to the VFS cache.
     */
    public AbsProjectModel(Context ctx, T project, DataSourcePool dsp, GroupId groupId) {
        mProjectCheck = (ProjectCheckPPM) ProjectSpecifics.getProjectCheck(ctx, project);
        mProject = project;
        ProjectDocument orgDocument = project.getModel().get();
        Class<? extends ProjectDocument> docClass = orgDocument.getClass();

        try {
            // createCopy is looked up as a public method whose parameter is the document's own
            // runtime class, and is called with the original document. Passing docClass as the
            // receiver works only for a static method. Any reflection failure, including an
            // exception thrown inside createCopy, becomes a RuntimeException naming the class.
            Method createCopy = docClass.getMethod("createCopy", docClass);
            mDocument = (ProjectDocument) createCopy.invoke(docClass, orgDocument);
        } catch (Exception e) {
            throw new RuntimeException("Didn't find createCopy-Method in subclass of ProjectDocument: " + docClass.getName(), e);
        }
        mGroup = mDocument.getGroup(groupId);

        if (mDocument instanceof ProductPreview) {
            List<PreviewElement> previewElements = ((ProductPreview) mDocument).getProductPreviewElements();
            for (PreviewElement previewElement : previewElements) {
                if (previewElement.getGroup() == groupId) {
                    mCurrentPage = previewElements.indexOf(previewElement);
                    break;
                }
            }
        }

        mDsp = dsp;
        mDsp.setCache(VFS.getCache());
    }

    /**
     * Checks whether the image is too low res at the current zoom state
     *
     * @param image AreaImage of a single Area whose zoom resoultion should be checked
     * @return true if the pixel resolution is too low; false otherwise
     */
    public boolean isUserImageResolutionTooLow(AreaImage image) throws Exception {
        // The nominal DPI divided by the zoom factor gives the effective DPI. Example: 300 DPI at
        // zoom 2 gives 150. That is too low if the area's minimum is 200, but it passes at a
        // minimum of 150, since the test is strictly less-than.
        float zoom = UtilBitmap.getDigitalZoomFactor(mDsp, image.getId());
        if (image.getDPI() / zoom < mProjectCheck.getMinDpi(image.getArea())) {
            return true;
        }

        return false;
    }

    /**
     * In preview mode the first page is index 0; otherwise it is the first entry of the group
     * list, compared by reference.
     */
    public boolean isFirstPage() {
        if (mDocument instanceof ProductPreview) {
            return mCurrentPage == 0;
        }

        return isFirstGroup();
    }

    public boolean isLastPage() {
        if (mDocument instanceof ProductPreview) {

            return ((ProductPreview) mDocument).getProductPreviewElements().size() - 1 == mCurrentPage;
        }

        return isLastGroup();
    }

    /**
     * Does nothing on the last page. In preview mode only mCurrentPage moves, and mGroup keeps the
     * group set in the constructor or by setGroup.
     */
    public void nextPage() {
        if (isLastPage()) {
            return;
        }

        if (mDocument instanceof ProductPreview) {
            mCurrentPage++;
        } else {
            nextGroup();
        }
    }

    public void previousPage() {
        if (isFirstPage()) {
            return;
        }

        if (mDocument instanceof ProductPreview) {
            mCurrentPage--;
        } else {
            prevGroup();
        }
    }

    public PreviewElement getCurrentPage() {
        // PreviewElements ist hier totaler Murks, weil es ja immer nur eine Seite aktuell geben kann
        if (mDocument instanceof ProductPreview) {
            List<PreviewElement> previewElements = ((ProductPreview) mDocument).getProductPreviewElements();
            // Rejects an index outside 0..size-1. For example, with three elements an index of 3
            // fails because 3 < 3 + 1.
            if (previewElements.size() < mCurrentPage + 1 || mCurrentPage < 0) {
                throw new RuntimeException("Paging looks off to me");
            }

            return previewElements.get(mCurrentPage);
        }
        // Outside preview mode, each call builds a new PreviewElement from mGroup's id and
        // getDefaultPlane.
        return new PreviewElement(mGroup.getId(), getDefaultPlane());
    }

    public void nextGroup() {
        if (isLastGroup()) {
            return;
        }

        // The position is found with indexOf (equals), while isLastGroup compares by reference.
        // With groups [A, B, C] and mGroup B, this moves to C.
        mGroup = mDocument.getGroups().get(mDocument.getGroups().indexOf(mGroup) + 1);
    }

    public void prevGroup() {
        if (isFirstGroup()) {
            return;
        }

        mGroup = mDocument.getGroups().get(mDocument.getGroups().indexOf(mGroup) - 1);
    }

    public boolean isFirstGroup() {
        // Throws if the document has no groups, since get(0) fails on an empty list.
        return mGroup == mDocument.getGroups().get(0);
    }

    public boolean isLastGroup() {
        return mGroup == mDocument.getGroups().get(mDocument.getGroups().size() - 1);
    }

    public Group getGroup() {
        return mGroup;
    }

    public void setGroup(Group group) {
        mGroup = group;
    }

    public DataSourcePool getDsp() {
        return mDsp;
    }

    public abstract AreaSVGArtwork getMaskArea();

    public ProjectDocument getDocument() {
        return mDocument;
    }

    /**
     * Returns the area only when exactly one user image area exists. Two or more give null, and
     * none makes getUserAreaImage throw instead of returning null.
     */
    public Area getDefaultArea() {
        List<AreaImage> images = getUserAreaImage();
        if (images.size() == 1) {
            return images.get(0).getArea();
        }

        return null;
    }

    protected List<AreaImage> getUserAreaImage() {
        // Locks on the working document, so this read does not overlap other code synchronized on
        // the same document.
        synchronized (mDocument) {
            List<AreaImage> images = new ArrayList<>();

            List<Area> previewElements = mDocument.getGroup(mGroup.getId()).getSortedAreas();
            for (Area area : previewElements) {
                if (area.hasAbstraction(AreaImage.class)) {
                    // Only areas that carry an AreaImage and have no marker in the
                    // alternative-production-content namespace count as user images.
                    if (area.getMarkers().get(Markers.Namespace.AREA_ALTERNATIVE_PRODUCTION_CONTENT).getSize() == 0) {
                        images.add(area.getAbstraction(AreaImage.class));
                    }
                }
            }

            if (images.isEmpty()) {
                // An empty result raises an error instead of returning an empty list, so any list
                // returned holds at least one image.
                throw new RuntimeException("No fitting image area in " + mGroup.getId());
            }

            return images;
        }
    }

    /**
     * Default features: page changing at page scope, plus rotation and move-and-zoom at area
     * scope.
     */
    public List<Pair<EditorFeatureScopes, Class<? extends IEditorFeature>>> getFeatures() {
        return CollectionsKt.listOf(new Pair<>(EditorFeatureScopes.PAGE, EditorFeatureChangePages.class),
            new Pair<>(EditorFeatureScopes.AREA, EditorFeatureImageRotation.class),
            new Pair<>(EditorFeatureScopes.AREA, EditorFeatureMoveAndZoom.class));
    }

    /**
     * Transforms the changes that has been made during editing the product into a state that will be used to write out the
     * project again.
     *
     * @param ctx
     * @param onFinish
     */
    public void persistData(Context ctx, Runnable onFinish) {
        // The runnable runs internalPersistData and then onFinish. If saving is interrupted, a
        // toast is shown and onFinish is not called; other exceptions are not caught here.
        WaitingDialog.forRunnable(ctx, false, null, () -> {
            try {
                internalPersistData(ctx);
                onFinish.run();
            } catch (InterruptedException e) {
                //TODO not so good :P
                Toast.makeText(ctx, "TODO: An error occured while saving the project", Toast.LENGTH_SHORT).show();
            }
        });
    }

    protected abstract void internalPersistData(Context ctx) throws InterruptedException;

    /**
     * Plane for the PreviewElement that getCurrentPage builds outside preview mode.
     */
    protected PlaneType getDefaultPlane() {
        return PlaneType.SinglePageCut;
    }

    public T getProject() {
        return mProject;
    }

    public boolean allowNullSelection() {
        return true;
    }

    public boolean zoomInOnSelectedArea() {
        return true;
    }
}
