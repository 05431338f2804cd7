/*
 * Drives the advent calendar editing screen on top of the generic editor state. Both constructors,
 * the fresh one and the one restored from a Bundle, build an AdventCalendarEditor from the
 * resources module's factory and the project data. createPrjEngineCtrl later passes that editor to
 * the engine controller. Navigation is fixed to a single cover group, and every page side gets the
 * same 16 dp padding. onMeasure sets the project orientation before the base class measures. A
 * successful check adds the project to the cart and moves on to the shopping cart, and release
 * also destroys the stored view configuration.
 */
package de.brilaro.cewe.applib.calendar.ui.task.editor;

import android.os.Bundle;
import android.view.View;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dnd.DnDContext;
import de.brilaro.android.core.ui.dnd.DnDViewLayer;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.adventcalendar.AdventCalendarEditor;
import de.brilaro.cewe.adventcalendar.ProjectDocumentAdventCalendar;
import de.brilaro.cewe.applib.calendar.ui.task.editor.cwprjenginectrl.PrjEngineCtrlAdventCalendar;
import de.brilaro.cewe.applib.calendar.ui.task.editor.dndbars.BarControllerAdventCalendar;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.configuration.ViewConfiguration;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.AbsBarController;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewBarTools;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.UIS_Shoppingcart;
import de.brilaro.cewe.applib.core.utils.UtilProject;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;

import java.util.List;

public class UIS_EditorAdventCalendar<Activity extends WDYActivity> extends UIS_Editor<UIController<?>, Activity, ProjectDocumentAdventCalendar, PrjEngineCtrlAdventCalendar> {
    /**
     * Created in both constructors from the resources factory and handed to the engine controller
     * in createPrjEngineCtrl.
     */
    private AdventCalendarEditor mModelEditor;
    private BarControllerAdventCalendar mBarController;
    /**
     * Kept from addSpecificsToConfigView only so that release can destroy it. It stays null if the
     * base class never calls that hook.
     */
    private ViewConfiguration viewConfiguration;

    public UIS_EditorAdventCalendar(UIController _controller, String _description, CWProject _project, boolean _reuseCachedEngineCtrl, View... _preSwitchViews) throws SwitchingException {
        super(_controller, _description, _project, _reuseCachedEngineCtrl, _preSwitchViews);

        CWMResources mod = _controller.getCEWE().getModule(CWMResources.class);
        mModelEditor = AdventCalendarEditor.edit(mod.getFactory(), getProjectData());
    }

    public UIS_EditorAdventCalendar(UIController<?> _controller, Bundle _savedInstances) throws SwitchingException, InterruptedException {
        super(_controller, _savedInstances);
        CWMResources mod = _controller.getCEWE().getModule(CWMResources.class);
        mModelEditor = AdventCalendarEditor.edit(mod.getFactory(), getProjectData());
    }

    @Override
    protected boolean showActionbarConfigProduct() {
        return true;
    }


    @Override
    protected void addSpecificsToConfigView(ViewConfiguration _viewConfiguration) {
        this.viewConfiguration=_viewConfiguration;
    }

    @Override
    protected ArticleCategory getPriceListSelectedCategory() {
        return ArticleCategory.AdventCalendar;
    }

    @Override
    protected void onClickActionbarConfigProduct() {
        // Clears the inherited mDialogConfig before the base handler runs, so no dialog from an
        // earlier click is carried over.
        mDialogConfig = null;
        super.onClickActionbarConfigProduct();
    }

    @Override
    protected IProjectNavigation getPrjNavigation() {
        // Describes a project with one group: the cover is both the current group and the cover
        // group, no group can be moved or removed, and page numbers have no formatted text (null).
        return new IProjectNavigation() {
            @Override
            public boolean isGroupRemovable(GroupId _grpId) {
                return false;
            }

            @Override
            public String getFormattedPageNumber(int page) {
                return null;
            }

            @Override
            public int getGroupCount() {
                return 1;
            }

            @Override
            public boolean isGroupMovable(GroupId _grpId) {
                return false;
            }

            @Override
            public GroupId getCurrentGrpId() {
                return GroupId.Cover;
            }

            @Override
            public GroupId getGroupIdCover() {
                return GroupId.Cover;
            }

            @Override
            public List<GroupId> getGroupIdsOrdered() {
                // The engine controller may not exist yet, for example before it is created, and
                // then the ordered ids are null instead of a failed call.
                if (getPrjEngineCtrl() == null) {
                    return null;
                }
                return getPrjEngineCtrl().getGroupIdsOrdered();
            }

            @Override
            public GroupState getGroupState(GroupId _grpId) {
                // Group state comes from the base class's user-area check for the given group.
                return getGroupStateForUserAreas(_grpId);
            }
        };
    }

    @Override
    protected AbsBarController createBarController(String _assertedTaskId, UIS_Editor _assertedUIStateEditor, DnDViewLayer _dndViewLayer, ViewBarTools _barViews, DnDContext _DnDContext) {
        // The controller is also kept in mBarController, and it gets the editor settings of the
        // current project data.
        mBarController = new BarControllerAdventCalendar(this, _dndViewLayer, _barViews, _DnDContext, getProjectData().getEditorSettings());
        return mBarController;
    }

    @Override
    protected PrjEngineCtrlAdventCalendar createPrjEngineCtrl(UIController _controller) {
        return new PrjEngineCtrlAdventCalendar(_controller, getImageController(), getProject(), mModelEditor);
    }

    @Override
    protected void onCheckSuccess(CWProject<ProjectDocumentAdventCalendar> _project) {
        UtilProject.addProjectToCart(getContext(), _project);
        // A supplier is passed, so the shopping cart state is only built when the forward switch
        // actually takes place.
        setGoingForward(() -> new UIS_Shoppingcart<>(getController()));
    }

    @Override
    protected float getPaddingLeft(GroupId _grpId) {
        // 16 dp is converted to pixels for the screen density. The other three sides call this
        // method, so changing it changes all four paddings.
        return UIProperties.dipToPix(16.0F);
    }

    @Override
    protected float getPaddingTop(GroupId _grpId) {
        return getPaddingLeft(_grpId);
    }

    @Override
    protected float getPaddingRight(GroupId _grpId) {
        return getPaddingLeft(_grpId);
    }

    @Override
    protected float getPaddingBottom(GroupId _grpId) {
        return getPaddingLeft(_grpId);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        // The orientation is set before super.onMeasure so the base measuring uses it. For
        // example, a 1080 x 1920 spec gives height > width and ROT_PLUS_90, while a square or
        // landscape spec gives DEFAULT. The call is skipped while no engine controller exists.
        if (getPrjEngineCtrl() != null) {
            getPrjEngineCtrl().setProjectOrientation(height > width ? UtilWDYPPM.Orientation.ROT_PLUS_90 : UtilWDYPPM.Orientation.DEFAULT);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void release() {
        // The base release runs first, and the view configuration is destroyed only if
        // addSpecificsToConfigView stored one.
        super.release();
        if (viewConfiguration!=null) {
            viewConfiguration.destroy();
        }
    }
}
