/*
 * Merges the children of each configured source's root directory into one list adapter, where each
 * row is a ViewFolderFlattenOut showing one child entry. The constructor builds one SourceMetaData
 * per source, holding an AsyncDTOIterator over a query picked from the mime filter and the
 * sorting; refresh asks for the required permissions and then tells every iterator to refresh.
 * Iterator events are posted to the main thread, where the source's entries are replaced, the
 * combined mAllEntries list is rebuilt in source order, and the adapter notifies. Failures either
 * go to the listener or trigger a login followed by another refresh. An optional header view takes
 * position 0 and shifts every item index by one. destroy must run once, on the main thread, and
 * after it getItem throws.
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
import de.brilaro.android.fileselection.IFileSelection;
import de.brilaro.android.sourcemanager.ContextProvider;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.core.lang.Destroyable;
import de.brilaro.core.log.Log;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;

import std.Err;
import std.Function;
import std.Lang;
import std.None;
import std.Optional;
import std.Panic;
import std.Result;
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
import std.datasource.cts.queries.QueryByFilterIdChildrenEntryType;
import std.datasource.cts.queries.QueryByFilterIdChildrenMimeType;
import std.datasource.cts.queries.QueryByFilterIdChildrenMimeTypeSortLastModAsc;
import std.datasource.cts.queries.QueryByFilterIdChildrenMimeTypeSortLastModDsc;
import std.datasource.cts.queries.QueryByFilterIdChildrenSortLastModAsc;
import std.datasource.cts.queries.QueryByFilterIdChildrenSortLastModDsc;

/**
 * Adapter listing the children of the root directories of all configured sources in a single list, each entry
 * shown as a flattened-out folder view.
 */
class FlattenOutAdapter2 extends MVAbsAdapter implements IAdapterViewSize, Destroyable, IAdapterId {
    /**
     * Set once by destroy. Every observer callback and posted block checks it first, so iterator
     * events that arrive late do nothing after teardown.
     */
    private boolean mIsDestroyed = false;
    /**
     * Scope entered for this adapter in the constructor and left either when construction fails or
     * in destroy.
     */
    private Scope mScopeMain;
    /**
     * Runs task completions on the main thread; permission and login results are handled through
     * it.
     */
    private final Executor mExecScopedMain;

    /**
     * One entry per usable source, in the order of the custom source ids or of SM's source list;
     * this order decides the order of mAllEntries.
     */
    private List<SourceMetaData> mSourceMetaDatas = new ArrayList<>();
    /**
     * Flattened rows of all sources; updateAllEntries replaces it as a whole instead of editing
     * it.
     */
    private List<Item> mAllEntries = new ArrayList<>();
    private ServicePermissions.Feature[] mPermissions;
    /**
     * Handler on the main looper; iterator events are posted through it so list data is only
     * touched on the main thread.
     */
    private Handler mHandler;
    private Integer mLoadingViewsColor;
    /**
     * Milliseconds of the last refresh call, read only by logTimer to report elapsed seconds.
     */
    private long mTimeLastRefresh;
    private FlattenOutAdapterListener mListener;

    private Destroyables mDestroyables;
    private ExecutorService mExec;
    /**
     * True only when the adapter created its own one-thread pool, so only that pool is shut down
     * here; an executor passed in is left running.
     */
    private final boolean mDoDestroyExecs;
    private ServicePermissions<?> mServicePermissions;
    private final ContextProvider mContextProvider;
    private IFileSelection mFileSelection;
    private final FilePickerSettings.ViewTypeFiles mViewTypeFiles;
    private final FilePickerSettings.VTR_FlattenOut mViewTypeRoot;
    private IDataSourceViewGetter mViewGetter;
    /**
     * One-shot callback: whichever data event arrives next (append, invalidation, no change or
     * failure) runs it and then clears it.
     */
    private RunAfterNextDataEvent mRunAfterNextDataEvent;
    private JoinedErrorQueue mJoinedErrorQueue;
    /**
     * Optional row at position 0; when set, the count, item lookup, view creation and view types
     * all account for it.
     */
    private View mHeaderView;
    private OnClickedFileListener mOnClickedFile;
    private OnLongPressFileListener mOnLongPressFileListener;


    /**
     * The features passed to requireFeatures here are the only ones refresh later requests. With a
     * null execService a private one-thread pool is created. Sources come from mCustomSources when
     * set, skipping ids SM does not know, otherwise from every source SM lists; each source's root
     * directory is queried with the root sorting and no override filter.
     */
    FlattenOutAdapter2(ContextProvider manualContextProvider,
                       ServicePermissions<?> servicePermissions, ExecutorService execService,
                       IFileSelection selection, FilePickerSettings.VTR_FlattenOut viewTypeRoot,
                       FilePickerSettings.ViewTypeFiles viewTypeFiles, IDataSourceViewGetter viewGetter,
                       FlattenOutAdapterListener listener, JoinedErrorQueue queue) {
        mContextProvider = manualContextProvider;
        mServicePermissions = servicePermissions;
        mJoinedErrorQueue = queue;
        mFileSelection = selection;
        mViewTypeRoot = viewTypeRoot;
        mViewTypeFiles = viewTypeFiles;
        mViewGetter = viewGetter;
        mListener = listener;

        requireFeatures(servicePermissions, ServicePermissions.Feature.ReadExternalStorage);

        mScopeMain = Scopes.enter(this);
        mExecScopedMain = Exec.inMain();
        mHandler = new Handler(Looper.getMainLooper());

        mDestroyables = new Destroyables();

        if (execService == null) {
            mExec = Exec.newFixedThreadPool(1, "Loading Pages", 1);
            mDoDestroyExecs = true;
        } else {
            mExec = execService;
            mDoDestroyExecs = false;
        }
        FilePickerSettings.Sorting sorting = mViewTypeRoot.mSorting;
        String[] customSources = mViewTypeRoot.mCustomSources;

        if (customSources != null) {
            for (String customId : customSources) {
                Optional<ISourceManager.ISource> srcOpt = SM.get().getSourceBySourceId(customId);
                if (srcOpt.isPresent()) {
                    mSourceMetaDatas.add(initSource(srcOpt.get(), srcOpt.get().getRootDirectory(), sorting, null));
                }
            }

        } else {
            // direct: use all known sources
            for (ISourceManager.ISource src : SM.get().getSources()) {
                mSourceMetaDatas.add(initSource(src, src.getRootDirectory(), sorting, null));
            }
        }

        // TODO what to do here if none of the custom sources are valid?
        if (mSourceMetaDatas.size() < 1) {
            // Reached when no custom id resolved to a source or SM has none; the private pool and
            // the scope set up above are undone before the exception leaves the constructor.
            if (mDoDestroyExecs) {
                mExec.shutdown();
            }
            Scopes.leave(mScopeMain);
            throw new IllegalStateException("No sources defined!");
        }
    }

    /**
     * Linear search that returns the row index, header included, of the entry whose DTId equals
     * id. The header row's null item matches a null id, so with a header and a null id the result
     * is 0; -1 means no row matched.
     */
    public int getItemPosition(Id id) {
        for (int i = 0; i < getCount(); i++) {
            Item item = getItem(i);
            if ((item != null && item.getDTO().get(DTId.class).get().equals(id))
                    || (id == null && item == null)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Sets the color to be applied as the background color of the views while children are loaded.
     *
     * @param color
     */
    public void setLoadingViewsColor(int color) {
        mLoadingViewsColor = color;
    }

    /**
     * Sets a static header view, e.g. for presentation or to enable more actions like up navigation to other sources.
     * The given view must be instantiated and evtl. added exactly once at position 0 (if the list is scrolled to 0):
     * <pre>
     *     listView.addHeaderView(headerView)
     * </pre>
     *
     * @param view
     */
    public void setHeaderView(View view) {
        mHeaderView = view;
    }

    /**
     * Reads the DTId of the row's DTO; the index includes the header offset exactly as in getItem.
     */
    @Override
    public Result<Id, DSErr> getId(int i) {
        Item item = getItem(i);
        return item.getDTO().get(DTId.class);
    }

    @Override
    public int getCount() {
        // The header counts as a row, so three entries and a header give four.
        if (mHeaderView != null) {
            return mAllEntries.size() + 1;
        }
        return mAllEntries.size();
    }

    @Override
    public Item getItem(int i) {
        if (mIsDestroyed) {
            throw new IllegalStateException("Already destroyed");
        }
        // Position 0 maps to the header and yields null; any other position i maps to mAllEntries
        // index i - 1, e.g. row 3 is the entry at index 2.
        if (mHeaderView != null) {
            if (i == 0) {
                // this is not really correct, because this will not only return a header but any
                // other dangling view. But it is an interim solution as long as we have at most one
                // header view. The correct solution would be to probably implement our own ListAdapter
                // and copy/paste the private classes references by HeaderViewListAdapter...
                return null;
            } else {
                return mAllEntries.get(i - 1);
            }
        } else {
            return mAllEntries.get(i);
        }
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        return getView(i, view, viewGroup, false);
    }

    /**
     * Shares the getView path with size set, so a view is created or recycled and sized but never
     * bound to an item or given listeners.
     */
    @Override
    public View getSize(int i, View view, ViewGroup viewGroup) {
        return getView(i, view, viewGroup, true);
    }

    /**
     * Stores the permission service and the features; refresh reads both.
     */
    private void requireFeatures(ServicePermissions<?> servicePermissions, ServicePermissions.Feature... features) {
        mServicePermissions = servicePermissions;
        mPermissions = features;
    }

    /**
     * Requests a refresh of all source iterators, after requesting the required permissions if a permission
     * service is available.
     */
    public void refresh(RunAfterNextDataEvent runAfterNextDataEvent) {
        // The timestamp is taken before any work so logTimer measures from the request. A null
        // argument keeps an earlier pending callback instead of clearing it.
        mTimeLastRefresh = System.currentTimeMillis();
        if (runAfterNextDataEvent != null) {
            mRunAfterNextDataEvent = runAfterNextDataEvent;
        }
        // With a permission service, each feature is requested and a granted result refreshes
        // every iterator on the main thread; with several features, each grant triggers its own
        // refresh of all iterators. A denial only logs a warning, so no data event follows and a
        // pending callback stays pending.
        if (mServicePermissions != null) {
            for (ServicePermissions.Feature p : mPermissions) {
                Task<ServicePermissions.Feature> request = mServicePermissions.request(p);

                // Registered with mDestroyables, which destroy releases together with pending
                // login tasks.
                mDestroyables.addTask(request);
                request.whenDone(mExecScopedMain, result -> {
                    if (result.isOk()) {
                        for (SourceMetaData meta : mSourceMetaDatas) {
                            meta.iterator.requestRefresh();
                        }
                    } else {
                        LoggerFactory.getLogger(FlattenOutAdapter2.class).warn("permissions denied by user or system " + p);
                    }
                    return Result.none();
                });
            }
        } else {
            for (SourceMetaData meta : mSourceMetaDatas) {
                meta.iterator.requestRefresh();
            }
        }


    }

    /**
     * Builds the state for one source: it combines the override filter with the source's own mime
     * filter, picks one of six queries for the children of id, creates the iterator on mExec and
     * registers the observer that turns iterator events into adapter updates.
     */
    private SourceMetaData initSource(ISourceManager.ISource src, Id id, FilePickerSettings.Sorting sorting,
                                      DTMimeType.MimeType.Filter overrideFilter) {

        // Without an override the source filter, or null, is used as is; when both exist they are
        // combined with and.
        DTMimeType.MimeType.Filter filter = overrideFilter;
        if (filter == null) {
            filter = src.getFilterMimeType().asNullable();
        } else if (src.getFilterMimeType().isPresent()) {
            filter = filter.and(src.getFilterMimeType().get());
        }

        // The query receives only the mime type of the combined filter, not the filter object.
        final DTMimeType.MimeType mimeType = filter != null ? filter.getMimeType() : null;
        SourceMetaData meta = new SourceMetaData();
        meta.src = src;
        DSQuery.Query query;
        // With a filter, the query pairs the mime type with the sorting; any sorting other than
        // the two checked falls through to descending by last modification.
        if (filter != null) {
            if (sorting == FilePickerSettings.Sorting.LastModifiedAscedning) {
                query = Queries.getMaster(QueryByFilterIdChildrenMimeTypeSortLastModAsc.class)
                        .create(DSQuery.ProjectionBuilder.all(), id, mimeType);
            } else if (sorting == FilePickerSettings.Sorting.DoNotSortByLastModified) {
                query = Queries.getMaster(QueryByFilterIdChildrenMimeType.class)
                        .create(DSQuery.ProjectionBuilder.all(), id, mimeType);
            } else {
                // LastModifiedDescending
                query = Queries.getMaster(QueryByFilterIdChildrenMimeTypeSortLastModDsc.class)
                        .create(DSQuery.ProjectionBuilder.all(), id, mimeType);
            }
        } else {
            if (sorting == FilePickerSettings.Sorting.LastModifiedAscedning) {
                query = Queries.getMaster(QueryByFilterIdChildrenSortLastModAsc.class)
                        .create(DSQuery.ProjectionBuilder.all(), id);
            } else if (sorting == FilePickerSettings.Sorting.DoNotSortByLastModified) {
                // Without a filter and without sorting by last modification, the children are
                // queried by entry type Directory instead of by a plain children query.
                query = Queries.getMaster(QueryByFilterIdChildrenEntryType.class)
                        .create(DSQuery.ProjectionBuilder.all(), id, DTEntryType.EntryType.Directory);
            } else {
                // LastModifiedDescending
                query = Queries.getMaster(QueryByFilterIdChildrenSortLastModDsc.class)
                        .create(DSQuery.ProjectionBuilder.all(), id);
            }
        }

        AsyncDTOIterator iterator = new AsyncDTOIterator(mExec, src.getDataSource(), query);
        meta.iterator = iterator;
        try {
            // Asks for pages of 100 entries; a data source that does not support this throws, the
            // trace is printed and the iterator keeps its default.
            meta.iterator.setRequestAdditionalSize(100);
        } catch (IAsyncDTOIterator.UnsupportedByDataSourceException e) {
            e.printStackTrace();
        }
        // The observer may fire off the main thread, so every list change is posted to mHandler;
        // the destroyed flag is checked here and again inside each posted block, since destroy can
        // run in between.
        meta.iterator.registerDataSetObserver(event -> {
            if (mIsDestroyed) {
                return;
            }
            switch (event.getType()) {
                case Failed:
                    // Errors other than authentication or permission denial go straight to the
                    // listener on the main thread, and the pending callback runs with the Failed
                    // signal.
                    if (event.getEntries().getErr().getType() != DSErr.DSErrType.AuthenticationDenied
                            && event.getEntries().getErr().getType() != DSErr.DSErrType.PermissionDenied) {
                        mHandler.post(() -> {
                            if (mIsDestroyed) {
                                return;
                            }
                            dispatchErrListener((Err) event.getEntries().getErr(), src);
                            if (mRunAfterNextDataEvent != null) {
                                mRunAfterNextDataEvent.run(event.getType());
                                mRunAfterNextDataEvent = null;
                            }
                        });
                    } else {
                        // authentication or permission problem: log in and refresh again on success
                        Task task = src.login(mContextProvider);
                        // Registered with mDestroyables so destroy releases a login that is still
                        // pending.
                        mDestroyables.addTask(task);
                        // Runs on the main thread after the login. If the login failed, an
                        // interrupt is reported as AuthenticationDenied wrapping the cause, and
                        // any other error is reported as is. If it succeeded after
                        // PermissionDenied, the original error is still reported. If it succeeded
                        // after AuthenticationDenied, a new refresh starts.
                        task.whenDone(mExecScopedMain, (Function<Result, Result>) result -> {
                            synchronized (this) {
                                if (result.hasErr()) {
                                    Lang.matchTrace((Err) result.getErr(),
                                            Lang.unmatched(any -> dispatchErrListener((Err) result.getErr(), src)),
                                            Lang.isInterrupt(any -> dispatchErrListener(new DSErr(DSErr.DSErrType.AuthenticationDenied, (Err) result.getErr()), src)));
                                    if (mRunAfterNextDataEvent != null) {
                                        mRunAfterNextDataEvent.run(event.getType());
                                        mRunAfterNextDataEvent = null;
                                    }
                                } else if (event.getEntries().getErr().getType() == DSErr.DSErrType.PermissionDenied) {
                                    dispatchErrListener((Err) event.getEntries().getErr(), src);
                                    if (mRunAfterNextDataEvent != null) {
                                        mRunAfterNextDataEvent.run(event.getType());
                                        mRunAfterNextDataEvent = null;
                                    }
                                } else {
                                    // Passes the pending callback along; it is non-null here, so
                                    // refresh keeps it and it waits for the data event of the new
                                    // refresh.
                                    refresh(mRunAfterNextDataEvent);
                                }
                                return Result.none();
                            }
                        }).logErr();
                    }
                    mHandler.post(() -> {
                    });
                    break;


                // Replaces this source's entries with the list the event carries rather than
                // adding to it, rebuilds mAllEntries from all sources and signals the growth with
                // notifyDataSetAdded.
                case Appended:
                    mHandler.post(() -> {
                        logTimer("appended");
                        if (mIsDestroyed) {
                            return;
                        }
                        meta.entries = (List) event.getEntries().get();
                        updateAllEntries();
                        notifyDataSetAdded();
                        if (mRunAfterNextDataEvent != null) {
                            mRunAfterNextDataEvent.run(event.getType());
                            mRunAfterNextDataEvent = null;
                        }
                    });
                    break;


                // Nothing to rebuild; only the pending callback runs, so a refresh that finds no
                // change still completes it.
                case NoChanges:
                    mHandler.post(() -> {
                        if (mIsDestroyed) {
                            return;
                        }
                        if (mRunAfterNextDataEvent != null) {
                            mRunAfterNextDataEvent.run(event.getType());
                            mRunAfterNextDataEvent = null;
                        }
                    });

                    break;

                case Invalidated:
                    // Same rebuild as for Appended, but signalled with notifyDataSetChanged, so
                    // the list rebinds every row.
                    mHandler.post(() -> {
                        logTimer("invalidated");
                        if (mIsDestroyed) {
                            return;
                        }
                        meta.entries = (List) event.getEntries().get();
                        updateAllEntries();
                        notifyDataSetChanged();
                        if (mRunAfterNextDataEvent != null) {
                            mRunAfterNextDataEvent.run(event.getType());
                            mRunAfterNextDataEvent = null;
                        }
                    });

                    break;

                default:
                    // Any signal type not handled above throws Panic on the thread that delivers
                    // the event.
                    throw new Panic("implement me " + event.getType());
            }
        });
        return meta;
    }

    /**
     * Synchronized on the adapter, like the login callback block, so error deliveries do not
     * interleave. Returns None.NIL so it can serve as the result of the Lang match lambdas.
     */
    synchronized private None dispatchErrListener(Err<?> err, ISourceManager.ISource source) {

        mListener.onError(this, err, source);

        return None.NIL;
    }

    /**
     * Logs seconds since the last refresh with two decimals, e.g. 1530 ms gives 1.53;
     * String.format uses the default locale, so the decimal separator may differ.
     */
    private void logTimer(String msg) {
        long now = System.currentTimeMillis();
        float diff = (now - mTimeLastRefresh) / 1000f;

        String sf = String.format("%.2f", diff);

        Log.d(FlattenOutAdapter2.class, "### FlattenOutAdapter2 Time " + msg + " after last refresh: " + sf);

    }

    /**
     * Concatenates the entries of every source in mSourceMetaDatas order, skipping sources that
     * have no data yet; sources A with 2 entries and B with 3 give 5 rows, A's first. Each Item
     * keeps its source so click listeners can report it.
     */
    private void updateAllEntries() {
        List<Item> newAll = new ArrayList<>();
        for (SourceMetaData sourceMetaData : mSourceMetaDatas) {
            if (sourceMetaData.entries != null) {
                for (DTO dto : sourceMetaData.entries) {
                    newAll.add(new Item(sourceMetaData.src, dto));
                }
            }
        }
        mAllEntries = newAll; // swap the whole list instead of mutating the one in use
    }


    /**
     * Position 0 returns the header itself. New rows are built from the shared executor,
     * selection, file view type, view getter and error queue; recycled rows are cast back, so
     * convertView must be a row this adapter created.
     */
    public View getView(int i, View convertView, ViewGroup parent, boolean size) {
        if (mHeaderView != null && i == 0) {
            // gentle reminder: do not forgot to apply ListView.addHeaderView(view) to the view
            // which owns this adapter!
            return mHeaderView;
        }
        ViewFolderFlattenOut out;
        // The loading color and scroll height are applied only when a view is created, so a color
        // set later reaches only views created afterwards.
        if (convertView == null) {

            out = new ViewFolderFlattenOut(mContextProvider, mServicePermissions, mExec, null, mFileSelection, mViewTypeFiles, mViewGetter, mJoinedErrorQueue);
            out.setViewLoadingColor(mLoadingViewsColor);
            out.setHeightScrollViewPx(mViewTypeRoot.mHeightScrollViewPx);
        } else {
            out = (ViewFolderFlattenOut) convertView;
        }
        if (!size) {
            Item item = getItem(i);
            out.setFolder(item.getSrc(), item.getDTO());

            // The wrappers add the row's source to the adapter's listener and re-check the field
            // when called, so clearing it in destroy silences rows still on screen.
            if (mOnClickedFile != null) {
                out.setOnClickedFileListener((view, dto) -> {
                    if (mOnClickedFile != null) {
                        mOnClickedFile.onClickedFile(view, item.getSrc(), dto);
                    }
                });
            }

            if (mOnLongPressFileListener != null) {
                out.setOnLongPressFileListener(new ViewFolderFlattenOut.OnLongPressFileListener() {
                    @Override
                    public void onLongPressedFile(View originView, DTO dto) {
                        if (mOnLongPressFileListener != null) {
                            mOnLongPressFileListener.onLongPressedFile(originView, item.getSrc(), dto);
                        }
                    }

                    @Override
                    public void onLongPressReleaseFile(View originView, DTO dto) {
                        if (mOnLongPressFileListener != null) {
                            mOnLongPressFileListener.onLongPressReleaseFile(originView, item.getSrc(), dto);
                        }
                    }
                });
            }
        }
        return out;
    }


    @Override
    public int getItemViewType(int position) {
        // Type 0 for the header and 1 for every folder row keeps recycling from handing the header
        // to a folder row; getViewTypeCount reports the matching count.
        if (mHeaderView != null && position == 0) {
            return 0;
        }
        return 1;
    }

    @Override
    public int getViewTypeCount() {
        if (mHeaderView != null) {
            return 2;
        }
        return 1;
    }

    /**
     * Main thread only; a second call throws. The flag is set first so queued posts return early,
     * then tasks and the scope are released, iterators destroyed, entry lists cleared, the private
     * pool shut down and the listeners dropped; the adapter cannot be used again afterwards.
     */
    @Override
    public void destroy() {
        Exec.assertMainThread();
        if (mIsDestroyed) {
            throw new IllegalStateException("Already destroyed");
        }
        mIsDestroyed = true;
        mDestroyables.destroy();
        Scopes.leave(mScopeMain);

        for (SourceMetaData meta : mSourceMetaDatas) {
            meta.iterator.destroy();
            if (meta.entries != null) {
                meta.entries.clear();
            }
        }
        mAllEntries.clear();
        if (mDoDestroyExecs) {
            mExec.shutdown();
        }
        mOnClickedFile = null;
        mOnLongPressFileListener = null;
    }

    @Override
    public boolean isDestroyed() {
        return mIsDestroyed;
    }

    public void setOnClickedFileListener(OnClickedFileListener listener) {
        mOnClickedFile = listener;
    }

    public void setOnLongPressFileListener(OnLongPressFileListener listener) {
        mOnLongPressFileListener = listener;
    }

    public interface OnClickedFileListener {
        void onClickedFile(View itemView, ISourceManager.ISource source, DTO dto);
    }


    public interface OnLongPressFileListener {
        void onLongPressedFile(View itemView, ISourceManager.ISource source, DTO dto);

        void onLongPressReleaseFile(View itemView, ISourceManager.ISource source, DTO dto);
    }

    public interface FlattenOutAdapterListener {
        void onError(FlattenOutAdapter2 sender, Err<?> err, ISourceManager.ISource source);
    }


    /**
     * The row position, header included, serves as the id, so ids move whenever entries shift.
     */
    @Override
    public long getItemId(int position) {
        // TODO implement me... But for now position is okay
        return position;
    }

    /**
     * Pairs one listed DTO with the source it came from.
     */
    public static class Item {
        private ISourceManager.ISource src;
        private DTO dto;


        public Item(ISourceManager.ISource src, DTO dto) {
            this.src = src;
            this.dto = dto;
        }

        public DTO getDTO() {
            return dto;
        }

        public ISourceManager.ISource getSrc() {
            return src;
        }

    }

    /**
     * Per-source state; entries stays null until the first Appended or Invalidated event and is
     * replaced, not merged, on each later one.
     */
    private class SourceMetaData {
        ISourceManager.ISource src;
        AsyncDTOIterator iterator;
        List<DTO> entries;
    }

    /**
     * Receives the signal type of the event that ended the wait, Failed included.
     */
    public interface RunAfterNextDataEvent {
        void run(IAsyncDTOIterator.DataSetChangedSignal type);
    }


}
