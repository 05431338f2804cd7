/*
 * Collects the picker's options through chained setters, and build turns them into an
 * ImplFilePickerBasic. Each option left unset gets a default at build time, and the builder's own
 * fields stay unchanged. So a builder can be built again, and every build without a selection set
 * makes a new FileSelection.
 */
package de.brilaro.android.filepicker;

import de.brilaro.android.core.app2.service.ServicePermissions;
import de.brilaro.android.fileselection.FileSelection;
import de.brilaro.android.fileselection.IFileSelection;
import de.brilaro.android.sourcemanager.ContextProvider;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.android.views.IBitmapInfoProvider;

import java.util.ArrayList;
import java.util.List;

import std.concurrent.Exec;

/**
 * Builds a file picker: by default the sources as a centered grid, the files in a scrolling grid,
 * taps open files, and a selection of its own.
 */
public class FilePickerBuilder {
	private final ContextProvider mContextProvider;
	private final ServicePermissions<?> mServicePermissions;
	/**
	 * Starts at NONE; the root view type, files view type and selection start null and are filled
	 * in by build.
	 */
	private IFilePicker.SelectionStartMode mSelectionStartMode = IFilePicker.SelectionStartMode.NONE;
	private FilePickerSettings.ViewTypeRoot mViewTypeRoot;
	private FilePickerSettings.ViewTypeFiles mViewTypeFiles;
	private IFileSelection mFileSelection;
	/**
	 * Providers in the order they were added; build passes them all to the picker.
	 */
	private final List<IBitmapInfoProvider> mBitmapInfoProviders = new ArrayList<>();

	public FilePickerBuilder(ContextProvider contextProvider, ServicePermissions<?> servicePermissions) {
		mContextProvider = contextProvider;
		mServicePermissions = servicePermissions;
	}

	public FilePickerBuilder setSelectionStartMode(IFilePicker.SelectionStartMode mode) {
		mSelectionStartMode = mode;
		return this;
	}

	public FilePickerBuilder setViewTypeRoot(FilePickerSettings.ViewTypeRoot viewTypeRoot) {
		mViewTypeRoot = viewTypeRoot;
		return this;
	}

	public FilePickerBuilder setViewTypeFiles(FilePickerSettings.ViewTypeFiles viewTypeFiles) {
		mViewTypeFiles = viewTypeFiles;
		return this;
	}

	/**
	 * The selection the picker picks into; null gives it one of its own.
	 */
	public FilePickerBuilder setFileSelection(IFileSelection selection) {
		mFileSelection = selection;
		return this;
	}

	public FilePickerBuilder addBitmapInfoProvider(IBitmapInfoProvider provider) {
		mBitmapInfoProviders.add(provider);
		return this;
	}

	public IFilePicker build() {
		// The default selection is made with the source manager's pool and the background and main
		// executors.
		IFileSelection selection = mFileSelection != null ? mFileSelection
				: new FileSelection(SM.getDSP(), Exec.inBackground(), Exec.inMain());
		// The default root view type is VTR_CenteredGrid with 2 columns (3 on a tablet). The
		// default files view type is VTF_Scroll with 3 columns (5 on a tablet), sorted last
		// modified descending, opening at the beginning.
		FilePickerSettings.ViewTypeRoot root = mViewTypeRoot != null ? mViewTypeRoot : new FilePickerSettings.VTR_CenteredGrid.Builder().create();
		FilePickerSettings.ViewTypeFiles files = mViewTypeFiles != null ? mViewTypeFiles : new FilePickerSettings.VTF_Scroll.Builder().create();
		// The selection start mode and the providers are passed as they were set, with no
		// defaulting.
		return new ImplFilePickerBasic(mContextProvider, mServicePermissions, selection, root, files, mSelectionStartMode, mBitmapInfoProviders);
	}
}
