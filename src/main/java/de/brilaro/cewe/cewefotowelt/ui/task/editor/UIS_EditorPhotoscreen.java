/*
 * A photoscreen editor screen built on the generic UIS_Editor. Both constructors let the
 * superclass set up or restore the project, then wrap its data in a PhotoscreenEditor; the engine
 * controller made in createPrjEngineCtrl receives that editor. Navigation is fixed to one page
 * that also serves as the cover, and the padding is 16 dp on every side. Each measure pass picks
 * the product's orientation from the frame's shape. A successful check puts the project into the
 * cart and moves on to the shopping cart.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.editor;

import android.os.Bundle;
import android.view.View;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dnd.DnDContext;
import de.brilaro.android.core.ui.dnd.DnDViewLayer;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.HistoryAction;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.AbsBarController;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewBarTools;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.UIS_Shoppingcart;
import de.brilaro.cewe.applib.core.utils.UtilProject;
import de.brilaro.cewe.cewefotowelt.ActivityCeweFotowelt;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.cwprjenginectrl.PrjEngineCtrlPhotoscreen;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.dndbars.poster.BarControllerPoster;
import de.brilaro.cewe.photoscreen.PhotoscreenEditor;
import de.brilaro.cewe.photoscreen.ProjectDocumentPhotoscreen;
import de.brilaro.cewe.poster.PosterEditor;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;

import java.util.List;

/**
 * Editor for photoscreens (photos on linen). The project has a single page group (PosterEditor.PAGE); its product is chosen before the
 * editor opens and is not changed here.
 */
public class UIS_EditorPhotoscreen extends UIS_Editor<UIController, ActivityCeweFotowelt, ProjectDocumentPhotoscreen, PrjEngineCtrlPhotoscreen> {

    /**
     * Assigned only after super() returns, so any method the superclass calls during construction
     * still sees null here.
     */
    private PhotoscreenEditor mModelEditor;
    /**
     * Kept from createBarController so that undo and redo can reset its layouts.
     */
    private BarControllerPoster mBarController;

    /**
     * The constructor for a screen rebuilt from saved instance state; the superclass restores the
     * project before the editor wraps it.
     */
    public UIS_EditorPhotoscreen(UIController controller, Bundle savedInstanceState) throws SwitchingException, InterruptedException {
        super(controller, savedInstanceState);
        CWMResources res = controller.getCEWE().getModule(CWMResources.class);
        // wrap the project data restored by super() in the product's editor
        mModelEditor = PhotoscreenEditor.edit(res.getFactory(), getProjectData());
    }

    public UIS_EditorPhotoscreen(UIController controller, String deepLink, CWProject project, boolean importCpp, View... views)
            throws SwitchingException {
        super(controller, deepLink, project, importCpp, views);
        CWMResources res = controller.getCEWE().getModule(CWMResources.class);
        mModelEditor = PhotoscreenEditor.edit(res.getFactory(), getProjectData());
    }

    @Override
    protected void onUndoneRedone(HistoryAction lastAction) {
        // After undo or redo, the engine is redrawn and the bar layouts are reset to match the
        // restored project. Both controllers must exist by this point.
        getPrjEngineCtrl().invalidate();
        mBarController.resetLayouts();
    }

    @Override
    protected UIS_Editor.IProjectNavigation getPrjNavigation() {
        // one group, its page, which can be neither moved nor removed
        return new UIS_Editor.IProjectNavigation() {
            @Override
            public int getGroupCount() {
                return 1;
            }

            @Override
            public GroupId getCurrentGrpId() {
                // Always the single page, so the current page never changes.
                return PosterEditor.PAGE;
            }

            @Override
            public GroupId getGroupIdCover() {
                // The one page also serves as the cover.
                return PosterEditor.PAGE;
            }

            @Override
            public String getFormattedPageNumber(int page) {
                // Returns null for every page, since a one-page product has no number to show.
                return null;
            }

            @Override
            public boolean isGroupMovable(GroupId groupId) {
                return false;
            }

            @Override
            public boolean isGroupRemovable(GroupId groupId) {
                return false;
            }

            @Override
            public List<GroupId> getGroupIdsOrdered() {
                // Null until the engine controller exists during setup.
                return null == getPrjEngineCtrl() ? null : getPrjEngineCtrl().getGroupIdsOrdered();
            }

            @Override
            public GroupState getGroupState(GroupId groupId) {
                return getGroupStateForUserAreas(groupId);
            }
        };
    }

    @Override
    protected AbsBarController createBarController(
            String deepLink,
            UIS_Editor task,
            DnDViewLayer vg,
            ViewBarTools barsMan,
            DnDContext dnd) {
        // Stores the controller in the field and returns it, so the superclass and onUndoneRedone
        // work on the same instance.
        return mBarController = new BarControllerPoster(this, vg, barsMan, dnd,
                getProjectData().getEditorSettings());
    }

    @Override
    protected PrjEngineCtrlPhotoscreen createPrjEngineCtrl(UIController controller) {
        return new PrjEngineCtrlPhotoscreen(controller, getImageController(), getProject(), mModelEditor);
    }

    @Override
    protected void onCheckSuccess(CWProject<ProjectDocumentPhotoscreen> project) {
        // the checked project goes to the cart, the user to the shopping cart
        UtilProject.addProjectToCart(getContext(), project);
        // The shopping cart screen is built only when the switch runs, because it is passed as a
        // supplier.
        setGoingForward(() -> new UIS_Shoppingcart<>(getController()));
    }

    @Override
    protected ArticleCategory getPriceListSelectedCategory() {
        // The price list opens on the photoscreen category.
        return ArticleCategory.Photoscreen;
    }

    @Override
    protected float getPaddingLeft(GroupId groupId) {
        // 16 dp on every side
        return UIProperties.dipToPix(16f);
    }

    @Override
    protected float getPaddingTop(GroupId groupId) {
        // Top, right and bottom reuse the left padding, so changing getPaddingLeft changes all
        // four sides.
        return getPaddingLeft(groupId);
    }

    @Override
    protected float getPaddingRight(GroupId groupId) {
        return getPaddingLeft(groupId);
    }

    @Override
    protected float getPaddingBottom(GroupId groupId) {
        return getPaddingLeft(groupId);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int frameWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        int frameHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        // Measure can run before the engine controller exists, so the orientation is set only once
        // the controller does. It is set before super.onMeasure, so this pass lays out with it. A
        // 1080 x 1920 frame gives ROT_PLUS_90, while a 1000 x 1000 frame gives DEFAULT because a
        // square frame is not taller than wide.
        if (null != getPrjEngineCtrl()) {
            // a frame taller than wide shows the product turned by +90 degrees
            getPrjEngineCtrl().setProjectOrientation(
                    frameHeight > frameWidth ? UtilWDYPPM.Orientation.ROT_PLUS_90 : UtilWDYPPM.Orientation.DEFAULT);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
