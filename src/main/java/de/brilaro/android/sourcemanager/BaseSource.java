/*
 * Base class for sources whose data source is kept in the SourceManager.getDSP() registry under
 * mDataSourceId. checkDataSource registers a data source made by createDataSource when the
 * registry lacks it, and getDataSource only reads the registry, so it throws until that has
 * happened. login, logout and isOnline run their work in background tasks while holding the
 * instance lock, so these calls are serialized. Each then records the online state on the main
 * thread. Subclasses supply the data source and may override the login, logout and online-check
 * hooks.
 */
package de.brilaro.android.sourcemanager;

import android.view.View;

import de.brilaro.android.core.concurrent.main;

import std.Err;
import std.None;
import std.Optional;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.Executor;
import std.concurrent.Task;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterIdChildren;

/**
 * @param <DS> The type parameter the look up the internal data source
 */
public abstract class BaseSource<DS extends DataSource> implements ISourceManager.ISource {

	private final int               mName;
	private final int               mIcon;
	private final int               mDescription;
	private final String            mDataSourceId;
	private       DTMimeType.MimeType.Filter   mFilterMimeType = null;
	/**
	 * Holds none until a status is first recorded. It is volatile so isOnlineLastKnown sees the
	 * latest value without locking, and all writes happen under mOnlineLock.
	 */
	private volatile Optional<Boolean> mIsOnline        = Optional.none();
	private final Object mOnlineLock = new Object();
	/**
	 * Subclasses may replace this executor, which is used for login and isOnline; logout always
	 * uses Exec.inLimitedBackground.
	 */
	protected Executor mRequestExecutor     = Exec.inBackground();

	public BaseSource(String dataSourceId, int name, int icon, int description) {
		mDataSourceId = dataSourceId;
		mName = name;
		mIcon = icon;
		mDescription = description;
	}

	/**
	 * Leaves an existing registration untouched. It throws DataSourceMissingException only when
	 * the id is missing and createDataSource returns null.
	 */
	void checkDataSource() throws DataSourceMissingException {
		final Optional<DataSource> dataOpt = SourceManager.getDSP().getDataSource(mDataSourceId);
		if (!dataOpt.isPresent()) {
			final DS dataSource = createDataSource();
			if (dataSource == null) {
				throw new DataSourceMissingException(mDataSourceId);
			}
			SourceManager.getDSP().add(dataSource);
		}
	}


	@Override
	public int getResIdName() {
		return mName;
	}


	@Override
	public int getResIdIcon() {
		return mIcon;
	}


	@Override
	public int getResIdDescription() {
		return mDescription;
	}

	@Override
	public View getSettingsView(ContextProvider contextProvider,
								ISourceManager.SettingsOwner settingsOwner) {
		return null;
	}

	/**
	 * Similar to a factory we create the needed data source.
	 */
	protected abstract DS createDataSource();


	/**
	 * The cast is unchecked because of erasure, so a registered source of another type fails where
	 * the caller uses it, not here.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public DS getDataSource() {
		final Optional<DataSource> dataOpt = SourceManager.getDSP().getDataSource(mDataSourceId);
		if (!dataOpt.isPresent()) {
			throw new IllegalStateException("Can't find source: " + mDataSourceId);
		}
		return (DS) dataOpt.get();
	}


	@Override
	public boolean isIconForbiddenToBeColored() {
		return true;
	}


	@Override
	public boolean isVisible() {
		return true;
	}


	@Override
	public final Task<None> login(final ContextProvider contextProvider) {
		return Task.create(mRequestExecutor, () -> {
			synchronized (BaseSource.this) {
				if (isOnlineInternal(contextProvider, true)) {
					return Result.none();
				}
				return loginInternal(contextProvider);
			}
		}).whenDone(Exec.inMain(), result -> {
			//alter onlinestate
			setInternalOnlineStatus(result.isOk());
			return result;
		});
	}

	/**
	 * The change is decided under the lock, and the notification is sent after the lock is
	 * released. For example, going from none to true counts as a change, while true to true does
	 * not, so repeated calls notify SM only once.
	 */
	private void setInternalOnlineStatus(boolean isOnline) {
		final boolean changed;
		synchronized (mOnlineLock) {
			changed = !mIsOnline.isPresent() || mIsOnline.get() != isOnline;
			if (changed) {
				mIsOnline = Optional.some(isOnline);
			}
		}
		if (changed) {
			main.runNow(() -> SM.get().notifyOnLoginStatusChanged(getId(), isOnline));
		}
	}


	/**
	 * You can override this to add login functionality to a source. The default implementation
	 * does nothing and produces "ok" results, to indicate that no login is required.
	 */
	protected Result<None, DSErr> loginInternal(ContextProvider contextProvider) {
		return Result.none();
	}


	@Override
	public final Task<None> logout(final ContextProvider contextProvider) {
		// Only an ok result marks the source offline; an error leaves the last known status
		// unchanged.
		return Task.create(Exec.inLimitedBackground(), () -> {
			synchronized (BaseSource.this) {
				return logoutInternal(contextProvider);
			}
		}).whenDone(Exec.inMain(), result -> {
			result.onOk(some -> {
				setInternalOnlineStatus(false);
			});

			return result;
		});
	}


	/**
	 * You can override this to add logout functionality to a source. The default implementation
	 * throws an IllegalStateException, as logout is not supported. If you override login,
	 * you must provide a logout.
	 */
	protected Result<None, DSErr> logoutInternal(ContextProvider contextProvider) {
		throw new IllegalStateException("logout is not supported by: " + getId());
	}


	@Override
	public final Task<Boolean> isOnline(AuthCacheProvider authCacheProvider, boolean force) {
		// An ok result records the status, and logErr is attached before the task is returned.
		final Task<Boolean> task = Task.create(mRequestExecutor, () -> {
			synchronized (BaseSource.this) {
				return Result.ok(isOnlineInternal(authCacheProvider, force));
			}
		}).whenDone(Exec.inMain(), result -> {
			result.onOk(isOnline -> setInternalOnlineStatus(isOnline));

			return result;
		});
		task.logErr();


		return task;
	}


	/**
	 * Queries the DTId children of the root directory. The row callback ignores every row, so only
	 * whether the query succeeds matters.
	 */
	protected Result<None, DSErr> validateAccess() {
		return getDataSource()
				.execute(DataSource.IsolationLevel.None, tx -> {
					DSQuery.Query query = Queries.getMaster(QueryByFilterIdChildren.class).
							create(DSQuery.ProjectionBuilder.select(DTId.class), getRootDirectory());

					return std.datasource.DS.query(getDataSource(), query, dtIdIterator -> Result.none());
				});
	}


	/**
	 * The default implementation tries to perform a query on the root directory.
	 */
	protected boolean isOnlineInternal(AuthCacheProvider authCacheProvider, boolean allowToCheckNetworkAndOrUseCache) {
		// The default ignores both parameters. It records the status immediately, even on the
		// background thread, so the later main-thread update is usually a no-op.
		final boolean isOnline = validateAccess().isOk();
		setInternalOnlineStatus(isOnline);
		return isOnline;
	}


	@Override
	public Optional<Boolean> isOnlineLastKnown() {
		return mIsOnline;
	}


	@Override
	public Id getRootDirectory() {
		// Calls getDataSource, so it throws IllegalStateException if the data source is not
		// registered.
		return Id.createEmpty(getDataSource().getId());
	}


	@Override
	public void setFilterMimeType(DTMimeType.MimeType.Filter filterMimeType) {
		mFilterMimeType = filterMimeType;
	}


	@Override
	public Optional<DTMimeType.MimeType.Filter> getFilterMimeType() {
		// A null filter, including the initial one, maps to none.
		return mFilterMimeType == null ? Optional.none() : Optional.some(mFilterMimeType);
	}


	@Override
	public Task<None> reactivateExpiredAccount(ContextProvider contextProvider, Err accountExpiredErr) {
		// The base class always throws IllegalStateException here.
		throw new IllegalStateException("reactivating expired accpimt is not supperted by: " + getId());
	}

	static class DataSourceMissingException extends Exception {
		DataSourceMissingException(String sourceId) {
			super("DSP does not know the source id \"" + sourceId + "\". You have to add it manually: SourceManager.getDSP().add(YourDataSource)");
		}
	}
}
