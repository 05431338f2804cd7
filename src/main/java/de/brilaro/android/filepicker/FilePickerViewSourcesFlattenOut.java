/*
 * Shows the entries of all sources in one vertical scroll list, backed by a FlattenOutAdapter2
 * that is built on a low-priority thread and installed on the main thread. load builds or reuses
 * that adapter while a loading indicator is shown, then scrolls to the requested first visible
 * file and completes its task with the list view. Taps reported by the list's own click handler go
 * to the open-directory listener. File taps and long presses reported by the adapter go through
 * doClickFile and doLongPress, which either call the click listener or change the shared
 * IFileSelection, depending on the selection start mode. Some adapter load errors go into a
 * JoinedErrorQueue that shows a dialog and can refresh the adapter on retry.
 */
package de.brilaro.android.filepicker;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import de.brilaro.android.core.app2.service.ServicePermissions;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.mvw.widgets.MVW_BasicScrollList;
import de.brilaro.android.core.ui.mvw.widgets.MVW_ScrollListVert;
import de.brilaro.android.datasourceviewgetter.IDataSourceViewGetter;
import de.brilaro.android.datasourceviewgetter.ImplDataSourceViewGetter;
import de.brilaro.android.fileselection.IFileSelection;
import de.brilaro.android.sourcemanager.ContextProvider;
import de.brilaro.android.sourcemanager.DefaultSourceNameProvider;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.android.views.IBitmapInfoProvider;
import de.brilaro.android.views.ViewImage2;
import de.brilaro.android.views.ViewVideo;
import de.brilaro.core.lang.NotYetImplementedException;

import java.util.List;
import java.util.UUID;

import std.Err;
import std.Lang;
import std.None;
import std.Optional;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.ExecutorService;
import std.concurrent.Task;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.Id;

/**
 * Picker view that shows the entries of the sources as one flattened list.
 */
class FilePickerViewSourcesFlattenOut<ImageView extends ViewImage2> implements ImplFilePickerBasic.IFilePickerView {

    /**
     * Callback for taps reported by the list's click handler; it receives the tapped item's
     * source, data object and view.
     */
    interface OnOpenDirectoryListener {
        void onOpenDirectory(
                // Source from navigated directory
                ISourceManager.ISource source,
                // data object of the entry
                DTO dto,
                // clicked view
                View view);
    }

    private final ContextProvider mContextProvider;
    private final ServicePermissions<?> mServicePermissions;
    private final ViewFilePickerLoading mLoadingView;
    private final IFileSelection mSelection;
    private final FilePickerSettings.VTR_FlattenOut mViewTypeRoot;
    private final FilePickerSettings.ViewTypeFiles mViewTypeFiles;
    /**
     * Creates entry views for the adapters; listeners registered through setOnViewCreatedListener
     * are cleared in destroy.
     */
    private final ImplDataSourceViewGetter mViewGetter;
    /**
     * Handed to every adapter built here for its loading work; it is shut down in destroy.
     */
    private final ExecutorService mExec;
    private OnOpenDirectoryListener mOnOpenDirectoryListener;
    // called when the adapter clicked an item
    private IFilePicker.OnClickListener mOnClickListener;
    private IFilePicker.OnChangeIdListener mOnChangeIdListener;
    private IFilePicker.OnChangeLocNameListener mOnChangeLocNameListener;
    /**
     * Id of the entry to jump back to after an adapter refresh; while it is null,
     * loadViewLocFlattenOut leaves the scroll position alone.
     */
    private Id mViewLocFlattenOut;
    /**
     * The random UUID suffix makes this loading-indicator tag unique per instance, so enabling and
     * disabling it cannot clash with another view that shares the same loading view.
     */
    private final String LV_SET_ADAPTER = "SET_FLATTENOUT_ADAPTER_" + UUID.randomUUID().toString();
    /**
     * A separate tag for refreshes started from the error queue, so that indicator is tracked
     * apart from the one for the initial load.
     */
    private final String LV_REFRESH_ADAPTER = "REFRESH_FLATTENOUT_ADAPTER_" + UUID.randomUUID().toString();
    private MVW_ScrollListVert<FlattenOutAdapter2> mViewFlattenOut;
    /**
     * Defaults to NONE, so file taps go straight to the click listener until setSelectionStartMode
     * changes the mode.
     */
    private IFilePicker.SelectionStartMode mSelectionStartMode = IFilePicker.SelectionStartMode.NONE;
    /**
     * Holds the errors passed in by postUnknownError; its retry path refreshes the adapter, and
     * clearErrorQueue empties it.
     */
    private JoinedErrorQueue mErrorQueue = new JoinedErrorQueue();

    /**
     * Wires the settings' view-created listener, creates the executor and builds the scroll list.
     * No adapter is set here, so calls that use the adapter, such as notifyDataSetChanged or
     * refreshAdapter, assume load has completed first.
     */
    FilePickerViewSourcesFlattenOut(
            ContextProvider contextProvider,
            ServicePermissions<?> servicePermissions,
            ViewFilePickerLoading loadingView,
            IFileSelection selection,
            FilePickerSettings.VTR_FlattenOut viewTypeLoc,
            FilePickerSettings.ViewTypeFiles viewTypeFiles) {

        new Handler(Looper.getMainLooper());
        mContextProvider = contextProvider;
        mServicePermissions = servicePermissions;
        mLoadingView = loadingView;
        mSelection = selection;
        mViewTypeRoot = viewTypeLoc;
        mViewTypeFiles = viewTypeFiles;

        mViewGetter = new ImplDataSourceViewGetter<>(contextProvider.getContext(), SM.getDSP());
        FilePickerSettings.VTR_FlattenOut.OnViewCreatedListener listener = mViewTypeRoot.mListenerViewCreated;
        if (listener != null) {
            setOnViewCreatedListener(listener);
        }
        // A pool with a single thread, so the loading work submitted through mExec runs one task
        // at a time.
        mExec = Exec.newFixedThreadPool(1, "loading flatten out", 1);

        mViewFlattenOut = new MVW_ScrollListVert<>(contextProvider.getContext());
        mViewFlattenOut.setInterceptForwardTouchEvents(true);
        mViewFlattenOut.getModview().setNumberOfViewsToKeepInRecycler(20);
        // Resolves the tapped position to its adapter item and forwards it to the open-directory
        // listener; the tap is ignored when no listener is set or no item exists at that position.
        mViewFlattenOut.getClickedHandler().registerListner((view, pos) -> {
            try {
                FlattenOutAdapter2.Item itm = mViewFlattenOut.getAdapter().getItem(pos);

                if (mOnOpenDirectoryListener == null || itm == null) {
                    return;
                }

                mOnOpenDirectoryListener.onOpenDirectory(itm.getSrc(), itm.getDTO(), view);

            } catch (Throwable thr) {
                // Failures from the listener are caught and shown as an error dialog, so they do
                // not propagate out of the touch handling.
                Dlg.fixShowError(contextProvider.getContext(), thr, Optional.some(new DefaultSourceNameProvider()));
            }
        });
    }

    /**
     * Derives a location from the list's first child view, using that view's id as the adapter
     * position; the item's data source id and entry id become the location, flagged as a sources
     * location.
     */
    @Override
    public Optional<IFilePicker.LocationSettings> getLocation() {
        if (mViewFlattenOut == null || mViewFlattenOut.getModview() == null || mViewFlattenOut.getModview().getFirstChild() == null) {
            // Before any child view has been laid out, there is nothing to read, so no location is
            // reported.
            return Optional.none();
        }
        int firstViewId = mViewFlattenOut.getModview().getFirstChild().getId();
        FlattenOutAdapter2.Item item = mViewFlattenOut.getAdapter().getItem(firstViewId);
        IFilePicker.LocationSettings ls = null;

        if (item != null) {
            Id id = item.getDTO().get(DTId.class).get();
            ls = new IFilePicker.LocationSettings(id.getDataSourceId(), null, id, null);
            // Only the dsid and id of the first visible item are taken. There is no ref to the directory.
            ls.setSourcesLocation(true);
        }

        return Optional.some(ls);
    }

    /**
     * Enables the loading indicator, then installs or reuses the adapter. On the main thread it
     * hides the indicator, scrolls to the first visible file of ls if one is given, and completes
     * the returned task with the list view or with the adapter error. A null ls only skips the
     * scrolling.
     */
    @Override
    public Task<View> load(IFilePicker.LocationSettings ls) {
        mLoadingView.enabledLoadingTimeout(LV_SET_ADAPTER, true, false);
        Task.SettableTask<View> task = Task.SettableTask.create();
        setFlattenOutAdapter()
                .whenDone(Exec.inMain(), res -> {
                    mLoadingView.disableLoading(LV_SET_ADAPTER);

                    if (res.isOk()) {
                        // This scroll runs only after the adapter task completes, which for a new
                        // adapter is after its first refresh, so the item positions are populated.
                        if (ls != null && ls.getFirstVisibleFile().isPresent()) {
                            Id fileId = ls.getFirstVisibleFile().get();
                            int pos = mViewFlattenOut.getAdapter().getItemPosition(fileId);
                            mViewFlattenOut.scrollToItemByPosition(pos, false);
                        }
                        task.set(Result.ok(getView()));
                    } else {
                        task.set(Result.err(res.getErr()));
                    }
                    return Result.none();
                });
        return task;
    }

    /**
     * Must run on the main thread. The returned task completes after the new adapter's first
     * refresh, or at once when the installed adapter is reused; in the reuse case the listeners
     * are still told that there is no current directory.
     */
    private Task<None> setFlattenOutAdapter() {
        Task.SettableTask<None> task = Task.SettableTask.create();

        Exec.assertMainThread();
        // instanceof is also false when no adapter is set yet, so the first call always builds
        // one. A reload flag in the settings forces a fresh adapter on each load.
        if (mViewTypeRoot.getReloadAdapter() || !(mViewFlattenOut.getAdapter() instanceof FlattenOutAdapter2)) {
            // The adapter is constructed off the main thread, and its error callback matches each
            // error by type. Unmatched errors, PermissionDenied and ServiceUnavailable are queued
            // for a dialog. Interrupts, AuthenticationDenied, AccountExpired, ResourceNotFound and
            // Throttle errors are dropped without a message.
            Task.create(Exec.inLowPriority(), () -> Result.ok(new FlattenOutAdapter2(
                    mContextProvider,
                    mServicePermissions,
                    mExec,
                    mSelection,
                    mViewTypeRoot,
                    mViewTypeFiles,
                    mViewGetter,
                    (adapter, err, source) ->
                            Lang.matchTrace(err,
                                    Lang.unmatched(unknown -> {
                                        postUnknownError(source, err);
                                        return Result.none();
                                    }),
                                    Lang.isInterrupt(interrupt -> {
                                        return Result.none();
                                    }),
                                    Lang.is(DSErr.class, DSErr.DSErrType.AuthenticationDenied, niy -> {
                                        return Result.none();
                                    }),
                                    Lang.is(DSErr.class, DSErr.DSErrType.PermissionDenied, niy -> {
                                        postUnknownError(source, err);
                                        return Result.none();
                                    }),
                                    Lang.is(DSErr.class, DSErr.DSErrType.AccountExpired, niy -> {
                                        return Result.none();
                                    }),
                                    Lang.is(DSErr.class, DSErr.DSErrType.ResourceNotFound, notFound -> {
                                        return Result.none();
                                    }),
                                    Lang.is(DSErr.DSDownErr.class, DSErr.DSDownErrType.Throttle, throttle -> {
                                        return Result.none();
                                    }),
                                    Lang.is(DSErr.class, DSErr.DSErrType.ServiceUnavailable, niy -> {
                                        postUnknownError(source, err);
                                        return Result.none();
                                    })),
                    mErrorQueue
            )))
                    .whenDone(Exec.inMain(), res -> {
                        // Runs on the main thread, so setting listeners and calling setAdapter
                        // touch the views from the UI thread.
                        if (res.isOk()) {
                            // File taps from the adapter are routed here, separately from the list
                            // click handler registered in the constructor.
                            res.get().setOnClickedFileListener((view, source, dto) -> {
                                doClickFile(source, dto, view);
                            });

                            // The long-press listener is attached only if LONG_PRESS is the mode
                            // when the adapter is built; changing the mode later does not affect
                            // an adapter already installed until another one is built.
                            if (mSelectionStartMode == IFilePicker.SelectionStartMode.LONG_PRESS) {
                                res.get().setOnLongPressFileListener(new FlattenOutAdapter2.OnLongPressFileListener() {
                                    @Override
                                    public void onLongPressedFile(View view, ISourceManager.ISource src, DTO dto) {
                                        doLongPress(src, dto, view);
                                    }

                                    @Override
                                    public void onLongPressReleaseFile(View view, ISourceManager.ISource src, DTO dto) {
                                    }
                                });
                            }

                            res.get().setHeaderView(mViewTypeRoot.mHeaderView);
                            if (mViewTypeRoot.mLoadingViewsColor != null) {
                                res.get().setLoadingViewsColor(mViewTypeRoot.mLoadingViewsColor);
                            }
                            // The adapter is installed before refresh, because
                            // loadViewLocFlattenOut reads the adapter back from the list.
                            mViewFlattenOut.setAdapter(res.get());
                            // The task completes only from the refresh callback, so load's scroll
                            // to the first visible file sees loaded items.
                            res.get().refresh(rwd -> {
                                loadViewLocFlattenOut();
                                task.set(Result.none());
                            });
                            // A null id and an empty name are reported, since the flattened view
                            // has no current directory.
                            if (mOnChangeIdListener != null) {
                                mOnChangeIdListener.onHasChangedId(null, null);
                            }
                            if (mOnChangeLocNameListener != null) {
                                mOnChangeLocNameListener.onHasChangedLocName(Optional.none());
                            }
                        } else {
                            // A construction failure reaches load, which passes it into its own
                            // task.
                            task.set(Result.err(res.getErr()));
                        }
                        return Result.none();
                    })
                    .logErr();
        } else {
            if (mOnChangeIdListener != null) {
                mOnChangeIdListener.onHasChangedId(null, null);
            }
            if (mOnChangeLocNameListener != null) {
                mOnChangeLocNameListener.onHasChangedLocName(Optional.none());
            }
            task.set(Result.none());
        }
        return task;
    }

    /**
     * Queues the error together with a dialog action that names the source through its string
     * resource and offers a retry through the queue. When the queue's callback reports that a
     * refresh is needed, the adapter is refreshed under the LV_REFRESH_ADAPTER indicator.
     */
    private void postUnknownError(final ISourceManager.ISource src, final Err<?> err) {
        mErrorQueue.enqueue(err.asException(),
                () -> Dlg.fixShowError(mContextProvider.getContext(), "Unbekannter Fehler mit folgender Quelle: " + mContextProvider.getContext().getText(src.getResIdName()), err,
                        // Retry after error
                        () -> mErrorQueue.doRetry(),
                        abortByUser -> {
                            // nothing to do
                        }, Optional.some(new DefaultSourceNameProvider())),
                (e, needsRefresh) -> {
                    if (needsRefresh) {
                        mLoadingView.enabledLoadingTimeout(LV_REFRESH_ADAPTER, true, false);
                        refreshAdapter().whenDone(Exec.inMain(), res -> {
                            mLoadingView.disableLoading(LV_REFRESH_ADAPTER);
                            return Result.none();
                        });
                    }
                });
    }

    /**
     * Reloads the installed adapter and reapplies the saved scroll location before completing the
     * task; it assumes an adapter is set.
     */
    private Task<None> refreshAdapter(){
        Task.SettableTask<None> task = Task.SettableTask.create();
        mViewFlattenOut.getAdapter().refresh(rwd -> {
            loadViewLocFlattenOut();
            task.set(Result.none());
        });
        return task;
    }


    /**
     * Scans the items in order and jumps to the first one whose id equals mViewLocFlattenOut;
     * items without a data object are skipped. For example, with item ids [a, b, c] and b saved,
     * it scrolls to position 1. If the id is not found, the scroll position stays as it is.
     */
    private void loadViewLocFlattenOut() {
        final FlattenOutAdapter2 adapter = mViewFlattenOut.getAdapter();
        if (adapter == null) {
            return;
        }

        final int count = adapter.getCount();
        Integer newPos = null;

        if (mViewLocFlattenOut != null) {
            for (int i = 0; i < count; i++) {
                FlattenOutAdapter2.Item itm = adapter.getItem(i);
                DTO dto = itm.getDTO();
                if(dto != null) {
                    Id entryId = dto.get(DTId.class).get();
                    if (entryId.equals(mViewLocFlattenOut)) {
                        newPos = i;
                        break;
                    }
                }
            }

        }

        if (newPos != null) {
            mViewFlattenOut.forceScrollToItemByPosition(newPos);
        }

    }


    /**
     * Routes a file tap by selection start mode. NONE passes the tap to the click listener, and
     * SINGLE_CLICK toggles the selection. LONG_PRESS adds to the selection only once one exists,
     * which a long press starts; otherwise it acts like NONE.
     */
    private void doClickFile(ISourceManager.ISource src, DTO dto, View clicked) {
        // todo verify how click events for directories are handled

        if (dto.get(DTEntryType.class).get() == DTEntryType.EntryType.Directory) {
            throw new NotYetImplementedException();
        }

        switch (mSelectionStartMode) {
            case NONE:
                if (mOnClickListener != null) {
                    mOnClickListener.onHasClickedFile(src, dto, clicked);
                }
                break;
            case SINGLE_CLICK:
                doSelect(dto);
                break;
            case LONG_PRESS:
                // For example, in LONG_PRESS mode with nothing selected, a tap calls the click
                // listener; after a long press has selected one file, the same tap selects
                // instead.
                if (!mSelection.isEmpty()) {
                    doSelect(dto);
                } else {
                    // Selection is empty
                    if (mOnClickListener != null) {
                        mOnClickListener.onHasClickedFile(src, dto, clicked);
                    }
                }

                break;
        }
    }

    /**
     * Only a Single selection type deselects on a repeated tap; with other selection types, a tap
     * on an already selected id calls select again.
     */
    private void doSelect(DTO dto) {
        {
            Id id = dto.get(DTId.class).get();
            // Second click on single selection -> deselect.
            if (mSelection.has(id) && mSelection.getSelectionType() == IFileSelection.SelectionType.Single) {
                mSelection.deselect(id);
            } else {
                mSelection.select(id);
            }

        }
    }

    /**
     * Only LONG_PRESS mode reacts, and only to start a selection while none exists; long presses
     * during an active selection are ignored, so further files are added by taps.
     */
    private void doLongPress(ISourceManager.ISource src, DTO dto, View longClicked) {
        switch (mSelectionStartMode) {
            case NONE:
            case SINGLE_CLICK:
                break;
            case LONG_PRESS:
                if (mSelection.isEmpty()) {
                    doSelect(dto);
                }
                break;
        }
    }

    /**
     * Shuts down the loading executor and destroys the selection handed in at construction, so
     * this view ends the selection's life as well as its own.
     */
    @Override
    public void destroy() {
        mExec.shutdown();
        mSelection.destroy();
        mViewGetter.clearListener();
        getView().setScrollContainer(false);
    }

    /**
     * The same scroll list object is also returned by getScrollListForDnD.
     */
    public View getView() {
        return mViewFlattenOut;
    }

    @Override
    public void notifyDataSetInvalidated() {
        // Assumes load has installed an adapter.
        mViewFlattenOut.getAdapter().notifyDataSetInvalidated();
    }

    @Override
    public void notifyDataSetChanged() {
        mViewFlattenOut.getAdapter().notifyDataSetChanged();
    }

    @Override
    public Task<None> goUp() {
        // Going up is not feasible with flat out view mode
        return Task.create(Result.none());
    }

    /**
     * Flattened mode has no current directory, so no location id is ever reported.
     */
    @Override
    public Optional<Id> getCurrentLocation() {
        return Optional.none();
    }

    @Override
    public void setDoubleClickListener(IFilePicker.OnDoubleClickListener listener) {
        throw new NotYetImplementedException();
    }

    @Override
    public void setLongPressListener(IFilePicker.OnLongPressListener listener) {
        throw new NotYetImplementedException();
    }

    @Override
    public void setFilterMimeType(DTMimeType.MimeType.Filter filter) {
        throw new NotYetImplementedException();
    }

    @Override
    public MVW_BasicScrollList getScrollListForDnD() {
        return mViewFlattenOut;
    }

    @Override
    public void setOnChangeIdListener(IFilePicker.OnChangeIdListener listener) {
        mOnChangeIdListener = listener;
    }

    @Override
    public void setOnChangeLocNameListener(IFilePicker.OnChangeLocNameListener listener) {
        mOnChangeLocNameListener = listener;
    }

    @Override
    public void setSelectionStartMode(IFilePicker.SelectionStartMode selectionStartMode) {
        mSelectionStartMode = selectionStartMode;
    }

    @Override
    public void setOnClickListener(IFilePicker.OnClickListener l) {
        mOnClickListener = l;
    }

    @Override
    public void setCustomRootId(Id customRootId) {
        // not implemented for flatten out
    }

    @Override
    public void setOnHasFilesChangedListener(IFilePicker.OnHasFilesChangedListener listener) {
        // not implemented for flatten out
    }

    @Override
    public void onViewRemove() {
        // not implemented for flatten out
    }

    void setOnOpenDirectoryListener(OnOpenDirectoryListener onOpenDirectoryListener) {
        mOnOpenDirectoryListener = onOpenDirectoryListener;
    }

    /**
     * Wraps the settings listener for the view getter; only image view creation and image view
     * reuse are forwarded, and the other view kinds are ignored.
     */
    void setOnViewCreatedListener(final FilePickerSettings.VTR_FlattenOut.OnViewCreatedListener<ImageView> l) {
        mViewGetter.registerListener(new IDataSourceViewGetter.OnViewCreatedListener<View, View, View, ImageView, ViewVideo>() {
            @Override
            public void onCreatedViewImage(ImageView view, int pos, Optional<DTO> dto, boolean isWrapOnly) {
                l.onCreatedViewImage(view, pos, dto, isWrapOnly);
            }

            @Override
            public void onCreatedViewVideo(ViewVideo view, int pos, DTO dto, boolean isWrapOnly) {
                // not implemented for flatten out
            }

            @Override
            public void onCreatedViewRegular(View view, int pos, DTO dto, boolean isWrapOnly) {
                // not implemented for flatten out wrapper
            }

            @Override
            public void onCreatedViewDirectory(View view, int pos, DTO dto, boolean isWrapOnly) {
                // not implemented for flatten out
            }

            @Override
            public void onCreatedViewLoadingPage(View view, boolean isWrapOnly) {
                // not implemented for flatten out wrapper
            }

            @Override
            public void onReusingViewImage(ImageView view, int pos, Optional<DTO> dto, boolean isWrapOnly) {
                l.onReusingViewImage(view, pos, dto, isWrapOnly);
            }
        });
    }


    @Override
    public void clearErrorQueue() {
        mErrorQueue.clear();
    }

    @Override
    public void addBitmapInfoProvider(List<IBitmapInfoProvider> bitmapInfoProviderProviders) {
        // not implemented for flatten out
    }
}
