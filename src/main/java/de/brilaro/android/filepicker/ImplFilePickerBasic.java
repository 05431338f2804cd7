/*
 * Hosts two ways of showing a location in one FrameLayout, one at a time, beneath a shared loading
 * view. The root view shows the sources, either as a centered grid or flattened out, and the
 * directory view shows one directory's files. load picks one of these views from the
 * LocationSettings, swaps it into the frame and lets it load. Opening a source or a directory in
 * the root view calls load again with that source's ids. Listeners registered on the picker sit in
 * copy-on-write lists, and the callbacks of both views fan out to them, so a caller registers once
 * whichever view is shown. goUp, the file queries and select or deselect all act only while the
 * directory view is shown.
 */
package de.brilaro.android.filepicker;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;

import de.brilaro.android.core.app2.service.ServicePermissions;
import de.brilaro.android.core.ui.mvw.widgets.MVW_BasicScrollList;
import de.brilaro.android.fileselection.IFileSelection;
import de.brilaro.android.sourcemanager.ContextProvider;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.views.IBitmapInfoProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import std.None;
import std.Optional;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;

/**
 * The file picker: its start shows the sources (as the root view type says), a source or
 * directory opened shows its files; the loading view lies over both. Must be used on the main
 * thread.
 */
class ImplFilePickerBasic implements IFilePicker {

	/**
	 * One way of showing a location of the picker.
	 */
	interface IFilePickerView {
		/**
		 * The location to save and later pass back to load. The sources grid always reports a
		 * sources location.
		 */
		Optional<IFilePicker.LocationSettings> getLocation();

		Task<View> load(IFilePicker.LocationSettings ls);

		void destroy();

		View getView();

		void notifyDataSetInvalidated();

		void notifyDataSetChanged();

		Task<None> goUp();

		Optional<Id> getCurrentLocation();

		void setDoubleClickListener(IFilePicker.OnDoubleClickListener listener);

		void setLongPressListener(IFilePicker.OnLongPressListener listener);

		void setFilterMimeType(DTMimeType.MimeType.Filter filter);

		MVW_BasicScrollList getScrollListForDnD();

		void setOnChangeIdListener(IFilePicker.OnChangeIdListener listener);

		void setOnChangeLocNameListener(IFilePicker.OnChangeLocNameListener listener);

		void setSelectionStartMode(IFilePicker.SelectionStartMode selectionStartMode);

		void setOnClickListener(IFilePicker.OnClickListener listener);

		void setCustomRootId(Id customRootId);

		void setOnHasFilesChangedListener(IFilePicker.OnHasFilesChangedListener listener);

		/**
		 * Called by show just before the view's widget is taken out of the frame.
		 */
		void onViewRemove();

		void clearErrorQueue();

		void addBitmapInfoProvider(List<IBitmapInfoProvider> providers);
	}

	private final FrameLayout mFrame;
	private final ViewFilePickerLoading mLoadingView;
	private final IFileSelection mSelection;
	private final IFilePickerView mViewRoot;
	private final FilePickerViewDirectory mViewDirectory;
	/**
	 * Null until the first load; after that it is always mViewRoot or mViewDirectory.
	 */
	private IFilePickerView mViewCurrent;

	/**
	 * Callbacks iterate over a snapshot, so a listener may register another listener while being
	 * called without a ConcurrentModificationException.
	 */
	private final List<OnClickListener> mOnClickListeners = new CopyOnWriteArrayList<>();
	private final List<OnLongPressListener> mOnLongPressListeners = new CopyOnWriteArrayList<>();
	private final List<OnChangeIdListener> mOnChangeIdListeners = new CopyOnWriteArrayList<>();
	private final List<OnChangeLocNameListener> mOnChangeLocNameListeners = new CopyOnWriteArrayList<>();
	private final List<OnHasFilesChangedListener> mOnHasFilesChangedListeners = new CopyOnWriteArrayList<>();

	ImplFilePickerBasic(ContextProvider contextProvider, ServicePermissions<?> servicePermissions, IFileSelection selection,
						FilePickerSettings.ViewTypeRoot viewTypeRoot, FilePickerSettings.ViewTypeFiles viewTypeFiles,
						SelectionStartMode selectionStartMode, List<IBitmapInfoProvider> bitmapInfoProviders) {
		mSelection = selection;
		mFrame = new FrameLayout(contextProvider.getContext());
		mLoadingView = new ViewFilePickerLoading(contextProvider.getContext());

		mViewDirectory = new FilePickerViewDirectory(contextProvider, servicePermissions, mLoadingView, selection, viewTypeFiles);
		// Any other root view type, including null (for which instanceof is false), falls back to
		// a centered grid, default-built when the type is not a VTR_CenteredGrid.
		if (viewTypeRoot instanceof FilePickerSettings.VTR_FlattenOut) {
			FilePickerViewSourcesFlattenOut<?> flattenOut = new FilePickerViewSourcesFlattenOut<>(contextProvider, servicePermissions,
					mLoadingView, selection, (FilePickerSettings.VTR_FlattenOut) viewTypeRoot, viewTypeFiles);
			flattenOut.setOnOpenDirectoryListener((source, dto, view) ->
					load(new LocationSettings(source.getId(), dto.get(DTId.class).get(), null, source.getRootDirectory())).logErr());
			mViewRoot = flattenOut;
		} else {
			FilePickerSettings.VTR_CenteredGrid grid = viewTypeRoot instanceof FilePickerSettings.VTR_CenteredGrid
					? (FilePickerSettings.VTR_CenteredGrid) viewTypeRoot : new FilePickerSettings.VTR_CenteredGrid.Builder().create();
			FilePickerViewSourcesGrid sources = new FilePickerViewSourcesGrid(contextProvider, grid);
			// A tapped source opens at its root directory, which is also set as the root, so the
			// first goUp returns to the sources.
			sources.setOnOpenSourceListener(source ->
					load(new LocationSettings(source.getId(), source.getRootDirectory(), null, source.getRootDirectory())).logErr());
			mViewRoot = sources;
		}

		// Both views get the same settings and fan-out callbacks. The grid ignores the ones it has
		// no use for.
		for (IFilePickerView v : new IFilePickerView[]{mViewRoot, mViewDirectory}) {
			v.setSelectionStartMode(selectionStartMode);
			v.addBitmapInfoProvider(bitmapInfoProviders);
			v.setOnClickListener((source, dto, view) -> {
				for (OnClickListener l : mOnClickListeners) {
					l.onHasClickedFile(source, dto, view);
				}
			});
			v.setLongPressListener(new OnLongPressListener() {
				@Override
				public void onHasLongPressed(ISourceManager.ISource source, DTO dto, View view) {
					for (OnLongPressListener l : mOnLongPressListeners) {
						l.onHasLongPressed(source, dto, view);
					}
				}

				@Override
				public void onUpAfterLongPress(ISourceManager.ISource source, DTO dto, View view) {
					for (OnLongPressListener l : mOnLongPressListeners) {
						l.onUpAfterLongPress(source, dto, view);
					}
				}
			});
			v.setOnChangeIdListener((source, location) -> {
				for (OnChangeIdListener l : mOnChangeIdListeners) {
					l.onHasChangedId(source, location);
				}
			});
			v.setOnChangeLocNameListener(name -> {
				for (OnChangeLocNameListener l : mOnChangeLocNameListeners) {
					l.onHasChangedLocName(name);
				}
			});
			v.setOnHasFilesChangedListener(hasFiles -> {
				for (OnHasFilesChangedListener l : mOnHasFilesChangedListeners) {
					l.onHasFilesChanged(hasFiles);
				}
			});
		}
		// The loading view is added once. show inserts each content view at index 0, so the
		// loading view always stays drawn on top.
		mFrame.addView(mLoadingView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
	}

	private void show(IFilePickerView view) {
		// Showing the view that is already shown does nothing, so its widget is not removed and
		// re-added on every load.
		if (mViewCurrent == view) {
			return;
		}
		if (mViewCurrent != null) {
			mViewCurrent.onViewRemove();
			mFrame.removeView(mViewCurrent.getView());
		}
		mViewCurrent = view;
		mFrame.addView(view.getView(), 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
	}

	@Override
	public View getView() {
		return mFrame;
	}

	/**
	 * The list the current location shows (a drag and drop source).
	 */
	MVW_BasicScrollList getScrollListForDnD() {
		// Null before the first load, when no list is shown.
		return mViewCurrent != null ? mViewCurrent.getScrollListForDnD() : null;
	}

	@Override
	public IFileSelection getSelection() {
		return mSelection;
	}

	@Override
	public Task<None> load(LocationSettings location) {
		Exec.assertMainThread();
		// A null location, one flagged as the sources, or one whose source id is absent goes to
		// the root view. Every other location goes to the directory view.
		IFilePickerView view = location == null || location.isSourcesLocation() || !location.getSourceId().isPresent()
				? mViewRoot : mViewDirectory;
		// The view is swapped in before it loads, so the loading view covers the new content while
		// the task runs.
		show(view);
		// The loaded View is dropped, and only success or the error is passed on, delivered on the
		// main thread.
		return view.load(location).whenDone(Exec.inMain(), r -> r.isOk() ? Result.none() : Result.err(r.getErr()));
	}

	@Override
	public Optional<LocationSettings> getLocationSettings() {
		return mViewCurrent != null ? mViewCurrent.getLocation() : Optional.none();
	}

	@Override
	public Optional<Id> getCurrentLocation() {
		return mViewCurrent != null ? mViewCurrent.getCurrentLocation() : Optional.none();
	}

	/**
	 * From any directory the picker can go up: to the directory above, or from a source's root to
	 * the sources.
	 */
	@Override
	public boolean canGoUp() {
		// True whenever a directory is shown, because goUp then always has a step to take: either
		// within the source or out to the sources.
		return mViewCurrent == mViewDirectory;
	}

	@Override
	public Task<None> goUp() {
		if (mViewCurrent != mViewDirectory) {
			return Task.create(Result.none());
		}
		// Above the directory view's root there is no directory to go to, so the picker loads the
		// sources location, which swaps the root view back in.
		if (mViewDirectory.isBelowRoot()) {
			return mViewDirectory.goUp();
		}
		LocationSettings sources = new LocationSettings(null, null, null, null);
		sources.setSourcesLocation(true);
		return load(sources);
	}

	@Override
	public boolean currentLocationHasFiles() {
		return mViewCurrent == mViewDirectory && mViewDirectory.hasFiles();
	}

	@Override
	public void selectAllInCurrentLocation() {
		if (mViewCurrent != mViewDirectory) {
			return;
		}
		// Listing runs in the background, and the selection is only changed on the main thread. If
		// listing fails, the selection stays as it was.
		Task.create(Exec.inBackground(), mViewDirectory::listFileIds)
				.whenDone(Exec.inMain(), r -> {
					if (r.isOk()) {
						// The ids are copied into a new list before being handed to the selection.
						mSelection.select(new ArrayList<>(r.get()));
					}
					return Result.none();
				}).logErr();
	}

	@Override
	public void deselectAllInCurrentLocation() {
		if (mViewCurrent != mViewDirectory) {
			return;
		}
		Task.create(Exec.inBackground(), mViewDirectory::listFileIds)
				.whenDone(Exec.inMain(), r -> {
					if (r.isOk()) {
						for (Id id : r.get()) {
							// Only ids currently selected are deselected; the rest of the
							// selection is kept.
							if (mSelection.has(id)) {
								mSelection.deselect(id);
							}
						}
					}
					return Result.none();
				}).logErr();
	}

	@Override
	public void setFilterMimeType(DTMimeType.MimeType.Filter filter) {
		// Only the directory view takes the filter, since the sources are shown whatever their
		// files. The selection gets it too when one was given.
		mViewDirectory.setFilterMimeType(filter);
		if (mSelection != null) {
			mSelection.setFilterMimeType(filter);
		}
	}

	@Override
	public void setLoadingDrawable(Drawable drawable) {
		mLoadingView.setLoadingDrawable(drawable);
	}

	@Override
	public void setLoadingTextColor(int color) {
		mLoadingView.setTextColor(color);
	}

	@Override
	public void setLoadingAlpha(float alpha) {
		mLoadingView.setAlpha(alpha);
	}

	@Override
	public void registerOnClickListener(OnClickListener listener) {
		mOnClickListeners.add(listener);
	}

	@Override
	public void registerOnLongPressListener(OnLongPressListener listener) {
		mOnLongPressListeners.add(listener);
	}

	@Override
	public void registerOnChangeIdListener(OnChangeIdListener listener) {
		mOnChangeIdListeners.add(listener);
	}

	@Override
	public void registerOnChangeLocNameListener(OnChangeLocNameListener listener) {
		mOnChangeLocNameListeners.add(listener);
	}

	@Override
	public void registerOnHasFilesChangedListener(OnHasFilesChangedListener listener) {
		mOnHasFilesChangedListeners.add(listener);
	}

	@Override
	public void destroy() {
		// Both views are destroyed whichever one is shown. The frame is then emptied, including
		// the loading view.
		mViewRoot.destroy();
		mViewDirectory.destroy();
		mFrame.removeAllViews();
	}
}
