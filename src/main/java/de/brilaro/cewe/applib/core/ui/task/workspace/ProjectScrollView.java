/*
 * Shows the workspace's projects as a vertical scrolling list and handles taps and long presses on
 * them. A tap outside multi-selection opens a fullscreen details dialog, and which details view it
 * uses depends on the project's health status and on the last failure recorded by the project
 * service. A long press switches the list into multi-selection when the workspace reports action
 * mode active. Multi-selection counts the selected local and remote project views and sets up an
 * action bar with delete, upload and download actions. Each action maps the selected entries to
 * project ids and runs its work behind a confirmation dialog with progress, while clearSelection
 * tears down the action mode and the selection state.
 */
package de.brilaro.cewe.applib.core.ui.task.workspace;

import android.view.MotionEvent;
import android.view.View;

import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.android.core.ui.dialogs.androidstandard.progress.ViewProgressTaskList;
import de.brilaro.android.core.ui.dialogs.fullscreendialog.FullscreenDialogBuilder;
import de.brilaro.android.core.ui.mvw.modstate.MCSHMultiSelected;
import de.brilaro.android.core.ui.mvw.widgets.MVW_ScrollListVert;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.service.projects.ServiceProjects;
import de.brilaro.cewe.applib.core.service.projects.UtilServiceProjects;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.dialog.UtilDialog;
import de.brilaro.core.lang.RefObject;
import de.brilaro.projectmanager.meta.DTProjectHealthStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.LoggerFactory;

import std.Optional;
import std.Panic;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.TaskWithProgress;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;

/**
 * Shows scrollable list of projects
 */

public class ProjectScrollView extends MVW_ScrollListVert implements ProjectScrollViewFactory.AbsProjectScrollView {
    /**
     * Source of the context, the action bar configurator and modules such as analytics.
     */
    private final UIController mController;

    /**
     * Owning workspace, asked whether action mode is active and told to restore its action bar
     * when the selection is cleared.
     */
    private final ViewWorkspace mViewWorkspace;

    /**
     * Used to look up a project's last failure, to delete projects and to build the details views.
     */
    private final ServiceProjects mServiceProjects;

    /**
     * Picks the details view class in openProjectDetails and is computed by getViewKind.
     */
    private enum ProjectViewKind {
        NORMAL, RETRY, BROKEN
    }

    public ProjectScrollView(UIController uiController, ViewWorkspace viewWorkspace,
                             ServiceProjects serviceProjects) {
        super(uiController.getContext());
        mController = uiController;
        mViewWorkspace = viewWorkspace;
        mServiceProjects = serviceProjects;

        // Asks the modview to keep up to 100 views in its recycler.
        getModview().setNumberOfViewsToKeepInRecycler(100);

        // simple click listener
        setChildrenClickable(true);
        // Taps are ignored while multi-selection is enabled, so a tap never opens details during
        // selection.
        getClickedHandler().registerListner((v, position) -> {
            if (!isChildrenMultiSelectableEnabled()) {
                openProjectDetails(v, position);
            }
        });

        // long press listener
        setChildrenLongPressable(true);
        // Multi-selection starts only if the workspace says action mode is active and selection is
        // not already on, so a second long press during selection does nothing.
        getLongPressedHandler().registerListner((v, position) -> {
            if (mViewWorkspace.isActionModeActive() &&
                    !isChildrenMultiSelectableEnabled()) {
                enterMultiSelection(v);
            }
        });
    }

    /**
     * Ends multi-selection by finishing the action mode, where the destroy listener registered in
     * enterMultiSelection calls clearSelection.
     */
    private void exitMultiSelection() {
        mController.getActionbarConfigurator().finishActionMode();
    }

    private void enterMultiSelection(View startView) {
        // Posted rather than called directly, so the adapter's mode switch runs on a later pass of
        // the view's message queue instead of inside the long-press callback.
        post(() -> getAdapter().setProjectViewModelMode(ViewModel.ViewModelMode.MULTISELECT));
        setChildrenMultiSelectable(true);

        final MCSHMultiSelected multiSelectedHandler = getMultiSelectedHandler();
        // The long-pressed view becomes the first selected item, looked up by its view id.
        multiSelectedHandler.selectByItemId(startView.getId());

        // AtomicIntegers act as mutable holders, because the listener and lambdas below can only
        // capture effectively final locals.
        AtomicInteger localProjectsSelected = new AtomicInteger(0);
        AtomicInteger remoteProjectsSelected = new AtomicInteger(0);

        // The start view is counted only when the cloud source is registered, but later changes
        // are always counted. Example: without that source, a single selected local view gives
        // count 1 and local 0, so upload stays hidden.
        if (SM.get().getSourceBySourceId("SourceCWCloud").isPresent()) {

            if (startView instanceof ViewProjectLocal) {
                localProjectsSelected.incrementAndGet();
            } else if (startView instanceof ViewProjectRemote) {
                remoteProjectsSelected.incrementAndGet();
            }
        }

        // In DESELECT click mode, clicking a selected child is handled by the handler rather than
        // the tap listener.
        multiSelectedHandler.setClickMode(MCSHMultiSelected.ClickMode.DESELECT);
        multiSelectedHandler.registerListner(new MCSHMultiSelected.MCSHSelectedListener() {
            @Override
            public void onSelectionChanged(View view, int position, boolean isSelected) {
                // Selection changes made while the workspace is not in action mode leave the
                // counters and title untouched.
                if (!mViewWorkspace.isActionModeActive()) {
                    return;
                }

                if (view instanceof ViewProjectLocal) {
                    // Counters move by +1 on select and -1 on deselect, so they track how many
                    // selected views are of each kind.
                    localProjectsSelected.addAndGet(isSelected ? 1 : -1);
                } else if (view instanceof ViewProjectRemote) {
                    remoteProjectsSelected.addAndGet(isSelected ? 1 : -1);
                }

                // Deselecting the last item leaves multi-selection entirely, and otherwise the
                // title is refreshed with the plural count, for example "3 selected" style text
                // for size 3.
                if (multiSelectedHandler.getSelectedItems().isEmpty()) {
                    exitMultiSelection();
                } else {
                    mController.getActionbarConfigurator().setTitleActionMode(
                            getResources().getQuantityString(
                                    R.plurals.pm_msg_selected,
                                    multiSelectedHandler.getSelectedItems().size(),
                                    multiSelectedHandler.getSelectedItems().size())
                    ).apply();
                }
            }

            @Override
            public void onClickedSelected(View view, int position) {
            }
        });

        // Delete is always shown. Upload appears only when every selected item is local, and
        // download only when every selected item is remote. Example: 2 local plus 1 remote gives
        // count 3, local 2 and remote 1, so both are hidden.
        mController.getActionbarConfigurator().setActionMode(R.menu.workspace)
                .setTitleActionMode(getContext().getResources().getQuantityString(
                        R.plurals.pm_msg_selected, multiSelectedHandler.getSelectedItems().size(),
                        multiSelectedHandler.getSelectedItems().size()))
                .addAction(R.id.action_delete, menuItem -> deleteSelectedProjects())
                .addAction(R.id.action_upload, menuItem -> uploadSelectedProjects())
                .addAction(R.id.action_download, menuItem -> downloadSelectedProjects())
                .setListenerOnDestroyActionMode(mode -> clearSelection())
                .setListenerOnCreateActionMode((mode, menu) -> {
                    final int selectedCount = getMultiSelectedHandler().getSelectedItems().size();
                    mode.setTitle(getContext().getResources().getQuantityString(
                            R.plurals.pm_msg_selected, selectedCount, selectedCount));


                    menu.findItem(R.id.action_delete).setVisible(true);
                    menu.findItem(R.id.action_upload).setVisible(
                            selectedCount == localProjectsSelected.get());
                    menu.findItem(R.id.action_download).setVisible(
                            selectedCount == remoteProjectsSelected.get());
                }).apply();
    }

    private void openProjectDetails(View v, int position) {
        // Any earlier selection and action mode are torn down before the dialog opens.
        clearSelection();

        // The DTO is read from the adapter by position before the view type check.
        final DTO dto = getAdapter().getItem(position).getDTO();

        // Rows that are not ViewProject open nothing.
        if (!(v instanceof ViewProject)) {
            return;
        }

        // The dialog is only created after the details view, which must be able to close it, so
        // parentCloseView reads the dialog later through this holder.
        RefObject<Dialog> rDialog = new RefObject<>();
        ViewProjectDetails projectDetailsArea;

        switch (getViewKind(dto)) {
            case NORMAL:
                // Only the normal details view refreshes the list adapter when its data changes.
                projectDetailsArea = new ViewProjectDetails(mController,
                        mServiceProjects,
                        mController.getCEWE().getModule(CWMAnalytics.class).getAnalytics()) {
                    @Override
                    public void parentCloseView() {
                        rDialog.get().dismiss_2();
                    }

                    @Override
                    public void onDataSetChanged() {
                        ProjectScrollView.this.getAdapter().refresh();
                    }
                };
                break;
            case RETRY:
                projectDetailsArea = new ViewProjectDetailsError(mController,
                        mServiceProjects,
                        mController.getCEWE().getModule(CWMAnalytics.class).getAnalytics()) {
                    @Override
                    public void parentCloseView() {
                        rDialog.get().dismiss_2();
                    }
                };
                break;
            case BROKEN:
                projectDetailsArea = new ViewProjectDetailsDamaged(mController,
                        mServiceProjects,
                        mController.getCEWE().getModule(CWMAnalytics.class).getAnalytics()) {
                    @Override
                    public void parentCloseView() {
                        rDialog.get().dismiss_2();
                    }
                };
                break;
            default:
                // Not reachable for the three enum values, since getViewKind returns only those.
                throw new Panic();
        }

        // The project is set before the view is wrapped in the fullscreen dialog.
        projectDetailsArea.setProject(dto);

        String scrollviewTitle = getContext().getResources().getString(R.string.project_details);
        FullscreenDialogBuilder builder = UtilDialog.createFullscreen(getContext(),
                projectDetailsArea, scrollviewTitle);

        builder.setCancelButtonVisible(true);
        builder.setBackButtonListener(dialog -> {
        });
        // Stored before showing, so parentCloseView can dismiss this exact dialog.
        rDialog.set(builder.create());
        rDialog.get().show_2();
    }


    //MultiSelect

    // #############################################################################################
// ##################       Download of mutliple items        ###################################
// #############################################################################################
    private void downloadSelectedProjects() {
        // The selected entries are read when the action is chosen, before the confirmation prompt.
        List<Integer> selectedItems = getMultiSelectedHandler().getSelectedItems();
        final String dlgMsg = getContext().getResources()
                .getString(R.string.download_selected_prompt);
        // "No" only dismisses the prompt. "Yes" dismisses it, clears the selection, and then runs
        // the download behind the mobile data check.
        DialogBuilderFactory.showNoYesDialog(getContext(), null, TextRes.from(dlgMsg), Dialog::dismiss_2, dialog -> {

            dialog.dismiss_2();
            clearSelection();

            UtilServiceProjects.runWithMobileDataCheck(this.getContext(), () -> {

                WaitingDialog.forProgressRunnable(
                        getContext(),
                        false,
                        this.getResources().getString(R.string.ec_upload_prepare),

                        cb -> {
                            // Progress is 0 at start and 0.1 after the ids are mapped, then each
                            // pull callback adds 0.9/size. Example: with size 4, after 2 callbacks
                            // it is 0.1 + 0.9*2/4 = 0.55.
                            cb.notifyProgress(0.0f);
                            // we need to translate the view indices to ids and then the project Ids
                            List<String> projectIds = new ArrayList<>();
                            // Selected entries may be view indices or adapter item ids, and
                            // findProjectIdByAnyId resolves either one.
                            for (Integer id : selectedItems) {
                                projectIds.add(findProjectIdByAnyId(id));
                            }

                            cb.notifyProgress(0.1f);
                            final int size = projectIds.size();
                            final AtomicInteger counter = new AtomicInteger(0);
                            UtilServiceProjects.pull(this.getContext(), projectIds, s -> {
                                cb.notifyProgress(0.1f + 0.9f * counter.incrementAndGet() / size);
                            });
                        }
                );
            });
        });
    }

    /**
     * Same flow and progress arithmetic as downloadSelectedProjects, but pushes the projects
     * instead of pulling them.
     */
    private void uploadSelectedProjects() {
        List<Integer> selectedItems = getMultiSelectedHandler().getSelectedItems();
        final String dlgMsg = getContext().getResources()
                .getString(R.string.upload_selected_prompt);
        DialogBuilderFactory.showNoYesDialog(getContext(), null, TextRes.from(dlgMsg), Dialog::dismiss_2, dialog -> {
            dialog.dismiss_2();
            clearSelection();
            UtilServiceProjects.runWithMobileDataCheck(this.getContext(), () -> {

                WaitingDialog.forProgressRunnable(
                        getContext(),
                        false,
                        this.getResources().getString(R.string.ec_upload_prepare),

                        cb -> {
                            cb.notifyProgress(0.0f);
                            // we need to translate the view indices to ids and then the project Ids
                            List<String> projectIds = new ArrayList<>();
                            for (Integer id : selectedItems) {
                                projectIds.add(findProjectIdByAnyId(id));
                            }

                            cb.notifyProgress(0.1f);
                            final int size = projectIds.size();
                            final AtomicInteger counter = new AtomicInteger(0);
                            UtilServiceProjects.push(projectIds, this.getContext(), s -> {
                                cb.notifyProgress(0.1f + 0.9f * counter.incrementAndGet() / size);
                            });
                        }
                );
            });
        });
    }

    // #############################################################################################
// ##################       Deletion of multiple items        ###################################
// #############################################################################################
    private void deleteSelectedProjects() {

        // With no handler there is nothing to delete, so the error is logged and no prompt is
        // shown.
        if (getMultiSelectedHandler() == null) {
            LoggerFactory.getLogger(this.getClass()).error(
                    "MultiselectHandler is null in Workspace! How can this happen?");
            return;
        }

        List<Integer> selectedItems = getMultiSelectedHandler().getSelectedItems();


        // Plural prompt sized by the number of selected entries.
        final String dlgMsg = getContext().getResources().getQuantityString(
                R.plurals.pm_msg_reallydelete_multi, selectedItems.size(), selectedItems.size());

        DialogBuilderFactory.showNoYesDialog(getContext(), null, TextRes.from(dlgMsg), Dialog::dismiss_2, dialog -> {
            dialog.dismiss_2();

            // Runs in the background and deletes the projects one after another, publishing
            // count/size after each one. Example: 2 of 5 deleted gives 0.4.
            TaskWithProgress task = TaskWithProgress.create(Exec.inBackground(),
                    Float.class, context -> {
                        context.publishProgress(0f);
                        int count = 0;
                        for (Integer id : selectedItems) {
                            final String projectId = findProjectIdByAnyId(id);
                            mServiceProjects.delete(projectId, false);
                            ++count;

                            context.publishProgress(count / (float) selectedItems.size());
                        }

                        return Result.none();
                    });

            // Shown as not cancelable, so the deletion loop runs to the end once it starts.
            Dlg.showTaskWithProgress(getContext(), Optional.none(),
                    ViewProgressTaskList.TaskType.NOT_CANCELABLE, task);
        });
        // Runs right after the prompt is shown, so the selection is cleared whether or not the
        // user confirms.
        clearSelection();

    }

    /**
     * The damaged check comes first, so a damaged project with a recorded failure is shown as
     * BROKEN, not RETRY.
     */
    private ProjectViewKind getViewKind(DTO project) {
        if (project.get(DTProjectHealthStatus.class, null)
                == DTProjectHealthStatus.ProjectHealthStatus.DAMAGED) {
            return ProjectViewKind.BROKEN;
        }

        // Expects every listed project DTO to carry a DTId.
        final Id dtId = project.get(DTId.class).get();

        // Failures are looked up by the primary id derived from the DTId, not by the raw id.
        final String id = WorkspaceProjectId.getPrimaryId(dtId);
        if (mServiceProjects.getLastFailure(id).isPresent()) {
            return ProjectViewKind.RETRY;
        }

        return ProjectViewKind.NORMAL;
    }
    
    /**
     * Takes a negative or an index or a valid id and returns the project id.
     *
     * @return the project id, never null
     * @throws Panic if the item id is invalid and does not have a valid corresponding DTO
     */
    private String findProjectIdByAnyId(long id) {
        // Values in [0, count) are taken as indices first, so an item id that is also a valid
        // index resolves by position. Example: count 10 and id 3 give item 3.
        if (id >= 0 && id < getAdapter().getCount()) {
            int idx = (int) id;
            //it is some sort of index
            if (getAdapter().getItemViewType(idx) == 1) {
                Result<Id, DSErr> dto = getAdapter().getItem(idx).getDTO().get(DTId.class);
                dto.assertOk();

                return dto.get().getSegment(0);
            } else {
                Result<Id, DSErr> dto = getAdapter().getItem(idx).getDTO().get(DTId.class);
                dto.assertOk();

                return dto.get().getLastSegment();
            }
        }

        // check for item ids
        for (int idx = 0; idx < getAdapter().getCount(); idx++) {
            // Fallback for values outside the index range, scanning linearly for a matching
            // adapter item id.
            if (getAdapter().getItemId(idx) == id) {
                // found valid item id
                if (getAdapter().getItemViewType(idx) == 1) {
                    Result<Id, DSErr> dto = getAdapter().getItem(idx).getDTO().get(DTId.class);
                    dto.assertOk();

                    return dto.get().getSegment(0);
                } else {
                    Result<Id, DSErr> dto = getAdapter().getItem(idx).getDTO().get(DTId.class);
                    dto.assertOk();

                    return dto.get().getLastSegment();
                }
            }
        }

        // Reached when the value is neither an index nor any item's id.
        throw new Panic("cannot find id " + id);

    }

    @Override
    public AdapterProjects getAdapter() {
        // Casts the adapter, so the list must be given an AdapterProjects.
        return (AdapterProjects) super.getAdapter();
    }

    @Override
    protected boolean shouldStartDrag(MotionEvent event) {
        // Drag never starts from this list.
        return false;
    }

    @Override
    public void clearSelection() {
        // Both listeners are removed before finishing, so finishing cannot re-enter this method
        // through the destroy listener set in enterMultiSelection.
        mController.getActionbarConfigurator().setListenerOnCreateActionMode(null);
        mController.getActionbarConfigurator().setListenerOnDestroyActionMode(null);
        mController.getActionbarConfigurator().finishActionMode();
        // Resets any view still shown as pressed from the tap or long press.
        if (getPressedView() != null) {
            getPressedView().setPressed(false);
        }
        // The handler can be null here, so it is checked before its states and selection listener
        // are cleared.
        if (getMultiSelectedHandler() != null) {
            getMultiSelectedHandler().clearAllStates();
            getMultiSelectedHandler().clearListener();
        }
        setChildrenMultiSelectable(false);

        // Returns the project rows to normal display after multi-select mode.
        getAdapter().setProjectViewModelMode(ViewModel.ViewModelMode.NORMAL);

        // Restores the workspace's own action bar only if it still reports action mode active.
        if (mViewWorkspace.isActionModeActive()) {
            mViewWorkspace.setupActionBar();
        }
    }
}
