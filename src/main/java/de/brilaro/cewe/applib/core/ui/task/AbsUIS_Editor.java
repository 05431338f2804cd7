/*
 * Abstract editor UI state that holds one CWProject and saves it through the subclass's doSave.
 * The project comes from the constructor, from a project id in a saved Bundle, or from a persisted
 * stack of last-project ids. releasePriorStateChange pushes onto that stack when moving forward,
 * and loadLastProject pops from it. Saves happen when the activity pauses, on a crash, on a timer
 * through autoSaveIfNeeded, and when the state is left. Each save is gated by needsSave and can
 * include a preview image. Ordering is debounced and runs a project check whose outcome goes to
 * subclass callbacks.
 */
package de.brilaro.cewe.applib.core.ui.task;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.sourcemanager.DefaultSourceNameProvider;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.campaigns.CampaignManager;
import de.brilaro.cewe.applib.core.project.ProjectCheckLog;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.dialog.CWInternetErrorCallback;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProductPreviewEngine;
import de.brilaro.cewe.applib.core.ui.task.prjcheck.issues.base.Issue;
import de.brilaro.cewe.applib.core.ui.task.startscreen.UtilStartscreenNew;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.applib.core.utils.DSStateChecker;
import de.brilaro.cewe.applib.core.utils.DebounceLock;
import de.brilaro.cewe.applib.core.utils.UtilArticles;
import de.brilaro.cewe.applib.core.utils.UtilProject;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.ListenableProgressFuture;
import de.brilaro.core.log.Log;
import de.brilaro.core.math.Vec2i;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.slf4j.LoggerFactory;

import std.None;
import std.Optional;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.Id;

public abstract class AbsUIS_Editor<UICtrl extends UIController<?>, Activity extends WDYActivity, PrjDoc>
        extends AbsUIS<UICtrl, Activity> {

    /**
     * Five minutes in milliseconds: 5 * 60 * 1000 = 300000.
     */
    public static final int TIME_TO_AUTO_SAVE = 5 * 60 * 1000;
    /**
     * Views added through addExtraView are recorded here so removeExtraView can remove them from
     * both the state and the list.
     */
    protected List<View> mExtraViews = new ArrayList<>();
    /**
     * The project to edit.
     */
    private CWProject<PrjDoc> mProject;

    /**
     * One-shot flag: popSilentSaveOnExit reads it and resets it to false when the state is left.
     */
    private boolean mSilentSaveOnExit = false;

    /**
     * Zero means no auto save yet, so the first autoSaveIfNeeded call always saves.
     */
    private long mTimeLastAutoSave;

    protected DebounceLock mCheckLock = new DebounceLock();
    /**
     * Pixel size handed to UtilProject.savePreview when a save includes a preview; setPreviewSize
     * replaces it.
     */
    private Vec2i mPreviewSize = new Vec2i(512, 256);

    protected ListenableProgressFuture<Float, Void> mConsistencyCheckFuture;

    public AbsUIS_Editor(UICtrl controller, Bundle state) throws SwitchingException {
        super(controller, AbsUIS_Editor.class.getName());

        ((UIController) mController).getActivity().getWindow().getDecorView().setBackgroundDrawable(controller.getContext().getResources().getDrawable(R.drawable.bg_80));

        // The project is restored inside a waiting dialog's runnable, so projectFromBundle may run
        // off the main thread. If it is interrupted, setup is skipped and no project is set.
        WaitingDialog.forRunnable(
                getContext(),
                false,
                null
                , () -> {
                    try {
                        // skipLastProject is false, so a bundle without a project id falls back to
                        // the last saved project.
                        setup(projectFromBundle(controller.getContext(), state), false);
                    } catch (InterruptedException ex) {

                    }
                }
        );

    }

    public AbsUIS_Editor(UICtrl controller,
                         String stateName,
                         CWProject<PrjDoc> project,
                         View... views) throws SwitchingException {
        // Delegates with skipLastOne false, so a null project triggers loading the last project.
        this(controller, stateName, project, false, views);
    }

    public AbsUIS_Editor(UICtrl controller,
                         String stateName,
                         CWProject<PrjDoc> project,
                         boolean skipLastOne,
                         View... views) throws SwitchingException {
        super(controller, stateName, views);

        ((UIController) mController).getActivity().getWindow().getDecorView().setBackgroundDrawable(
                controller.getContext().getResources().getDrawable(R.drawable.bg_80));

        // With a null project and skipLastOne true, setup sets nothing and mProject stays null.
        setup(project, skipLastOne);
    }

    private void setup(CWProject<PrjDoc> project, boolean skipLastProject) {
        UtilStartscreenNew.clearSavedStartScreenSelectionState(getContext());
        ProjectCheckLog.getInstance().clear();
        if (project != null) {
            initWithProject(project);
        } else if (!skipLastProject) {
            // loadLastProject blocks, so it runs in the waiting dialog's runnable, and the result
            // is posted to the main thread. initWithProject is called even when no last project
            // exists, leaving mProject null.
            WaitingDialog.forRunnable(getContext(), false, null, () -> {
                CWProject<PrjDoc> p = loadLastProject();
                main.runLater(() -> initWithProject(p));
            });
        }
    }

    protected static CWProject projectFromBundle(Context context, Bundle bundle) throws InterruptedException {
        CWProject project = null;
        // On the main thread the project is loaded through the main workspace and waited on; off
        // it, getOrLoadWorkingProject is used. Without a "project" key the result is null.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            if (bundle.get("project") != null) {
                project = (CWProject) AbsApplicationCewe.getInstance(context).getWorkspaceInMain().load(bundle.getString("project")).get();
            }
        } else {
            if (bundle.get("project") != null) {
                project = AbsApplicationCewe.getOrLoadWorkingProject(context, bundle.getString("project"));
            }
        }
        return project;
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle bundle = super.onSaveInstanceState();
        // Stored under "project", the key projectFromBundle reads back.
        if (mProject != null) {
            bundle.putString("project", mProject.getId());
        }
        return bundle;
    }

    /**
     * Don't call this in the UI thread!
     */
    protected final CWProject<PrjDoc> loadLastProject() {

        // Stack of maps, each holding a project id under "lastproject"; the newest entry is last.
        // It stays empty if loading fails, so the method then returns null.
        List<Object> lastProjectsList = new ArrayList<>();
        try {
            lastProjectsList = (List<Object>) loadPropertiesTransient().get();
        } catch (InterruptedException e) {
            LoggerFactory.getLogger(AbsUIS_Editor.class).warn("failed to load lastProject", e);
        } catch (ExecutionException e) {
            LoggerFactory.getLogger(AbsUIS_Editor.class).warn("failed to load lastProject", e);
        }

        Map<String, String> lastProjectMap = null;
        // A null result from the properties future is also treated as an empty stack.
        if (lastProjectsList != null && lastProjectsList.size() > 0) {
            lastProjectMap = (Map<String, String>) lastProjectsList.get(lastProjectsList.size() - 1);
        }
        CWProject<PrjDoc> project = null;
        if (lastProjectMap != null) {

            String projectId = lastProjectMap.get("lastproject");
            try {
                project = loadProject(getController(), projectId);
                // The entry is popped and the shortened stack saved only after the project loaded,
                // so a failed load leaves the entry in place.
                lastProjectsList.remove(lastProjectsList.size() - 1);
                savePropertiesTransient(lastProjectsList);
                return project;

            } catch (Throwable th) {
                // A failed load shows an error dialog and then throws, so the caller gets no
                // project.
                Dlg.fixShowError(getContext(), new Exception("failed to load last Project with id: " + projectId, th), Optional.some(new DefaultSourceNameProvider()), Optional.some(new CWInternetErrorCallback((UIController) mController)));
                throw new RuntimeException("failed to load last Project with id: " + projectId);
            }
        }
        return null;
    }

    protected final void initWithProject(CWProject<PrjDoc> project) {
        mProject = project;
        if (mProject != null) {
            // Tracking happens only when the project's article ids map to at least one category.
            List<ArticleCategory> articleCategories = new ArrayList<>(UtilArticles.getArticleCategoriesFromIds(mContext, mProject.getArticleIds()));
            if (!articleCategories.isEmpty()) {
                CampaignManager.getInstance(getContext()).track().openEditor(articleCategories);
            }
        }
    }

    /**
     * Overwrite for use with another workspace/document source. The default is to use the workspace of the controller.
     *
     * @param controller the relevant controller for UI
     * @param id         the project id
     */
    protected CWProject<PrjDoc> loadProject(UICtrl controller, String id) {
        // Blocks on the workspace future until the project is loaded.
        return (CWProject) controller.getWorkspace().load(id).get();
    }

    /**
     * Returns the project which was associated with this state; may be null if none has been loaded.
     */
    public final CWProject<PrjDoc> getProject() {
        return mProject;
    }

    /**
     * @see de.brilaro.cewe.applib.core.ui.UIController#resolveDoAuth(DataSourcePool, Id, String)
     */
    protected final ListenableFuture<DTO> revolveDoAuth(Id id, String title) {
        // getProject must not be null here, or the getDSPool call fails.
        return ((UIController<?>) mController).resolveDoAuth(getProject().getDSPool(), id, title);
    }

    /**
     * @see UIController#resolveMissingInternet(DataSourcePool, Id, Throwable)
     */
    protected final ListenableFuture<DTO> resolveBrokenInternet(Id id, Throwable cause) {
        return ((UIController) mController).resolveMissingInternet(getProject().getDSPool(), id, cause);
    }

    /**
     * @see de.brilaro.cewe.applib.core.ui.UIController#resolveIgnoreAuth(DataSourcePool, Id, Exception)
     */
    protected final ListenableFuture<DTO> revolveIgnoreAuth(DataSourcePool pool, Id id, Exception cause) {
        return ((UIController<?>) mController).resolveIgnoreAuth(pool, id, cause);
    }

    /**
     * @see UIController#resolveDoAuth(DataSourcePool, Id, String)
     */
    protected final ListenableFuture<DTO> revolveDoAuth(Id id) {
        return revolveDoAuth(id, null);
    }

    protected void setProject(CWProject<PrjDoc> project) {
        this.mProject = project;
    }

    @Override
    public void onCrash(Thread t, Throwable e) {
        super.onCrash(t, e);

        // trigger crash save in parallel
        Log.d(getClass(), "App crashed, trying to save project ...");
        // The crash save runs on a separate fork without a preview, using the Crash kind; an
        // execution failure is only logged.
        Forked.fork(() -> {
            try {
                save(false, CWProject.SafeKind.Crash);
                Log.d(getClass(), "Yeah, could save your project :)");
            } catch (InterruptedException e1) {

            } catch (ExecutionException e1) {
                Log.d(getClass(), "Was not able to save :(", e1);
            }
        });


    }

    @Override
    public void activityOnPause() {
        super.activityOnPause();

        // if the project has been changed, save it in the background
        if (needsSave()) {
            // The background save includes a preview and uses the Auto kind; interruption and
            // failure are both ignored.
            Forked.forkRun(() -> {
                try {
                    save(true, CWProject.SafeKind.Auto);
                } catch (InterruptedException e) {

                } catch (ExecutionException e) {
                    // ignore now!
                }
            });
        } else {
            Log.d(getClass(), "### Hey, dont need to save the project!");
        }

    }

    protected boolean shouldSaveNewPreview() {
        return true;
    }

    protected void setPreviewSize(int width, int height) {
        mPreviewSize = new Vec2i(width, height);
    }

    /**
     * @param silent if true, show neither the saved message nor an error dialog
     * @return true, if possibly saved now
     */
    protected final boolean saveSafely(boolean withPreview, CWProject.SafeKind kind, boolean silent) throws InterruptedException {
        // When needsSave is false nothing is written and the method returns false. After a save
        // attempt that throws ExecutionException it also returns false.
        boolean mightHaveToSave = needsSave();
        if (mightHaveToSave) {
            try {
                save(withPreview, kind);
                if (!silent) {
                    // Posted to the main thread because saveSafely is called from forked and
                    // waiting-dialog threads.
                    main.runLater(() -> {
                        Toast.makeText(mContext, R.string.pb_project_saved, Toast.LENGTH_SHORT).show();
                    });
                }
                return true;
            } catch (ExecutionException e) {
                if (!silent) {
                    // show dialog only if not in silent mode
                    Throwable cause = e.getCause();
                    main.runLater(() -> {
                        DefaultFutureManager.showExceptionDialog(mContext, cause, null, null, null);
                    });
                }
            }
        }
        return false;
    }

    /**
     * Blocking method to save the project.
     */
    protected final void save(boolean withPreview, CWProject.SafeKind safeKind) throws InterruptedException, ExecutionException {
        save(withPreview, safeKind, getProductPreviewEngine(), getProject());
    }

    /**
     * Blocking method to save the project, optionally together with its preview image.
     */
    protected final void save(boolean withPreview, CWProject.SafeKind safeKind, final IProductPreviewEngine engine, final CWProject project) throws InterruptedException, ExecutionException {
        if (withPreview) {
            UtilProject.savePreview(engine, project, mPreviewSize.x, mPreviewSize.y); //save Preview Image first
        }

        // doSave's result is mapped to exceptions: an interrupt-related error is rethrown as such,
        // and anything else becomes an ExecutionException.
        Result<None, DSErr> result = doSave(safeKind);
        if (result.hasErr()) {
            Log.e(getClass(), "Error while saving project", result.getErr().asException());
            // cancel caller operation if it was interrupted
            Interrupt.rethrow(result.getErr().asException());
            // in any other case: just report to caller
            throw new ExecutionException(result.getErr().asException());
        }
    }

    protected final void autoSaveIfNeeded() {
        // For example, after an auto save at time T, a call at T+200000 ms does nothing and a call
        // after T+300000 ms saves. The timestamp is set when the save is started, not when it
        // finishes, so a failed silent save still postpones the next one by five minutes.
        if (mTimeLastAutoSave == 0 || System.currentTimeMillis() - mTimeLastAutoSave > TIME_TO_AUTO_SAVE) {
            Log.d(getClass(), "### auto saving ...");
            Forked.forkRun(() -> {
                try {
                    saveSafely(false, CWProject.SafeKind.Auto, true);
                } catch (InterruptedException e) {
                }

            });
            mTimeLastAutoSave = System.currentTimeMillis();
        }
    }


    protected abstract Result<None, DSErr> doSave(CWProject.SafeKind safeKind) throws InterruptedException;

    protected abstract CWProject getProjectManager();

    protected abstract IProductPreviewEngine getProductPreviewEngine();

    protected void order(CWProject<PrjDoc> project) {
        // Goes through mCheckLock's tryDebounced with 500, so rapid repeated order calls are
        // debounced. onOrder runs before the project check, whose result goes to onIssuesAction,
        // onCheckSuccess or onCheckCancel.
        mCheckLock.tryDebounced(500, () -> {
            onOrder(project);

            UtilProject.runProjectCheck(
                    getContext(),
                    project,
                    this::onIssuesAction,
                    () -> onCheckSuccess(project),
                    () -> onCheckCancel(project));
        });
    }

    protected abstract void onIssuesAction(List<Issue> issues);

    /**
     * Default hook does nothing when the project check is cancelled.
     */
    protected void onCheckCancel(CWProject<PrjDoc> project) {
    }

    protected abstract void onCheckSuccess(final CWProject<PrjDoc> project);

    /**
     * Default hook does nothing before the project check starts.
     */
    protected void onOrder(final CWProject<PrjDoc> project) {
    }

    /**
     * @return true if we need the cost of a save
     */
    protected abstract boolean needsSave();

    protected void checkCachedActions() {
        List<Issue> issues = UtilProject.getPendingProjectIssues(getContext());
        // Null means no issues are pending. The pending list is cleared before dispatch, so each
        // cached batch reaches onIssuesAction once, on the main thread.
        if (issues == null) return;
        UtilProject.setPendingProjectIssues(getContext(), null);
        main.runNow(() -> {
            onIssuesAction(issues);
        });
    }

    @Override
    protected boolean releasePriorStateChange(Runnable ui) {
        // The exit save runs in a waiting dialog; ui runs only after saveSafely returns, and not
        // at all if the save is interrupted. popSilentSaveOnExit consumes the silent flag here.
        WaitingDialog.forRunnable(getContext(), false, null, () -> {

            try {
                saveSafely(true, CWProject.SafeKind.User, popSilentSaveOnExit());

                main.runLater(ui);
            } catch (InterruptedException e) {

            }
        });
        // This push runs on the calling thread while the save may still be in progress in the
        // dialog; it blocks on loading the stored stack.
        if (mProject != null) {


            // we need to know, which was the last Project before the current one. The User should always return to the previous Project,
            // not the overall last Project.
            if (((UIController) mController).isGoingForward()) {

                List<Object> lastProjectMapList = null;
                try {
                    lastProjectMapList = (List<Object>) loadPropertiesTransient().get();
                } catch (InterruptedException | ExecutionException e) {
                    LoggerFactory.getLogger(AbsUIS_Editor.class).warn("lastProjectMap not existing", e);
                }
                // A missing or unreadable stack starts a new one, so the current id still gets
                // recorded.
                if (lastProjectMapList == null) {
                    lastProjectMapList = new ArrayList<>();
                }
                Map<String, String> lastProjectMap = new HashMap<>();
                String id = mProject.getId();
                lastProjectMap.put("lastproject", id);
                lastProjectMapList.add(lastProjectMap);
                savePropertiesTransient(lastProjectMapList);
            }
        }
        // The state change is always released by returning true, whether the save finished or not.
        DSStateChecker.get().clear();
        return true;
    }

    public void addExtraView(View extraView) {
        addView(extraView);
        mExtraViews.add(extraView);
    }

    public void removeExtraView(View extraView) {
        removeView(extraView, false);
        mExtraViews.remove(extraView);
    }

    /**
     * Returns whether the save on exit should be silent and resets the flag.
     */
    public boolean popSilentSaveOnExit() {
        boolean silent = mSilentSaveOnExit;
        mSilentSaveOnExit = false;
        return silent;
    }

    /**
     * If true, the project is saved silently when the active ui state is left.
     */
    public boolean setSilentSaveOnExit(boolean silentSaveOnExit) {
        // Returns the value just stored.
        mSilentSaveOnExit = silentSaveOnExit;
        return mSilentSaveOnExit;
    }
}
