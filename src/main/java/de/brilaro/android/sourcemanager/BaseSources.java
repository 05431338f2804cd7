package de.brilaro.android.sourcemanager;

import android.os.Environment;

import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;
import std.datasource.implementations.VFSUnix;

/**
 * The sources every app has.
 */
public class BaseSources {

	/**
	 * The folders of the device's storage.
	 */
	public static class SourceExplorer extends BaseSource<VFSUnix> {

		public SourceExplorer() {
			super(VFS.ID_LOCAL_FS, R.string.filepicker_adaptersources_explorer, R.drawable.ico_micro_sd, R.string.vfs_explorer_description);
		}

		@Override
		protected VFSUnix createDataSource() {
			return (VFSUnix) VFS.getDefault();
		}

		/**
		 * Browsing starts at the shared storage, not at the file system's root.
		 */
		@Override
		public Id getRootDirectory() {
			String storage = Environment.getExternalStorageDirectory().getAbsolutePath();
			return Id.create(getDataSource().getId(), storage.substring(1).split("/"));
		}
	}
}
