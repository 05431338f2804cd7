package de.brilaro.android.filepicker;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import de.brilaro.android.fileselection.IFileSelection;
import de.brilaro.android.sourcemanager.ISourceManager;

import std.None;
import std.Optional;
import std.concurrent.Task;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.Id;

/**
 * A view to browse the directories of the sources and pick files into a file selection.
 */
public interface IFilePicker {

	/**
	 * How picking starts: taps open files (NONE), every tap selects (SINGLE_CLICK), or a long press
	 * starts the selection and taps add to it while it is not empty (LONG_PRESS).
	 */
	enum SelectionStartMode {
		NONE, SINGLE_CLICK, LONG_PRESS
	}

	interface OnClickListener {
		void onHasClickedFile(ISourceManager.ISource source, DTO dto, View view);
	}

	interface OnDoubleClickListener {
		void onHasDoubleClickedFile(ISourceManager.ISource source, DTO dto, View view);
	}

	interface OnLongPressListener {
		void onHasLongPressed(ISourceManager.ISource source, DTO dto, View view);

		void onUpAfterLongPress(ISourceManager.ISource source, DTO dto, View view);
	}

	/**
	 * The directory shown changed; null source and id when no single directory is shown.
	 */
	interface OnChangeIdListener {
		void onHasChangedId(ISourceManager.ISource source, Id location);
	}

	interface OnChangeLocNameListener {
		void onHasChangedLocName(Optional<String> name);
	}

	interface OnHasFilesChangedListener {
		void onHasFilesChanged(boolean hasFiles);
	}

	/**
	 * Where the picker stands: the source, the directory shown, the file scrolled to and the
	 * directory above which the picker can't go up. Kept in a Bundle across restarts.
	 */
	class LocationSettings {
		private static final String KEY_SOURCE = "source";
		private static final String KEY_DIRECTORY = "directory";
		private static final String KEY_FIRST_VISIBLE = "firstVisible";
		private static final String KEY_ROOT = "root";
		private static final String KEY_SOURCES = "sourcesLocation";

		private final String mSourceId;
		private final Id mDirectory;
		private final Id mFirstVisibleFile;
		private final Id mRoot;
		private boolean mSourcesLocation;

		public LocationSettings(String sourceId, Id directory, Id firstVisibleFile, Id root) {
			mSourceId = sourceId;
			mDirectory = directory;
			mFirstVisibleFile = firstVisibleFile;
			mRoot = root;
		}

		public LocationSettings(Bundle bundle) {
			this(bundle.getString(KEY_SOURCE), parse(bundle.getString(KEY_DIRECTORY)),
					parse(bundle.getString(KEY_FIRST_VISIBLE)), parse(bundle.getString(KEY_ROOT)));
			mSourcesLocation = bundle.getBoolean(KEY_SOURCES);
		}

		private static Id parse(String id) {
			return id == null ? null : Id.parse(id).asNullable();
		}

		public Bundle asBundle() {
			Bundle b = new Bundle();
			b.putString(KEY_SOURCE, mSourceId);
			b.putString(KEY_DIRECTORY, mDirectory != null ? mDirectory.toString() : null);
			b.putString(KEY_FIRST_VISIBLE, mFirstVisibleFile != null ? mFirstVisibleFile.toString() : null);
			b.putString(KEY_ROOT, mRoot != null ? mRoot.toString() : null);
			b.putBoolean(KEY_SOURCES, mSourcesLocation);
			return b;
		}

		public Optional<String> getSourceId() {
			return Optional.some(mSourceId);
		}

		public Optional<Id> getDirectory() {
			return Optional.some(mDirectory);
		}

		public Optional<Id> getFirstVisibleFile() {
			return Optional.some(mFirstVisibleFile);
		}

		public Optional<Id> getRoot() {
			return Optional.some(mRoot);
		}

		/**
		 * True when the location is the list of the sources, not a directory of one.
		 */
		public boolean isSourcesLocation() {
			return mSourcesLocation;
		}

		public void setSourcesLocation(boolean sourcesLocation) {
			mSourcesLocation = sourcesLocation;
		}
	}

	View getView();

	IFileSelection getSelection();

	/**
	 * Shows the location; null shows the start (the sources, or the custom root).
	 */
	Task<None> load(LocationSettings location);

	Optional<LocationSettings> getLocationSettings();

	Optional<Id> getCurrentLocation();

	boolean canGoUp();

	Task<None> goUp();

	boolean currentLocationHasFiles();

	void selectAllInCurrentLocation();

	void deselectAllInCurrentLocation();

	void setFilterMimeType(DTMimeType.MimeType.Filter filter);

	void setLoadingDrawable(Drawable drawable);

	void setLoadingTextColor(int color);

	void setLoadingAlpha(float alpha);

	void registerOnClickListener(OnClickListener listener);

	void registerOnLongPressListener(OnLongPressListener listener);

	void registerOnChangeIdListener(OnChangeIdListener listener);

	void registerOnChangeLocNameListener(OnChangeLocNameListener listener);

	void registerOnHasFilesChangedListener(OnHasFilesChangedListener listener);

	void destroy();
}
