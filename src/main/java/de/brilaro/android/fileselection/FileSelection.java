/*
 * Tracks a user's file selection against a data source pool using three locked maps: reference
 * counts for everything marked (mSelCurrent), the selected files (mSelFiles), and for each
 * directory the selected ids beneath it (mSelDirectories). select and deselect first adjust
 * mSelCurrent on the calling thread and announce a prediction change. They then run a background
 * task that loads the entry, expands a directory into its direct non-directory children, and walks
 * the parent chain through selectRecursivelyUp or deselectRecursivelyUp. Finished tasks report the
 * entries that were selected or deselected to listeners, and post delivers every callback on the
 * Android main thread. destroy releases the tasks registered in mDestroyables, clears the
 * listeners and sets a flag that running tasks and queued dispatches check.
 */
package de.brilaro.android.fileselection;

import android.os.Handler;
import android.os.Looper;

import de.brilaro.android.core.utils.Destroyables;
import de.brilaro.android.filepicker.DTOContainer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import std.Err;
import std.Function;
import std.Lang;
import std.Optional;
import std.RefInt;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Executor;
import std.concurrent.Progress;
import std.concurrent.Task;
import std.datasource.AsyncIterator;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DSHandle;
import std.datasource.DTO;
import std.datasource.DataSourcePool;
import std.datasource.DataSourceQueryEmulator;
import std.datasource.VFS;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterIdChildrenMimeTypeSortLastModAsc;
import std.datasource.cts.queries.QueryByFilterIdChildrenSortLastModAsc;
import std.datasource.implementations.DataSourceCache;

public class FileSelection implements IFileSelection {
    /**
     * Access is guarded by locking this list itself; callbacks iterate over a copy, and once
     * destroyed the list is cleared and register or unregister calls are ignored.
     */
    private final List<FileSelectionListener> mListenerList = new ArrayList<FileSelectionListener>(8);
    /**
     * Every background task created by select or deselect is added here so that destroy can
     * release them together.
     */
    private final Destroyables mDestroyables = new Destroyables();
    /**
     * In Single mode, selecting an id that is already counted leaves its count unchanged; other
     * types add one on each select. The type also decides how getCountSelectedFiles counts.
     */
    private SelectionType mSelectionType = SelectionType.Single;

    /**
     * Set only by destroy; background tasks, the recursive walks and queued listener dispatches
     * check it and stop.
     */
    private final AtomicBoolean mDestroyed = new AtomicBoolean(false);
    /**
     * When false, select returns a task that yields an empty list without touching any map.
     */
    private final AtomicBoolean mAllowFurtherSelection = new AtomicBoolean(true);
    private final AtomicInteger mAddCounter = new AtomicInteger(1);
    private final AtomicInteger mRemoveCounter = new AtomicInteger(-1);

    private final DataSourcePool mDSP;

    private final HashMap<Id, RefInt> mSelCurrent; // note that this map MIGHT be a superset of mSelFiles
    /**
     * Maps a directory id to the ids selected beneath it: its direct files, added when the
     * directory itself is selected, plus the file or subdirectory through which
     * selectRecursivelyUp reached it. A directory leaves this map when deselectRecursivelyUp
     * empties its set.
     */
    private final HashMap<Id, HashSet<Id>> mSelDirectories;
    /**
     * Selected files with a reference count; only non-directory entries are ever put here, and
     * insertion order is kept for iteration.
     */
    private final Map<Id, RefInt> mSelFiles;

    /**
     * The constructor points both the add and the remove executor at the same executor, so
     * selections and deselections share its scheduling.
     */
    private Executor mFileSelectionAddExecutor;
    private Executor mFileSelectionRemoveExecutor;


    public FileSelection(DataSourcePool pool, Executor fileSelectionExecutor, Executor callbackExecutor) {
        mDSP = pool;
        mSelCurrent = new HashMap<Id, RefInt>();
        mSelDirectories = new HashMap<Id, HashSet<Id>>();
        mSelFiles = new LinkedHashMap<Id, RefInt>();


        mFileSelectionAddExecutor = fileSelectionExecutor;
        mFileSelectionRemoveExecutor = fileSelectionExecutor;
    }


    /**
     * Adds the listener unless destroyed and returns the same instance in either case, so callers
     * can keep it for unregisterListener.
     */
    @Override
    public FileSelectionListener registerListener(FileSelectionListener l) {
        if (!mDestroyed.get()) {
            synchronized (mListenerList) {
                mListenerList.add(l);
            }
        }
        return l;
    }

    @Override
    public void unregisterListener(FileSelectionListener l) {
        if (!mDestroyed.get()) {
            synchronized (mListenerList) {
                mListenerList.remove(l);
            }
        }
    }

    /**
     * A null id yields an already-failed task that wraps a NullPointerException in a DSErr. When
     * further selection is blocked, the task still runs on the add executor and is registered for
     * destroy, but returns an empty list, so no listener fires.
     */
    @Override
    public Task<List<DTOContainer>> select(final Id id) {
        if (id == null) {
            return Task.create(Result.<List<DTOContainer>, DSErr>err(DSErr.DSChannelErr.createFromOther(new NullPointerException("Id was null"))));
        }
        if (!mAllowFurtherSelection.get()) {
            Task<List<DTOContainer>> task = Task.create(mFileSelectionAddExecutor, () -> Result.ok(new ArrayList<>()));
            mDestroyables.addTask(task);
            return task;
        } else {
            return add(id, mSelectionType == SelectionType.Single ? true : false);
        }
    }

    /**
     * Same guards as the single-id select, applied to the whole list, which add then handles
     * inside one task.
     */
    @Override
    public Task<List<DTOContainer>> select(final List<Id> ids) {
        if (ids == null) {
            return Task.create(Result.<List<DTOContainer>, DSErr>err(DSErr.DSChannelErr.createFromOther(new NullPointerException("Id was null"))));
        }
        if (!mAllowFurtherSelection.get()) {
            Task<List<DTOContainer>> task = Task.create(mFileSelectionAddExecutor, () -> Result.ok(new ArrayList<>()));
            mDestroyables.addTask(task);
            return task;
        } else {
            return add(ids, mSelectionType == SelectionType.Single ? true : false);
        }
    }


    private Task<List<DTOContainer>> add(final Id id, boolean singleSelection) {
        mAddCounter.getAndIncrement();

        //we mark the Id as selected:

        synchronized (mSelCurrent) {
            // The id is counted on the calling thread before its entry is loaded, so has() and
            // prediction listeners see it at once. A new id starts at 1; an existing one is bumped
            // in multi mode, or in Single mode only when its count has fallen to 0 or below.
            RefInt ri = mSelCurrent.get(id);


            if (ri != null) {
                if (singleSelection == false || ri.get() <= 0) {
                    ri.incrementAfter();
                }

            } else {
                mSelCurrent.put(id, new RefInt(1));
            }
        }
        // The prediction is announced before the lookup, which may still find the id missing or
        // find that it is a directory.
        dispatchPredictionChanged();
        Task<List<DTOContainer>> task = Task.create(mFileSelectionAddExecutor, () -> {
            // Checked when the task starts running, not when it is queued, so a destroy between
            // creation and execution yields an Interrupted error.
            if (mDestroyed.get() || Thread.currentThread().isInterrupted()) {
                return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted));
            }
            try {
                Result<DTO, DSErr> res = DS.get(mDSP, id);
                // A failed lookup is not returned as an error: wrap turns it into an ok list
                // holding one missing container for the id, and because that list is non-empty it
                // reaches onFilesSelected.
                if (!res.isOk()) {
                    return wrap(id, res.getErr());
                }
                DTO dto = res.get();

                // Directories expand one level only: their direct non-directory children are
                // selected and subdirectories are skipped.
                if (dto.get(DTEntryType.class).get() == DTEntryType.EntryType.Directory) {
                    // The directory's set is created before the children are queried, so it exists
                    // in mSelDirectories even when no child is added.
                    HashSet<Id> children = null;
                    synchronized (mSelDirectories) {
                        children = mSelDirectories.get(id);
                        if (children == null) {
                            children = new HashSet<Id>();
                            mSelDirectories.put(id, children);
                        }
                    }

                    List<DTOContainer> listOfNewChanges = new ArrayList<>();

                    // The children query carries the mime filter if one is set. When the emulator
                    // reports the query as emulated, queryEntireList runs it with a progress sink
                    // that drops events and never reports interruption; otherwise the pool runs
                    // the query directly.
                    DataSourceQueryEmulator emulator = new DataSourceQueryEmulator(mDSP.getDataSource(id).get(), getListChildrenQuery(id));

                    Result<List<DTO>, DSErr> result;
                    if (emulator.isQueryEmulated()) {
                        Progress<AsyncIterator.DataSourceQueryEmulationEvent> progress = new Progress<AsyncIterator.DataSourceQueryEmulationEvent>() {

                            @Override
                            public void publishProgress(AsyncIterator.DataSourceQueryEmulationEvent parm) {
                            }

                            @Override
                            public boolean isInterrupted() {
                                return false;
                            }
                        };

                        result = emulator.queryEntireList(progress, null);
                    } else {
                        result = mDSP.query(id, getListChildrenQuery(id));
                    }

                    result.assertOk();

                    for (DTO child : result.get()) {
                        if (child.get(DTEntryType.class).get() == DTEntryType.EntryType.Directory) {

                        } else {
                            Id childId = child.get(DTId.class).get();
                            synchronized (mSelFiles) {
                                // A child already in mSelFiles is not reported again and its file
                                // count stays the same, but its mSelCurrent count below is still
                                // adjusted.
                                if (mSelFiles.containsKey(childId)) {
                                    //File is already selected: we do nothing

                                } else {
                                    //File is not yet selected. Add the NEW change to the list and then synchronize
                                    synchronized (mSelDirectories) {
                                        children.add(childId);
                                    }
                                    RefInt ri = mSelFiles.get(childId);
                                    if (ri == null) {
                                        ri = new RefInt(1);
                                        mSelFiles.put(childId, ri);
                                    } else {
                                        ri.incrementAfter();
                                    }

                                    // Only children newly entered into mSelFiles go into the
                                    // returned list, so listeners see just the change.
                                    listOfNewChanges.add(DTOContainer.CreateOk(child));
                                }
                            }
                            // Each child's mSelCurrent count follows the same Single/multi rule as
                            // the directory id itself.
                            synchronized (mSelCurrent) {

                                RefInt ri = mSelCurrent.get(childId);
                                if (ri != null) {
                                    if (singleSelection == false || ri.get() <= 0) {
                                        ri.incrementAfter();
                                    }

                                } else {
                                    mSelCurrent.put(childId, new RefInt(1));
                                }
                            }

                        }
                    }
                    // The upward walk starts at the directory's parent and records the directory
                    // as its selected child; an entry without a parent id skips the walk.
                    Result parentId = dto
                            .get(DTParentId.class);

                    if (parentId.isOk()) {
                        selectRecursivelyUp((Id) parentId.get(), id);
                    }
                    return Result.ok(listOfNewChanges);

                } else {     //entry Type == File
                    // A file that is already counted is returned again only when its count was
                    // raised (multi mode, or a count at 0 or below). In Single mode an already
                    // selected file yields an empty list, so no listener fires. Neither of these
                    // branches walks the parent chain.
                    synchronized (mSelFiles) {
                        RefInt ri = mSelFiles.get(id);
                        if (ri != null) {
                            if (singleSelection == false || ri.get() <= 0) {
                                ri.incrementAfter();
                                return wrap(dto);

                            } else {
                                return Result.ok(new ArrayList<DTOContainer>());
                            }

                        } else {
                            // A first selection stores count 1, and the file is then registered
                            // under each of its ancestors.
                            mSelFiles.put(id, new RefInt(1));
                        }
                    }
                    Result parentId = dto
                            .get(DTParentId.class);
                    if (parentId.isOk()) {
                        selectRecursivelyUp((Id) parentId.get(), id);
                    }
                    return wrap(dto);
                }
            } catch (InterruptedException e) {
                return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted, e));
            }
        });
        mDestroyables.addTask(task);
        // Listeners are told on the main executor, and only for a non-empty ok result; errors and
        // empty lists pass through without a callback.
        return task.whenDone(Exec.inMain(), result -> {
            if (result.isOk() && result.get().size() > 0) {
                dispatchOnFilesSelected(result.get());
            }
            return result;
        });
    }


    private Task<List<DTOContainer>> add(final List<Id> list, boolean singleSelection) {
        // All ids are counted under one lock before any lookup, by the same rule as the single-id
        // add, followed by a single prediction change for the whole batch.
        synchronized (mSelCurrent) {
            for (final Id id : list) {
                RefInt ri = mSelCurrent.get(id);

                if (ri != null) {
                    if (singleSelection == false || ri.get() <= 0) {
                        ri.incrementAfter();
                    }

                } else {
                    mSelCurrent.put(id, new RefInt(1));
                }
            }
        }
        dispatchPredictionChanged();
        // One task processes the ids in list order and gathers every change into a single result
        // list.
        Task<List<DTOContainer>> task = Task.create(mFileSelectionAddExecutor, () -> {
            if (mDestroyed.get() || Thread.currentThread().isInterrupted()) {
                return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted));
            }
            try {

                List<DTOContainer> listOfNewChanges = new ArrayList<>();
                for (final Id id : list) {
                    Result<DTO, DSErr> res = DS.get(mDSP, id);
                    // A failed lookup ends the whole task with an ok list holding only that id's
                    // missing container; later ids are not looked up.
                    if (!res.isOk()) {
                        return wrap(id, res.getErr());
                    }
                    DTO dto = res.get();

                    if (dto.get(DTEntryType.class).get() == DTEntryType.EntryType.Directory) {
                        HashSet<Id> children = null;
                        synchronized (mSelDirectories) {
                            children = mSelDirectories.get(id);
                            if (children == null) {
                                children = new HashSet<Id>();
                                mSelDirectories.put(id, children);
                            }
                        }


                        // list2 collects this directory's newly selected children and is appended
                        // to the batch result after the parent walk.
                        List<DTOContainer> list2 = new ArrayList<>();
                        DataSourceQueryEmulator emulator = new DataSourceQueryEmulator(mDSP.getDataSource(id).get(), getListChildrenQuery(id));

                        Result<List<DTO>, DSErr> result;
                        if (emulator.isQueryEmulated()) {
                            Progress<AsyncIterator.DataSourceQueryEmulationEvent> progress = new Progress<AsyncIterator.DataSourceQueryEmulationEvent>() {

                                @Override
                                public void publishProgress(AsyncIterator.DataSourceQueryEmulationEvent parm) {
                                }

                                @Override
                                public boolean isInterrupted() {
                                    return false;
                                }
                            };
                            result = emulator.queryEntireList(progress, null);
                        } else {
                            result = mDSP.query(id, getListChildrenQuery(id));
                        }

                        result.assertOk();

                        for (DTO child : result.get()) {
                            if (child.get(DTEntryType.class).get() == DTEntryType.EntryType.Directory) {
                                //we keep nothing
                            } else {
                                Id childId = child.get(DTId.class).get();
                                synchronized (mSelFiles) {
                                    if (mSelFiles.containsKey(childId)) {
                                        //File is already selected: we do nothing

                                    } else {
                                        //File is not yet selected. Add the NEW change to the list and then synchronize
                                        synchronized (mSelDirectories) {
                                            children.add(childId);
                                        }
                                        RefInt ri = mSelFiles.get(childId);
                                        if (ri == null) {
                                            ri = new RefInt(1);
                                            mSelFiles.put(childId, ri);
                                        } else {
                                            ri.incrementAfter();
                                        }

                                        list2.add(DTOContainer.CreateOk(child));
                                    }
                                }
                                synchronized (mSelCurrent) {

                                    RefInt ri = mSelCurrent.get(childId);
                                    if (ri != null) {
                                        if (singleSelection == false || ri.get() <= 0) {
                                            ri.incrementAfter();
                                        }

                                    } else {
                                        mSelCurrent.put(childId, new RefInt(1));
                                    }
                                }

                            }
                        }
                        Result parentId = dto
                                .get(DTParentId.class);

                        if (parentId.isOk()) {
                            selectRecursivelyUp((Id) parentId.get(), id);
                        }
                        listOfNewChanges.addAll(list2);


                    } else {     //entry Type == File
                        // Unlike the single-id add, a file that is already counted moves on to the
                        // next id instead of returning; it is reported again only when its count
                        // was raised.
                        synchronized (mSelFiles) {
                            RefInt ri = mSelFiles.get(id);
                            if (ri != null) {
                                if (singleSelection == false || ri.get() <= 0) {
                                    ri.incrementAfter();
                                    listOfNewChanges.add(DTOContainer.CreateOk(dto));

                                } else {
                                    //do nothing as a file cannot be selected twice
                                }
                                continue;
                            } else {
                                mSelFiles.put(id, new RefInt(1));
                            }
                        }
                        Result parentId = dto
                                .get(DTParentId.class);
                        if (parentId.isOk()) {
                            selectRecursivelyUp((Id) parentId.get(), id);
                        }
                        listOfNewChanges.add(DTOContainer.CreateOk(dto));
                    }
                }
                return Result.ok(listOfNewChanges);

            } catch (InterruptedException e) {
                return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted, e));
            }
        });
        mDestroyables.addTask(task);
        // This batch variant completes on a background executor and logs how long handing the
        // results to dispatchOnFilesSelected took; post still moves the listener calls onto the
        // main thread.
        return task.whenDone(Exec.inBackground(), result -> {
            long start = System.currentTimeMillis();
            if (result.isOk() && result.get().size() > 0) {
                dispatchOnFilesSelected(result.get());
            }
            long time = System.currentTimeMillis() - start;
            final Logger logger = LoggerFactory.getLogger(FileSelection.class);
            logger.info("Time spent in Fileselection (for DispatchFileSelect): " + time);
            return result;
        });
    }


    /**
     * Packs one loaded entry into a one-element ok list, the shape that listeners receive.
     */
    private Result<List<DTOContainer>, DSErr> wrap(final DTO newDTO) {
        List<DTOContainer> list = new ArrayList<>();
        list.add(DTOContainer.CreateOk(newDTO));
        return Result.ok(list);
    }

    /**
     * Reports a failed lookup as data: the result is ok and holds a missing container carrying the
     * id and the error, so callers reach the listeners rather than an error path.
     */
    private Result<List<DTOContainer>, DSErr> wrap(Id oldId, Err err) {
        List<DTOContainer> list = new ArrayList<>();
        list.add(DTOContainer.CreateMissing(oldId, err));
        return Result.ok(list);
    }


    /**
     * Runs r inline when already on the main looper's thread and otherwise queues it there, so
     * every listener callback in this class runs on the main thread. A main-thread caller
     * therefore receives callbacks before post returns.
     */
    void post(final Runnable r) {
        if (Thread.currentThread().getId() == Looper.getMainLooper().getThread().getId()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }

    /**
     * The destroyed flag is read when the posted runnable runs, so a dispatch queued before
     * destroy is dropped.
     */
    private void dispatchOnFilesSelected(final List<DTOContainer> list) {
        post(() -> {
            if (!mDestroyed.get()) {
                // The lock is held while listeners run and is reentrant on this thread.
                // Listeners are called on a copy, so registering or unregistering from inside a
                // callback does not disturb this iteration.
                synchronized (mListenerList) {
                    for (final FileSelectionListener l : new ArrayList<>(mListenerList)) {
                        l.onFilesSelected(this, list);
                    }
                }
            }
        });
    }

    /**
     * Same delivery as dispatchOnFilesSelected, for entries that left the selection.
     */
    private void dispatchOnFilesDeselected(final List<DTOContainer> list) {
        post(() -> {
            if (!mDestroyed.get()) {
                synchronized (mListenerList) {
                    for (final FileSelectionListener l : new ArrayList<>(mListenerList)) {
                        l.onFilesDeselected(this, list);
                    }
                }
            }
        });
    }

    /**
     * Signals that mSelCurrent changed. It is sent before any background work, so listeners can
     * query has() for the predicted state.
     */
    private void dispatchPredictionChanged() {
        post(() -> {
            if (!mDestroyed.get()) {
                synchronized (mListenerList) {
                    for (final FileSelectionListener l : new ArrayList<>(mListenerList)) {
                        l.onPredictionChanged(this);
                    }
                }
            }
        });
    }

    /**
     * Carries ids rather than entries, because deselectAll clears the maps without loading
     * anything.
     */
    private void dispatchOnAllFilesDeselected(final List<Id> list) {
        post(() -> {
            if (!mDestroyed.get()) {
                synchronized (mListenerList) {
                    for (final FileSelectionListener l : new ArrayList<>(mListenerList)) {
                        l.onAllFilesDeselected(this, list);
                    }
                }
            }
        });
    }


    /**
     * Registers fileId as a selected child of directoryId, marks the directory in mSelCurrent,
     * then repeats with the directory as the child of its own parent. Example: selecting file f in
     * a/b registers f under b, then b under a, then a under its parent, until an entry has no
     * parent id or names itself as its parent.
     */
    private void selectRecursivelyUp(Id directoryId, Id fileId)
            throws InterruptedException {
        // Throwing here unwinds the whole walk; the enclosing task's catch turns it into an
        // Interrupted AsyncErr.
        if (Thread.currentThread().isInterrupted() || mDestroyed.get()) {
            throw new InterruptedException();
        }
        // Stops at an entry whose parent id is the entry itself, which would otherwise recurse
        // forever.
        if (directoryId.equals(fileId)) {
            return;
        }

        synchronized (mSelDirectories) {
            if (mSelDirectories.containsKey(directoryId)) {
                mSelDirectories.get(directoryId).add(fileId);
            } else {
                HashSet<Id> children2 = new HashSet<Id>(10);
                children2.add(fileId);
                mSelDirectories.put(directoryId, children2);
            }
        }
        synchronized (mSelCurrent) {
            // Any existing count is overwritten with 1 rather than incremented, so a directory
            // reached from several children keeps count 1 while its child set grows.
            mSelCurrent.put(directoryId, new RefInt(1));
        }
        // The parent is looked up through the cache first; an entry without a parent id ends the
        // walk without error.
        Optional<Id> parentId = getParentId(mDSP, directoryId);
        if (!parentId.isPresent()) {
            return;
        } else if (directoryId.equals(fileId)) {
            return;
        }

        // The directory is then fetched again from the pool to read the parent id used for
        // recursion; a failure ends the walk unless handleInterrupts finds an interrupt in its
        // trace.
        Result<DTO, DSErr> res = DS.get(mDSP, directoryId);

        if (!res.isOk()) {
            handleInterrupts(res);
            return;
        }

        Result fullParentId = res.get()
                .get(DTParentId.class);

        if (!fullParentId.isOk()) {
            handleInterrupts(fullParentId);
            return;
        }
        selectRecursivelyUp((Id) fullParentId.get(), directoryId);
    }

    @Override
    public Task<List<DTOContainer>> deselect(Id id) {
        if (id == null) {
            return Task.create(Result.<List<DTOContainer>, DSErr>err(DSErr.DSChannelErr.createFromOther(new NullPointerException("Id was null"))));
        }
        mRemoveCounter.getAndDecrement();

        synchronized (mSelCurrent) {

            // An id not in mSelCurrent returns an already-finished empty task: no prediction
            // change, no background work and no listener call.
            if (!mSelCurrent.containsKey(id)) {
                return Task.create(Result.ok(new ArrayList<DTOContainer>()));

            } else {
                // The count drops by one and the entry is removed below 1. In Single mode a
                // selected id holds 1, so one deselect removes it; in multi mode each select needs
                // its own deselect.
                RefInt ri = mSelCurrent.get(id);
                if (ri != null) {
                    ri.decrementAfter();

                    if (ri.get() < 1) {
                        mSelCurrent.remove(id);
                    }

                }
            }
        }

        dispatchPredictionChanged();
        Task<List<DTOContainer>> task = Task.create(mFileSelectionRemoveExecutor, () -> {
            if (mDestroyed.get() || Thread.currentThread().isInterrupted()) {
                return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted));
            }
            try {

                Result<DTO, DSErr> res = DS.get(mDSP, id);

                res.assertOk();

                DTO dto = res.get();
                if (dto.get(DTEntryType.class).get() == DTEntryType.EntryType.Directory) {
                    // Children come from an unfiltered DS.list, not from the mime-filtered query
                    // that add uses, so every direct file child is checked.
                    Result<List<DTO>, DSErr> result = DS.list(mDSP, id);

                    result.assertOk();

                    List<DTOContainer> listOfNewChanges = new ArrayList<>();
                    // The directory's set is removed whatever it holds; its children are processed
                    // only if that set was non-empty.
                    HashSet<Id> children = null;
                    synchronized (mSelDirectories) {
                        children = mSelDirectories.get(id);
                        mSelDirectories.remove(id);
                    }
                    if (children != null && children.size() > 0) {
                        for (DTO child : result.get()) {
                            if (child.get(DTEntryType.class).get() == DTEntryType.EntryType.Directory) {
                                // sub directories are not touched
                            } else {
                                Id childId = child.get(DTId.class).get();
                                synchronized (mSelFiles) {
                                    // A direct file child leaves mSelFiles outright whatever its
                                    // count, and only the children that were present are reported.
                                    if (mSelFiles.containsKey(childId)) {
                                        mSelFiles.remove(childId);

                                        listOfNewChanges.add(DTOContainer.CreateOk(child));
                                    }

                                }
                                // The child's mSelCurrent count, by contrast, drops only by one
                                // and is removed once below 1.
                                synchronized (mSelCurrent) {
                                    if (mSelCurrent.containsKey(childId)) {
                                        RefInt ri = mSelCurrent.get(childId);

                                        if (ri != null) {
                                            ri.decrementAfter();

                                            if (ri.get() < 1) {
                                                mSelCurrent.remove(childId);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // The upward walk then removes this directory from its parent's set and prunes
                    // any ancestors that become empty.
                    Result parentId3 = dto
                            .get(DTParentId.class);
                    if (parentId3.isOk()) {
                        deselectRecursivelyUp((Id) parentId3.get(), id);
                    }
                    return Result.ok(listOfNewChanges);
                } else {
                    // For a file the mSelFiles count drops by one; its mSelCurrent entry was
                    // already adjusted before the task started.
                    RefInt ri = null;
                    synchronized (mSelFiles) {
                        ri = mSelFiles.get(id);
                        if (ri != null) {
                            ri.decrementAfter();

                            if (ri.get() < 1) {
                                mSelFiles.remove(id);
                                //we do NOT remove it from mSelCurrent!!!
                            } else {
                                // A file still counted at 1 or more stays selected: it is returned
                                // as the deselected entry, but the parent walk is skipped.
                                return wrap(dto);
                            }
                        }
                    }

                    // The walk runs only when the file actually left mSelFiles; an id that was
                    // never stored there still returns its DTO.
                    if (ri != null) {
                        Result parentId = dto
                                .get(DTParentId.class);
                        if (parentId.isOk()) {
                            deselectRecursivelyUp((Id) parentId.get(), id);
                        }
                    }
                    return wrap(dto);
                }
            } catch (InterruptedException e) {
                return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted, e));
            }

        });
        mDestroyables.addTask(task);
        // Unlike select, listeners are called for any ok non-null list, including an empty one.
        return task.whenDone(Exec.inMain(), result -> {
            if (result.isOk() && result.get() != null) {
                dispatchOnFilesDeselected(result.get());
            }
            return result;

        });

    }


    /**
     * Reads the entry from the VFS cache. Only on a miss, and only for ids with a structural
     * parent, is it loaded through rootFinder and stored in the cache; an id without a structural
     * parent returns the cache's error. An interrupt or destroy returns an InterruptedException
     * wrapped by DSErr.auto.
     */
    Result<DTO, DSErr> getDTO(DSHandle rootFinder, Id id) {

        if (Thread.currentThread().isInterrupted() || mDestroyed.get()) {
            return Result.err(DSErr.auto(new InterruptedException()));
        }
        Result<DTO, DSErr> dto = DataSourceCache.getDTO(VFS.getCache(), id);
        if (dto.hasErr() && id.getStructuralParent().isPresent()) {
            dto = DS.get(rootFinder, id);
            if (dto.isOk()) {
                DataSourceCache.putDTO(VFS.getCache(), dto.get());
            }
        }
        return dto;
    }


    /**
     * Returns none when the entry cannot be loaded or has no parent id, which is how the upward
     * walks detect the top.
     */
    Optional<Id> getParentId(DSHandle rootFinder, Id child) {
        Result<DTO, DSErr> dtoRes = getDTO(rootFinder, child);
        if (dtoRes.isOk()
                && dtoRes.get().get(DTParentId.class).isOk()) {
            return Optional.some(dtoRes.get().get(DTParentId.class)
                    .get());
        } else {
            return Optional.none();
        }
    }


    /**
     * Read each time add builds a children query; null means no mime filtering.
     */
    private DTMimeType.MimeType.Filter mMimeTypeFilter;

    /**
     * Affects only directory expansions that start after this call; deselect lists children
     * without the filter.
     */
    @Override
    public void setFilterMimeType(DTMimeType.MimeType.Filter filter) {
        mMimeTypeFilter = filter;
    }


    /**
     * Picks the mime-filtered children query when a filter is set and the unfiltered one
     * otherwise; both request the full projection.
     */
    private DSQuery.Query getListChildrenQuery(Id id) {
        if (mMimeTypeFilter != null) {
            return Queries.getMaster(QueryByFilterIdChildrenMimeTypeSortLastModAsc.class)
                    .create(DSQuery.ProjectionBuilder.all(), id, mMimeTypeFilter.getMimeType());
        } else {
            return Queries.getMaster(QueryByFilterIdChildrenSortLastModAsc.class)
                    .create(DSQuery.ProjectionBuilder.all(), id);
        }
    }

    /**
     * Removes fileId from the selected children of directoryId and continues
     * upwards while directories lose their last selected child.
     */
    private void deselectRecursivelyUp(Id directoryId, Id fileId)
            throws InterruptedException {
        if (Thread.currentThread().isInterrupted() || mDestroyed.get()) {
            throw new InterruptedException();
        }

        synchronized (mSelDirectories) {
            HashSet<Id> children = mSelDirectories.get(directoryId);
            // A directory with no set is not tracked here, and the walk stops.
            if (children == null) {
                return;
            }
            // Example: b holds {f, g}; deselecting f leaves {g} and stops here, while later
            // deselecting g empties the set, so b is dropped and its parent then loses b.
            children.remove(fileId);

            if (children.size() > 0) {
                return;
            }
            mSelDirectories.remove(directoryId);
        }
        // Removed outright, not decremented, matching the fixed count of 1 that
        // selectRecursivelyUp stores.
        synchronized (mSelCurrent) {
            mSelCurrent.remove(directoryId);
        }

        // Same top detection, self-parent stop and re-fetch of the directory as in
        // selectRecursivelyUp.
        Optional<Id> parentId = getParentId(mDSP, directoryId);
        if (!parentId.isPresent()) {
            return;
        }


        if (directoryId.equals(fileId)) {
            return;
        }

        Result<DTO, DSErr> parentDTO = DS.get(mDSP, directoryId);

        if (!parentDTO.isOk()) {
            handleInterrupts(parentDTO);
            return;
        }

        Result parentIdResult = parentDTO
                .get().get(DTParentId.class);
        if (!parentIdResult.isOk()) {
            handleInterrupts(parentIdResult);
            return;
        }
        deselectRecursivelyUp((Id) parentIdResult.get(), directoryId);
    }


    /**
     * Searches the error's trace for an Interrupted or Ignored AsyncErr or an InterruptedException
     * and, if one is found, throws InterruptedException, which the enclosing task turns into an
     * Interrupted error. Any other error returns normally and the caller stops its walk.
     */
    private void handleInterrupts(Result<?, ? extends Err> result)
            throws InterruptedException {
        boolean interrupted = Lang.matchTrace(result.getErr(),
                Lang.unmatched(it -> {
                    return Boolean.FALSE;
                }), Lang.is(AsyncErr.class, AsyncErr.AsyncErrType.Interrupted,
                        it -> {
                            return Boolean.TRUE;
                        }),
                Lang.is(AsyncErr.class, AsyncErr.AsyncErrType.Ignored, it -> {
                    return Boolean.TRUE;
                }), Lang.is(InterruptedException.class, it -> {
                    return Boolean.TRUE;
                }));
        if (interrupted) {
            throw new InterruptedException();
        }
    }


    /**
     * Answers from mSelCurrent, so it is true for ids whose lookup is still pending and for
     * directories marked by the upward walk; a null id throws NullPointerException.
     */
    @Override
    public boolean has(Id id) {
        Objects.requireNonNull(id);

        synchronized (mSelCurrent) {
            return mSelCurrent.containsKey(id);
        }
    }

    /**
     * Read only by the two select overloads; deselect is not affected.
     */
    @Override
    public void allowFurtherSelection(boolean allow) {
        mAllowFurtherSelection.set(allow);
    }

    @Override
    public boolean isFurtherSelectionAllowed() {
        return mAllowFurtherSelection.get();
    }

    @Override
    public void deselectAll() {
        // Clears all three maps while holding their locks. Listeners receive the former
        // mSelCurrent keys, which include directories and ids marked before their lookups
        // finished.
        List<Id> listRemoved;
        // Locks are taken in the order files, directories, current, which matches add nesting
        // mSelFiles over mSelDirectories and getSelectedFiles(Id) taking directories before
        // current.
        synchronized (mSelFiles) {
            synchronized (mSelDirectories) {
                synchronized (mSelCurrent) {
                    listRemoved = new ArrayList<>(mSelCurrent.keySet());
                    mSelCurrent.clear();
                    mSelDirectories.clear();
                    mSelFiles.clear();
                }
            }
        }
        // An empty selection sends no callback.
        if (listRemoved.size() < 1) {
            return;
        }
        dispatchOnAllFilesDeselected(listRemoved);
    }


    /**
     * Returns a sorted copy taken under the lock, so later selection changes do not show in it;
     * sorting uses Id's natural ordering.
     */
    @Override
    public Set<Id> getSelectedFiles() {
        synchronized (mSelFiles) {
            return new TreeSet<>(mSelFiles.keySet());
        }
    }

    /**
     * Example: f selected three times and g once gives 2 in Single mode and 4 otherwise, since
     * other modes sum the reference counts.
     */
    @Override
    public int getCountSelectedFiles() {
        synchronized (mSelFiles) {
            if (mSelectionType == SelectionType.Single) {
                return mSelFiles.size();
            } else {
                int i = 0;
                for (RefInt val : mSelFiles.values()) {
                    i += val.get();
                }
                return i;
            }
        }
    }

    /**
     * Looks only at mSelFiles, so pending selections and marked directories do not make it
     * non-empty.
     */
    @Override
    public boolean isEmpty() {
        return mSelFiles.isEmpty();
    }

    /**
     * Applies to later select calls and to counting; existing counts are not adjusted.
     */
    @Override
    public void setSelectionType(SelectionType type) {
        mSelectionType = type;
    }


    @Override
    public SelectionType getSelectionType() {
        return mSelectionType;
    }


    /**
     * Collects, on a limited background executor, the selected leaf ids under directory id,
     * descending into any child that is itself a key of mSelDirectories. A leaf is included only
     * while its mSelCurrent count is above 0, and an id that is not a directory key gives an empty
     * list. Both locks are held for the whole walk.
     */
    @Override
    public Task<List<Id>> getSelectedFiles(Id id) {
        return Task.create(Exec.inLimitedBackground(), () -> {

            Function<List<Id>, Id> getAllSelectedChild = new Function<List<Id>, Id>() {
                @Override
                public List<Id> apply(Id id) {
                    ArrayList<Id> childList = new ArrayList<>(16);

                    HashSet<Id> list = mSelDirectories.get(id);

                    if (list != null) {
                        for (Id child : list) {
                            if (mSelDirectories.get(child) != null) {
                                childList.addAll(apply(child));
                            } else {
                                RefInt ri = mSelCurrent.get(child);
                                if (ri != null && ri.get() > 0) {
                                    childList.add(child);
                                }


                            }
                        }
                    }
                    return childList;
                }
            };

            synchronized (mSelDirectories) {
                synchronized (mSelCurrent) {
                    return Result.ok(getAllSelectedChild.apply(id));
                }
            }
        });
    }

    /**
     * compareAndSet lets the teardown run once even under concurrent calls; afterwards queued
     * dispatches and register or unregister calls do nothing.
     */
    @Override
    public void destroy() {
        if (mDestroyed.compareAndSet(false, true)) {
            mDestroyables.destroy();
            synchronized (mListenerList) {
                mListenerList.clear();
            }
        }
    }
}
