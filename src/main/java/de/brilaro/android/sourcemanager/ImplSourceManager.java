/*
 * Holds the app's sources in a copy-on-write list over one data source pool that uses the VFS
 * cache. Lookups walk the sources in the order they were added and return the first match.
 * Login-status listeners sit in a synchronized weak map, so they are called only while the caller
 * keeps them reachable. Error handlers are built on a background executor.
 */
package de.brilaro.android.sourcemanager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import std.Optional;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;

/**
 * The app's source manager: the sources in the order they were added, over one data source pool.
 */
class ImplSourceManager implements ISourceManager {
	/**
	 * Copy-on-write lets lookups iterate while another thread adds a source.
	 */
	private final List<ISource> mSources = new CopyOnWriteArrayList<>();
	private final DataSourcePool mPool = DataSourcePool.create();
	private final Map<OnLoginStatusChangedListener, Boolean> mListeners = Collections.synchronizedMap(new WeakHashMap<>());

	ImplSourceManager() {
		mPool.setCache(VFS.getCache());
	}

	@Override
	public void addSource(ISource source) {
		// A BaseSource that fails its data source check is refused with an IllegalStateException
		// instead of being added.
		if (source instanceof BaseSource) {
			try {
				((BaseSource<?>) source).checkDataSource();
			} catch (BaseSource.DataSourceMissingException e) {
				throw new IllegalStateException(e);
			}
		}
		mSources.add(source);
	}

	@Override
	public List<ISource> getSources() {
		// Callers get a copy, so changing it leaves the manager's list as it is.
		return new ArrayList<>(mSources);
	}

	@Override
	public Optional<ISource> getSourceBySourceId(String sourceId) {
		for (ISource s : mSources) {
			if (s.getId().equals(sourceId)) {
				return Optional.some(s);
			}
		}
		return Optional.none();
	}

	@Override
	public Optional<ISource> guessSourceByDataSourceId(String dataSourceId) {
		for (ISource s : mSources) {
			DataSource ds = mPool.getDataSource(dataSourceId).asNullable();
			// Matches by identity with the pooled data source; an id the pool doesn't know matches
			// no source.
			if (ds != null && s.getDataSource() == ds) {
				return Optional.some(s);
			}
		}
		return Optional.none();
	}

	@Override
	public List<String> getDataSourceIds() {
		List<String> ids = new ArrayList<>();
		for (ISource s : mSources) {
			// sources sharing a data source (camera roll and albums) name it once
			if (!ids.contains(s.getDataSource().getId())) {
				ids.add(s.getDataSource().getId());
			}
		}
		return ids;
	}

	@Override
	public DataSourcePool getDataSourcePool() {
		return mPool;
	}

	@Override
	public void notifyOnLoginStatusChanged(String sourceId, boolean isOnline) {
		Optional<ISource> source = getSourceBySourceId(sourceId);
		if (!source.isPresent()) {
			return;
		}
		List<OnLoginStatusChangedListener> listeners;
		synchronized (mListeners) {
			// Iterating a synchronized map's key set needs its lock. The copy lets listeners run
			// outside the lock, and other threads may register meanwhile.
			listeners = new ArrayList<>(mListeners.keySet());
		}
		for (OnLoginStatusChangedListener l : listeners) {
			l.onLoginStatusChanged(source.get(), isOnline);
		}
	}

	@Override
	public OnLoginStatusChangedListener registerOnLoginStatusChangedListener(OnLoginStatusChangedListener listener) {
		// The value is unused; the weak map only tracks its keys.
		mListeners.put(listener, Boolean.TRUE);
		return listener;
	}

	@Override
	public Task<IErrorHandler> getErrHandler(ContextProvider contextProvider, Id id, Throwable err) {
		return getErrHandler(contextProvider, id, err, new ErrHandlerSettings());
	}

	@Override
	public Task<IErrorHandler> getErrHandler(ContextProvider contextProvider, Id id, Throwable err, ErrHandlerSettings settings) {
		// The handler is built on a background thread and handed back through the task.
		return Task.create(Exec.inBackground(), () -> Result.ok(ErrHandlerBuilder.build(contextProvider, id, err, settings)));
	}
}
