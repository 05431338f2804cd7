/*
 * Shows a print project's prints in a list view and lets the user edit, add, order or leave them.
 * loadProjectFromBundle resolves the project by the id that onSaveInstanceState stores under
 * "projectId", and hands it to a consumer on the main thread. initState then prepares the project
 * model and history, builds ViewPrintListAdvanced with callbacks for navigation, configures the
 * action bar, and creates the preview and render engines that getProductPreviewEngine exposes.
 * Leaving the state is handled by releasePriorStateChange, which deletes an empty project when
 * returning to UIS_MainStart, and by goBackToPriorUIState, which trims the back stack and may ask
 * for confirmation first.
 */
package de.brilaro.cewe.applib.print.ui.task.b_listprints;

import android.os.Bundle;

import androidx.core.util.Consumer;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogMessage;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.android.core.ui.lifecycle.StandardActionbarConfigurator;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.android.core.ui.lifecycle.UIViewGroup;
import de.brilaro.android.core.utils.UtilBundle;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SourceManager;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.Globals;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PPE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.previews.ImagePreviews;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProductPreviewEngine;
import de.brilaro.cewe.applib.core.ui.task.locfinder.UtilStoreLocation;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.applib.core.ui.task.prjcheck.collector.internal.UtilAccess;
import de.brilaro.cewe.applib.core.ui.task.prjcheck.issues.base.Issue;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.applib.print.R;
import de.brilaro.cewe.applib.print.model.PrintType;
import de.brilaro.cewe.applib.print.ui.task.a_selectprints.UIS_Photoselection;
import de.brilaro.cewe.applib.print.ui.task.c_editprints.all_settings.UIS_SettingsForAllPrints;
import de.brilaro.cewe.applib.print.ui.task.editor.enginetasks.render.PPE_CewePrint;
import de.brilaro.cewe.applib.print.ui.task.prjcheck.issues.PrintAccessIssue;
import de.brilaro.cewe.applib.print.ui.task.prjcheck.issues.PrintLowResolutionIssue;
import de.brilaro.cewe.applib.print.util.UtilPrintInfo;
import de.brilaro.cewe.prints.CWProjectAbstractPrints;
import de.brilaro.cewe.prints.model.Print;
import de.brilaro.cewe.prints.model.PrintCollection;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.xtci.model.StoreLocation;
import de.brilaro.core.collections.Collections;
import de.brilaro.core.concurrent.ConditionalBoolean;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.history.History;
import de.brilaro.property.Property;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import std.None;
import std.Optional;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.Path;

public abstract class AbsUIS_PrintList<UICtrl extends UIController<?>, Activity extends WDYActivity>
    extends AbsUIS_Editor<UICtrl, Activity, PrintCollection> {
  /**
   * Stays null until initState runs, which is why the layout, measure, back-button and icon
   * methods check it before use.
   */
  protected ViewPrintListAdvanced mView;

  /**
   * Reported to the base class through needsSave; it starts true and changes only through
   * setNeedsSave.
   */
  private boolean mNeedsSave = true;

  /**
   * The three engine fields are created at the end of initState; until then
   * getProductPreviewEngine returns null.
   */
  private PPE_Cewe mPreviewEngine;
  private ImagePreviews mImagePreviews;
  private PRE_Cewe mEngineRender;

  /**
   * Stored by enableSnackBar; the shown code hands them to the view only inside the onInit
   * callback set up in initState.
   */
  private boolean mEnableSnackbar;
  private String mSnackbarText;

  /**
   * Runs the load inside a non-cancelable waiting dialog. A project that is not a
   * CWProjectAbstractPrints fails the cast. If loading is interrupted, the consumer is never
   * called; otherwise it runs on the main thread via main.runNow.
   */
  protected final void loadProjectFromBundle(Bundle bundle, Consumer<CWProjectAbstractPrints> consumer) {
    WaitingDialog.forRunnable(getContext(), false, null, () -> {
      try {
        CWProjectAbstractPrints loadedProject = (CWProjectAbstractPrints) AbsApplicationCewe.getOrLoadWorkingProject(getContext(),
            bundle.getString("projectId"));
        main.runNow(() -> {
          consumer.accept(loadedProject);
        });
      } catch (InterruptedException e) {
        // interrupted while loading, the consumer is not called
      }
    });
  }

  /**
   * A null project or an absent model leaves everything unchanged. Otherwise the default article
   * id of the last used settings goes to fixArticleId first, then each print's article id, so a
   * subclass can correct every id through its Property; the settings must be present, since get()
   * is called on them.
   */
  protected void fixProject(CWProjectAbstractPrints project) {
    if (project != null && project.getModel().isPresent()) {
      fixArticleId(project.getModel().get().lastUsedSettings().get().defaultArticleId());
      Iterator<Print> it = project.getModel().get().prints().iterator();
      while (it.hasNext()) {
        Print p = it.next();
        fixArticleId(p.articleId());
      }
    }
  }

  /**
   * Order matters: the project must be set and given a model before fixProject and the history
   * read it, and mView must exist before addView and before the engines are attached to its
   * lifecycle.
   */
  protected void initState(CWProjectAbstractPrints project) {
    initWithProject(project);

    AbsApplicationCewe.setWorkingProject(getContext(), getProject());

    @SuppressWarnings("unchecked")
    CWProjectAbstractPrints prjManager = (CWProjectAbstractPrints) getProject();
    // A project without a model is given an empty one named after the project; any checked
    // exception from initEmpty is rethrown unchecked.
    if (!getProject().getModel().isPresent()) {
      try {
        prjManager.initEmpty(getProject().getDisplayName(), new ArrayList(), null);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    fixProject(prjManager);

    // A base version labelled "LOAD" is pushed only when the history is still empty, so
    // initialising again with existing history adds no second base entry.
    History<PrintCollection> hist = prjManager.getHistoryProvider(prjManager);
    if (hist.getCurrent() == null) {
      hist.pushVersion(prjManager.getModel().get(), "LOAD");
    }

    // The view drives navigation through these callbacks: the price list opens at the first
    // article category of PHOTOS, the next step places the order, and back uses this state's back
    // logic. The last argument defers getPrintFormats to the subclass.
    mView = new ViewPrintListAdvanced(this, prjManager, new IPrintListUpdate() {
      @Override
      public void goToPriceList() {
        PriceListCategories categories = PriceListCategories.PHOTOS;
        ProjectSpecifics.switchToUISPriceList(UIStates.UIDirection.Forward, (UIController)mController, "",((UIController)mController).getPriceListCategoriesForStandardSideMenu(), categories.getArticleCategories()[0], prjManager);
      }

      @Override
      public void goToNextState() {
        order(getProject());
      }

      @Override
      public void goBack() {
        goBackToPriorUIState();
      }
    }, () -> getPrintFormats());


    ((UIController)mController).getActivity().invalidateOptionsMenu();

    // The boolean argument is passed as false; the background colour comes from the print module's
    // resources.
    setBackgroundColor(mContext.getResources().getColor(R.color.light_background), false);
    setActionbarTitle(mContext.getString(R.string.uis_printlist_title));

    addView(mView);

    // Previews are kept under the "previews" path of the project's data. The image controller
    // reads through a merged pool of the project's and the global data sources.
    mImagePreviews = ImagePreviews.create(prjManager.getData(),
        Path.create("previews"));
    ImageController controller = ImageController.create(((UIController)mController).getGraphicsForEngines(),
        DataSourcePool.merge(prjManager.getDSPool(), ((UIController)mController).getGlobalVFSPool()));
    mEngineRender = new PRE_Cewe(((UIController)mController),
        controller, AreaHelper.CreateWithoutProject(),
        mImagePreviews);
    mPreviewEngine = new PPE_CewePrint((UIController)mController, mEngineRender, prjManager);
    // Applies the stored snackbar settings and checks cached actions only after the view reports
    // that it has initialised.
    mView.onInit(() -> {
      mView.enableSnackBar(mEnableSnackbar, mSnackbarText);
      checkCachedActions();
    });
  }

  public AbsUIS_PrintList(UICtrl controller) throws SwitchingException {
    // The state name is always AbsUIS_PrintList's class name, not the subclass's.
    super((controller), AbsUIS_PrintList.class.getName(), null, true);
  }

  @Override
  public Bundle onSaveInstanceState() {
    // Setting the working project here lets getOrLoadWorkingProject find it again from the
    // "projectId" saved below.
    AbsApplicationCewe.setWorkingProject(getContext(), getProject());

    UtilBundle.BundleBuilder bb = new UtilBundle.BundleBuilder(super.onSaveInstanceState());
    bb.putString("projectId", getProject().getId());
    return bb.getBundle();
  }

  @Override
  protected void onAppear() {
    super.onAppear();
  }

  @Override
  public void onLayout(boolean changed, int l, int t, int r, int b) {
    if (mView != null) {
      mView.layout(l, t, r, b);
    }
  }

  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    if (mView != null) {
      mView.measure(widthMeasureSpec, heightMeasureSpec);
    }
  }

  @Override
  protected void release() {
    super.release();
  }

  @Override
  public boolean dispatchBackButtonClick() {
    // The view gets the first chance to consume the press. This method always returns true, so the
    // back press never passes on to the caller.
    if (mView != null && mView.onBackButtonPress()) {
      return true;
    }
    goBackToPriorUIState();
    return true;
  }

  /**
   * Besides the logging, this wires two menu actions, sets the title and side menu, and applies
   * the configuration last.
   */
  private void setActionbarTitle(String title) {
    org.slf4j.LoggerFactory.getLogger(AbsUIS_PrintList.class).info("============================");
    org.slf4j.LoggerFactory.getLogger(AbsUIS_PrintList.class)
        .info("Setting ActionBarCustomViewTitle from AbsUISShoppingcart! (Title: " + title + ")");

    StandardActionbarConfigurator actionConfigurator = getActionbarConfigurator().setActionbarMenu(R.menu.menu_main);
    actionConfigurator.addAction(R.id.action_settings_all_prints,
        item -> UIStates.setGoing(UIStates.UIDirection.Forward, getController(),
            () -> new UIS_SettingsForAllPrints(getController(), (CWProjectAbstractPrints) getProject())));
    actionConfigurator.addAction(R.id.action_add_photo, item -> UIStates.setGoing(UIStates.UIDirection.Forward, getController(),
        () -> {
          // The new photo selection uses the project's default article id, which must be present.
          // It is set not to update the project on back.
          UIS_Photoselection select = new UIS_Photoselection<>(getController(),
              "adding photos", getClass(),
              (CWProjectAbstractPrints) getProject(),
              ((CWProjectAbstractPrints) getProject()).getModel().get().lastUsedSettings()
                  .get().defaultArticleId().get());
          select.setUpdateProjectOnBackAction(false);
          return select;
        }));

    actionConfigurator.setTitle(title);
    actionConfigurator.enableSideMenu(getStandardSideMenu(true, getProject()));
    actionConfigurator.apply();
  }

  @Override
  protected boolean needsSave() {
    return mNeedsSave;
  }

  public void setNeedsSave(boolean save) {
    mNeedsSave = save;
  }

  @Override
  protected IProductPreviewEngine getProductPreviewEngine() {
    return mPreviewEngine;
  }

  @Override
  protected CWProject getProjectManager() {
    return getProject();
  }

  @Override
  protected Result<None, DSErr> doSave(CWProject.SafeKind safeKind) throws InterruptedException {
    // With no project there is nothing to save, and an empty result is returned.
    if (getProject() != null) {
      return getProject().save(safeKind);
    }
    return Result.none();
  }


  /**
   * Called by fixProject for the settings' default article id and for each print's article id.
   */
  protected abstract void fixArticleId(Property<String> articleId);

  /**
   * Prints whose access error is something other than denied access are removed from the model.
   * For denied access, only the data source id is collected; the TreeSet drops duplicates. It runs
   * on a background thread from onIssuesAction, because await blocks until each login ends.
   */
  private void fixOrRemoveAccessIssues(List<Issue> issues) {
    Set<String> deniedDataSourceIds = new TreeSet<>();
    for (Issue i : issues) {
      if (i instanceof PrintAccessIssue) {
        PrintAccessIssue ai = (PrintAccessIssue) i;
        if (!UtilAccess.isAccessDeniedError(ai.getAccessError())) {
          getProject().getModel().get().prints().remove(ai.getPrint());
        } else {
          deniedDataSourceIds.add(ai.getDataSourceId().getDataSourceId());
        }
      }
    }

    // log in to each source in turn, stopping at the first unknown source or failed login
    for (String dataSourceId : deniedDataSourceIds) {
      Optional<ISourceManager.ISource> optSource = SourceManager.get().guessSourceByDataSourceId(dataSourceId);
      if (!optSource.isPresent() || optSource.get().login(getController()).await().hasErr()) {
        return;
      }
    }
  }

  @Override
  protected void onIssuesAction(List<Issue> issues) {
    if (Collections.any(issues, UtilPrintInfo::isPrintResolutionIssue)) {
      PrintLowResolutionIssue lowResIssue = (PrintLowResolutionIssue) Collections
          .first(issues, UtilPrintInfo::isPrintResolutionIssue);
      Print print = lowResIssue.getPrint();
      mView.scrollToPrint(print);
    } else {
      WaitingDialog.forRunnable(getContext(), false, null, () -> {
        fixOrRemoveAccessIssues(issues);
        main.runNow(() -> mView.updateView());
      });
    }
  }

  /**
   * The trailing get() blocks until the workspace removal completes, so this is called only from
   * the background task in releasePriorStateChange.
   */
  private void removeProject() {
    // remove project from the workspace
    ((UIController)mController).getWorkspace().remove(getProject().getId()).get();
  }

  public StoreLocation getCurrentStore() {
    return UtilStoreLocation.getStoreLocation(getProject());
  }

  /**
   * No project throws IllegalStateException. A project counts as empty when it has no model or no
   * prints.
   */
  @Override
  protected boolean releasePriorStateChange(Runnable callbackIfReleaseFinished) {
    if (getProject() == null) {
      throw new IllegalStateException();
    }
    boolean isEmptyProject = !getProject().getModel().isPresent() || getProject().getModel().get().prints().isEmpty();

    //Ensures that when leaving an empty project backwards towards UIS_MainStart the project is removed
    if (!isEmptyProject || ((UIController)mController).isGoingForward() || !getController()
        .getLastStateFromHistory().getName()
        .contains("UIS_MainStart")) {
      return super.releasePriorStateChange(callbackIfReleaseFinished);
    }


    // The task catches every Throwable and returns false instead of throwing, so the future
    // completes either way. callbackIfReleaseFinished is run from onFinished, and true is returned
    // without calling the base class.
    ListenableFuture future = Globals.MiscExecutor.submit(() -> {
      try {
        removeProject();
        return true;
      } catch (Throwable t) {
        t.printStackTrace();
        return false;
      }
    });

    DefaultFutureManager.getInstance(getContext()).prepare(future).attach()
        .addCallback(new PostFutureCallback<Boolean>() {
          @Override
          public void onFinished() {
            super.onFinished();
            callbackIfReleaseFinished.run();
          }
        });

    return true;
  }


  /**
   * May throw; the view calls it through the supplier passed in initState.
   */
  protected abstract List<PrintType> getPrintFormats() throws Exception;

  /**
   * Implemented inline in initState and given to ViewPrintListAdvanced, which calls it for
   * navigation.
   */
  interface IPrintListUpdate {

    void goBack();

    void goToNextState();

    void goToPriceList();
  }

  @Override
  protected boolean shouldSaveNewPreview() {
    return true;
  }

  /**
   * Only stores the values; they reach the view when its onInit callback runs.
   */
  public void enableSnackBar(boolean enableSnackbar, String txt) {
    mEnableSnackbar = enableSnackbar;
    mSnackbarText = txt;
  }

  /**
   * Has no effect before initState has created the view.
   */
  protected void setIconActionButton(int iconRes) {
    if (mView != null) {
      mView.setIconActionButton(iconRes);
    }
  }

  @Override
  protected void goBackToPriorUIState() {
    // If the top two entries are UIS_Photoselection above this same class, both are popped.
    // Example: [A, PrintList, Photoselection] becomes [A], so going back skips the photo selection
    // and the earlier copy of this list. The pops happen before any confirmation below.
    List<UIViewGroup.StackEntry> lst = getController().getBackStack();

    if (lst.size() >= 2 && lst.get(lst.size() - 1).getStateClass().equals(UIS_Photoselection.class) &&
        lst.get(lst.size() - 2).getStateClass().equals(this.getClass())) {
      getController().getBackStack().pop();
      getController().getBackStack().pop();
    }

    // When the last state came from UIS_SettingsForAllPrints or a subclass of it, a confirmation
    // dialog is shown.
    if (UIS_SettingsForAllPrints.class.isAssignableFrom(((UIController)mController).getLastStateFromHistory())) {
      // Stays unset until a button sets it, so a dismissal without a button, like Cancel, keeps
      // the user on this list; only OK calls the base method.
      ConditionalBoolean goBack = new ConditionalBoolean();
      Dlg.buildMessage(getContext())
          .setMessage(R.string.uis_printlist_go_back_to_settings_question)
          .addButton(R.string.cancel, (dlg) -> {
            goBack.set(false);
            dlg.dismiss_2();
          }).addButton(R.string.button_ok, (dlg) -> {
            goBack.set(true);
            dlg.dismiss_2();
          }).create().show_2().setOnDismissListener(new Dialog.ListenerOnDismiss<DialogMessage>() {

            @Override
            public void onDismiss(DialogMessage object, boolean imagineryButtonClicked) {
              if (goBack.isSet() && goBack.getUninterruptibly()) {

                AbsUIS_PrintList.super.goBackToPriorUIState();
              }

            }
          });
    } else {
      super.goBackToPriorUIState();
    }
  }

  private final String DFM_FLAG_KEY = "dfm_flag_set";
}
