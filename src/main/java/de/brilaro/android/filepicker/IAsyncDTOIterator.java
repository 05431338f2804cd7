package de.brilaro.android.filepicker;

import java.util.List;

import std.Result;
import std.datasource.DSErr;
import std.datasource.DTO;

/**
 * Lists the entries of a query page by page in the background and tells its observers about each
 * page: the first page after a refresh (Invalidated, or NoChanges when nothing changed), each
 * further page (Appended), or the error (Failed).
 */
public interface IAsyncDTOIterator {

	enum DataSetChangedSignal {
		Invalidated, Appended, NoChanges, Failed
	}

	interface DataSetChangedEvent {
		DataSetChangedSignal getType();

		/**
		 * The entries of the page; the error for Failed.
		 */
		Result<List<DTO>, DSErr> getEntries();
	}

	interface DataSetObserver {
		void onDataSetChanged(DataSetChangedEvent event);
	}

	/**
	 * Progress of a listing: the fraction done (0..1, negative when unknown) and the entries read.
	 */
	interface ProgressCallback {
		void onProgress(float progress, long processedDTOs);
	}

	class UnsupportedByDataSourceException extends Exception {
		public UnsupportedByDataSourceException(String message) {
			super(message);
		}
	}

	/**
	 * The number of entries per page.
	 */
	void setRequestAdditionalSize(int size) throws UnsupportedByDataSourceException;

	void setProgressCallback(ProgressCallback callback);

	void registerDataSetObserver(DataSetObserver observer);

	/**
	 * Lists the query again and delivers its first page.
	 */
	void requestRefresh();

	/**
	 * Delivers the page after the last one delivered.
	 */
	void requestNext();

	/**
	 * The number of entries before the first entry of the page last delivered.
	 */
	long getEstimatedSizeTillFirst();

	/**
	 * The number of entries of the whole listing.
	 */
	long getEstimatedSizeTotal();

	void destroy();
}
