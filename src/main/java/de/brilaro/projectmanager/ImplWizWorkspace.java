/*
 * Manages a workspace directory with three subfolders: one folder per project under wiz, plus tmp
 * and index. ImplProjects opens, creates, copies and deletes project stores. It marks a project
 * for removal with a sibling directory named after the id plus .rm, and every lookup treats a
 * marked project as gone until deletion finishes. ImplIndicies keeps built index data sources
 * cached by index id. The project side keeps those indices current: a commit hook on each opened
 * project rebuilds them, removal drops the id from them, and clearing triggers a selective refresh
 * through the callback.
 */
package de.brilaro.projectmanager;

import com.brilaro.wiz.ArrayPoolFactory;
import com.brilaro.wiz.Compression;
import com.brilaro.wiz.Options;
import com.brilaro.wiz.Wiz;
import com.brilaro.wiz.connector.datasource.WIZDataSource;

import io.Files;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.slf4j.LoggerFactory;

import std.None;
import std.Result;
import std.concurrent.Progress;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSPathSubSet;
import std.datasource.abstractions.ds.DSTransactionCommitHook;

class ImplWizWorkspace implements Workspace {
	/**
	 * Fixed pool sized to the processor count and shared as the write thread pool by every project
	 * opened here; its threads are daemons, so they do not keep the JVM running.
	 */
	private final ExecutorService mConcurrentWritePool = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors(), new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			final Thread thread = new Thread(r);
			thread.setName("ImplWizWorkspace_writeAccelerator");
			thread.setDaemon(true);
			return thread;
		}
	});
	/**
	 * The lambda reads mIndicies only when refresh is invoked, so it may be declared before
	 * mIndicies is assigned; invoking it during field initialization would find null.
	 */
	private final ImplProjects mProjects = new ImplProjects(r -> ImplWizWorkspace.this.mIndicies.quickRefreshIndex(r));
	private final ImplIndicies mIndicies = new ImplIndicies();
	private final File mDirBase;
	private final File mDirProjects;
	private final File mDirTmp;
	private final File mDirIndex;

	ImplWizWorkspace(final File base) throws IOException {
		mDirBase = base;
		mDirProjects = new File(base, "wiz");
		mDirTmp = new File(base, "tmp");
		mDirIndex = new File(base, "index");

		ensureDir(mDirProjects);
		ensureDir(mDirTmp);
		ensureDir(mDirIndex);
	}

	private void ensureDir(File d) throws IOException {
		// mkdirs returns false when the directory already exists, so isDirectory tells that case
		// apart from a real failure; a regular file at the path also ends in the exception.
		if (!d.mkdirs() && !d.isDirectory()) {
			throw new IOException("unable to access directory " + d);
		}
	}

	File getDirIndex() {
		return mDirIndex;
	}

	File getDirProjects() {
		return mDirProjects;
	}

	/**
	 * Receives the project folders left after a change so cached indices can refresh against them;
	 * the workspace wires it to ImplIndicies.quickRefreshIndex.
	 */
	public interface QuickRefreshCallback {
		void refresh(List<File> projects);
	}

	@Override
	public ImplProjects getProjects() {
		return mProjects;
	}

	@Override
	public ImplIndicies getIndices() {
		return mIndicies;
	}

	class ImplProjects implements Projects {

		/**
		 * Null leaves the compression from the default options untouched.
		 */
		private Workspace.TradeOff mTradeOff;
		private QuickRefreshCallback mRefreshCallback;

		ImplProjects(QuickRefreshCallback cb) {
			mRefreshCallback = cb;
		}

		@Override
		public void setTradeOff(Workspace.TradeOff tradeOff) {
			mTradeOff = tradeOff;
		}

		@Override
		public Result<Boolean, DSErr> has(String id) {
			File folder = new File(mDirProjects, id);
			File rm = new File(mDirProjects, id + ".rm");
			// A removal marker wins over an existing folder, so a half-deleted project reports
			// false.
			if (rm.exists()) {
				return Result.ok(false);
			}
			return Result.ok(folder.isDirectory());
		}

		@Override
		public Result<ProjectStats, DSErr> getStats(String s) {
			File folder = new File(mDirProjects, s);
			File rm = new File(mDirProjects, s + ".rm");
			if (rm.exists()) {
				return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound));
			}

			final List<File> all = Files.listRecursive(folder);
			int fileCount = 0;
			long byteCount = 0;
			// fileCount counts only regular files, while byteCount adds the length of every listed
			// entry.
			for (File f : all) {
				byteCount += f.length();
				if (f.isFile()) {
					fileCount++;
				}
			}

			return Result.ok(new ProjectStats(fileCount, byteCount, folder));
		}

		List<File> getProjectsFolders() {
			File[] files = mDirProjects.listFiles();
			if (files == null) {
				return new ArrayList<>();
			}
			List<File> res = new ArrayList<>(files.length);
			for (File f : files) {
				if (!f.isDirectory()) {
					continue;
				}
				if (f.getName().endsWith(".rm")) {
					continue;
				}
				// Skips a project whose marker exists, e.g. folder abc is dropped when abc.rm is
				// present; the marker directories themselves are dropped by the suffix check
				// above.
				if (new File(f.getParentFile(), f.getName() + ".rm").exists()) {
					continue;
				}
				res.add(f);
			}

			return res;
		}

		@Override
		public Result<Project, DSErr> get(String id, List<Migration> migrations, long productTargetedVersion) {
			Result<Project, DSErr> p = get(id);
			if (p.isOk()) {
				// because we do no associated query, we do not really need transactions
				Result<Long, DSErr> ver = p.get().getData().execute(DataSource.IsolationLevel.None, t -> Scrapers.readProjectVersion(t));

				if (ver.hasErr()) {
					// an error means, that the version was not yet set, so assume baseline 0
					Result<None, DSErr> r = p.get().getData().execute(DataSource.IsolationLevel.None, t -> Scrapers.writeProjectVersion(t, 0L));
					if (r.hasErr()) {
						// err type must be equal
						p.get().destroy();
						return Result.castErr(r);
					}

					ver = Result.ok(0L);
				}

				// From here on, every error path calls destroy on the opened project before
				// returning, so the caller never receives a project on failure.
				if (productTargetedVersion > ver.get()) {
					p.get().destroy();
					return Result.err(new DSErr(DSErr.DSErrType.UnsupportedProtocolVersion, "the current project version (" + ver.get() + ") is below the minimum version for the product (" + productTargetedVersion + ")"));
				}

				// Sorting reorders the caller's list in place, and ver advances after each
				// successful run. Example: with stored 5 and migrations 9, 3, 7, version 3 is
				// skipped, then 7 and 9 run; a duplicate 7 would be skipped.
				Collections.sort(migrations);// we first sort and then just iterate!
				for (int i = 0; i < migrations.size(); i++) {
					Migration migration = migrations.get(i);
					if (migration.getVersion() > ver.get()) {
						Result<None, DSErr> r = p.get().run(migration);
						if (r.hasErr()) {
							p.get().destroy();
							return Result.castErr(r);
						}

						ver = Result.ok(migration.getVersion());
					}
				}
			}

			return p;
		}

		@Override
		public Result<Project, DSErr> get(String id) {
			return get(id, true);
		}

		@Override
		public Result<Project, DSErr> get(String id, boolean writeFast) {
			// Blank or null ids are rejected before any path is built from them.
			if (id == null || id.trim().isEmpty()) {
				return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "the project id is invalid '" + id + "'"));
			}

			File folder = new File(mDirProjects, id);
			File tmpFolder = new File(folder, "prjTmp");
			File rm = new File(mDirProjects, id + ".rm");
			if (!folder.exists() || rm.exists()) {
				// A marker left by an interrupted remove is completed here: the folder and the
				// marker are deleted and the project is still reported as not found; delete
				// failures are only logged.
				if (rm.exists()) {
					try {
						Files.delete(folder);
						Files.delete(rm);
					} catch (IOException e) {
						LoggerFactory.getLogger(ImplProjects.class).warn("failed to delete project which is pending for removal: ", e);
					}
				}
				return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, id));
			}

			// we assume that this abstraction is thread safe and therefore can be instantiated from everywhere
			Result<DataSource, DSErr> tmmDs = VFS.getDefault().execute(DataSource.IsolationLevel.None, t -> {
				return t.getAbstraction(DSPathSubSet.class).ifOk(dsPathSubSet -> {
					// The temporary data source is a path subset rooted at folder/prjTmp and named
					// tmp plus the id.
					return dsPathSubSet.subset("tmp" + id, Path.fromFile(tmpFolder));
				});
			});

			tmmDs.assertOk();

			DataSource tmpDS = tmmDs.get();
			Options.OptionsBuilder optionsBuilder = Options.OptionsBuilder.createDefaultV1();
			optionsBuilder.setThreadPoolWrite(mConcurrentWritePool);
			optionsBuilder.setRepositoryPooling(true);

			//TODO forcing on-disk only
			if (!writeFast) {
				// Write speed is traded away: no array pool, and the master index is kept on disk.
				optionsBuilder.setArrayPool(ArrayPoolFactory.noPool());
				optionsBuilder.setMasterIndexMode(Options.DataAccessMode.ON_DISK);
			}

			// Only the two known values change compression; any other value panics.
			if (mTradeOff != null) {
				switch (mTradeOff) {
					case MoreSpeed:
						optionsBuilder.setCompression(Compression.None);
						break;
					case LessProjectSize:
						optionsBuilder.setCompression(Compression.AutoGZIP);
						break;
					default:
						throw new std.Panic();
				}
			}

			// createOrOpen also serves create(), which only makes an empty folder and relies on
			// this call to build the store inside it.
			final Result<WIZDataSource, DSErr> createOrOpen = WIZDataSource.createOrOpen("data" + id, optionsBuilder.create(), folder, "master");
			if (createOrOpen.isOk()) {
				// The commit hook makes every committed transaction on the project's data rebuild
				// each cached index for that project; if registering the hook fails, the error is
				// only logged and the project is still returned.
				final Project p = Project.create(id, createOrOpen.get(), tmpDS);
				//TODO if we commit but crash within writing, which is rather high probably, our index may get inconsistent
				p.getData().execute(DataSource.IsolationLevel.None, t -> {
					return t.getAbstraction(DSTransactionCommitHook.class).ifOk(dsTransactionCommitHook -> {
						return dsTransactionCommitHook.add(s -> {
							// TODO we need statistically metrics to count inserts/updates/and deletes for the relation to defer or not
							getIndices().updateProject(p);
						});
					});
				}).logErr();

				return Result.ok(p);
			}

			// type is equal
			return Result.castErr(createOrOpen);
		}

		@Override
		public Result<Project, DSErr> create() {
			// generate until directory file id is unique
			File folder;
			// Retries random UUIDs until no folder of that name exists.
			do {
				folder = new File(mDirProjects, UUID.randomUUID().toString());
			} while (folder.exists());

			// try to create the directory
			if (folder.mkdirs() || folder.exists()) {
				return get(folder.getName());
			}

			return Result.err(new DSErr(DSErr.DSErrType.PermissionDenied, "cannot create " + folder));
		}

		public Result<Project, DSErr> create(Project p, Progress<Float> status) {
			final Result<Project, DSErr> res = create();
			// The copy runs inside a Best-isolation transaction on the new project, nested inside
			// one on the source, from root to root; a copy error is returned in place of the new
			// project. status is null when called through create(Project).
			return res.ifOk(project -> {
				// copy all data of p into the new project
				Result<Long, DSErr> copyRes = p.getData().execute(DataSource.IsolationLevel.Best, s0 ->
						project.getData().execute(DataSource.IsolationLevel.Best, s1 ->
								DS.copyDirectory(s0, Path.getRoot(), s1, Path.getRoot(), status)));

				if (copyRes.hasErr()) {
					return Result.castErr(copyRes);
				}

				return Result.ok(project);
			});
		}

		@Override
		public Result<Project, DSErr> create(Project p) {
			return create(p, null);
		}

		@Override
		public Result<None, DSErr> remove(String id) {
			File folder = new File(mDirProjects, id);
			if (folder.exists()) {
				try {
					// Open handles on the store are force-closed before deletion; a failure is
					// only logged and removal continues.
					Wiz.forceClose(folder);
				} catch (IOException ioException) {
					LoggerFactory.getLogger(ImplProjects.class).warn("failed to forceClose {} -> {}", folder, ioException);
				}

				// mark the project as removed before deleting its data
				File rm = new File(mDirProjects, id + ".rm");

				// mkdirs is false if the marker already exists, hence the exists check; without a
				// marker, removal stops with PermissionDenied and nothing is deleted.
				if (!rm.mkdirs() && !rm.exists()) {
					return Result.err(new DSErr(DSErr.DSErrType.PermissionDenied, "failed to mark as deleted " + rm));
				}
				try {
					List<String> lst = new ArrayList<>();
					lst.add(id);
					// The id leaves every cached index before the files go. Because the marker
					// exists first, an interrupted delete is finished by the next get of this id.
					mIndicies.deleteIdsFromIndex(lst);

					Files.delete(folder);
					Files.delete(rm);
				} catch (IOException ioException) {
					LoggerFactory.getLogger(ImplProjects.class).warn("failed to delete project which is pending for removal: ", ioException);
				}
			}

			// A missing folder is not an error, so removing an unknown id returns none.
			return Result.none();
		}

		@Override
		public Result<None, DSErr> clear() {
			List<File> projectFolders = getProjectsFolders();
			for (File folder : projectFolders) {
				String id = folder.getName();
				File rm = new File(mDirProjects, id + ".rm");
				// Each project is marked and then deleted as in remove, but without force-closing
				// or per-id index deletion; the first marker failure aborts the loop and leaves
				// later projects in place.
				if (!rm.mkdirs() && !rm.exists()) {
					return Result.err(new DSErr(DSErr.DSErrType.PermissionDenied, "failed to mark as deleted " + rm));

				}
				try {
					Files.delete(folder);
					Files.delete(rm);
				} catch (IOException ioException) {
					LoggerFactory.getLogger(ImplProjects.class).warn("failed to delete project which is pending for removal: ", ioException);
				}
			}

			// Indices refresh against the folders still present, which after a fully successful
			// clear is an empty list.
			mRefreshCallback.refresh(getProjectsFolders());
			return Result.none();
		}

		@Override
		public Result<None, DSErr> updateIndex(String id) {
			Result<Project, DSErr> prjRes = get(id);
			if (prjRes.isOk()) {
				try {
					return mIndicies.updateProject(prjRes.get());
				} finally {
					// destroy runs in finally, so it is called even when the index update throws.
					prjRes.get().destroy();
				}
			}
			return Result.castErr(prjRes);
		}
	}

	/**
	 * Index data sources are cached by index id, and every access to mCache synchronizes on the
	 * map, so builds, rebuilds and deletions across all indices run one at a time.
	 */
	private class ImplIndicies implements Workspace.Indices {
		private final Map<String, ImplIndexDatasource> mCache = new HashMap<>();

		ImplIndicies() {

		}

		@Override
		public Result<DataSource, DSErr> get(WorkspaceIndexBuilder.WorkspaceIndexDefinition index, Progress<Float> progress) {
			ImplIndexDatasource ds;
			// The build runs under the lock, so a concurrent caller for the same id waits and then
			// gets the cached instance; only a successful refresh is cached, and a failed one is
			// retried on the next call.
			synchronized (mCache) {
				ds = mCache.get(index.getId());
				if (ds != null) {
					return Result.ok(ds);
				}
				Result<ImplIndexDatasource, DSErr> res = new ImplIndexDatasource(ImplWizWorkspace.this, index).refresh();
				return res.ifOk(datasource -> {
					mCache.put(index.getId(), datasource);
					return Result.ok(datasource);
				});
			}
		}

		Result<None, DSErr> updateProject(Project p) {
			// called only from the listener and on demand.
			synchronized (mCache) {
				// Rebuilds each cached index for the given project; indices not yet built are not
				// touched.
				for (ImplIndexDatasource value : mCache.values()) {
					value.rebuild(p);
				}
			}

			return Result.none();
		}

		Result<None, DSErr> quickRefreshIndex(List<File> refreshProjectFolders) {
			synchronized (mCache) {
				for (ImplIndexDatasource value : mCache.values()) {
					value.selectiveRefresh(refreshProjectFolders, false);
				}
			}

			return Result.none();
		}

		Result<None, DSErr> deleteIdsFromIndex(List<String> ids) {
			synchronized (mCache) {
				for (ImplIndexDatasource value : mCache.values()) {
					value.deleteIdsFromIndex(ids);
				}
			}

			return Result.none();
		}

		@Override
		public Result<DataSource, DSErr> get(WorkspaceIndexBuilder.WorkspaceIndexDefinition index) {
			// Uses a progress sink that is never interrupted and ignores updates.
			return get(index, new Progress<Float>() {
				@Override
				public boolean isInterrupted() {
					return false;
				}

				@Override
				public void publishProgress(Float totalPercent) {

				}
			});
		}

		@Override
		public void clear(CacheLevel cacheLevel) {
			switch (cacheLevel) {
				case MEMORY:
					synchronized (mCache) {
						// Dropping entries makes the next get rebuild through refresh; instances
						// already handed out are not affected.
						mCache.clear();
					}
					break;
				case ONDISK:
					// how to listing/deleting the directory or managing a derivated Path datasource?
					throw new std.Panic("not yet implemented");
				default:
					throw new std.Panic();
			}
		}
	}
}
