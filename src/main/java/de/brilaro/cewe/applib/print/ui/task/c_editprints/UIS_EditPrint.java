/*
 * Edits the prints of a print project. The state is built either directly from a project, start
 * position, print types and previews, or from a saved bundle; in the second case the project is
 * loaded behind a waiting dialog and setup runs later on the main thread. setup stores the project
 * and types, configures the action bar and builds ViewEditPrint over a merged data-source pool.
 * Deleting a print pushes a history version, then either returns to the print list when none
 * remain or offers undo in a snackbar. Leaving the state autosaves on a forked thread before the
 * switch continues, unless mNeedsSave was cleared.
 */
package de.brilaro.cewe.applib.print.ui.task.c_editprints;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.android.core.ui.lifecycle.StandardActionbarConfigurator;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.android.core.utils.UtilBundle;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.previews.ImagePreviews;
import de.brilaro.cewe.applib.print.R;
import de.brilaro.cewe.applib.print.model.PrintType;
import de.brilaro.cewe.prints.CWProjectAbstractPrints;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.history.HistoryDescriptor;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;
import de.brilaro.xml.serializer.reflection.TextList;

import java.util.List;

import std.Collections;
import std.datasource.DataSourcePool;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Path;

public class UIS_EditPrint<UICtrl extends UIController<?>, Activity extends WDYActivity> extends AbsUIS<UICtrl, Activity> {

    /**
     * Set only by setup, so it stays null while the restoring constructor is still loading;
     * onSaveInstanceState and releasePriorStateChange both check for that.
     */
    private CWProjectAbstractPrints mProject;
    private List<PrintType> mPrintTypes;
    private DataSourcePool mDsp;
    private ViewEditPrint mViewEditPrint;

    /**
     * Cleared by deleteItem and by the up action, which makes releasePriorStateChange skip the
     * autosave.
     */
    private boolean mNeedsSave = true;
    private ImagePreviews mImagePreviews;
    /**
     * Kept so that a save requested before setup has run returns the same bundle unchanged.
     */
    private Bundle mRestoringInstanceState;


    @Override
    public Bundle onSaveInstanceState() {
        // While the restoring constructor is still loading, the bundle it restores from is kept.
        if (mProject == null && mRestoringInstanceState != null) {
            return mRestoringInstanceState;
        }
        Bundle b = super.onSaveInstanceState();
        State state = new State();
        // If there is no view yet, the saved position keeps its default of 0.
        if (mViewEditPrint != null) {
            state.position = mViewEditPrint.getPosition();
        }
        // Only article ids are stored; the restoring constructor turns them back into PrintType
        // objects through PrintType.fromArticleId.
        state.printTypes = Collections.map(mPrintTypes, PrintType::getArticleId);
        state.projectId = mProject.getId();
        UtilBundle.marshallInto(b, "state", state);
        return b;
    }

    public UIS_EditPrint(UICtrl c, CWProjectAbstractPrints project, int position, List<PrintType> printTypes, ImagePreviews imagePreviews) throws SwitchingException {
        super(c, UIS_EditPrint.class.getName());
        // setup runs synchronously here, so the view and mProject exist as soon as this
        // constructor returns.
        setup(project, position, printTypes, imagePreviews);
    }

    public UIS_EditPrint(UICtrl c, Bundle savedInstanceState) throws SwitchingException {
        super(c, UIS_EditPrint.class.getName());
        mRestoringInstanceState = savedInstanceState;

        // loads the project in the background, then builds the view on the main thread
        WaitingDialog.forRunnable(getContext(), false, null, () -> {
            try {
                State state = UtilBundle.unmarshallFrom(savedInstanceState, "state", State.class);
                CWProjectAbstractPrints project = (CWProjectAbstractPrints) AbsApplicationCewe.getOrLoadWorkingProject(getContext(), state.projectId);
                ImagePreviews imagePreviews = ImagePreviews.create(project.getData(), Path.create("previews"));
                // A missing article id is rethrown as unchecked inside this later main-thread
                // task, so the catch below never sees it.
                main.runLater(() -> {
                    List<PrintType> printType = Collections.map(state.printTypes, id -> {
                        try {
                            return PrintType.fromArticleId(getContext(), id, true);
                        } catch (EntityNotFoundException e) {
                            throw new RuntimeException(e);
                        }
                    });
                    setup(project, state.position, printType, imagePreviews);
                });
            } catch (Throwable t) {
                // Failures whose cause chain contains an interrupt are swallowed, which leaves
                // mProject null and no view added; any other failure is rethrown unchecked.
                if (!Interrupt.traceContainsInterrupt(t)) {
                    throw new RuntimeException(t);
                }
            }


        });

    }


    private void setup(CWProjectAbstractPrints project, int position, List<PrintType> printTypes, ImagePreviews imagePreviews) {
        mProject = project;
        mPrintTypes = printTypes;

        // Both arguments are ignored; the overload always uses the print list title.
        setActionbarTitle(null, null);

        setBackgroundColor(mContext.getResources().getColor(R.color.light_background), false);
        // The merged pool gets the VFS cache and is handed to the view as its data source.
        mDsp = DataSourcePool.merge(mProject.getDSPool());
        mDsp.setCache(VFS.getCache());

        mViewEditPrint = new ViewEditPrint(getContext());
        mViewEditPrint.setModel(mDsp, mProject.getPrints(), position, printTypes, imagePreviews);
        addView(mViewEditPrint);
    }

    private void updateView() {
        // Used after a delete or an undo so that the view shows the current prints list, and the
        // options menu is rebuilt.
        mViewEditPrint.updateModelPrints(mProject.getPrints());
        ((UIController) mController).getActivity().invalidateOptionsMenu();
    }

    @Override
    protected boolean releasePriorStateChange(Runnable runnable) {
        // The save runs off the main thread; the pending switch continues only when runnable is
        // posted back to the main thread after it.
        Forked.fork(() -> {
            if (mProject != null && mNeedsSave) {
                mProject.save(CWProject.SafeKind.Auto).logErr();
            }
            main.run(runnable);
        });

        return true;
    }

    @Override
    public boolean dispatchBackButtonClick() {
        goBackToPriorUIState();
        return true;
    }

    public void backOnUndo() {
        goBackToPriorUIState();
    }

    private void deleteItem(int position) {
        // A negative position means the view has no current item, so nothing is removed and no
        // history version is pushed.
        if (position < 0) {
            return;
        }

        mNeedsSave = false;
        getProject().getPrints().remove(position);
        dispatchUndoSnapshot(mContext.getString(R.string.ph_removed_photo));
    }

    private void dispatchUndoSnapshot(String snackBarText) {
        // The model is pushed after the removal, labelled with the snackbar text.
        mProject.getHistoryProvider(mProject).pushVersion(mProject.getModel().get(), snackBarText);
        // For example, deleting the only print leaves an empty list, so the state switches
        // backward to the print list and passes the text along instead of showing a snackbar here.
        if (mProject.getPrints().isEmpty()) {
            ProjectSpecifics
                    .switchToUISPrintList(UIStates.UIDirection.Backward,
                            (UIController) mController, "went back with snackBarText: " + snackBarText, mProject,
                            false, true, snackBarText);
        } else {
            Snackbar snackbar = Snackbar.make(mViewEditPrint, snackBarText, Snackbar.LENGTH_LONG).setAction(((UIController) mController)
                            .getResources()
                            .getString(R.string.actionbar_undo),
                    v -> {
                        HistoryDescriptor historyDescriptor = mProject.getHistoryProvider(mProject).undo();
                        // undo returns null when there is nothing to undo; in that case the
                        // project and the view are left as they are.
                        if (historyDescriptor != null) {
                            mProject.restoreFromHistory(historyDescriptor);
                            updateView();
                        }
                    });
            snackbar.show();

            // The view is refreshed at once, so the removed print disappears while the snackbar is
            // still visible.
            updateView();
        }
    }

    private void setActionbarTitle(Integer idImageList, String selectedFolder) {
        setActionbarTitle(mContext.getString(R.string.uis_printlist_title));
    }


    private void setActionbarTitle(String selectedFolder) {
        // The up action clears mNeedsSave first, so leaving this way skips the autosave.
        getActionbarConfigurator().setHierarchyUpAction(selectedFolder, menuItem -> {
            mNeedsSave = false;
            goBackUpAction();
        }).showNext(new StandardActionbarConfigurator.OnMenuItemClicked() {
            @Override
            public void onMenuItemClicked(MenuItem menuItem) {

            }
        }).setActionbarMenu(R.menu.menu_action_delete).addAction(R.id.action_delete, menuItem -> {
            // The delete action is ignored when the view reports no valid position.
            if (mViewEditPrint.getPosition() >= 0) {
                deleteItem(mViewEditPrint.getPosition());
            }
        }).apply();


    }

    public CWProjectAbstractPrints getProject() {
        return mProject;
    }


    /**
     * Serialized into the bundle under the key "state": projectId and position as attributes, and
     * each print type article id as a print_type entry.
     */
    @Root(name = "state")
    public static class State {
        @Attribute
        String projectId;

        @Attribute
        int position;

        @TextList(entry = "print_type")
        List<Integer> printTypes;
    }

}
