package de.brilaro.android.sourcemanager;

import android.content.Context;
import android.os.Environment;

import de.brilaro.ds.mediastore.DataSourceMediaStore;

import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;
import std.datasource.implementations.VFSUnix;

/**
 * The sources every app has.
 */
public class BaseSources {
	/** the id of {@link DataSourceMediaStore} */
	private static final String MEDIA_STORE = "mediastore";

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

	/**
	 * The device's albums (the folders of the media store) and their images.
	 */
	public static class SourceAlbums extends BaseSource<DataSourceMediaStore> {
		private final Context mContext;

		public SourceAlbums(Context context) {
			super(MEDIA_STORE, R.string.filepicker_adaptersources_albums, R.drawable.ico_albums, R.string.vfs_album_description);
			mContext = context.getApplicationContext();
		}

		@Override
		protected DataSourceMediaStore createDataSource() {
			return new DataSourceMediaStore(mContext);
		}
	}

	/**
	 * All photos of the device, from the media store; shares the data source with {@link SourceAlbums}.
	 */
	public static class SourceCameraRoll extends BaseSource<DataSourceMediaStore> {
		private final Context mContext;

		public SourceCameraRoll(Context context) {
			super(MEDIA_STORE, R.string.filepicker_adaptersources_cameraroll, R.drawable.ico_photos, R.string.vfs_photolibrary_description);
			mContext = context.getApplicationContext();
		}

		@Override
		protected DataSourceMediaStore createDataSource() {
			return new DataSourceMediaStore(mContext);
		}
	}
}
