/*
 * Lists the children of a data source entry by id or path, and searches a tree of entries for
 * regular entries that score against a set of input DTOs. A handle is resolved step by step:
 * delegates are unwrapped, a pool is narrowed to the data source that holds the parent id, and a
 * data source either queries directly or opens a transaction. Each listing drains a query iterator
 * one row at a time into a list. The search shares a job list, a result map, an error list and a
 * stop flag across background tasks. The caller polls the job list until it is empty, then sorts
 * each input's matches by score.
 */
package std.datasource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import std.Callable;
import std.Lang;
import std.None;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.Executor;
import std.concurrent.Task;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterIdChildren;
import std.datasource.cts.queries.QueryByFilterPathChildren;

class DSStatic04List extends DSStatic00PublicDeclarations {

  /**
   * Each known handle kind is routed to its overload, and each delegate is unwrapped to the object
   * it wraps; any other kind yields the unsupportedInstance error.
   */
  public static Result<List<DTO>, DSErr> list(DSHandle ds, Id id) {
    return Lang.match(ds,
      Lang.unmatched (it -> unsupportedInstance(ds)),
      Lang.is   (DataSourceTransaction.class,         dsAtomic      -> list(dsAtomic, id)),
      Lang.is   (DelegateDataSourceTransaction.class, dsAtomicDeleg -> list(dsAtomicDeleg.getDataSourceTransaction(), id)),
      Lang.is   (DataSource.class,                    dsLocal   -> list(dsLocal, id)),
      Lang.is   (DelegateDataSource.class,            dsLocalDeleg -> list(dsLocalDeleg.getDataSource(), id)),
      Lang.is   (DataSourcePool.class,                dsPool -> list(dsPool,  id)),
      Lang.is   (DelegateDataSourcePool.class,        dsPoolDeleg -> list(dsPoolDeleg.getDataSourcePool(), id))
    );
  }

  /**
   * Only transaction and data source kinds are matched here, so any other handle falls through to
   * unsupportedInstance.
   */
  public static Result<List<DTO>, DSErr> list (DSHandleLocal ds, Path path) {
    return Lang.match(ds,
      Lang.unmatched (it -> unsupportedInstance(ds)),
      Lang.is          (DataSourceTransaction.class,         dsAtomic      -> list(dsAtomic, path)),
      Lang.is          (DelegateDataSourceTransaction.class, dsAtomicDeleg -> list(dsAtomicDeleg.getDataSourceTransaction(), path)),
      Lang.is          (DataSource.class,                    dsLocal         -> list(dsLocal, path)),
      Lang.is          (DelegateDataSource.class,            dsLocalDeleg    -> list(dsLocalDeleg.getDataSource(), path))
    );
  }

  /**
   * Advances the iterator one row at a time. A move of zero or fewer rows ends the listing and
   * returns what was collected. A failed move or getCurrent ends it with that error.
   */
  public static Result<List<DTO>, DSErr> list (DataSourceTransaction dsAtomic, DSQuery.Query query) {
    return DS.query(dsAtomic, query, (iterator) -> {
      List<DTO> result = new ArrayList<>();
      while (true) {
        var moved = iterator.move(1L);
        if (moved.hasErr()) return Result.castErr(moved);
        if (moved.get() <= 0L) return Result.ok(result);
        var current = iterator.getCurrent();
        if (!current.isOk()) {
          Result.err(current);
          return (Result) current;
        }
        result.add(current.get());
      }
    });
  }

  public static Result<List<DTO>, DSErr> list (DataSourceTransaction dsAtomic, Id parent) {
    var query = Queries.getMaster(QueryByFilterIdChildren.class)
      .create(DSQuery.ProjectionBuilder.all(), parent);
    return list(dsAtomic, query);
  }

  public static Result<List<DTO>, DSErr> list (DataSource dsLocal, DSQuery.Query query) {
    return DS.executeTransaction(dsLocal, DataSource.IsolationLevel.Default, (dsAtomic) -> list(dsAtomic, query));
  }

  public static Result<List<DTO>, DSErr> list (DataSourcePool dsPool, Id parent) {
    // A pool serves only the data source that holds the parent id; if none does, the result is a
    // ResourceNotFound error.
    if (dsPool.getDataSource(parent).isPresent() == false) return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound));
    return list(dsPool.getDataSource(parent).get(), parent);
  }

  public static Result<List<DTO>, DSErr> list (DataSource dsLocal, Id parent) {
    var query = Queries.getMaster(QueryByFilterIdChildren.class)
      .create(DSQuery.ProjectionBuilder.all(), parent);
    // This queries the data source directly instead of going through a transaction, unlike the
    // Query and Path overloads on a data source. The loop stops when a move covers zero or fewer
    // rows, and an error from move or getCurrent is returned in place of the partial list.
    return DS.query(dsLocal, query, (iterator) -> {
      List<DTO> result = new ArrayList<>();
      while (true) {
        var moved = iterator.move(1L);
        if (moved.hasErr()) return Result.castErr(moved);
        if (moved.get() <= 0L) return Result.ok(result);
        var current = iterator.getCurrent();
        if (!current.isOk()) {
          return Result.castErr(current);
        }
        result.add(current.get());
      }
    });
  }

  public static Result<List<DTO>, DSErr> list (DataSource dsLocal, Path parent) {
    // This opens its transaction with IsolationLevel.None, whereas the Query overload uses
    // Default.
    return DS.executeTransaction(dsLocal, DataSource.IsolationLevel.None, (dsAtomic) -> list(dsAtomic, parent));
  }

  public static Result<List<DTO>, DSErr> list (DataSourceTransaction dsAtomic, Path parent) {
    var query = Queries.getMaster(QueryByFilterPathChildren.class)
      .create(DSQuery.ProjectionBuilder.all(), parent);
    return DS.query(dsAtomic, query, (iterator) -> {
      List<DTO> result = new ArrayList<>();
      while (true) {
        var moved = iterator.move(1L);
        if (moved.hasErr()) return Result.castErr(moved);
        if (moved.get() <= 0L) return Result.ok(result);
        var current = iterator.getCurrent();
        if (!current.isOk()) {
          return Result.castErr(current);
        }
        result.add(current.get());
      }
    });
  }

  /**
   * DSAtomic version of {@code List} that returns all members recursively under a given path.
   */
  public static Result<None, DSErr> listRecursive (DataSourceTransaction dsAtomic, Path parent, List<DTO> result) {
    var query = Queries.getMaster(QueryByFilterPathChildren.class)
      .create(DSQuery.ProjectionBuilder.all(), parent);
    return DS.query(dsAtomic, query, (iterator) -> {
      while (true) {
        var moved = iterator.move(1L);
        if (moved.hasErr()) return Result.castErr(moved);
        if (moved.get() <= 0L) return Result.none();
        var current = iterator.getCurrent();
        if (!current.isOk()) {
          return Result.castErr(current);
        }
        var it = current.get();
        // A directory's descendants are appended before the directory itself, so each directory
        // follows its contents in the shared list. The recursion reuses the same transaction. If
        // it fails, the rows gathered so far stay in the caller's list.
        if (it.getAbstraction(DTEntryType.class).get().getValue() == DTEntryType.EntryType.Directory) {
          var path = it.getAbstraction(DTPath.class).get().getValue();
          var sub = listRecursive(dsAtomic, path, result);
          if (sub.hasErr()) return Result.castErr(sub);
        }
        result.add(it);
      }
    });
  }

  /**
   * Walks the children of {@code parent}; sub directories are searched as background jobs while
   * the job queue has room, otherwise inline.
   */
  protected static void recursiveSearch (BlobSearchConfig config, Executor executor, AtomicInteger counter, List<Integer> jobs, DataSource ds, Id parent, List<DTO> input, AtomicBoolean stop, Map<DTO, List<DTO>> result, List<DSErr> errors) {
    // Each invocation gets a fresh id. The check and the add happen under one lock, so concurrent
    // callers cannot push the queue past MAX_JOBS_IN_QUEUE. An id that is not queued marks an
    // inline run, and removing it later does nothing.
    var jobid = counter.incrementAndGet();
    boolean remaining;
    synchronized (jobs) {
      remaining = jobs.size() < config.MAX_JOBS_IN_QUEUE;
      if (remaining) {
        jobs.add(jobid);
      }
    }
    Callable<Result<None, DSErr>> callable = () -> {
    try {
      // A task that starts after the stop flag is set does no listing at all.
      if (stop.get()) return Result.none();
      // A listing failure is recorded in the shared error list and only this branch is dropped, so
      // sibling branches keep searching.
      var qchildrenResult = DS.list(ds, parent);
      if (qchildrenResult.hasErr()) {
        synchronized (errors) {
          errors.add(qchildrenResult.getErr());
        }
        return Result.none();
      }
      var iterator = qchildrenResult.get().iterator();
      while (iterator.hasNext()) {
        if (stop.get() == true) return Result.none();
        var onDisk = iterator.next();
        if (onDisk.get(DTEntryType.class).get().equals(DTEntryType.EntryType.Directory)) {
          // The nested call registers its own job id before this task finishes. As a result, the
          // job list cannot become empty while any part of the tree is still pending, and the
          // caller's polling relies on this.
          recursiveSearch(config, executor, counter, jobs, ds, onDisk.get(DTId.class).get(), input, stop, result, errors);
        } else if (onDisk.get(DTEntryType.class).get().equals(DTEntryType.EntryType.Regular)) {
          for (var blob : input) {
            // Any score above zero counts as a match, and each matching input gets its own entry
            // for this child.
            if (config.scoreFunction.apply(blob, onDisk) > 0) {
              synchronized (result) {
                var found = result.get(blob);
                if (found == null) found = new ArrayList<>(1);
                found.add(onDisk);
                result.put(blob, found);
                // stop once every input has at least MAX_RESULTS matches
                var allgood = result.size() == input.size();
                // Example: with 2 inputs and MAX_RESULTS 3, match counts of 3 and 2 keep the
                // search going, and only 3 and 3 set the flag. Tasks that are already running stop
                // at their next check.
                if (allgood) {
                  allgood = true;
                  for (var what : result.values()) {
                    if (what.size() >= config.MAX_RESULTS) continue;
                    allgood = false;
                    break;
                  }
                }
                if (allgood == true) {
                  stop.set(true);
                }
              }
            }
          }
        }
      }
      return Result.none();
    } finally {
      synchronized (jobs) {
        // Passing an Integer object makes remove match by value; an int would remove by index.
        jobs.remove(new Integer(jobid));
      }
    }
    };
    // When the queue is full, the subtree is searched on the current thread, which blocks until it
    // is done.
    if (remaining) {
      Task.create(executor, callable);
    } else {
      callable.call();
    }
  }

  /**
   * Searches the tree below {@code parent} for regular entries that score above zero against each
   * input DTO. Matches per input are sorted by descending score; inputs without matches map to an
   * empty list.
   */
  public static Result<Map<DTO, List<DTO>>, DSErr> locateBlobGeneric (DataSource ds, Id parent, List<DTO> input, BlobSearchConfig config) {
    List<Integer> jobs = new ArrayList<>(128);
    // Keys are ordered by their DTId, so inputs with equal ids share one entry. The map is not
    // thread-safe, and recursiveSearch guards it with synchronized blocks.
    Map<DTO, List<DTO>> result = new TreeMap<>(new Comparator<>() {
      @Override
      public int compare(DTO o1, DTO o2) {
        var id1 = o1.get(DTId.class).get();
        var id2 = o2.get(DTId.class).get();
        return id1.compareTo(id2);
      }
    });
    List<DSErr> errors = new ArrayList<>();
    AtomicBoolean stop = new AtomicBoolean(false);
    var executor = Exec.inLimitedBackground();
    var counter = new AtomicInteger(0);
    recursiveSearch(config, executor, counter, jobs, ds, parent, input, stop, result, errors);
    // The job list is checked every 200 ms until no queued job remains.
    while (true) {
      boolean _wait = false;
      synchronized (jobs) {
        _wait = jobs.isEmpty() == false;
      }
      if (_wait == true) {
        try {
          Thread.sleep(200);
        } catch (InterruptedException ex) {
          // The flag makes running tasks end early, but the method returns without waiting for
          // them.
          stop.set(true);
          return Result.err(DSErr.auto(ex));
        }
      } else {
        break;
      }
    }
    for (var entry : result.entrySet()) {
      record DtoDom(DTO dto, int dom) {}
      var sortedlist = new ArrayList<DtoDom>(entry.getValue().size());
      for (var compared : entry.getValue()) {
        // Scores are computed again here because the search keeps only the matched DTOs.
        sortedlist.add(new DtoDom(compared, config.scoreFunction.apply(entry.getKey(), compared)));
      }
      Collections.sort(sortedlist, new Comparator<>() {
        @Override
        public int compare(DtoDom o1, DtoDom o2) {
          // Example: scores 5 and 2 give 2 - 5 = -3, so the score of 5 sorts first.
          // Collections.sort is stable, so equal scores keep the order in which they were found.
          return o2.dom - o1.dom;
        }
      });
      // The same list object is cleared and refilled, so the map entry stays the same.
      entry.getValue().clear();
      for (var sorted : sortedlist) {
        entry.getValue().add(sorted.dto);
      }
    }
    // Inputs with no match still get a key, mapped to an empty list.
    for (var queryItem : input) {
      var found = result.get(queryItem);
      if (found != null) continue;
      result.put(queryItem, new ArrayList<>());
    }
    return Result.ok(result);
  }


}
