/*
 * Screen state where the user picks photos for a prints project, and where that pick is written
 * into the project as prints. The constructors take a working project or reload one by id;
 * setWorkingProject preselects the files that already have prints and keeps them as the baseline.
 * onNewSelection replaces the selected set on every change and refreshes the bottom bar's count
 * and its add-more hint. Moving forward or back runs updateProject, which in the background either
 * creates and initialises the project, deletes it when empty, or diffs selection against baseline,
 * and only switches state after that completes. The UI thread and that task share mWorkingProject,
 * mSelectedFiles and mFilesAlreadyInWorkingProject.
 */
package de.brilaro.cewe.applib.print.ui.task.a_selectprints;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.lifecycle.AbsUserInterfaceState;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.android.core.utils.UtilBundle;
import de.brilaro.android.filepicker.DTOContainer;
import de.brilaro.android.filepicker.IFilePicker;
import de.brilaro.android.fileselection.IFileSelection;
import de.brilaro.android.sourcemanager.SourceManager;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.Globals;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.dialog.UtilDialog;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.previews.ImagePreviews;
import de.brilaro.cewe.applib.core.ui.views.LoadingFrame;
import de.brilaro.cewe.applib.core.ui.views.filepicker.AllSourcesAdapter;
import de.brilaro.cewe.applib.core.ui.views.filepicker.ViewAllPhotoSources;
import de.brilaro.cewe.applib.core.ui.views.filepicker.ViewNewFileSelection;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.applib.core.ui.views.raisedbuttonbottombar.ViewButtonNavigationBottomBar;
import de.brilaro.cewe.applib.print.R;
import de.brilaro.cewe.applib.print.ui.task.b_listprints.AbsUIS_PrintList;
import de.brilaro.cewe.applib.print.ui.task.c_editprints.all_settings.UIS_SettingsForAllPrints;
import de.brilaro.cewe.prints.CWProjectAbstractPrints;
import de.brilaro.cewe.prints.PrintsEditor;
import de.brilaro.cewe.prints.model.LastUsedSettings;
import de.brilaro.cewe.prints.model.PrintAspectRatio;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWProjectIndex;
import de.brilaro.cewe.xtci.model.StoreLocation;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.projectmanager.meta.DTProjectStatus;
import de.brilaro.property.Properties;
import de.brilaro.property.Property;
import de.brilaro.view_utils.ViewState;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import std.Err;
import std.None;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DSErr;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

/**
 * Implements the change callback so the file selection view reports each new selection through
 * onNewSelection.
 */
public class UIS_Photoselection<UICtrl extends UIController<?>, Activity extends WDYActivity> extends AbsUIS<UICtrl, Activity> implements AllSourcesAdapter.IChangeRunnable {
   private String mAlternateText = null;
   protected CWProjectAbstractPrints mWorkingProject;
   /**
    * When true, going back first runs updateProject(false), which can delete a project without
    * prints or sync the selection into it.
    */
   private boolean mUpdateProjectOnBackAction = true;
   private LoadingFrame mFrame;
   /**
    * Current selection, replaced as a whole by setWorkingProject, onNewSelection and
    * onAlienRestoreHistory rather than edited in place.
    */
   protected Set<Id> mSelectedFiles;
   /**
    * Files that had prints when the project was set; null when there was no project model, which
    * updateProject reads as "initialise from the selection" instead of diffing.
    */
   protected Set<Id> mFilesAlreadyInWorkingProject;
   private ViewNewFileSelection mViewFileSelection;
   private ImagePreviews mImagePreviews;
   /**
    * Becomes true once the selection is non-empty and decides whether the add-more hint may be
    * shown.
    */
   private boolean showFurtherSelectionButton = false;

   protected StoreLocation mStoreLocation;
   /**
    * Every constructor sets this false; when true, goToNextState goes to the all-prints settings
    * state instead of the project-specific next state.
    */
   protected boolean mNewWorkingProject;

   /**
    * Must be a subtype of AbsUIS_PrintList or UIS_SettingsForAllPrints, otherwise goToNextState
    * throws; it is saved by class name.
    */
   private Class<? extends AbsUserInterfaceState> mNextState;

   /**
    * Article id used for new prints; replaced by the project's stored default article when there
    * is one.
    */
   private String mStandardFormat;

   private ViewButtonNavigationBottomBar mBottomBar;

   /**
    * Delegates with result code 1 and the given store location.
    */
   public UIS_Photoselection(UICtrl controller, String tag, Class<? extends AbsUserInterfaceState> nextState, CWProjectAbstractPrints startItem, String article, StoreLocation storeLocation) throws SwitchingException {
      this(controller, tag, nextState, startItem, 1, article, storeLocation);
   }

   /**
    * initUI must run before setWorkingProject, which preselects files in mViewFileSelection and
    * writes to mBottomBar.
    */
   public UIS_Photoselection(UICtrl controller, String tag, Class<? extends AbsUserInterfaceState> nextState, CWProjectAbstractPrints startItem, int resultCode, String article, StoreLocation storeLocation) throws SwitchingException {
      super(controller, tag);
      this.mStoreLocation = storeLocation;
      mNewWorkingProject = false;
      mNextState = nextState;
      mStandardFormat = article;
      initUI();
      setWorkingProject(startItem);
   }

   /**
    * No store location, so createProject writes none into a newly created project.
    */
   public UIS_Photoselection(UICtrl controller, String tag, Class<? extends AbsUserInterfaceState> nextState, CWProjectAbstractPrints startItem, String article) throws SwitchingException {
      this(controller, tag, nextState, startItem, 1, article, null);
   }

   /**
    * Reads the "store", "next" and "std" keys written by onSaveInstanceState, builds the UI at
    * once and loads the project on a forked thread. The project is set on the main thread, and the
    * view state is restored after that, so the saved view state is applied on top of the project's
    * preselection.
    */
   public UIS_Photoselection(UICtrl controller, Bundle state) throws SwitchingException, InterruptedException {
      super(controller, UIS_Photoselection.class.getName());
      this.mStoreLocation = UtilBundle.unmarshallFrom(state, "store", StoreLocation.class);
      mNewWorkingProject = false;
      // A class name that cannot be loaded surfaces as a RuntimeException from getClass.
      mNextState = getClass(state.getString("next"));
      mStandardFormat = state.getString("std");
      initUI();
      Forked.forkRun(() -> {
         try {
            CWProjectAbstractPrints printsProject = (CWProjectAbstractPrints) AbsApplicationCewe.getOrLoadWorkingProject(controller.getContext(), state.getString("project"));
            main.runLater(() -> {
               setWorkingProject(printsProject);
               ViewState.restore(mViewFileSelection, state);
            });
         } catch (InterruptedException e) {
            // An interrupted load is rethrown unchecked on the forked thread; the state then stays
            // without a project.
            throw new RuntimeException(e);
         }
      });

   }

   private void initUI() {
      setBackgroundColor(Color.WHITE, false);

      // The up arrow goes through dispatchBackButtonClick so it gets the same in-view navigation
      // and leave confirmation as the back key.
      getActionbarConfigurator().clear().setHierarchyUpAction(item -> dispatchBackButtonClick()).apply();

      View root = ViewGroup.inflate(getContext(), R.layout.uis_frame_with_bottombar, null);
      addView(root);
      mFrame = root.findViewById(R.id.frame_content);
      // The loading view is replaced by the selection view at the end of this method.
      mFrame.switchToLoadingView();
      mBottomBar = root.findViewById(R.id.frame_bottom_bar);

      mBottomBar.setNextButtonClickListener(v -> {
         // Passes false, so goToNextState saves and moves on only while the bottom bar is shown.
         goToNextState(false);
      });

      mViewFileSelection = new ViewNewFileSelection(getContext());
      mViewFileSelection.addOnSelectionChanged(this);
      // Called with the inner view now shown, so the hint can follow navigation between sources
      // and folders.
      mViewFileSelection.setContentChangeListener(this::updateFurtherSelectionButton);
      mBottomBar.setInfoClickListener(infoView -> mViewFileSelection.goToSourceSelection());

      mFrame.switchToView(mViewFileSelection, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
   }

   /**
    * On the all-sources overview the hint is cleared and disabled; elsewhere it shows add-more
    * only when there is a selection. If neither applies, the bar is left as it is.
    */
   private void updateFurtherSelectionButton(View view){
      if (view instanceof ViewAllPhotoSources) {
         mBottomBar.setInfoText("");
         mBottomBar.setInfoClickEnabled(false);
      } else if(showFurtherSelectionButton) {
         mBottomBar.setInfoText(getContext().getString(R.string.selection_add_more));
         mBottomBar.setInfoClickEnabled(true);
      }
   }

   /**
    * Starts from an empty selection. With a model, the files that have prints become both the
    * preselection and the baseline, e.g. prints for files A and B give baseline {A, B} and the bar
    * shows 2. With no project or model the baseline is null, the count is 0 and Next is disabled.
    */
   private void setWorkingProject(CWProjectAbstractPrints printsProject) {
      mWorkingProject = printsProject;
      mSelectedFiles = new HashSet<>();
      if (printsProject != null && printsProject.getModel().isPresent()) {
         // set a selection of the already selected files
         final Property lastUsedSettingsProperty = printsProject.getModel().get().lastUsedSettings();
         // A default article stored in the project wins over the article passed to the
         // constructor, which otherwise goes into new settings.
         if (!lastUsedSettingsProperty.isEmpty()) {
            mStandardFormat = ((LastUsedSettings) lastUsedSettingsProperty.get()).defaultArticleId().get();
         } else if (mStandardFormat != null) {
            // Settings are created only when a format was passed in; with neither stored settings
            // nor a format, lastUsedSettings stays empty.
            lastUsedSettingsProperty.set(Properties.create(LastUsedSettings.class));
            ((LastUsedSettings) lastUsedSettingsProperty.get()).defaultArticleId().set(mStandardFormat);
         }

         // The keys of the editor's grouping are the ids of files that have at least one print.
         final Set<Id> fileIds = printsProject.getAbstraction(PrintsEditor.class).get().groupById().keySet();
         mViewFileSelection.getFileSelection().select(new ArrayList<>(fileIds));
         mFilesAlreadyInWorkingProject = fileIds;
      } else {
         mFilesAlreadyInWorkingProject = null;

      }
      updateUI(mFilesAlreadyInWorkingProject);
   }

   /**
    * Raw Class lookup; ClassNotFoundException is wrapped in a RuntimeException.
    */
   private static Class getClass(String className) {
      try {
         return Class.forName(className);
      } catch (ClassNotFoundException e) {
         throw new RuntimeException(e);
      }
   }

   /**
    * Writes the keys that the Bundle constructor reads back; the project id and the store location
    * are written only when present, while mNextState must be non-null here.
    */
   @Override
   public Bundle onSaveInstanceState() {
      Bundle bundle = super.onSaveInstanceState();

      CWProject printsProject = mWorkingProject;
      if (printsProject != null) {
         bundle.putString("project", printsProject.getId());
      }

      bundle.putString("std", mStandardFormat);
      bundle.putString("next", mNextState.getName());
      if (mStoreLocation != null) {
         UtilBundle.marshallInto(bundle, "store", mStoreLocation);
      }
      ViewState.save(mViewFileSelection, bundle);

      return bundle;
   }

   protected void setAlternateText(String text) {
      mAlternateText = text;
      // Refreshes the bottom bar from the current selection.
      updateUI(mSelectedFiles);
   }

   /**
    * A null set counts as empty. Next is enabled from one file up, and the plural sub-text gets
    * the count both as quantity and as argument, e.g. 3 selects the plural form for 3 with "3"
    * filled in.
    */
   private void updateUI(Set<Id> selectedImageIds) {
      if (selectedImageIds == null) {
         selectedImageIds= new TreeSet<>();
      }
      mBottomBar.setNextButtonEnabled(selectedImageIds.size() > 0);
      String text = getContext().getResources().getQuantityString(R.plurals.foto_x_with, selectedImageIds.size(), selectedImageIds.size());

      mBottomBar.setNextButtonSubText(text);
   }

   /**
    * Queues a preview removal for each deselected file; this does nothing until a preview store
    * exists.
    */
   protected void onFilesDeselected(IFileSelection selection, List<DTOContainer> removed) {
      for (DTOContainer dtoContainer : removed) {
         removePreview(dtoContainer.getId());
      }
   }

   /**
    * Queues a preview for each newly selected file from the controller's global pool; this does
    * nothing while there is no working project.
    */
   protected void onFilesSelected(IFileSelection selection, List<DTOContainer> added) {
      for (DTOContainer dtoContainer : added) {
         makePreview(getController().getGlobalVFSPool(), dtoContainer.getId());
      }
   }

   @Override
   public Context getContext() {
      return mController.getContext();
   }

   /**
    * Runs the future-returning overload and calls done when it completes, while a non-cancellable
    * progress is shown without delay. With no future (no working project), done runs at once; done
    * may be null.
    */
   public void updateProject(boolean updateFilesCall, Runnable done) {
      ListenableFuture future = updateProject(updateFilesCall);
      if (future != null) {
         future.addCallback(new PostFutureCallback() {
            @Override
            protected void onCompleted(Object result) {
               super.onCompleted(result);
               if (done != null) {
                  done.run();
               }
            }
         });

         DefaultFutureManager.getInstance(getContext())
               .prepare(future)
               .setProgressDelay(0)
               .setCancelable(false)
               .attach();

      } else {
         if (done != null) {
            done.run();
         }
      }
   }


   /**
    * Only list and all-settings next states are supported. Nothing happens when the bottom bar is
    * hidden unless updateFilesCall is set. It always passes true, so an empty project is saved
    * instead of deleted, and the state switches only after the save.
    */
   protected void goToNextState(boolean updateFilesCall) {
      if (AbsUIS_PrintList.class.isAssignableFrom(mNextState) || UIS_SettingsForAllPrints.class.isAssignableFrom(mNextState)) {
         if (mBottomBar.isShown() || updateFilesCall) {
            updateProject(true, () -> {
                  // Both branches make the project the app-wide working project first; the
                  // project-specific switch is used only for an existing project whose next state
                  // is not the settings screen.
                  if (!mNewWorkingProject && !UIS_SettingsForAllPrints.class.isAssignableFrom(mNextState)) {
                     AbsApplicationCewe.setWorkingProject(getContext(), mWorkingProject);
                     ProjectSpecifics.switchToUIS(UIStates.UIDirection.Forward, getController(), "___", mWorkingProject,false);
                  } else {
                     AbsApplicationCewe.setWorkingProject(getContext(), mWorkingProject);
                     UIStates.setGoingForward(getController(), () -> new UIS_SettingsForAllPrints(getController(), mWorkingProject));
                  }
               }
            );
         }
      } else {
         throw new NotYetImplementedException();
      }
   }

   @Override
   protected boolean releasePriorStateChange(Runnable action) {
      return false;
   }

   @Override
   protected void release() {
      super.release();
   }

   /**
    * Returns one of three futures. If fileCall is false and the project has no model or no prints,
    * it removes the project from the workspace (yielding true, or false on error). Otherwise, with
    * a project, it writes the selection in the background. Without a project it returns null.
    */
   protected ListenableFuture updateProject(boolean fileCall) {
      if (mWorkingProject != null && (!mWorkingProject.getModel().isPresent() || mWorkingProject.getModel().get().prints().isEmpty()) && !fileCall) {
         return Globals.MiscExecutor.submit(() -> {
            try {
               ((UIController<?>) mController).getWorkspace().remove(mWorkingProject.getId()).get();
               return true;
            } catch (Throwable thr) {
               thr.printStackTrace();
               return false;
            }
         });
      }
      if (mWorkingProject != null) {
         return GCD.submit("makeProject", Task.create(Exec.inBackground(), () -> {
            try {
               // Title from today's date in the device's short date format; it names both a newly
               // created project and its initialisation.
               final String date = android.text.format.DateFormat.getDateFormat(mContext).format(new Date());
               final String title = getRString(R.string.sc_created_at, date);
               // Here existingProject is true when there is no baseline, and a true value means
               // the project is initialised from the selection rather than diffed.
               boolean existingProject = mFilesAlreadyInWorkingProject == null;
               // If the workspace no longer holds this id, a new project of the same class
               // replaces mWorkingProject and is always initialised; createProject reads the old
               // project's class before the reassignment.
               if (!isProjectExisting()) {
                  mWorkingProject = createProject(title);
                  existingProject = true;
               }
               if (existingProject) {
                  mWorkingProject.initEmpty(title, new ArrayList<>(mSelectedFiles), mStandardFormat);
                  mWorkingProject.getHistoryProvider(mWorkingProject).pushVersion(mWorkingProject.getModel().get(), "Created Project");
               } else {
                  // Diffs the selection against the baseline. For example, baseline {A, B} and
                  // selection {B, C} add a print for C with the standard article and the stored
                  // default quantity and aspect ratio, and remove A's prints. One history version
                  // is pushed; equal sets push none.
                  boolean changed = false;
                  for (Id file : mSelectedFiles) {
                     if(!mFilesAlreadyInWorkingProject.contains(file)){
                        final PrintAspectRatio ratio = mWorkingProject.getModel().get().lastUsedSettings().get().defaultAspectRatio().get();
                        mWorkingProject.getAbstraction(PrintsEditor.class).get().addPrint(file, mStandardFormat, mWorkingProject.getModel().get().lastUsedSettings().get().defaultQuantity().get(), ratio);
                        changed = true;
                     }
                  }
                  for (Id file : mFilesAlreadyInWorkingProject) {
                     if(!mSelectedFiles.contains(file)){
                        mWorkingProject.getAbstraction(PrintsEditor.class).get().removePrints(file);
                        changed = true;
                     }
                  }
                  if (changed) {
                     mWorkingProject.getHistoryProvider(mWorkingProject).pushVersion(mWorkingProject.getModel().get(),"Added/Removed images");
                  }
               }
            } catch (Exception e) {
               // Failures are only printed, and the future still completes with none, so done
               // callbacks run and navigation goes ahead.
               e.printStackTrace();
            }
            return Result.none();
         }
         )::await);
      }
      return null;
   }

   @Override
   public boolean dispatchBackButtonClick() {
      // The selection view first steps back within its own navigation, e.g. from a folder to the
      // source list.
      if (mViewFileSelection.navigateBackwards()) {
         return true;
      }
      // Asks for confirmation only when the view holds a selection; yes goes back, while no and
      // dismiss do nothing. The event is always consumed.
      if (mViewFileSelection.getFileSelection().getSelectedFiles().size() > 0) {
         UtilDialog.showDualOptionDialog(getContext(), () -> onGoBack(), () -> {
         }, getContext().getString(R.string.selection_leaving_alert), getContext().getString(R.string.yes), getContext().getString(R.string.no), () -> {
         });
      } else {
         onGoBack();
      }
      return true;
   }

   /**
    * Receives the title as date. It blocks on the workspace creation with the same class and
    * Normal status, then stores the store location in an automatic save, turning a save error into
    * an exception.
    */
   protected CWProjectAbstractPrints createProject(String date) throws Err.ErrException {
      CWProjectAbstractPrints printsProject = (CWProjectAbstractPrints) ((UIController<?>) (mController)).getWorkspace().create(mWorkingProject.getClass(), date, DTProjectStatus.ProjectStatus.Normal).get();
      if (mStoreLocation != null) {
         final Result<None, DSErr> res = printsProject.save(CWProject.SafeKind.Auto, txn -> CWProjectIndex.writeStoreLocation(txn, mStoreLocation));
         if (res.hasErr()) {
            throw res.getErr().asException();
         }
      }
      return printsProject;
   }

   protected boolean isProjectExisting() {
      // Blocks until the workspace answers whether the working project's id exists.
      return ((UIController<?>) mController).getWorkspace().has(mWorkingProject.getId()).get();
   }

   public boolean getUpdateProjectOnBackAction() {
      return mUpdateProjectOnBackAction;
   }

   public void setUpdateProjectOnBackAction(boolean bool) {
      mUpdateProjectOnBackAction = bool;
   }

   /**
    * updateProject(false) lets an empty project be deleted, or the selection be saved, before the
    * controller goes backward.
    */
   protected void onGoBack() {
      if (mUpdateProjectOnBackAction) {
         updateProject(false, () -> {
            ((UIController<?>) mController).goBackward();
         });
      } else {
         ((UIController<?>) mController).goBackward();
      }
   }

   /**
    * Without a picker, only the title and up action are set. With one, select and deselect all
    * show only when a title was given and the current location has files, and settings show only
    * when no title was given. For example, a given title in a folder with files shows the two
    * selection actions and hides settings.
    */
   protected void setupActionBar(String actionBarTitle, IFilePicker filePicker) {
      String title = actionBarTitle != null ? actionBarTitle : getContext().getResources().getString(R.string.choose_photos);

      if (filePicker != null) {
         getActionbarConfigurator().clear()
               .setHierarchyUpAction(item -> dispatchBackButtonClick())
               .setTitle(title)
               .setActionbarMenu(R.menu.menu_photoselection)
               .addAction(R.id.action_select_all, item -> filePicker.selectAllInCurrentLocation())
               .addAction(R.id.action_deselect_all, item -> filePicker.deselectAllInCurrentLocation())
               .addAction(R.id.action_config, item -> SourceManager.showSettingsDialog(getController(), null, false))
               .setListenerOnCreateOptionsMenu(menu -> {
                  if (menu != null && menu.findItem(R.id.action_select_all) != null && menu.findItem(R.id.action_deselect_all) != null) {
                     boolean showSelection = false;
                     boolean showConfig = true;
                     if (actionBarTitle != null && filePicker.currentLocationHasFiles()) {
                        showSelection = true;
                     }
                     // selection actions need a given title and files; config only without a given title
                     menu.findItem(R.id.action_select_all).setVisible(showSelection);
                     menu.findItem(R.id.action_deselect_all).setVisible(showSelection);
                     menu.findItem(R.id.action_config).setVisible(actionBarTitle != null ? false : showConfig);
                  }
               }
               ).apply();
      } else {
         getActionbarConfigurator().clear()
               .setHierarchyUpAction(item -> dispatchBackButtonClick())
               .setTitle(title)
               .apply();
      }
   }

   /**
    * Resets selection and baseline to the same set of files that have prints, so the diff in
    * updateProject finds no changes, then forces the update and forward switch whether or not the
    * bar is shown.
    */
   public void onAlienRestoreHistory() {
      mFilesAlreadyInWorkingProject = mSelectedFiles = mWorkingProject.getAbstraction(PrintsEditor.class).get().groupById().keySet();
      goToNextState(true);
   }



   public void makePreview(DataSourcePool dataSourcePool, Id file) {
      ImagePreviews imagePreviews = getImagePreviews();
      if (imagePreviews == null) {
         return;
      }
      imagePreviews.queuePreviewUpdate(dataSourcePool, file);
   }

   public void removePreview(Id file) {
      ImagePreviews imagePreviews = getImagePreviews();
      if (imagePreviews == null) {
         return;
      }
      imagePreviews.queuePreviewRemoval(file);
   }

   /**
    * Lazily creates the preview store under "previews" in the working project's data and reuses it
    * afterwards; it stays null while there is no project. Synchronized so the store is created at
    * most once.
    */
   private synchronized ImagePreviews getImagePreviews() {
      if (mImagePreviews != null) {
         return mImagePreviews;
      }
      if (mWorkingProject != null) {
         mImagePreviews = ImagePreviews.create(mWorkingProject.getData(), Path.create("previews"));
      }
      return mImagePreviews;
   }

   @Override
   public void onNewSelection(List<Id> selectedFiles, String type) {


      // Copied into a sorted set, so duplicate ids from the view count once in the bar.
      mSelectedFiles = new TreeSet<>(selectedFiles);
      updateUI(mSelectedFiles);

      // An empty selection clears and disables the hint at once; otherwise the hint is recomputed
      // for the view now shown.
      if (selectedFiles.size() == 0) {
         showFurtherSelectionButton = false;

         mBottomBar.setInfoText("");
         mBottomBar.setInfoClickEnabled(false);

      } else {
         showFurtherSelectionButton = true;
         updateFurtherSelectionButton(mViewFileSelection.getCurrentView());
      }
   }
}
