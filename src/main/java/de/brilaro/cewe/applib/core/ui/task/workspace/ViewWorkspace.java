/*
 * Shows the user's projects in a frame that builds its content lazily:
 * checkVisibilityAndStartLoading polls every 50 ms and posts init once the view is visible and
 * attached. init creates the ProjectsDataSet and subscribes progress listeners on the standard
 * broadcasting bus for each project the data set reports. It then starts a local refresh, an
 * import of all projects and a retry of unsent ones. Job status events from the bus trigger data
 * set refreshes on the main thread, and the data set's stop callback picks the view mode that
 * updateUI turns into a please-wait view or a project list. The action bar offers a category
 * filter popup that narrows mSupportedProjectTypes, and updateFilterIcons keeps the filter and
 * remove-filter items consistent with the current counts.
 */
package de.brilaro.cewe.applib.core.ui.task.workspace;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.PopupMenu;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.layouts.LayoutFrame;
import de.brilaro.android.core.ui.lifecycle.ViewPleaseWait;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.service.projects.ProjectJobImportAll;
import de.brilaro.cewe.applib.core.service.projects.QueueJobKind;
import de.brilaro.cewe.applib.core.service.projects.QueueJobStatus;
import de.brilaro.cewe.applib.core.service.projects.ServiceProjectProgress;
import de.brilaro.cewe.applib.core.service.projects.ServiceProjects;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.ProjectType;
import de.brilaro.cewe.applib.core.ui.views.IActionBarConfigurable;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.core.collections.Arrays;
import de.brilaro.core.log.Log;
import de.brilaro.core.mbus.MessageBusFactory;
import de.brilaro.projectmanager.meta.DTProjectHealthStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import std.Function;
import std.Panic;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;

public class ViewWorkspace extends LayoutFrame implements IActionBarConfigurable {
    /**
     * Maps project id to the bus handle of the shared notification handler's subscription; being
     * static, a project already subscribed by one workspace instance is not subscribed again by a
     * later one.
     */
    private static final TreeMap<String, Long> mNotificationHandles = new TreeMap<>();
    /**
     * Created by the first instance to initialise and reused by later ones. init points it at the
     * application context of the current activity.
     */
    private static ProjectNotificationHandler mNotificationHandler;
    private AbsAnalyticsCewe mAnalyticsCewe;
    private MenuItem mItemFilter;
    private MenuItem mItemRemoveFilter;
    /**
     * Types the list currently shows; a filter choice replaces it with one category's types and
     * resetFilter restores the full set from getSupportedProjectTypes.
     */
    private ProjectType[] mSupportedProjectTypes;
    /**
     * True while a filter chosen from the popup is applied; it decides whether the filter or the
     * remove-filter action is visible.
     */
    private boolean mFiltered = false;
    /**
     * Scratch rectangle filled by getGlobalVisibleRect; only that call's boolean result is used.
     */
    protected Rect mTrashRect = new Rect();
    private ProjectsDataSet mProjectsDataSet;
    /**
     * Per-instance map of project id to the bus handle of mProgressListener; an entry is removed
     * when a successful delete removes the project.
     */
    private final TreeMap<String, Long> mProgressHandles = new TreeMap<>();
    /**
     * Set when init is posted, so init is posted at most once per instance.
     */
    private boolean mConstructed = false;
    ImportAllListener mImportAll = new ImportAllListener();
    /**
     * Result of the last visibility check; dispatchDraw draws children only while it is true.
     */
    protected boolean mVisible = false;
    protected boolean mAttachedToWindow = false;
    private IBackButtonClickListener mBackButtonClickListener;
    private UIController mController;
    private ServiceProjects mServiceProjects;
    private ServiceProjectProgress mProgressListener;
    /**
     * Handle for the import-all subscription, dropped on detach and re-created on attach after
     * init.
     */
    private long mImportAllSubscription;
    private ViewProjectsWithoutTabs mContentView;
    /**
     * Stays null until init sets it to WAIT; updateUI switches on it.
     */
    private WSViewMode mViewMode;
    private boolean mIsActionModeActive;

    public ViewWorkspace(UIController controller, ServiceProjects serivceProjects,
                         IBackButtonClickListener backButtonClickListener) {
        super(controller.getContext());
        mController = controller;
        mServiceProjects = serivceProjects;
        mBackButtonClickListener = backButtonClickListener;
        Log.d(getClass(), String.format("constructed"));
        // Starts the visibility polling from the constructor, so no caller has to trigger loading.
        checkVisibilityAndStartLoading();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are skipped while the last check found the view hidden;
        // checkVisibilityAndStartLoading invalidates when the flag changes, so a newly visible
        // view is redrawn.
        if (mVisible) {
            super.dispatchDraw(canvas);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Read by checkVisibilityAndStartLoading, which posts init only once the view is attached.
        mAttachedToWindow = true;
        // After init, the import-all subscription dropped on detach is made again.
        if (mProjectsDataSet != null) {
            mImportAllSubscription = MessageBusFactory.getStandardBroadcastingBus().subscribeWeakly(
                    mServiceProjects.getBroadcastingId(ProjectJobImportAll.DUMMY_PROJECT_ID),
                    ServiceProjectProgress.class, mImportAll);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Leaves action mode first so the content view's selection does not outlive the window.
        if (mIsActionModeActive) {
            exitActionMode();
        }
        // Only the import-all subscription is dropped here; the per-project subscriptions in
        // mProgressHandles stay registered.
        MessageBusFactory.getStandardBroadcastingBus().unsubscribe(mImportAllSubscription);
        mAttachedToWindow = false;
    }

    /**
     * Synchronized on the view. When the view is visible and init was never posted, it posts init
     * if the view is attached. Otherwise, including every call after init was posted, it schedules
     * itself again 50 ms later, so mVisible keeps tracking the on-screen state for dispatchDraw.
     */
    synchronized protected void checkVisibilityAndStartLoading() {
        boolean vis = getGlobalVisibleRect(mTrashRect);
        if (vis != mVisible) {
            // Invalidate on every change of the flag so dispatchDraw runs again with the new
            // value.
            invalidate();
        }
        mVisible = vis;

        if (mVisible && !mConstructed) {
            if (mAttachedToWindow) {
                mConstructed = true;
                mController.post(this::init);
            }
        } else {
            mController.postDelayed(this::checkVisibilityAndStartLoading, 50);
        }
    }

    /**
     * Order matters: mProgressListener is assigned before the refresh at the end, because
     * setupHandler subscribes it as soon as the data set reports projects. The WAIT mode set here
     * makes the first updateUI show the please-wait view.
     */
    private void init() {
        Log.d(getClass(), "became visible - initialzing...");

        if (mNotificationHandler == null) {
            mNotificationHandler = new ProjectNotificationHandler(
                    mController.getActivity().getApplicationContext(), mServiceProjects);
        }
        mNotificationHandler.setContext(mController.getActivity().getApplicationContext());

        // The background color is applied only now, so nothing is painted before the view first
        // becomes visible.
        setBackgroundColor(getContext().getResources().getColor(de.brilaro.cewe.applib.core.R.color.background));

        mViewMode = WSViewMode.WAIT;
        mAnalyticsCewe = mController.getCEWE().getModule(CWMAnalytics.class).getAnalytics();

        mSupportedProjectTypes = getSupportedProjectTypes(getContext(), mServiceProjects);
        // The data set's listener below turns each update into bus subscriptions for the reported
        // projects and ends each update with checkProjects.
        mProjectsDataSet = new ProjectsDataSet(mServiceProjects, mController);
        mProjectsDataSet.addListener(new ProjectsDataSet.ProjectDataSetSourceListener() {

            @Override
            public void onUpdateStart() {
                if (mContentView != null) {
                    mContentView.setBusy(true);
                }
            }

            // Makes two subscriptions per project id: this instance's mProgressListener, kept in
            // mProgressHandles, and the shared notification handler, kept in the static
            // mNotificationHandles. The null checks make repeated updates for the same project do
            // nothing.
            void setupHandler(String projectId) {
                // subscribe the progress listener once per project
                if (mProgressHandles.get(projectId) == null) {
                    mProgressHandles.put(projectId,
                            MessageBusFactory.getStandardBroadcastingBus().subscribeWeakly(
                                    mServiceProjects.getBroadcastingId(projectId),
                                    ServiceProjectProgress.class, mProgressListener));
                }

                // we can receive notifications through the progress listener if we have no view
                // which is listening for the progress
                if (mNotificationHandles.get(projectId) == null) {
                    mNotificationHandles.put(projectId,
                            MessageBusFactory.getStandardBroadcastingBus().subscribeWeakly(
                                    mServiceProjects.getBroadcastingId(projectId),
                                    ServiceProjectProgress.class, mNotificationHandler));
                }
            }

            @Override
            public void onUpdatedLocal(List<DTO> dtos) {
                for (DTO dto : dtos) {
                    Id id = dto.get(DTId.class).get();
                    // if its an id from local-only it contains only the project id
                    // if its from remote it contains project-id and file path.

                    setupHandler(id.getLastSegment());
                }
            }

            @Override
            public void onUpdatedRemote(List<DTO> list, ProjectsDataSet.RemoteState state) {
                for (DTO dto : list) {
                    Id id = dto.get(DTId.class).get();
                    // Remote ids carry the project id in their first segment, so the same key is
                    // used as for the local id's last segment.
                    setupHandler(id.getSegment(0));
                }

            }

            @Override
            public void onUpdateStop() {
                if (mContentView != null) {
                    mContentView.setBusy(false);
                }
                // Passing true lets an empty data set show NO_PROJECTS instead of staying in WAIT.
                checkProjects(true);
            }
        });

        mImportAllSubscription = MessageBusFactory.getStandardBroadcastingBus().subscribeWeakly(
                mServiceProjects.getBroadcastingId(ProjectJobImportAll.DUMMY_PROJECT_ID),
                ServiceProjectProgress.class, mImportAll);

        // Counts every status change received. A delete task passes true to delete only if no
        // newer status change arrived before it ran on the main thread. Example: delete success is
        // event 5 and event 6 arrives before the task runs, so 6 != 5 and false is passed.
        AtomicInteger refreshSeq = new AtomicInteger();
        mProgressListener = new ServiceProjectProgress() {

            // Projects whose DELETE job was cancelled; a later DELETE success for such a project
            // only clears this mark and skips the removal from the data set.
            private Set<String> mCancelledProjects = new TreeSet<>();

            @Override
            public void onProgress(String projectId, QueueJobKind type, float progress) {

            }

            @Override
            public void onStatusChanged(String projectId, QueueJobKind type, QueueJobStatus status) {

                int seq = refreshSeq.incrementAndGet();
                if (status == QueueJobStatus.CANCELLED) {
                    if (type == QueueJobKind.DELETE) {
                        mCancelledProjects.add(projectId);
                    }
                }
                if (status == QueueJobStatus.SUCCESS) {
                    boolean local;
                    boolean remote;

                    // Ids containing "-" count as local-only projects, so a successful delete of
                    // one refreshes only the local side.
                    boolean localProject = projectId.contains("-");


                    // Chooses which sides to refresh after success. For example, PUSH refreshes
                    // local and remote, RENAME only local, and EXPORT neither; refresh is still
                    // called with both flags false.
                    switch (type) {
                        case DELETE:
                            local = true;
                            if (localProject) {
                                remote = false;
                            } else {
                                remote = true;
                            }
                            break;
                        case TERMINATE:
                        case EXPORT:
                        case UNKOWN:
                            local = false;
                            remote = false;
                            break;
                        case IMPORT_ALL:
                        case CLONE:
                        case PULL:
                        case RESTORE:
                        case RENAME:
                            local = true;
                            remote = false;
                            break;
                        case PUSH:
                        case MERGE:
                            local = true;
                            remote = true;
                            break;
                        default:
                            // Any job kind not listed above fails loudly instead of silently
                            // skipping the refresh.
                            throw new Panic();
                    }
                    final boolean local2 = local;
                    final boolean remote2 = remote;

                    // The data set is changed only on the main thread; errors of the task are
                    // logged, not thrown.
                    Task.create(Exec.inMain(), () -> {
                        if (type == QueueJobKind.DELETE) {
                            if (mCancelledProjects.contains(projectId)) {
                                mCancelledProjects.remove(projectId);
                            } else {
                                // we need to remove this project. otherwise it is contained in
                                // the list (e.g. if its remote only)
                                ViewWorkspace.this.mProjectsDataSet.delete(projectId,
                                        seq == refreshSeq.get());
                                // Only this instance's progress subscription is dropped for the
                                // deleted project; the shared notification subscription stays.
                                Long handle = mProgressHandles.remove(projectId);
                                if (handle != null) {
                                    MessageBusFactory.getStandardBroadcastingBus().unsubscribe(handle);
                                }
                            }
                        }

                        // Runs for every successful job, including a delete whose cancel mark was
                        // just cleared.
                        ViewWorkspace.this.mProjectsDataSet.refresh(local2, remote2);
                        return Result.none();
                    }).logErr();
                }
            }
        };

        updateUI();
        mProjectsDataSet.refresh(true, false);
        // Status changes of the import-all job reach mImportAll, which refreshes the local side
        // again.
        mServiceProjects.importAll();

        // retry unsent projects
        mServiceProjects.retryAll();
    }

    /**
     * A non-empty grouping always gives SINGLE_LIST. An empty one gives NO_PROJECTS only when
     * delayTimeout is true, which is what onUpdateStop passes; otherwise it stays in WAIT.
     */
    private void checkProjects(boolean delayTimeout) {
        if (mProjectsDataSet.groupBy().size() != 0) {
            mViewMode = WSViewMode.SINGLE_LIST;
        } else {
            // if after doing everything there is still no project, tell the user so
            if (delayTimeout) {
                mViewMode = WSViewMode.NO_PROJECTS;
            } else {
                mViewMode = WSViewMode.WAIT;
            }
        }

        updateUI();
    }


    /**
     * Must only be called after init has created the data set.
     */
    public void refresh() {
        mProjectsDataSet.refresh();
    }

    private void updateUI() {
        updateFilterIcons();
        boolean isLocal = true;
        // Keeps the local or remote mode the user chose in the existing content view across
        // rebuilds.
        if (mContentView != null) {
            isLocal = mContentView.isLocalMode();
        }
        mServiceProjects.getWorkspace().getProjectModelKinds();
        new TreeSet<>(mProjectsDataSet.groupBy().keySet());
        switch (mViewMode) {
            case WAIT:
                setContentView(new ViewPleaseWait(getContext()));
                break;
            case NO_PROJECTS:
            case SINGLE_LIST:
                // The list view is created once and reused; NO_PROJECTS and SINGLE_LIST both show
                // it, and it shows its own empty state.
                if (mContentView == null) {
                    mContentView = new ViewProjectsWithoutTabs(getContext(),
                            new MyScrollViewFactory(), mProjectsDataSet, mAnalyticsCewe,
                            mSupportedProjectTypes, isLocal) {

                        @Override
                        protected void onChangeViewMode(boolean isLocalMode) {
                            ViewWorkspace.this.updateFilterIcons();
                        }

                        @Override
                        protected void onEmptyProjectsViewShown() {
                            ViewWorkspace.this.updateFilterIcons();
                        }
                    };
                }
                // Applies the current filter, so a popup choice takes effect through this call.
                mContentView.setVisibleTypes(mSupportedProjectTypes);
                if (mContentView.isLocalMode() != isLocal) {
                    mContentView.setLocalMode(isLocal);
                }

                setContentView(mContentView);
                break;
            default:
                throw new Panic();
        }
    }

    public void setContentView(View view) {
        // The given view fills the whole frame.
        switchView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT), false);
    }


    @Override
    public void enterActionMode() {
        mIsActionModeActive = true;
        // Rebuilds the action bar for the new mode.
        setupActionBar();
    }

    @Override
    public void exitActionMode() {
        mIsActionModeActive = false;
        if (mContentView != null) {
            // Forwarded so the content view leaves its selection mode too; onDetachedFromWindow
            // relies on this.
            mContentView.exitActionMode();
        }
    }

    /**
     * A null type gives the "all" label. Several types share a label, such as POSTER, PHOTOSCREEN
     * and WALLDECO. Any type not listed throws. The filter popup passes the first type of each
     * category.
     */
    static String getProjectTypeName(Context context, ProjectType projectType) {
        if (projectType == null) {
            return context.getString(de.brilaro.cewe.applib.core.R.string.editor_layout_imagecountall);
        }

        switch (projectType) {
            case POSTER:
            case PHOTOSCREEN:
            case WALLDECO:
                return context.getString(de.brilaro.cewe.applib.core.R.string.st_tile_title_photoscreens);
            case PHOTODESK_OMS:
                return context.getString(de.brilaro.cewe.applib.core.R.string.fotos);
            case PHOTODESK_XTCI:
            case PRINT_CREATIVE:
                return context.getString(de.brilaro.cewe.applib.core.R.string.fotos);
            case POSTCARD:
                return context.getString(de.brilaro.cewe.applib.core.R.string.postcard);
            case PUREBOOK:
                return context.getString(R.string.pl_product_photobook_pure);
            case EVENTBOX:
                return context.getString(de.brilaro.cewe.applib.core.R.string.productgroup_eventbox);
            case CARD:
                return context.getString(de.brilaro.cewe.applib.core.R.string.startscreen_tile_cards);
            case CASES:
                return context.getString(de.brilaro.cewe.applib.core.R.string.startscreen_tile_mobilecases);
            case PHOTOBOOK:
                return context.getString(de.brilaro.cewe.applib.core.R.string.pl_product_photobook);
            case CALENDAR:
            case ADVENT_CALENDAR:
                return context.getString(de.brilaro.cewe.applib.core.R.string.calendars);
            default:
                throw new RuntimeException("unknown project type: " + projectType);
        }
    }

    /**
     * Returns an array of {@link ProjectType}s which is based on the types which the server reports
     * as model kind as well as the local environment (instant print stations)
     */
    public static ProjectType[] getSupportedProjectTypes(final Context context,
                                                         ServiceProjects serviceProjects) {
        CWResources cweResources =
                AbsApplicationCewe.getCeweResourcesInMain(context);

        List<String> toIgnore = new ArrayList<>();
        // Without an instant print article, the PHOTODESK_OMS kind is dropped from the result.
        if (!cweResources.getArticleProvider().hasArticleWithCategories(ArticleCategory.InstantPrint)) {
            // photodesk projects are hidden when there is no instant print article
            toIgnore.add(ProjectType.PHOTODESK_OMS.getId());
        }
        List<ProjectType> types =
                new ArrayList<>(serviceProjects.getWorkspace().getProjectModelKinds().size());
        // The result follows the key order of the workspace's model-kind map; each kept kind is
        // turned into a type with ProjectType.fromId.
        for (String kind : serviceProjects.getWorkspace().getProjectModelKinds().keySet()) {
            if (toIgnore.contains(kind)) {
                continue;
            }
            types.add(ProjectType.fromId(kind));
        }

        return types.toArray(new ProjectType[types.size()]);
    }

    public boolean isActionModeActive() {
        return mIsActionModeActive;
    }

    private Map<ProjectCategory, Integer> getProjectsCountByCategory(ProjectType[] projectTypes) {
        // Before the list view exists, and in local mode, counts come from local projects;
        // otherwise from remote ones.
        if (mContentView == null || mContentView.isLocalMode()) {
            return mProjectsDataSet.groupByLocal(projectTypes);
        }

        return mProjectsDataSet.groupByRemote(projectTypes);
    }

    /**
     * configures the action bar for this UI element.
     */
    public void setupActionBar() {
        // Without a controller there is no action bar to configure.
        if (mController == null) {
            return;
        }
        if (mBackButtonClickListener != null) {
            mController.getActionbarConfigurator().setHierarchyUpAction(de.brilaro.cewe.applib.core.R.string.nav_open,
                    v -> {
                        // The listener is read into a local so the click uses the one set at the
                        // time of the click.
                        IBackButtonClickListener listener = mBackButtonClickListener;
                        if (listener != null) {
                            listener.onBackButtonClick();
                        }
                    });
        }

        mController.getActionbarConfigurator().setActionbarMenu(R.menu.workspace);
        // The popup gets one item per category that has supported types and a nonzero count, plus
        // a damaged-projects item in local mode.
        mController.getActionbarConfigurator().addAction(R.id.action_filter, item -> {
            // Tells the dismiss listener whether an item was chosen; closing the popup without a
            // choice clears mFiltered.
            AtomicBoolean applied = new AtomicBoolean(false);
            PopupMenu p =
                    new PopupMenu(getContext(), getRootView().findViewById(R.id.action_filter));
            // case: pop up is closed by pressing outside it
            p.setOnDismissListener(menu -> {
                if (!applied.get()) {
                    mFiltered = false;
                }
            });

            // Builds one popup item for a category's supported types. A category with zero
            // projects gets no item. Otherwise the label is the first type's name with the count,
            // such as "Calendars (3)". Clicking it sets mSupportedProjectTypes to these types,
            // marks the list filtered and calls updateUI.
            Function<MenuItem, ProjectType[]> popUpAdder = types -> {
                MenuItem itemA = null;
                Menu menu = p.getMenu();
                Map<ProjectCategory, Integer> countPerCategory =
                        getProjectsCountByCategory(mSupportedProjectTypes);

                // The category is taken from the first type; the loop below passes only types of a
                // single category.
                ProjectCategory cat = ProjectCategory.fromType(types[0]);
                int count = 0;
                if (types != null && countPerCategory.get(cat) != null) {
                    count = countPerCategory.get(cat);
                }

                if (count == 0) {
                    return null;
                }

                itemA = menu.add(getProjectTypeName(getContext(),
                        types != null ? types[0] : null) + " (" + count + ")");

                itemA.setOnMenuItemClickListener(clicked -> {
                    applied.set(true);
                    if (types != null) {
                        mSupportedProjectTypes = types;
                    } else {
                        mSupportedProjectTypes = getSupportedProjectTypes(getContext(),
                                mServiceProjects);
                    }

                    mFiltered = true;
                    updateUI();

                    return true;
                });

                return itemA;
            };

            // Keeps only the types of each category that are currently supported. Example: a
            // category lists A, B and C, and only A and C are supported, so its item filters to
            // [A, C].
            for (ProjectCategory cat : ProjectCategory.values()) {
                ProjectType[] typesInCat = cat.getTypes();
                List<ProjectType> supportedTypesInCat = new ArrayList<>();
                for (ProjectType pt : typesInCat) {
                    if (Arrays.contains(mSupportedProjectTypes, pt)) {
                        supportedTypesInCat.add(pt);
                    }
                }

                if (supportedTypesInCat.size() > 0) {
                    popUpAdder.apply(supportedTypesInCat.toArray(
                            new ProjectType[supportedTypesInCat.size()]));
                }

            }

            // The damaged-projects filter is offered only in local mode and only when at least one
            // project is damaged.
            if (mContentView.isLocalMode()) {
                int damagedProjects = mProjectsDataSet.groupByHealth().get(DTProjectHealthStatus.ProjectHealthStatus.DAMAGED);
                if (damagedProjects > 0) {
                    p.getMenu()
                            .add(getContext().getString(R.string.pm_filter_damaged_projects,
                                    Integer.toString(damagedProjects)))
                            .setOnMenuItemClickListener(clicked -> {
                                applied.set(true);
                                // Filters to the damaged-projects pseudo type instead of a
                                // category's types.
                                mSupportedProjectTypes = new ProjectType[]{ProjectType.DAMAGED};
                                mFiltered = true;
                                updateUI();
                                return true;
                            });
                }
            }
            p.show();
        });
        mController.getActionbarConfigurator().addAction(R.id.action_remove_filter, item -> {
            // Restores all supported types; updateUI then pushes them to the list view.
            resetFilter();
            updateUI();
        });

        mController.getActionbarConfigurator().setListenerOnCreateOptionsMenu(menu -> {
            // The menu items exist only once the options menu is created; until then
            // updateFilterIcons returns immediately.
            mItemFilter = menu.findItem(R.id.action_filter);
            mItemRemoveFilter = menu.findItem(R.id.action_remove_filter);
            updateFilterIcons();
        });

        // The configured actions take effect only when apply is called.
        mController.getActionbarConfigurator().apply();
    }

    /**
     * Works in three steps. A filter whose counts have become empty is reset and the UI rebuilt;
     * the rebuild calls this method again with mFiltered false, so it does not loop. With no
     * projects and no filter, both actions are hidden. Otherwise the categories holding at least
     * one available type are counted. While filtered, only remove-filter shows; unfiltered, the
     * filter action shows only when at least two categories are found.
     */
    protected void updateFilterIcons() {
        if (mItemFilter == null || mItemRemoveFilter == null) {
            return;
        }

        // this is a safety check, if the filter was already applied and the number changes from >0 to == 0,
        // then remove the filter
        // getProjectsCountByCategory returns a map of: project category -> number of projects in category
        if (mFiltered && mProjectsDataSet != null &&
                getProjectsCountByCategory(mSupportedProjectTypes).isEmpty()) {
            // the current filter is empty, remove it
            resetFilter();
            updateUI();
            return;
        }

        if (!mFiltered && mProjectsDataSet != null &&
                getProjectsCountByCategory(mSupportedProjectTypes).isEmpty()) {
            // there are no projects in the list. dont filter
            mItemFilter.setVisible(false);
            mItemRemoveFilter.setVisible(false);
            return;
        }


        // The count uses the full type set, not the filtered one, so the decision does not depend
        // on the current filter.
        ProjectType[] availableTypes = getSupportedProjectTypes(getContext(), mServiceProjects);
        int categories = 0;
        for (ProjectCategory cat : ProjectCategory.values()) {
            ProjectType[] typesInCat = cat.getTypes();
            for (ProjectType pt : typesInCat) {
                if (Arrays.contains(availableTypes, pt)) {
                    categories++;
                    // Each category counts once, however many of its types are available.
                    break;
                }
            }
        }


        if (mFiltered) {
            mItemFilter.setVisible(false);
            mItemRemoveFilter.setVisible(true);
        } else {
            mItemRemoveFilter.setVisible(false);

            // With one or no category, a filter could not narrow the list, so its action is
            // hidden.
            if (categories <= 1) {
                mItemFilter.setVisible(false);
            } else {
                mItemFilter.setVisible(true);
            }
        }
    }

    private void resetFilter() {
        mSupportedProjectTypes = getSupportedProjectTypes(getContext(), mServiceProjects);
        mFiltered = false;
        // Refreshes the action icons; callers still call updateUI to apply the restored types to
        // the list.
        updateFilterIcons();
    }

    public void activityOnResume() {
        // Before init there is no data set, so a resume then does nothing.
        if (mProjectsDataSet != null) {
            mProjectsDataSet.refresh();
        }
    }

    public void activityOnPause() {
        // Clears the workspace's index cache while the activity is paused.
        mServiceProjects.getWorkspace().clearIndexCache();
    }

    private enum WSViewMode {
        // 3 Modes of View
        WAIT, // we are waiting for project to load (list is empty or its loading)
        SINGLE_LIST, // list with Projects (ordered)
        NO_PROJECTS // nothing here to show, might as well show this empty screen
    }

    public interface IBackButtonClickListener {
        /**
         * The action bar's back handler ignores the returned value.
         */
        public boolean onBackButtonClick();
    }

    /**
     * Receives status changes of the import-all job; each change refreshes the local side through
     * main.run, and progress values are ignored. It is subscribed only after init has created the
     * data set.
     */
    class ImportAllListener implements ServiceProjectProgress {
        @Override
        public void onProgress(String projectId, QueueJobKind type, float progress) {

        }

        @Override
        public void onStatusChanged(String projectId, QueueJobKind type, QueueJobStatus status) {
            main.run(() -> {
                mProjectsDataSet.refresh(true, false);
            });
        }
    }

    /**
     * Static, so a single instance can be shared by all workspaces; it listens to every project's
     * broadcasting id through the subscriptions in mNotificationHandles.
     */
    private static class ProjectNotificationHandler implements ServiceProjectProgress {

        static AtomicInteger mSeq = new AtomicInteger();
        Context mContext;
        private ServiceProjects mServiceProjects;

        public ProjectNotificationHandler(Context context, ServiceProjects serviceProjects) {
            mContext = context;
            mServiceProjects = serviceProjects;
        }

        @Override
        public void onProgress(String projectId, QueueJobKind type, float progress) {

        }

        @Override
        public void onStatusChanged(String projectId, QueueJobKind job, QueueJobStatus status) {
            // Only PUSH and EXPORT jobs are considered; status changes of other jobs return at
            // once.
            if (job != QueueJobKind.PUSH && job != QueueJobKind.EXPORT) {
                return;
            }

            // no status produces a notification yet
            switch (status) {
                case SUCCESS:
                    break;
                case CANCELLED:
                    break;
                default:
                    break;
            }
        }

        /**
         * Called from init on each workspace, so the shared handler holds the current activity's
         * application context.
         */
        public void setContext(Context mContext) {
            this.mContext = mContext;
        }
    }

    /**
     * Handed to ViewProjectsWithoutTabs; each create call builds a new ProjectScrollView tied to
     * this workspace, its controller and the project service.
     */
    private class MyScrollViewFactory implements ProjectScrollViewFactory {
        @Override
        public AbsProjectScrollView create() {
            return new ProjectScrollView(mController, ViewWorkspace.this,
                    mServiceProjects);
        }
    }
}
