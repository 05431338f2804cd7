/*
 * Keeps one listing per refresh and hands it out in pages. requestRefresh lists on the executor
 * and sends the first page; requestNext sends the next page of that same listing; both report to
 * observers through notify. mListing, mDelivered and mFirstOfPage are shared between those tasks
 * and the getters, so they change only under the object's lock. mDestroyed stops queued tasks, an
 * emulated listing and any further notifications.
 */
package de.brilaro.android.filepicker;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import std.Result;
import std.concurrent.Executor;
import std.concurrent.Progress;
import std.datasource.AsyncIterator;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.DataSourceQueryEmulator;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTRevision;
import std.datasource.abstractions.ds.DSQuery;

/**
 * Runs the query on the executor (queries the data source can't answer are emulated by listing
 * and filtering), keeps the listing and hands it out page by page. Observers are told on the
 * executor's thread.
 */
public class AsyncDTOIterator implements IAsyncDTOIterator {
	private final Executor mExec;
	private final DataSource mDataSource;
	private final DSQuery.Query mQuery;
	private final List<DataSetObserver> mObservers = new CopyOnWriteArrayList<>();
	private volatile ProgressCallback mProgressCallback;
	private volatile boolean mDestroyed;
	/**
	 * Entries per page, read under the lock by both tasks, so a new size applies to the next page
	 * handed out.
	 */
	private int mPageSize = 50;
	// the whole listing of the last refresh; null before the first
	private List<DTO> mListing;
	/**
	 * End (exclusive) of what has been handed out so far; the next page starts here.
	 */
	private long mDelivered;
	/**
	 * Start of the last page handed out, reported by getEstimatedSizeTillFirst.
	 */
	private long mFirstOfPage;

	public AsyncDTOIterator(Executor exec, DataSource dataSource, DSQuery.Query query) {
		mExec = exec;
		mDataSource = dataSource;
		mQuery = query;
	}

	@Override
	public synchronized void setRequestAdditionalSize(int size) throws UnsupportedByDataSourceException {
		// With a size of 0, requestNext would never advance mDelivered and would append an empty
		// page on every call.
		if (size < 1) {
			throw new UnsupportedByDataSourceException("page size " + size);
		}
		mPageSize = size;
	}

	@Override
	public void setProgressCallback(ProgressCallback callback) {
		mProgressCallback = callback;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		mObservers.add(observer);
	}

	@Override
	public void requestRefresh() {
		mExec.submit(() -> {
			if (mDestroyed) {
				return;
			}
			Result<List<DTO>, DSErr> listed = list();
			if (listed.hasErr()) {
				notify(IAsyncDTOIterator.DataSetChangedSignal.Failed, Result.err(listed.getErr()));
				return;
			}
			List<DTO> page;
			boolean same;
			synchronized (this) {
				// A refresh reports NoChanges only when an earlier listing exists with the same
				// ids and revisions in the same order, so the first refresh always reports
				// Invalidated.
				same = mListing != null && sameEntries(mListing, listed.get());
				mListing = listed.get();
				mFirstOfPage = 0;
				// A refresh restarts paging. With 120 entries and a page size of 50, the first
				// page is 0..50 and mDelivered becomes 50.
				mDelivered = Math.min(mPageSize, mListing.size());
				// The page is copied out of the subList view, so observers don't keep a view into
				// mListing.
				page = new ArrayList<>(mListing.subList(0, (int) mDelivered));
			}
			notify(same ? DataSetChangedSignal.NoChanges : DataSetChangedSignal.Invalidated, Result.ok(page));
		});
	}

	@Override
	public void requestNext() {
		mExec.submit(() -> {
			if (mDestroyed) {
				return;
			}
			List<DTO> page;
			synchronized (this) {
				// Before any refresh, or once everything is delivered, an empty NoChanges is sent
				// instead of a page.
				if (mListing == null || mDelivered >= mListing.size()) {
					page = null;
				} else {
					mFirstOfPage = mDelivered;
					// Continuing the example: the next calls give 50..100 and then 100..120, after
					// which mDelivered equals the size.
					mDelivered = Math.min(mDelivered + mPageSize, mListing.size());
					page = new ArrayList<>(mListing.subList((int) mFirstOfPage, (int) mDelivered));
				}
			}
			if (page == null) {
				notify(DataSetChangedSignal.NoChanges, Result.ok(new ArrayList<>()));
			} else {
				notify(DataSetChangedSignal.Appended, Result.ok(page));
			}
		});
	}

	@Override
	public synchronized long getEstimatedSizeTillFirst() {
		return mFirstOfPage;
	}

	@Override
	public synchronized long getEstimatedSizeTotal() {
		return mListing == null ? 0 : mListing.size();
	}

	@Override
	public void destroy() {
		mDestroyed = true;
		mObservers.clear();
	}

	private Result<List<DTO>, DSErr> list() {
		DataSourceQueryEmulator emulator = new DataSourceQueryEmulator(mDataSource, mQuery);
		// A query the data source answers itself is listed directly; otherwise the emulator lists
		// everything and filters it, publishing progress as it reads.
		if (!emulator.isQueryEmulated()) {
			return DS.list(mDataSource, mQuery);
		}
		return emulator.queryEntireList(new Progress.AbsProgress<AsyncIterator.DataSourceQueryEmulationEvent>() {
			@Override
			protected void onProgressPublished(AsyncIterator.DataSourceQueryEmulationEvent value) {
				ProgressCallback cb = mProgressCallback;
				if (cb != null) {
					// Passes -1 as the fraction, together with the count read so far.
					cb.onProgress(-1f, value.getRead());
				}
			}

			@Override
			public boolean isInterrupted() {
				// Reports a destroyed iterator as interrupted to the emulated listing.
				return mDestroyed || super.isInterrupted();
			}
		}, null);
	}

	private static boolean sameEntries(List<DTO> a, List<DTO> b) {
		if (a.size() != b.size()) {
			return false;
		}
		for (int i = 0; i < a.size(); i++) {
			// The comparison goes through String.valueOf, so an id or revision missing on both
			// sides counts as equal ("null" equals "null").
			if (!String.valueOf(a.get(i).get(DTId.class, null)).equals(String.valueOf(b.get(i).get(DTId.class, null)))
					|| !String.valueOf(a.get(i).get(DTRevision.class, null)).equals(String.valueOf(b.get(i).get(DTRevision.class, null)))) {
				return false;
			}
		}
		return true;
	}

	private void notify(DataSetChangedSignal type, Result<List<DTO>, DSErr> entries) {
		// A task that was already running when destroy was called still lists, but its result is
		// dropped here.
		if (mDestroyed) {
			return;
		}
		DataSetChangedEvent event = new DataSetChangedEvent() {
			@Override
			public DataSetChangedSignal getType() {
				return type;
			}

			@Override
			public Result<List<DTO>, DSErr> getEntries() {
				return entries;
			}
		};
		// Iterates a snapshot of the copy-on-write list, so registering an observer or calling
		// destroy during delivery doesn't disturb the loop.
		for (DataSetObserver o : mObservers) {
			o.onDataSetChanged(event);
		}
	}
}
