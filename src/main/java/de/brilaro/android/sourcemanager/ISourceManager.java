package de.brilaro.android.sourcemanager;

import android.view.View;

import java.util.List;

import std.Err;
import std.None;
import std.Optional;
import std.concurrent.Task;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.Id;

/**
 * Knows the photo sources of the app (device folders, albums, online services), their data
 * sources and their sign-in state.
 */
public interface ISourceManager {

	/**
	 * A photo source the user can pick from.
	 */
	interface ISource {
		/** The source's id: its class name, e.g. "SourceExplorer". */
		default String getId() {
			return getClass().getSimpleName();
		}

		int getResIdName();

		int getResIdIcon();

		int getResIdDescription();

		/** A view to change the source's settings, or null. */
		View getSettingsView(ContextProvider contextProvider, SettingsOwner settingsOwner);

		DataSource getDataSource();

		boolean isIconForbiddenToBeColored();

		boolean isVisible();

		/** Whether the source needs the network (and a sign-in). */
		default boolean isOnlineSource() {
			return false;
		}

		Task<None> login(ContextProvider contextProvider);

		Task<None> logout(ContextProvider contextProvider);

		Task<Boolean> isOnline(AuthCacheProvider authCacheProvider, boolean force);

		Optional<Boolean> isOnlineLastKnown();

		Id getRootDirectory();

		void setFilterMimeType(DTMimeType.MimeType.Filter filterMimeType);

		Optional<DTMimeType.MimeType.Filter> getFilterMimeType();

		Task<None> reactivateExpiredAccount(ContextProvider contextProvider, Err accountExpiredErr);

		/** Whether the source's API answers a photo's metadata without downloading the photo. */
		default boolean hasMetaDataAPI() {
			return false;
		}

		/** The source's place in lists of sources (lower first). */
		default int getPreferredLocation() {
			return Integer.MAX_VALUE;
		}
	}

	/**
	 * The dialog showing a source's settings view.
	 */
	interface SettingsOwner {
		void closeSettings();

		void enabledLoading(boolean enabled);

		boolean isLoadingEnabled();
	}

	interface OnLoginStatusChangedListener {
		void onLoginStatusChanged(ISource source, boolean isOnline);
	}

	/** Adds the source and registers its data source in the pool. */
	void addSource(ISource source);

	List<ISource> getSources();

	Optional<ISource> getSourceBySourceId(String sourceId);

	/** The source whose data source has the given id. */
	Optional<ISource> guessSourceByDataSourceId(String dataSourceId);

	List<String> getDataSourceIds();

	DataSourcePool getDataSourcePool();

	void notifyOnLoginStatusChanged(String sourceId, boolean isOnline);

	/**
	 * The listener is held weakly: keep a reference as long as it shall be told.
	 */
	OnLoginStatusChangedListener registerOnLoginStatusChangedListener(OnLoginStatusChangedListener listener);

	Task<IErrorHandler> getErrHandler(ContextProvider contextProvider, Id id, Throwable err);

	Task<IErrorHandler> getErrHandler(ContextProvider contextProvider, Id id, Throwable err, ErrHandlerSettings settings);
}
