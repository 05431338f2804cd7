package de.brilaro.projectmanager;

import java.io.File;
import java.util.List;

import std.None;
import std.Result;
import std.concurrent.Progress;
import std.datasource.DSErr;
import std.datasource.DataSource;

/**
 * Entry point to the projects of one workspace and to the indices built over them.
 */
public interface Workspace {

	Indices getIndices();

	Projects getProjects();

	/**
	 * ProjectStats holds the file count, byte size and folder of a project
	 */
	class ProjectStats {
		private final int fileCount;
		private final long byteCount;
		private final File folder;

		public ProjectStats(int fileCount, long byteCount, File folder) {
			this.fileCount = fileCount;
			this.byteCount = byteCount;
			this.folder = folder;
		}

		public int getFileCount() {
			return fileCount;
		}

		public long getByteCount() {
			return byteCount;
		}

		public File getFolder() {
			return folder;
		}
	}

	/**
	 * The project manager controls creation, opening and deletion of projects.
	 */
	interface Projects {
		/**
		 * Sets the compression for projects opened after this call: MoreSpeed disables
		 * compression, LessProjectSize uses automatic GZIP, and null keeps the default. Projects
		 * that are already open keep their options.
		 */
		public void setTradeOff(TradeOff tSize);

		/**
		 * Checks if a given Project Id exists already.
		 */
		Result<Boolean, DSErr> has(String id);

		/**
		 * Computes the full data file size
		 */
		Result<ProjectStats, DSErr> getStats(String id);

		/**
		 * Opens the project and returns the Project instance.
		 *
		 * @param id the id of the project
		 */
		Result<Project, DSErr> get(String id);

		/**
		 * Same as {@link #get(String)} but applies, in version order, all migrations which are above the currently stored project version.
		 */
		Result<Project, DSErr> get(String id, List<Migration> migration, long productTargetedVersionLowerBoundary);

		/**
		 * Same as {@link #get(String)} but if writespeedFavored is false, array pooling is disabled and the master index is kept on disk.
		 */
		Result<Project, DSErr> get(String id, boolean writespeedFavored);

		/**
		 * Creates a new unique project
		 */
		Result<Project, DSErr> create();

		/**
		 * Creates a copy of p
		 */
		Result<Project, DSErr> create(Project p);

		/**
		 * Removes the project
		 */
		Result<None, DSErr> remove(String id);

		/**
		 * removes all projects.
		 */
		Result<None, DSErr> clear();

		/**
		 * Updates the index for the given project. This is also done automatically via listener on commit of a transaction.
		 */
		Result<None, DSErr> updateIndex(String id);
	}

	enum TradeOff {
		MoreSpeed,
		LessProjectSize
	}

	/**
	 * MEMORY drops cached index data sources. ONDISK is meant for index data on disk.
	 */
	enum CacheLevel {
		MEMORY, ONDISK;
	}

	interface Indices {

		void clear(CacheLevel cacheLevel);

		/**
		 * Returns the index, building and caching it if needed.
		 */
		Result<DataSource, DSErr> get(WorkspaceIndexBuilder.WorkspaceIndexDefinition index);

		/**
		 * The built index is cached per definition id until clear(MEMORY).
		 */
		Result<DataSource, DSErr> get(WorkspaceIndexBuilder.WorkspaceIndexDefinition index, Progress<Float> status);
	}
}
