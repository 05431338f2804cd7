/*
 * Shows the advent calendar overview step: it loads or creates a calendar project in the
 * background, renders its cover into a preview, and lets the user open the editor or add the
 * project to the cart. The constructor inflates the layout first and then calls restoreInternal,
 * which fills mProject and mProjectId off the main thread before the content view is switched in.
 * State travels in a Bundle built by one of the createBundle factories or by onSaveInstanceState.
 * A bundle with a project id reloads that project; otherwise the image and design ids drive
 * creation of a new one.
 */
package de.brilaro.cewe.applib.calendar.ui.task.assistent;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.sourcemanager.SourceManager;
import de.brilaro.cewe.adventcalendar.CWProjectAdventCalendar;
import de.brilaro.cewe.applib.calendar.R;
import de.brilaro.cewe.applib.calendar.ui.task.editor.UtilProjectAdventCalenderKt;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.model.UtilProductInfo;
import de.brilaro.cewe.applib.core.ui.task.AbsUISForCustomerJourney;
import de.brilaro.cewe.applib.core.ui.task.editor_new.ActivityEditor;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.UIS_Shoppingcart;
import de.brilaro.cewe.applib.core.ui.views.editor.FadeoutButtonEditOverview;
import de.brilaro.cewe.applib.core.utils.UtilProject;
import de.brilaro.cewe.applib.core.utils.ViewThreads;
import de.brilaro.cewe.grendelppm.TextureViewWidget;
import de.brilaro.cewe.grendelppm.context.decoder.ImageInputDecoder;
import de.brilaro.cewe.grendelppm.context.style.RenderMode;
import de.brilaro.cewe.grendelppm.widget.WidgetGroup;
import de.brilaro.cewe.grendelppm.widget.WidgetProject;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.projectmanager.meta.DTProjectStatus;
import de.brilaro.wdg.android.AndroidGraphics;

import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.Id;

public class UIS_OverviewAdventCalendar extends AbsUISForCustomerJourney {

    private static final String _KEY_SUPER_STATE = "superstate";
    private static final String _KEY_IMAGE_ID = "imageid";
    private static final String _KEY_DESIGN_ID = "design";
    private static final String _KEY_PROJECT_ID = "project";

    /**
     * Image and design picked on an earlier screen; they are read only when a new project has to
     * be created.
     */
    private Id mImageId;
    private String mDesignId;
    private String mProjectId;
    private View mContent;
    private CWProjectAdventCalendar mProject;
    private TextureViewWidget mTexturePreview;

    public UIS_OverviewAdventCalendar(UIController controller, Bundle savedState) throws SwitchingException {
        // The base class gets its own nested bundle under _KEY_SUPER_STATE, so both factories and
        // onSaveInstanceState must store it there.
        super(controller, savedState.getBundle(_KEY_SUPER_STATE));
        init();
        // Runs after init because the background task shows mContent and renders into
        // mTexturePreview, both of which init creates.
        restoreInternal(savedState, controller.isGoingForward());
    }

    private void init() {
        mContent = LayoutInflater.from(getContext()).inflate(R.layout.simple_overview, mFrame, false);

        mTexturePreview = (TextureViewWidget) mContent.findViewById(R.id.o_preview_render_view);
        // While a new project is still being created mProjectId is null, so taps on the preview do
        // nothing until an id exists.
        mTexturePreview.setOnClickListener((v) -> {
            if (mProjectId != null) {
                ActivityEditor.Companion.startActivity(getContext(), mProjectId, null, null);
            }
        });

        getActionbarConfigurator()
                .setHierarchyUpAction(menuItem -> dispatchBackButtonClick())
                .setTitle(R.string.adventcalendar_overview_title)
                .apply();
    }

    private void restoreInternal(Bundle savedState, boolean goingForward) {
        mImageId = (Id) savedState.getSerializable(_KEY_IMAGE_ID);
        mDesignId = savedState.getString(_KEY_DESIGN_ID);
        mProjectId = savedState.getString(_KEY_PROJECT_ID);
        ViewThreads threads = new ViewThreads(mFrame);
        threads.switchThreadIgnoreInterrupt(() -> {
            try {
                // A project id means an existing project to reload; without one a fresh project is
                // created and initialised from the article, design and image ids.
                if (mProjectId != null) {
                    mProject = AbsApplicationCewe.getWorkspace(getContext())
                            .load(CWProjectAdventCalendar.class, mProjectId)
                            .get();
                } else {
                    mProject = AbsApplicationCewe.getWorkspace(getContext())
                            .create(CWProjectAdventCalendar.class, UtilProject.getProjectName(getContext()), DTProjectStatus.ProjectStatus.Normal)
                            .get();
                    // Interrupt checks between the slow steps let an abandoned screen stop the
                    // work early instead of finishing the project setup.
                    Interrupt.check();
                    mProject.init(AndroidGraphics.getInstance(), AbsApplicationCewe.getCeweResources(getContext()), AbsApplicationCewe.getInstance(getContext()).getDatasourcePool(), getArticleId(), UtilProject.getProjectName(getContext()), UtilWDYPPM.Orientation.DEFAULT, mDesignId, mImageId);
                    Interrupt.check();
                    // Storing the new id means a later onSaveInstanceState saves only the id, so a
                    // restore reloads this project instead of creating another one.
                    mProjectId = mProject.getId();
                    UtilProjectAdventCalenderKt.savePreview(mProject, getContext());
                }

                AbsApplicationCewe application = AbsApplicationCewe.getInstance(getContext());
                Interrupt.check();
                application.setWorkingProject(mProject);
                mProject.save(CWProject.SafeKind.Auto);

                Interrupt.check();
                showCalendar();
                threads.main(() -> {
                    // -1 is MATCH_PARENT for both width and height; view changes are posted
                    // through threads.main because this code runs on a background thread.
                    mFrame.switchToView(mContent, new FrameLayout.LayoutParams(-1, -1));
                    // The edit button animation plays only when the screen was reached moving
                    // forward, not when returning to it.
                    if (goingForward) {
                        ((FadeoutButtonEditOverview) mContent.findViewById(R.id.edit_button)).startAnimation();
                    }
                });
                UtilProductInfo.setupSimplePriceInfo(getContext(), (int) mProject.getArticleIds().get(0), mBottomBar, PriceListCategories.CALENDAR,
                        ArticleCategory.AdventCalendar);
            } catch (Throwable e) {
                // Interrupt.rethrow sees the throwable first; whatever it lets through is wrapped
                // in a RuntimeException.
                Interrupt.rethrow(e);
                throw new RuntimeException(e);
            }
        });
    }


    @Override
    public void activityOnResume() {
        // Redraws the cover preview when the activity resumes, once the project is ready.
        if (mProject != null && mProjectId != null) {
            showCalendar();
        }
    }


    private void showCalendar() {
        // The decoder merges the global data source pool with the project's own pool, so images
        // used by the cover resolve from either; only the Cover group is rendered, in preview
        // mode.
        mTexturePreview.renderWidget(
                new WidgetProject(new ImageInputDecoder(
                        DataSourcePool.merge(SourceManager.getDSP()
                                , mProject.getDSPool()),
                        false),
                        RenderMode.getPreview(), new WidgetGroup(mProject.getModel().get().getGroup(
                        GroupId.Cover))));
    }


    @Override
    public void onClickNext() {
        // The project goes into the cart before navigation, so the shopping cart screen already
        // contains it.
        UtilProject.addProjectToCart(getContext(), mProject);
        setGoingForward(() -> new UIS_Shoppingcart<>(getController()));
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle b = new Bundle();
        b.putBundle(_KEY_SUPER_STATE, super.onSaveInstanceState());
        // Once a project exists only its id is saved; the image and design ids matter only until
        // the project has been created.
        if (mProjectId != null) {
            b.putString(_KEY_PROJECT_ID, mProjectId);
        } else {
            b.putSerializable(_KEY_IMAGE_ID, mImageId);
            b.putString(_KEY_DESIGN_ID, mDesignId);
        }
        return b;
    }

    /**
     * Bundle for creating a new project from an article id, a picked image and a design id.
     */
    public static Bundle createBundle(int articleid, Id image, String design) {
        Bundle b = new Bundle();
        b.putBundle(_KEY_SUPER_STATE, AbsUISForCustomerJourney.createBundle(articleid, R.drawable.ico_common_cart_add));
        b.putSerializable(_KEY_IMAGE_ID, image);
        b.putString(_KEY_DESIGN_ID, design);
        return b;
    }

    /**
     * Bundle for reopening an existing project; the base bundle gets article id 0, and the real
     * article ids come from the loaded project.
     */
    public static Bundle createBundle(String projectId) {
        Bundle b = new Bundle();
        b.putBundle(_KEY_SUPER_STATE, AbsUISForCustomerJourney.createBundle(0, R.drawable.ico_common_cart_add));
        b.putString(_KEY_PROJECT_ID, projectId);
        return b;
    }
}
