/*
 * Shows the picker's sources as tiles in a vertical grid of fixed-size cells, and serves as the
 * picker's start view when the root view type is a centered grid. Each load builds a fresh adapter
 * from SM.get().getSources(). It then tells the change listeners that no directory, no location
 * name and no files are shown. A tap on a tile passes the source at that position to the
 * OnOpenSourceListener. ImplFilePickerBasic uses that listener to load the source's root
 * directory. The grid has no files, so most setters of the view interface are left empty.
 */
package de.brilaro.android.filepicker;

import android.view.View;

import de.brilaro.android.core.ui.mvw.widgets.MVW_BasicScrollList;
import de.brilaro.android.core.ui.mvw.widgets.MVW_GridVertFixedSize;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.sourcemanager.ContextProvider;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.android.views.IBitmapInfoProvider;

import java.util.List;

import std.None;
import std.Optional;
import std.Result;
import std.concurrent.Task;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.Id;

/**
 * The start of the picker as a grid of the sources (see {@link FilePickerSettings.VTR_CenteredGrid});
 * a tap opens the source.
 */
class FilePickerViewSourcesGrid implements ImplFilePickerBasic.IFilePickerView {

	interface OnOpenSourceListener {
		void onOpenSource(ISourceManager.ISource source);
	}

	private final ContextProvider mContextProvider;
	private final MVW_GridVertFixedSize<SourceAdapterMerged> mGrid;
	private OnOpenSourceListener mOnOpenSourceListener;
	private IFilePicker.OnChangeIdListener mOnChangeIdListener;
	private IFilePicker.OnChangeLocNameListener mOnChangeLocNameListener;
	private IFilePicker.OnHasFilesChangedListener mOnHasFilesChangedListener;

	FilePickerViewSourcesGrid(ContextProvider contextProvider, FilePickerSettings.VTR_CenteredGrid viewType) {
		mContextProvider = contextProvider;
		mGrid = new MVW_GridVertFixedSize<>(contextProvider.getContext());
		// The column count comes from the view type, and the row height is a fixed 140 dp
		// converted to pixels.
		mGrid.setDesiredColumnsCountAndRowHeight(viewType.mColumns, UIProperties.dipToPix(140));
		mGrid.setPaddingLayout(UIProperties.GetPadding(), UIProperties.GetPadding(), UIProperties.GetPadding(), UIProperties.GetPadding());
		mGrid.setChildrenClickable(true);
		// The position indexes the adapter set by the last load, which is read at click time, so
		// it always matches the tiles the user saw.
		mGrid.getClickedHandler().registerListner((view, pos) -> {
			// With no listener set, a tap does nothing.
			if (mOnOpenSourceListener != null) {
				mOnOpenSourceListener.onOpenSource(mGrid.getAdapter().getItem(pos));
			}
		});
	}

	void setOnOpenSourceListener(OnOpenSourceListener listener) {
		mOnOpenSourceListener = listener;
	}

	@Override
	public Optional<IFilePicker.LocationSettings> getLocation() {
		// All ids stay null and only the sources flag is set. When this location is restored,
		// ImplFilePickerBasic.load therefore picks the root view again.
		IFilePicker.LocationSettings ls = new IFilePicker.LocationSettings(null, null, null, null);
		ls.setSourcesLocation(true);
		return Optional.some(ls);
	}

	@Override
	public Task<View> load(IFilePicker.LocationSettings ls) {
		// The location argument is not used. A fresh adapter on every load means sources added or
		// removed since the last load show up.
		mGrid.setAdapter(new SourceAdapterMerged(mContextProvider.getContext(), SM.get().getSources()));
		if (mOnChangeIdListener != null) {
			// Null source and id tell listeners that no single directory is shown, so a caller can
			// clear any directory state it shows.
			mOnChangeIdListener.onHasChangedId(null, null);
		}
		if (mOnChangeLocNameListener != null) {
			mOnChangeLocNameListener.onHasChangedLocName(Optional.none());
		}
		if (mOnHasFilesChangedListener != null) {
			mOnHasFilesChangedListener.onHasFilesChanged(false);
		}
		// The view is returned inside a task built from an ok result, because the list of sources
		// is read synchronously above.
		return Task.create(Result.ok(getView()));
	}

	@Override
	public void destroy() {
		// After this the notify methods do nothing, since both check for a null adapter.
		mGrid.setAdapter(null);
	}

	@Override
	public View getView() {
		return mGrid;
	}

	@Override
	public void notifyDataSetInvalidated() {
		if (mGrid.getAdapter() != null) {
			mGrid.getAdapter().notifyDataSetInvalidated();
		}
	}

	@Override
	public void notifyDataSetChanged() {
		if (mGrid.getAdapter() != null) {
			mGrid.getAdapter().notifyDataSetChanged();
		}
	}

	@Override
	public Task<None> goUp() {
		// the sources are the top
		return Task.create(Result.none());
	}

	@Override
	public Optional<Id> getCurrentLocation() {
		return Optional.none();
	}

	@Override
	public void setDoubleClickListener(IFilePicker.OnDoubleClickListener listener) {
		// sources have no files to double click
	}

	@Override
	public void setLongPressListener(IFilePicker.OnLongPressListener listener) {
		// sources have no files to long press
	}

	@Override
	public void setFilterMimeType(DTMimeType.MimeType.Filter filter) {
		// the sources are shown whatever their files
	}

	@Override
	public MVW_BasicScrollList getScrollListForDnD() {
		// The grid itself is the list offered to drag and drop.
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
		// nothing to select among the sources
	}

	@Override
	public void setOnClickListener(IFilePicker.OnClickListener listener) {
		// a tap opens the source
	}

	@Override
	public void setCustomRootId(Id customRootId) {
		// the sources lie above any root
	}

	@Override
	public void setOnHasFilesChangedListener(IFilePicker.OnHasFilesChangedListener listener) {
		mOnHasFilesChangedListener = listener;
	}

	@Override
	public void onViewRemove() {
		// nothing loads in the background
	}

	@Override
	public void clearErrorQueue() {
		// listing the sources fails never
	}

	@Override
	public void addBitmapInfoProvider(List<IBitmapInfoProvider> providers) {
		// the tiles show icons from the resources
	}
}
