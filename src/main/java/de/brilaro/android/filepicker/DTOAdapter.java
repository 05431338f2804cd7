/*
 * Shows the children of one parent id in a file picker list, loading them page by page through an
 * AsyncDTOIterator and drawing each row with the view getter. The constructor builds the query
 * from the mime filter and sorting, then registers an observer for data events. Each event stages
 * the newest page, prepares its image and video objects on a background task, and then copies the
 * page into a sparse array sized by the estimated total on the main thread. refresh starts a load,
 * and drawing a loading-page row requests the next page. destroy must run on the main thread.
 */
package de.brilaro.android.filepicker;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import de.brilaro.android.core.app2.service.ServicePermissions;
import de.brilaro.android.core.ui.model.IAdapterViewSize;
import de.brilaro.android.core.ui.mvw.model.MVAbsAdapter;
import de.brilaro.android.core.utils.Destroyables;
import de.brilaro.android.datasourceviewgetter.IDataSourceViewGetter;
import de.brilaro.android.datasourceviewgetter.Utils;
import de.brilaro.android.sourcemanager.ContextProvider;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.core.concurrent.ListeningExecutorService;
import de.brilaro.core.concurrent.MoreExecutors;
import de.brilaro.core.concurrent.NamedThreadFactory;
import de.brilaro.core.log.Log;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.slf4j.LoggerFactory;

import std.Destroyable;
import std.Err;
import std.Function;
import std.Lang;
import std.None;
import std.Panic;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Executor;
import std.concurrent.ExecutorService;
import std.concurrent.Scope;
import std.concurrent.Scopes;
import std.concurrent.Task;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterIdChildren;
import std.datasource.cts.queries.QueryByFilterIdChildrenMimeType;
import std.datasource.cts.queries.QueryByFilterIdChildrenMimeTypeSortLastModAsc;
import std.datasource.cts.queries.QueryByFilterIdChildrenMimeTypeSortLastModDsc;
import std.datasource.cts.queries.QueryByFilterIdChildrenSortLastModAsc;
import std.datasource.cts.queries.QueryByFilterIdChildrenSortLastModDsc;

/**
 * Most public methods synchronize on the instance because iterator callbacks, background
 * preparation and main-thread rendering all touch the same fields.
 */
class DTOAdapter extends MVAbsAdapter implements Destroyable, IAdapterId, IAdapterViewSize {

    /**
     * The folder whose children are listed. It is fixed for the adapter's lifetime and is passed
     * into every query variant.
     */
    private final Id mParentId;

    private final ISourceManager.ISource mSourceOfParentId;

    public synchronized Id getParentId() {
        return mParentId;
    }

    public ISourceManager.ISource getSourceOfParentId() {
        return mSourceOfParentId;
    }

    /**
     * Pages through the query results on mExec. It also reports progress and data events to the
     * callbacks registered in the constructor.
     */
    private final AsyncDTOIterator mIterator;
    private final IDataSourceViewGetter<?, ?, ?, ?, ?, Object, Object> mViewGetter;


    /**
     * Holds the most recent page between a data event and updateAllEntries. That method empties it
     * after copying the page into mAllEntries.
     */
    private List<DTO> mEntries;
    private Object[] mPreparedObjects;

    /**
     * Sparse array of all rows, indexed by absolute position and sized by the iterator's estimated
     * total. Rows that are not loaded yet are null.
     */
    private DTO[] mAllEntries;
    private Object[] mAllPreparedObjects;

    private long mTimeLastRefresh;

    private Handler mHandler;

    private final IFilePickerLoadingViewControl mLoadingView;
    private final DataSourceAdapterListener mListener;

    /**
     * Starts true so that no row can ask for the next page before the first data event arrives.
     * Each event resets it to false.
     */
    private boolean mIsRequestingNext = true;

    /**
     * Suffixed with a random UUID so that several adapters sharing one loading view enable and
     * disable only their own indicator.
     */
    private final String REFRESH_DATA_TAG = "REFRESH_DATA_" + UUID.randomUUID().toString();

    private final ExecutorService mExec;
    private ListeningExecutorService mVideoExecutorService;

    /**
     * These flags record whether the executors were created here. destroy shuts down only the
     * executors that this adapter owns.
     */
    private final boolean mDoDestroyExecs;
    private final boolean mDoDestroyVideoExecutorService;

    private final Scope mScope;
    private final Executor mExecScopedMain;

    private boolean mIsDestroyed = false;

    private final Destroyables mDestroyables;
    private ServicePermissions<?> mServicePermissions;
    private ServicePermissions.Feature[] mPermissions;
    private ContextProvider mContextProvider;

    private RunAfterNextDataEvent mRunAfterNextDataEvent;

    private OnHasFilesChangedListener mOnHasFilesChangedListener;
    /**
     * Null until the first check in updateAllEntries, so the first result is always reported to
     * the listener.
     */
    private Boolean mHasFiles;
    /**
     * Off by default. While it is off, prepareEntries returns an array of nulls without calling
     * the view getter.
     */
    private boolean mPrepareViewsEnabled = false;

    public DTOAdapter(ContextProvider context, ISourceManager.ISource sourceOfParentId, IDataSourceViewGetter<?, ?, ?, ?, ?, Object, Object> viewGetter, Id parentId, IFilePickerLoadingViewControl loadingView, DataSourceAdapterListener listener, DTMimeType.MimeType.Filter filter, ExecutorService execService, ListeningExecutorService videoExecService, FilePickerSettings.Sorting sorting) {
        synchronized (this) {
            if (execService == null) {
                // With no executor supplied, this creates a one-thread pool named for page
                // loading.
                mExec = Exec.newFixedThreadPool(1, "Loading Pages", 1);
                mDoDestroyExecs = true;
            } else {
                mExec = execService;
                mDoDestroyExecs = false;
            }

            if (videoExecService == null) {
                // Uses half the available processors, and one thread on a single-core device. For
                // example, 8 processors give 4 threads, while 3 processors give 3 / 2 = 1 thread.
                mVideoExecutorService = MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() > 1 ? Runtime.getRuntime().availableProcessors() / 2 : 1, new NamedThreadFactory("viewVideoThread",
                        1, false)));
                mDoDestroyVideoExecutorService = true;
            } else {
                mVideoExecutorService = videoExecService;
                mDoDestroyVideoExecutorService = false;
            }

            // The scope is left in destroy. Main-thread callbacks posted through mExecScopedMain
            // are tied to it.
            mScope = Scopes.enter(this);
            mExecScopedMain = Exec.inScope(Exec.inMain(), Exec.WhenOutOfScope.Ignore, mScope);

            mDestroyables = new Destroyables();

            mSourceOfParentId = sourceOfParentId;
            mViewGetter = viewGetter;

            mEntries = Collections.emptyList();
            mIsRequestingNext = true;

            mHandler = new Handler(Looper.getMainLooper());


            mParentId = parentId;
            mLoadingView = loadingView;
            mListener = listener;
            mContextProvider = context;

            // A filter passed by the caller is ANDed with the source's own mime filter. With no
            // caller filter, the source filter is used alone, or null if the source has none.
            if (filter == null) {
                filter = sourceOfParentId.getFilterMimeType().asNullable();
            } else {
                if (sourceOfParentId.getFilterMimeType().isPresent()) {
                    filter = filter.and(sourceOfParentId.getFilterMimeType().get());
                }
            }

            DTMimeType.MimeType mimeType = null;
            if (filter != null) {
                mimeType = filter.getMimeType();
            }

            // Picks one of six queries. A non-null filter chooses the mime-type variants.
            // LastModifiedAscedning sorts ascending, DoNotSortByLastModified leaves the results
            // unsorted, and any other value, including null, sorts descending. For example, a
            // filter combined with DoNotSortByLastModified creates QueryByFilterIdChildrenMimeType
            // for parentId and the filter's mime type.
            final DSQuery.Query q = filter != null ? sorting == FilePickerSettings.Sorting.LastModifiedAscedning ? (Queries.getMaster(QueryByFilterIdChildrenMimeTypeSortLastModAsc.class).create(DSQuery.ProjectionBuilder.all(), parentId, mimeType)) : sorting == FilePickerSettings.Sorting.DoNotSortByLastModified ?
                    (Queries.getMaster(QueryByFilterIdChildrenMimeType.class).create(DSQuery.ProjectionBuilder.all(), parentId, mimeType)) :
                    (Queries.getMaster(QueryByFilterIdChildrenMimeTypeSortLastModDsc.class).create(DSQuery.ProjectionBuilder.all(), parentId, mimeType)) : sorting == FilePickerSettings.Sorting.LastModifiedAscedning ? (Queries.getMaster(QueryByFilterIdChildrenSortLastModAsc.class).create(DSQuery.ProjectionBuilder.all(), parentId)) : sorting == FilePickerSettings.Sorting.DoNotSortByLastModified ?
                    (Queries.getMaster(QueryByFilterIdChildren.class).create(DSQuery.ProjectionBuilder.all(), parentId)) :
                    (Queries.getMaster(QueryByFilterIdChildrenSortLastModDsc.class).create(DSQuery.ProjectionBuilder.all(), parentId));

            mIterator = new AsyncDTOIterator(mExec, sourceOfParentId.getDataSource(), q);

            // Asks the iterator to fetch 100 more entries on each request. If the data source does
            // not support this, the exception is printed and construction continues.
            try {
                mIterator.setRequestAdditionalSize(100);
            } catch (IAsyncDTOIterator.UnsupportedByDataSourceException e) {
                e.printStackTrace();
            }

            // Progress can arrive on a loader thread, so the update is posted to the main looper.
            // It is applied only while this adapter's loading tag is still enabled.
            mIterator.setProgressCallback((progress, processedDTOs) -> {
                synchronized (DTOAdapter.this) {
                    if (mLoadingView != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mLoadingView.isLoadingEnabled(REFRESH_DATA_TAG)) {
                                    mLoadingView.setProgress(REFRESH_DATA_TAG, progress, processedDTOs);
                                }
                            }
                        });
                    }
                }
            });

            // The observer runs under the adapter lock. Page data is applied later on the main
            // thread, either after preparation finishes or through mHandler.
            mIterator.registerDataSetObserver(event -> {
                synchronized (DTOAdapter.this) {

                    // After destroy, each event only turns off this adapter's loading indicator,
                    // and the page data is ignored.
                    if (mIsDestroyed) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (DTOAdapter.this) {
                                    if (mLoadingView.isLoadingEnabled(REFRESH_DATA_TAG)) {
                                        mLoadingView.disableLoading(REFRESH_DATA_TAG);
                                    }
                                }
                            }
                        });
                        return;
                    }
                    // Any event, failed or not, ends the pending next-page request. This lets a
                    // loading-page row request again.
                    mIsRequestingNext = false;
                    switch (event.getType()) {

                        case Failed:
                            // Authentication and permission denials first try a login through the
                            // source. Every other error type goes straight to the listener.
                            if (event.getEntries().getErr().getType() == DSErr.DSErrType.AuthenticationDenied
                                    || event.getEntries().getErr().getType() == DSErr.DSErrType.PermissionDenied) {

                                final Task login = sourceOfParentId.login(context);
                                mDestroyables.addTask(login);

                                // Runs on the main thread only while the scope is entered. The
                                // login task is also registered with mDestroyables so that destroy
                                // can stop it.
                                login.whenDone(mExecScopedMain, (Function<Result, Result>) result -> {
                                    synchronized (DTOAdapter.this) {

                                        if (result.hasErr()) {

                                            // An interrupted login is reported as an
                                            // AuthenticationDenied error that wraps the cause. Any
                                            // other login error is passed to the listener as it
                                            // is.
                                            Lang.matchTrace((Err) result.getErr(),
                                                    Lang.unmatched(none -> dispatchErrListener((Err) result.getErr())),
                                                    Lang.isInterrupt(none -> dispatchErrListener(new DSErr(DSErr.DSErrType.AuthenticationDenied, (Err) result.getErr()))));

                                            if (mRunAfterNextDataEvent != null) {
                                                mRunAfterNextDataEvent.run(event.getType());
                                                mRunAfterNextDataEvent = null;
                                            }
                                        } else {

                                            // A login cannot clear a permission denial, so after a
                                            // successful login that error is still reported. An
                                            // authentication denial instead triggers a fresh
                                            // refresh, and the pending callback is handed over to
                                            // it.
                                            if (event.getEntries().getErr().getType() == DSErr.DSErrType.PermissionDenied) {
                                                dispatchErrListener(event.getEntries().getErr());
                                                if (mRunAfterNextDataEvent != null) {
                                                    mRunAfterNextDataEvent.run(event.getType());
                                                    mRunAfterNextDataEvent = null;
                                                }
                                            } else {
                                                refresh(mRunAfterNextDataEvent);
                                            }
                                        }

                                        return Result.none();
                                    }
                                }).logErr();


                            } else {
                                dispatchErrListener(event.getEntries().getErr());
                                if (mRunAfterNextDataEvent != null) {
                                    mRunAfterNextDataEvent.run(event.getType());
                                    mRunAfterNextDataEvent = null;
                                }
                            }


                            // The indicator is turned off on the main thread right away, even
                            // while a login may still be running.
                            mHandler.post(() -> {
                                synchronized (DTOAdapter.this) {
                                    if (mLoadingView.isLoadingEnabled(REFRESH_DATA_TAG)) {
                                        mLoadingView.disableLoading(REFRESH_DATA_TAG);
                                    }
                                }
                            });
                            break;
                        case Invalidated:
                            // The new page is prepared off the main thread. The result is then
                            // applied on the main thread, which updateAllEntries asserts.
                            prepareEntries(event.getEntries().get()).whenDone(Exec.inMain(), result -> {
                                synchronized (DTOAdapter.this) {

                                    logTimer("invalidated");
                                    // The indicator is turned off before the destroyed check, so a
                                    // late result still clears the spinner.
                                    if (mLoadingView.isLoadingEnabled(REFRESH_DATA_TAG)) {
                                        mLoadingView.disableLoading(REFRESH_DATA_TAG);
                                    }

                                    if (mIsDestroyed) {
                                        return Result.none();
                                    }

                                    // On a failed preparation, mPreparedObjects stays null, since
                                    // each updateAllEntries nulls it, and the rows get null
                                    // prepared objects.
                                    if (result.isOk()) {
                                        mPreparedObjects = result.get();
                                    }

                                    mEntries = event.getEntries().get();
                                    updateAllEntries();
                                    // Invalidated replaces the data set, so observers get a full
                                    // change notification.
                                    notifyDataSetChanged();
                                    if (mRunAfterNextDataEvent != null) {
                                        mRunAfterNextDataEvent.run(event.getType());
                                        mRunAfterNextDataEvent = null;
                                    }

                                    return Result.none();
                                }
                            });
                            break;
                        case Appended:
                            // Handled the same way as Invalidated, except that observers are told
                            // rows were added instead of the whole set changing.
                            prepareEntries(event.getEntries().get()).whenDone(Exec.inMain(), result -> {
                                synchronized (DTOAdapter.this) {
                                    logTimer("appended");
                                    if (mLoadingView.isLoadingEnabled(REFRESH_DATA_TAG)) {
                                        mLoadingView.disableLoading(REFRESH_DATA_TAG);
                                    }

                                    if (mIsDestroyed) {
                                        return Result.none();
                                    }

                                    if (result.isOk()) {
                                        mPreparedObjects = result.get();
                                    }

                                    mEntries = event.getEntries().get();

                                    updateAllEntries();
                                    notifyDataSetAdded();
                                    if (mRunAfterNextDataEvent != null) {
                                        mRunAfterNextDataEvent.run(event.getType());
                                        mRunAfterNextDataEvent = null;
                                    }

                                    return Result.none();
                                }
                            });
                            break;
                        case NoChanges:
                            // No data changed, so only the indicator and the pending callback need
                            // handling. This is done on the main thread.
                            mHandler.post(() -> {
                                synchronized (DTOAdapter.this) {
                                    if (mLoadingView.isLoadingEnabled(REFRESH_DATA_TAG)) {
                                        mLoadingView.disableLoading(REFRESH_DATA_TAG);
                                    }

                                    if (mIsDestroyed) {
                                        return;
                                    }

                                    if (mRunAfterNextDataEvent != null) {
                                        mRunAfterNextDataEvent.run(event.getType());
                                        mRunAfterNextDataEvent = null;
                                    }
                                }
                            });
                            break;
                        default:
                            // Any other signal type has no handling and fails loudly.
                            throw new Panic("implement me " + event.getType());
                    }
                }
            });
        }

    }

    public DTOAdapter(ContextProvider context, ISourceManager.ISource sourceOfParentId, IDataSourceViewGetter<View, ?, ?, ?, ?, Object, Object> viewGetter, Id parentId, IFilePickerLoadingViewControl loadingView, DataSourceAdapterListener listener, DTMimeType.MimeType.Filter filter, FilePickerSettings.Sorting sorting) {
        this(context, sourceOfParentId, viewGetter, parentId, loadingView, listener, filter, null, null, sorting);
    }

    /**
     * Logs the seconds since the last refresh with two decimals. For example, 1234 ms is logged as
     * 1.23.
     */
    private void logTimer(String message) {
        long now = System.currentTimeMillis();
        long duration = now - mTimeLastRefresh;
        String secondsString = String.format("%.2f", duration / 1000f);
        Log.d(DTOAdapter.class, "### DTOAdatper Time " + message + " after last refresh: " + secondsString);
    }

    /**
     * Returns an array aligned with newEntries. Image and video entries get an object from the
     * view getter. All other entries, and every entry while preparation is disabled, get null.
     */
    private Task<Object[]> prepareEntries(List<DTO> newEntries) {
        Task<Object[]> task = Task.create(Exec.inLimitedBackground(), () -> {

            Object[] preparedObj = new Object[newEntries.size()];

            if (mPrepareViewsEnabled) {
                for (int i = 0; i < newEntries.size(); i++) {
                    // Checked before each entry so that a cancelled task stops early with an
                    // Interrupted error instead of preparing the rest of the page.
                    if (Thread.interrupted()) {
                        return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted));
                    }

                    DTO entry = newEntries.get(i);
                    final IDataSourceViewGetter.ViewType viewTypeEnum = Utils.getItemViewTypeEnum(entry);
                    try {
                        if (viewTypeEnum == IDataSourceViewGetter.ViewType.Image) {
                            preparedObj[i] = mViewGetter.prepareImageObject(i, entry);
                        } else if (viewTypeEnum == IDataSourceViewGetter.ViewType.Video) {
                            preparedObj[i] = mViewGetter.prepareVideoObject(i, entry);
                        }
                    } catch (Throwable t) {
                        String string = entry.toString();
                        Log.e(DTOAdapter.class, "Error during preparing entity: " + string, t);
                    }
                }
            }

            return Result.ok(preparedObj);
        });
        task.logErr();
        return task;
    }

    /**
     * Returns None.NIL so it can serve as a value-returning branch in Lang.matchTrace.
     */
    private synchronized None dispatchErrListener(final Err<?> err) {
        mListener.onError(this, err);
        return None.NIL;
    }

    /**
     * Merges the staged page into the full arrays and must run on the main thread. It then
     * recomputes whether any loaded row is a regular file.
     */
    private synchronized void updateAllEntries() {
        Exec.assertMainThread();

        // The page's absolute start is the estimated count of entries before it, and the estimated
        // total sets the array length.
        long offset = mIterator.getEstimatedSizeTillFirst();
        long total = mIterator.getEstimatedSizeTotal();

        int j = 0;
        // A changed estimated total reallocates both arrays, keeping rows loaded before the offset.
        // The page goes in at the offset. For example, with total 500 and offset 200, a
        // 100 entry page fills slots 200 to 299.
        if ((mAllEntries == null) || (total != mAllEntries.length)) {
            DTO[] oldEntries = mAllEntries;
            Object[] oldPrepared = mAllPreparedObjects;
            mAllEntries = new DTO[(int) total];
            mAllPreparedObjects = new Object[(int) total];
            if (oldEntries != null && offset > 0) {
                int keep = (int) Math.min(Math.min(offset, total), oldEntries.length);
                System.arraycopy(oldEntries, 0, mAllEntries, 0, keep);
                System.arraycopy(oldPrepared, 0, mAllPreparedObjects, 0, keep);
            }
        }
        j = (int) offset;

        for (int i = 0; i < mEntries.size(); i++) {
            mAllEntries[j] = mEntries.get(i);
            // This relies on mPreparedObjects having at least mEntries.size() slots, which holds
            // for arrays made by prepareEntries from the same list. It is null when preparation failed.
            mAllPreparedObjects[j] = mPreparedObjects == null ? null : mPreparedObjects[i];
            j++;
        }

        // Both staging fields are emptied so that the next event starts from a clean page.
        mEntries.clear();
        mPreparedObjects = null;

        if (mOnHasFilesChangedListener != null) {

            boolean hasFiles = false;
            for (DTO dto : mAllEntries) {
                // slots not loaded yet are null
                if (dto != null && dto.get(DTEntryType.class).get() == DTEntryType.EntryType.Regular) {
                    hasFiles = true;
                    break;
                }
            }

            // The listener fires only when the answer changes, or on the first computation.
            if (mHasFiles == null || mHasFiles != hasFiles) {
                mHasFiles = hasFiles;
                mOnHasFilesChangedListener.onHasFilesChanged(hasFiles);
            }
        }
    }

    /**
     * Stored only. The features are requested on the next refresh, before the iterator reloads.
     */
    public synchronized void requireFeatures(final ServicePermissions<?> servicePermissions, final ServicePermissions.Feature... permissions) {
        mServicePermissions = servicePermissions;
        mPermissions = permissions;
    }

    /**
     * Records the start time for logTimer and shows the loading indicator. It then reloads, after
     * requesting each required feature first if any are set.
     */
    public synchronized void refresh(RunAfterNextDataEvent runAfterNextDataEvent) {
        mTimeLastRefresh = System.currentTimeMillis();

        // the loading view is only touched on the main thread
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!mLoadingView.isLoadingEnabled(REFRESH_DATA_TAG)) {
                mLoadingView.enabledLoading(REFRESH_DATA_TAG, true, true);
            }
        });

        // A null argument keeps any callback that is already pending, so a waiting callback is not
        // lost.
        if (runAfterNextDataEvent != null) {
            mRunAfterNextDataEvent = runAfterNextDataEvent;
        }

        if (mServicePermissions != null) {
            // Each feature is requested separately, and each granted request triggers its own
            // reload. With two features granted, requestRefresh is called twice. A denied feature
            // is only logged.
            for (final ServicePermissions.Feature feature : mPermissions) {
                final Task<ServicePermissions.Feature> task = mServicePermissions.request(feature);
                mDestroyables.addTask(task);
                task.whenDone(mExecScopedMain, result -> {
                    synchronized (DTOAdapter.this) {
                        if (result.isOk()) {
                            mIterator.requestRefresh();
                        } else {
                            LoggerFactory.getLogger(getClass()).warn("permissions denied by user or system " + feature);
                        }

                        return Result.none();
                    }
                });
            }
        } else {
            mIterator.requestRefresh();
        }
    }

    @Override
    public synchronized int getCount() {
        // Counts every slot of the estimated total, loaded or not. The count is 0 before the first
        // page and after destroy.
        return mAllEntries == null ? 0 : mAllEntries.length;
    }

    @Override
    public synchronized DTO getItem(int pos) {
        if (mIsDestroyed) {
            throw new IllegalStateException("Already destroyed");
        }

        // The result is null for a slot that has not been loaded yet.
        return mAllEntries[pos];
    }


    private synchronized Object getPreparedObject(int pos) {
        return mAllPreparedObjects[pos];
    }


    @Override
    public synchronized long getItemId(int pos) {
        if (getItem(pos) == null) {
            // Unloaded slots get -pos. Loaded rows get pos plus the offset of the first entry. For
            // example, pos 5 with 200 entries before the first gives 205.
            return -pos;
        }
        return pos + mIterator.getEstimatedSizeTillFirst();
    }

    @Override
    public synchronized View getView(int pos, View convertView, ViewGroup parent) {
        checkDestroyed();
        View retVal;
        final IDataSourceViewGetter.ViewType cmd = getItemViewTypeEnum(pos);
        DTO dto = getItem(pos);
        Object preparedObj = getPreparedObject(pos);
        switch (cmd) {
            case Folder:
                retVal = mViewGetter.getViewDirectory(pos, dto, convertView, parent, false, mVideoExecutorService);
                break;
            case Image:
                retVal = mViewGetter.getViewImage(pos, DTOContainer.CreateOk(dto), convertView, parent, false, preparedObj);
                break;
            case Video:
                retVal = mViewGetter.getViewVideo(pos, dto, convertView, parent, false, mVideoExecutorService, preparedObj);
                break;
            // A loading-page row asks for the next page at most once until the next data event.
            // The request is posted so that it runs after this getView call returns.
            case LoadingPage:
                retVal = mViewGetter.getViewLoadingPage(convertView, parent, false);
                if (!mIsRequestingNext) {
                    mIsRequestingNext = true;
                    mHandler.post(mIterator::requestNext);
                }
                break;
            default:
                retVal = mViewGetter.getViewRegular(pos, dto, convertView, parent, false);
                break;
        }

        return retVal;
    }

    @Override
    public synchronized View getSize(int pos, View convertView, ViewGroup parent) {
        checkDestroyed();
        final IDataSourceViewGetter.ViewType cmd = getItemViewTypeEnum(pos);
        Object preparedObj = getPreparedObject(pos);
        switch (cmd) {
            case Folder:
                return mViewGetter.getViewDirectory(pos, getItem(pos), convertView, parent, true, mVideoExecutorService);
            case Image:
                return mViewGetter.getViewImage(pos, DTOContainer.CreateOk(getItem(pos)), convertView, parent, true, preparedObj);
            case Video:
                return mViewGetter.getViewVideo(pos, getItem(pos), convertView, parent, true, mVideoExecutorService, preparedObj);
            case LoadingPage:
                return mViewGetter.getViewLoadingPage(convertView, parent, true);

            default:
                return mViewGetter.getViewRegular(pos, getItem(pos), convertView, parent, true);
        }
    }

    @Override
    public synchronized int getItemViewType(int pos) {
        checkDestroyed();
        // Positions past the count, and loading-page rows, return -1 instead of an ordinal.
        if (pos >= getCount()) {
            return -1;
        }

        IDataSourceViewGetter.ViewType retVal = getItemViewTypeEnum(pos);
        if (retVal == IDataSourceViewGetter.ViewType.LoadingPage) {
            //LoadingPage shouldn't be remembered by the ListView
            return -1;
        }

        return retVal.ordinal();
    }

    private synchronized IDataSourceViewGetter.ViewType getItemViewTypeEnum(int pos) {
        return Utils.getItemViewTypeEnum(getItem(pos));
    }

    @Override
    public synchronized int getViewTypeCount() {
        // Covers every ordinal that getItemViewType can return.
        return IDataSourceViewGetter.ViewType.values().length;
    }

    @Override
    protected void finalize() throws Throwable {
        // Only logs when the adapter was not destroyed. It releases nothing itself.
        if (!mIsDestroyed) {
            Log.d(DTOAdapter.class, "I'm being finalized and was not destroy'd properly!!!");
        }
        super.finalize();
    }

    /**
     * Throws an {@link IllegalStateException} if the {@link DTOAdapter} is already destroyed
     */
    synchronized void checkDestroyed() {
        if (mIsDestroyed) {
            throw new IllegalStateException("Already destroyed");
        }
    }

    @Override
    public synchronized void destroy() {
        Exec.assertMainThread();

        if (mIsDestroyed) {
            return;
        }
        mIsDestroyed = true;

        // Pending login and permission tasks are stopped before the iterator, so none of their
        // results can start another load.
        mDestroyables.destroy();
        mIterator.destroy();

        mEntries.clear();
        if (mLoadingView.isLoadingEnabled(REFRESH_DATA_TAG)) {
            mLoadingView.disableLoading(REFRESH_DATA_TAG);
        }
        mAllEntries = null;

        // Executors passed in by the caller are left running, because their owner may still use
        // them.
        if (mDoDestroyExecs) {
            mExec.shutdown();
        }

        if (mDoDestroyVideoExecutorService) {
            mVideoExecutorService.shutdown();
        }

        // Leaving the scope comes last. Main-thread callbacks that are still queued on
        // mExecScopedMain then no longer touch the adapter.
        Scopes.leave(mScope);
    }

    @Override
    public synchronized Result<Id, DSErr> getId(int position) {
        // A row that is not loaded has no id, so a ResourceNotFound error is returned instead.
        if (getItem(position) == null) {
            return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound));
        }

        return getItem(position).get(DTId.class);
    }

    public synchronized void setOnHasFilesChangedListener(OnHasFilesChangedListener listener) {
        mOnHasFilesChangedListener = listener;
    }

    /**
     * Applies only to pages prepared after the call. Rows that are already loaded keep their
     * prepared objects.
     */
    public synchronized void setPrepareViewsEnabled(boolean prepareViewsEnabled) {
        mPrepareViewsEnabled = prepareViewsEnabled;
    }

    /**
     * Runs once for the next data event of any type and is then cleared. A later refresh must pass
     * it again.
     */
    public interface RunAfterNextDataEvent {
        void run(IAsyncDTOIterator.DataSetChangedSignal type);
    }

    /**
     * Receives loading, permission and login errors on whichever thread dispatched them, together
     * with the adapter that failed.
     */
    public interface DataSourceAdapterListener {
        void onError(DTOAdapter adapter, Err<?> err);
    }

    /**
     * Called on the main thread from updateAllEntries when regular files in the loaded rows appear
     * or disappear.
     */
    public interface OnHasFilesChangedListener {
        void onHasFilesChanged(boolean hasFiles);
    }
}
