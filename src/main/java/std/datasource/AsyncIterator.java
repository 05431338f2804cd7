package std.datasource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import std.Optional;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.Executor;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTRevision;
import std.datasource.abstractions.ds.DSQuery;

/**
 * Loads the entries of a query in the background and tells its observers, on the given executor,
 * what changed: provideIndex loads the entries up to an index (Appended), update runs the query
 * again (NoChanges, or Invalidated with the new entries). A failed load is Failed.
 */
public class AsyncIterator<T> {

	private final Executor mObserverExecutor;
	private final DataSource mDataSource;
	private final DSQuery.Query mQuery;
	private final List<DataSetObserver<T>> mObservers = new CopyOnWriteArrayList<>();
	// loads run one after the other in the order they were asked for; the thread ends when idle
	private final Executor mLoader = Exec.from(new ThreadPoolExecutor(0, 1, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<>()));
	private volatile List<T> mEntries = new ArrayList<>();
	private long mProvided;

	private AsyncIterator (Executor observerExecutor, DataSource dataSource, DSQuery.Query query) {
		mObserverExecutor = observerExecutor;
		mDataSource = dataSource;
		mQuery = query;
	}

	public static AsyncIterator<DTO> withEntries (Executor observerExecutor, DataSource dataSource, DSQuery.Query query) {
		return new AsyncIterator<>(observerExecutor, dataSource, query);
	}

	public void registerDataSetObserver (DataSetObserver<T> observer) {
		mObservers.add(observer);
	}

	/**
	 * Loads the entries up to the index (exclusive) if they are not loaded yet.
	 */
	public void provideIndex (long index) {
		mLoader.submit(() -> {
			if (index <= mProvided && mProvided > 0) return;
			Result<List<T>, DSErr> loaded = load(index);
			if (loaded.hasErr()) {
				notify(new DataSetChangedEvent<>(DataSetChangedType.Failed, Optional.<List<T>>none()));
				return;
			}
			mProvided = index;
			mEntries = loaded.get();
			notify(new DataSetChangedEvent<>(DataSetChangedType.Appended, Optional.some(loaded.get())));
		});
	}

	/**
	 * Runs the query again for the provided entries and compares ids and revisions.
	 */
	public void update () {
		mLoader.submit(() -> {
			Result<List<T>, DSErr> loaded = load(mProvided);
			if (loaded.hasErr()) {
				notify(new DataSetChangedEvent<>(DataSetChangedType.Failed, Optional.<List<T>>none()));
				return;
			}
			boolean same = sameEntries(mEntries, loaded.get());
			mEntries = loaded.get();
			notify(new DataSetChangedEvent<>(same ? DataSetChangedType.NoChanges : DataSetChangedType.Invalidated, Optional.some(loaded.get())));
		});
	}

	@SuppressWarnings("unchecked")
	private Result<List<T>, DSErr> load (long count) {
		DataSourceQueryEmulator emulator = new DataSourceQueryEmulator(mDataSource, mQuery);
		Result<List<DTO>, DSErr> all = emulator.isQueryEmulated() ? emulator.queryEntireList(null, null) : DS.list(mDataSource, mQuery);
		if (all.hasErr()) return Result.castErr(all);
		List<DTO> list = all.get();
		if (list.size() > count) list = new ArrayList<>(list.subList(0, (int) count));
		return Result.ok((List<T>) list);
	}

	private static boolean sameEntries (List<?> a, List<?> b) {
		if (a.size() != b.size()) return false;
		for (int i = 0; i < a.size(); i++) {
			DTO x = (DTO) a.get(i);
			DTO y = (DTO) b.get(i);
			if (!String.valueOf(x.get(DTId.class, null)).equals(String.valueOf(y.get(DTId.class, null)))) return false;
			if (!String.valueOf(x.get(DTRevision.class, null)).equals(String.valueOf(y.get(DTRevision.class, null)))) return false;
		}
		return true;
	}

	private void notify (DataSetChangedEvent<T> event) {
		mObserverExecutor.submit(() -> {
			for (DataSetObserver<T> o : mObservers) o.onDataSetChanged(event);
		});
	}

	public enum DataSetChangedType {
		Appended,
		Invalidated,
		NoChanges,
		Failed
	}

	public static final class DataSetChangedEvent<T> {
		private final DataSetChangedType mType;
		private final Optional<List<T>> mEntries;

		DataSetChangedEvent (DataSetChangedType type, Optional<List<T>> entries) {
			mType = type;
			mEntries = entries;
		}

		public DataSetChangedType getType () {
			return mType;
		}

		/**
		 * The entries after the change; none for Failed.
		 */
		public Optional<List<T>> getEntries () {
			return mEntries;
		}
	}

	public interface DataSetObserver<T> {
		void onDataSetChanged (DataSetChangedEvent<T> event);
	}

	/**
	 * Progress of an emulated query: entries read from the data source and entries that matched.
	 */
	public static final class DataSourceQueryEmulationEvent {
		private final long mRead;
		private final long mMatched;

		public DataSourceQueryEmulationEvent (long read, long matched) {
			mRead = read;
			mMatched = matched;
		}

		public long getRead () {
			return mRead;
		}

		public long getMatched () {
			return mMatched;
		}

		@Override
		public String toString () {
			return mMatched + " of " + mRead + " entries match";
		}
	}
}
