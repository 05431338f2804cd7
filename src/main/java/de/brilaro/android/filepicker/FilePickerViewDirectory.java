/*
 * Shows one directory of a source in a grid, with a new DTOAdapter for every load. load resolves
 * the source, directory and root, then swaps in the new adapter; the swap ends the previous load's
 * task and destroys the old adapter. It then refreshes the adapter and completes the returned task
 * once it has scrolled to the requested file. Taps, double taps and long presses go through
 * onClicked and the long-press handler to the listeners or to doSelect, depending on the selection
 * start mode. mAdapter is the only live adapter; refresh results and error refreshes from an older
 * one are ignored.
 */
package de.brilaro.android.filepicker;

import android.os.SystemClock;
import android.view.View;

import de.brilaro.android.core.app2.service.ServicePermissions;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.mvw.modstate.MCSHLongPressed;
import de.brilaro.android.core.ui.mvw.widgets.MVW_BasicScrollList;
import de.brilaro.android.core.ui.mvw.widgets.MVW_GridVertFixedSize;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.datasourceviewgetter.ImplDataSourceViewGetter;
import de.brilaro.android.fileselection.IFileSelection;
import de.brilaro.android.sourcemanager.ContextProvider;
import de.brilaro.android.sourcemanager.DefaultSourceNameProvider;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.android.views.IBitmapInfoProvider;

import java.util.List;

import std.Lang;
import std.None;
import std.Optional;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.Id;

/**
 * The files of one directory of a source in a grid (see {@link FilePickerSettings.VTF_Scroll}):
 * a tap on a directory opens it, a tap on a file opens or selects it as the selection start mode
 * says, going up stops at the root the location names.
 */
class FilePickerViewDirectory implements ImplFilePickerBasic.IFilePickerView {
	/**
	 * Two taps on the same tile less than 300 ms apart count as a double tap.
	 */
	private static final long DOUBLE_CLICK_MS = 300;
	/**
	 * Key of this instance's loading indicator, built from its identity hash, so each view enables
	 * and disables its own entry.
	 */
	private final String LV_LOAD = "LOAD_DIRECTORY_" + System.identityHashCode(this);

	private final ContextProvider mContextProvider;
	private final ServicePermissions<?> mServicePermissions;
	private final ViewFilePickerLoading mLoadingView;
	private final IFileSelection mSelection;
	private final FilePickerSettings.ViewTypeFiles mViewTypeFiles;
	private final ImplDataSourceViewGetter<?> mViewGetter;
	/**
	 * Errors reported by the adapter wait here with their retry and refresh callbacks; destroy and
	 * clearErrorQueue empty it.
	 */
	private final JoinedErrorQueue mErrorQueue = new JoinedErrorQueue();
	private final MVW_GridVertFixedSize<DTOAdapter> mGrid;

	/**
	 * Adapter of the latest load; null before the first load and after destroy.
	 */
	private DTOAdapter mAdapter;
	/**
	 * Task of the load whose adapter is shown; setAdapter ends it when a newer adapter replaces
	 * that one.
	 */
	private Task.SettableTask<View> mLoadTask;
	private MCSHFileSelection mSelectionHandler;
	private ISourceManager.ISource mSource;
	private Id mDirectory;
	/**
	 * Going up stops at this id.
	 */
	private Id mRoot;
	/**
	 * When set, this replaces the root of every location loaded afterwards.
	 */
	private Id mCustomRoot;
	/**
	 * Reset to false on every adapter swap, then set by the adapter's has-files callback.
	 */
	private boolean mHasFiles;
	private DTMimeType.MimeType.Filter mFilter;
	private IFilePicker.SelectionStartMode mSelectionStartMode = IFilePicker.SelectionStartMode.NONE;
	private IFilePicker.OnClickListener mOnClickListener;
	private IFilePicker.OnDoubleClickListener mOnDoubleClickListener;
	private IFilePicker.OnLongPressListener mOnLongPressListener;
	private IFilePicker.OnChangeIdListener mOnChangeIdListener;
	private IFilePicker.OnChangeLocNameListener mOnChangeLocNameListener;
	private IFilePicker.OnHasFilesChangedListener mOnHasFilesChangedListener;
	/**
	 * Position and time of the last file tap, used for double-tap detection; -1 before any tap.
	 */
	private int mLastClickedPos = -1;
	private long mLastClickedAt;

	@SuppressWarnings({"unchecked", "rawtypes"})
	FilePickerViewDirectory(ContextProvider contextProvider, ServicePermissions<?> servicePermissions,
							ViewFilePickerLoading loadingView, IFileSelection selection,
							FilePickerSettings.ViewTypeFiles viewTypeFiles) {
		mContextProvider = contextProvider;
		mServicePermissions = servicePermissions;
		mLoadingView = loadingView;
		mSelection = selection;
		mViewTypeFiles = viewTypeFiles;
		mViewGetter = new ImplDataSourceViewGetter<>(contextProvider.getContext(), SM.getDSP());
		if (viewTypeFiles != null && viewTypeFiles.mViewGetterListener != null) {
			((ImplDataSourceViewGetter) mViewGetter).registerListener(viewTypeFiles.mViewGetterListener);
		}
		mGrid = new MVW_GridVertFixedSize<>(contextProvider.getContext());
		// Only VTF_Scroll and its subclasses carry a column count; any other files view type gets
		// 3 columns.
		int columns = viewTypeFiles instanceof FilePickerSettings.VTF_Scroll ? ((FilePickerSettings.VTF_Scroll) viewTypeFiles).mColumns : 3;
		mGrid.setDesiredColumnsCountAndRowHeight(columns, 0);
		mGrid.setPaddingBetweenChildreen(UIProperties.dipToPix(2));
		mGrid.setChildrenClickable(true);
		mGrid.setChildrenLongPressable(true);
		mGrid.getClickedHandler().registerListner((view, pos) -> onClicked(view, pos));
		mGrid.getLongPressedHandler().registerListner(new MCSHLongPressed.MCSHLongPressedAndRelasedListener() {
			@Override
			public void onLongPressed(View view, int pos) {
				DTO dto = itemAt(pos);
				if (dto == null) {
					return;
				}
				// A long press starts a selection only while nothing is selected and only on a
				// file. After that, taps do the selecting (see onClicked).
				if (mSelectionStartMode == IFilePicker.SelectionStartMode.LONG_PRESS && mSelection.isEmpty() && !isDirectory(dto)) {
					doSelect(dto);
				}
				if (mOnLongPressListener != null) {
					mOnLongPressListener.onHasLongPressed(mSource, dto, view);
				}
			}

			@Override
			public void onLongPressRelease(View view, int pos) {
				if (mOnLongPressListener != null) {
					// The item is looked up again on release and is null if the position is no
					// longer in the adapter.
					mOnLongPressListener.onUpAfterLongPress(mSource, itemAt(pos), view);
				}
			}
		});
	}

	private DTO itemAt(int pos) {
		// Null with no adapter or for a position outside it, so a tap on a stale position is
		// ignored.
		return mAdapter == null || pos < 0 || pos >= mAdapter.getCount() ? null : mAdapter.getItem(pos);
	}

	private static boolean isDirectory(DTO dto) {
		return dto.get(DTEntryType.class, null) == DTEntryType.EntryType.Directory;
	}

	private void onClicked(View view, int pos) {
		DTO dto = itemAt(pos);
		if (dto == null) {
			return;
		}
		if (isDirectory(dto)) {
			// A directory opens in place and keeps the same root, so going up still stops there;
			// the load's error is only logged.
			load(new IFilePicker.LocationSettings(mSource.getId(), dto.get(DTId.class).get(), null, mRoot)).logErr();
			return;
		}
		long now = SystemClock.uptimeMillis();
		// Example: taps on tile 5 at 1000 ms and 1200 ms form a double tap. A third tap at 1400 ms
		// forms another, because each tap restarts the window. A double tap with no double-tap
		// listener falls through to single-tap handling.
		boolean doubleClick = pos == mLastClickedPos && now - mLastClickedAt < DOUBLE_CLICK_MS;
		mLastClickedPos = pos;
		mLastClickedAt = now;
		if (doubleClick && mOnDoubleClickListener != null) {
			mOnDoubleClickListener.onHasDoubleClickedFile(mSource, dto, view);
			return;
		}
		// NONE hands the tap to the click listener and SINGLE_CLICK toggles the selection.
		// LONG_PRESS toggles only while a selection exists and otherwise acts like NONE.
		switch (mSelectionStartMode) {
			case NONE:
				if (mOnClickListener != null) {
					mOnClickListener.onHasClickedFile(mSource, dto, view);
				}
				break;
			case SINGLE_CLICK:
				doSelect(dto);
				break;
			case LONG_PRESS:
				if (!mSelection.isEmpty()) {
					doSelect(dto);
				} else if (mOnClickListener != null) {
					mOnClickListener.onHasClickedFile(mSource, dto, view);
				}
				break;
		}
	}

	/**
	 * A tap on a selected file deselects it; on another file it selects it.
	 */
	private void doSelect(DTO dto) {
		Id id = dto.get(DTId.class).get();
		if (mSelection.has(id)) {
			mSelection.deselect(id);
		} else {
			mSelection.select(id);
		}
	}

	@Override
	public Task<View> load(IFilePicker.LocationSettings ls) {
		Exec.assertMainThread();
		// A missing or unknown source id fails the task with ResourceNotFound before anything
		// shown changes.
		Optional<ISourceManager.ISource> src = ls.getSourceId().isPresent() ? SM.get().getSourceBySourceId(ls.getSourceId().get()) : Optional.none();
		if (!src.isPresent()) {
			return Task.create(Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound)));
		}
		mSource = src.get();
		// With no directory given, the source's root directory is shown.
		mDirectory = ls.getDirectory().isPresent() ? ls.getDirectory().get() : mSource.getRootDirectory();
		// The root is taken from the custom root, else from the location, else the source's root
		// directory.
		mRoot = mCustomRoot != null ? mCustomRoot : ls.getRoot().isPresent() ? ls.getRoot().get() : mSource.getRootDirectory();

		FilePickerSettings.Sorting sorting = mViewTypeFiles instanceof FilePickerSettings.VTF_Scroll
				? ((FilePickerSettings.VTF_Scroll) mViewTypeFiles).mSorting : FilePickerSettings.Sorting.LastModifiedDescending;
		// Interruptions reported by the adapter are dropped; every other error goes to postError
		// along with the adapter that raised it.
		DTOAdapter adapter = new DTOAdapter(mContextProvider, mSource, mViewGetter, mDirectory, mLoadingView,
				(a, err) -> Lang.matchTrace(err,
						Lang.unmatched(any -> postError(a, err)),
						Lang.isInterrupt(any -> Result.none())),
				mFilter, sorting);
		adapter.requireFeatures(mServicePermissions, ServicePermissions.Feature.ReadExternalStorage);
		adapter.setOnHasFilesChangedListener(hasFiles -> {
			mHasFiles = hasFiles;
			if (mOnHasFilesChangedListener != null) {
				mOnHasFilesChangedListener.onHasFilesChanged(hasFiles);
			}
		});
		// The swap ends the previous load's task, destroys the old adapter and resets mHasFiles
		// before this load starts.
		setAdapter(adapter);

		Task.SettableTask<View> task = Task.SettableTask.create();
		mLoadTask = task;
		// The loading indicator stays on under this view's key until the refresh reports back.
		mLoadingView.enabledLoadingTimeout(LV_LOAD, true, false);
		adapter.refresh(type -> {
			mLoadingView.disableLoading(LV_LOAD);
			// If a later load has already replaced this adapter, the task ends here without
			// scrolling.
			if (adapter != mAdapter) {
				task.set(Result.ok(getView()));
				return;
			}
			// The file to show first is found by scanning the loaded ids in order; if it isn't
			// there, no scrolling happens.
			if (ls.getFirstVisibleFile().isPresent()) {
				for (int i = 0; i < adapter.getCount(); i++) {
					Result<Id, DSErr> id = adapter.getId(i);
					if (id.isOk() && id.get().equals(ls.getFirstVisibleFile().get())) {
						mGrid.scrollToItemByPosition(i, false);
						break;
					}
				}
			} else if (mViewTypeFiles instanceof FilePickerSettings.VTF_Scroll
					&& ((FilePickerSettings.VTF_Scroll) mViewTypeFiles).mScrollStartMode == FilePickerSettings.VTF_Scroll.ScrollStartMode.End) {
				// Scrolls to the last item; Math.max keeps an empty directory at position 0.
				mGrid.scrollToItemByPosition(Math.max(0, adapter.getCount() - 1), false);
			}
			task.set(Result.ok(getView()));
		});

		// Both listeners hear of the new location right away, before the refresh has finished.
		if (mOnChangeIdListener != null) {
			mOnChangeIdListener.onHasChangedId(mSource, mDirectory);
		}
		if (mOnChangeLocNameListener != null) {
			// The directory entry is fetched here on the main thread. If the fetch fails or the
			// name is empty, the source's name resource is used instead.
			Result<DTO, DSErr> dir = SM.getDTO(mDirectory);
			String name = dir.isOk() ? dir.get().get(DTDisplayName.class, null) : null;
			mOnChangeLocNameListener.onHasChangedLocName(Optional.some(name != null && !name.isEmpty() ? name
					: mContextProvider.getContext().getString(mSource.getResIdName())));
		}
		return task;
	}

	private Result<None, ?> postError(DTOAdapter adapter, std.Err<?> err) {
		// The dialog's retry runs the queue's retry. Once the error is done, a refresh is made
		// only if one is needed and the adapter is still the one shown.
		mErrorQueue.enqueue(err.asException(),
				() -> Dlg.fixShowError(mContextProvider.getContext(), err, mErrorQueue::doRetry, dsFixed -> {
				}, Optional.some(new DefaultSourceNameProvider())),
				(e, needsRefresh) -> {
					if (needsRefresh && adapter == mAdapter) {
						adapter.refresh(null);
					}
				});
		return Result.none();
	}

	private void setAdapter(DTOAdapter adapter) {
		// The selection handler is bound to one adapter, so it is removed and destroyed before the
		// swap, and a new one is made for the new adapter.
		if (mSelectionHandler != null) {
			mGrid.getModview().removeChildrenStateHandler(mSelectionHandler);
			mSelectionHandler.destroy();
		}
		DTOAdapter old = mAdapter;
		mAdapter = adapter;
		mGrid.setAdapter(adapter);
		// the old adapter is destroyed before its refresh ends the load that made it, so that load ends here
		if (mLoadTask != null) {
			mLoadTask.set(Result.ok(getView()));
			mLoadTask = null;
		}
		if (old != null) {
			old.destroy();
		}
		mHasFiles = false;
		// With no adapter (as after destroy), no selection handler is left on the grid.
		mSelectionHandler = adapter != null ? new MCSHFileSelection(mGrid.getModview(), adapter, mSelection) : null;
		if (mSelectionHandler != null) {
			mGrid.getModview().addChildrenStateHandler(mSelectionHandler);
		}
	}

	@Override
	public Optional<IFilePicker.LocationSettings> getLocation() {
		if (mSource == null) {
			return Optional.none();
		}
		Id first = null;
		// The grid's first child gives the file to scroll back to when this location is loaded
		// again.
		View child = mGrid.getModview().getFirstChild();
		if (child != null && mAdapter != null) {
			Result<Id, DSErr> id = mAdapter.getId(mGrid.getModview().getPositionOf(child));
			first = id.isOk() ? id.get() : null;
		}
		return Optional.some(new IFilePicker.LocationSettings(mSource.getId(), mDirectory, first, mRoot));
	}

	/**
	 * Whether the directory shown lies below the root.
	 */
	boolean isBelowRoot() {
		// Before any load mDirectory is null, so this is false.
		return mDirectory != null && !mDirectory.equals(mRoot);
	}

	boolean hasFiles() {
		return mHasFiles;
	}

	ISourceManager.ISource getSource() {
		return mSource;
	}

	/**
	 * The ids of the files (not directories) of the directory shown, as the filter passes them.
	 */
	Result<List<Id>, DSErr> listFileIds() {
		// Lists the directory again through the pool on the calling thread instead of reading the
		// adapter.
		Result<List<DTO>, DSErr> entries = DS.list(SM.getDSP(), mDirectory);
		if (entries.hasErr()) {
			return Result.err(entries.getErr());
		}
		List<Id> ids = new java.util.ArrayList<>();
		DTMimeType.MimeType wanted = mFilter != null ? mFilter.getMimeType() : null;
		for (DTO dto : entries.get()) {
			if (isDirectory(dto)) {
				continue;
			}
			// A file passes when its mime type matches the filter; the type is guessed from the
			// display name when the entry has none. With an image filter, any entry the view
			// getter treats as an image also passes. Without a filter, every file passes.
			if (wanted != null && dto.get(DTMimeType.class, DTMimeType.MimeType.guess(dto.get(DTDisplayName.class, null))) != wanted
					&& !(wanted == DTMimeType.MimeType.Image && de.brilaro.android.datasourceviewgetter.Utils.getItemViewTypeEnum(dto)
					== de.brilaro.android.datasourceviewgetter.IDataSourceViewGetter.ViewType.Image)) {
				continue;
			}
			ids.add(dto.get(DTId.class).get());
		}
		return Result.ok(ids);
	}

	@Override
	public Task<None> goUp() {
		// At the root, or before any load, going up completes at once and does nothing.
		if (!isBelowRoot()) {
			return Task.create(Result.none());
		}
		Result<Id, DSErr> parent = DS.getParent(SM.getDSP(), mDirectory);
		if (parent.hasErr()) {
			return Task.create(Result.err(parent.getErr()));
		}
		// The directory being left is passed as the first visible file, so the parent opens
		// scrolled to it; the view in the result is dropped.
		return load(new IFilePicker.LocationSettings(mSource.getId(), parent.get(), mDirectory, mRoot)).whenDone(Exec.inMain(), r -> r.isOk() ? Result.none() : Result.err(r.getErr()));
	}

	@Override
	public Optional<Id> getCurrentLocation() {
		return Optional.some(mDirectory);
	}

	@Override
	public void destroy() {
		// Swapping in no adapter ends a pending load task and destroys the adapter and its
		// selection handler.
		setAdapter(null);
		mErrorQueue.clear();
		mViewGetter.clearListener();
	}

	@Override
	public View getView() {
		return mGrid;
	}

	@Override
	public void notifyDataSetInvalidated() {
		if (mAdapter != null) {
			mAdapter.notifyDataSetInvalidated();
		}
	}

	@Override
	public void notifyDataSetChanged() {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void setDoubleClickListener(IFilePicker.OnDoubleClickListener listener) {
		mOnDoubleClickListener = listener;
	}

	@Override
	public void setLongPressListener(IFilePicker.OnLongPressListener listener) {
		mOnLongPressListener = listener;
	}

	@Override
	public void setFilterMimeType(DTMimeType.MimeType.Filter filter) {
		mFilter = filter;
		// The view getter also gets the filter, for directory tiles. The grid's adapter picks it
		// up only from the next load, because the filter is passed in when the adapter is made.
		mViewGetter.setViewDirectoryMimeTypeFilter(filter);
	}

	@Override
	public MVW_BasicScrollList getScrollListForDnD() {
		return mGrid;
	}

	@Override
	public void setOnChangeIdListener(IFilePicker.OnChangeIdListener listener) {
		mOnChangeIdListener = listener;
	}

	@Override
	public void setOnChangeLocNameListener(IFilePicker.OnChangeLocNameListener listener) {
		mOnChangeLocNameListener = listener;
	}

	@Override
	public void setSelectionStartMode(IFilePicker.SelectionStartMode selectionStartMode) {
		mSelectionStartMode = selectionStartMode;
	}

	@Override
	public void setOnClickListener(IFilePicker.OnClickListener listener) {
		mOnClickListener = listener;
	}

	@Override
	public void setCustomRootId(Id customRootId) {
		// Takes effect from the next load, where it replaces the location's root.
		mCustomRoot = customRootId;
	}

	@Override
	public void setOnHasFilesChangedListener(IFilePicker.OnHasFilesChangedListener listener) {
		mOnHasFilesChangedListener = listener;
	}

	@Override
	public void onViewRemove() {
		// Turns off this view's loading indicator when the view is removed, even in the middle of
		// a load.
		mLoadingView.disableLoading(LV_LOAD);
	}

	@Override
	public void clearErrorQueue() {
		mErrorQueue.clear();
	}

	@Override
	public void addBitmapInfoProvider(List<IBitmapInfoProvider> providers) {
		mViewGetter.addBitmapInfoProviders(providers);
	}
}
