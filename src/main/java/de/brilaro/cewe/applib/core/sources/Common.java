/*
 * Holds shared behaviour for the data sources: the set of ids treated as online sources, cleanup
 * on logout, scanning a project for the online sources it uses, and logging those sources in. The
 * logout cleanup runs as a three-step task chain that holds IterateCacheLock from the background
 * clear until a final background step. The scan loads the project from the workspace and maps "hr"
 * ids to a local file, or to "cwcloud" when there is none, before it filters by the online set.
 */
package de.brilaro.cewe.applib.core.sources;

import android.content.Context;

import de.brilaro.android.core.ui.lifecycle.AbsUserInterfaceState;
import de.brilaro.android.sourcemanager.ContextProvider;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SourceManager;
import de.brilaro.cewe.applib.core.project.ProjectCheckLog;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.utils.AuthCache;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.dsError.UtilDSError;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.TreeSet;

import std.Err;
import std.Function;
import std.None;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.FlatLock;
import std.concurrent.Task;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.implementations.DataSourceCache;

public class Common {
	/**
	 * Locked while a source's cache entries are cleared on logout. It is released only in the last
	 * step of that task chain.
	 */
	static final FlatLock IterateCacheLock = new FlatLock();
	/**
	 * Filled once in the static block and never changed afterwards. getOnlineSources returns this
	 * same set, not a copy.
	 */
	private static final HashSet<String> sExternalSources = new HashSet<>();

	static {
		sExternalSources.add("acd");
		sExternalSources.add("cwcloud");
		sExternalSources.add("picasa");
		sExternalSources.add("dropbox");
		sExternalSources.add("cifs");
	}

	/**
	 * re-use for all our sources same behaviour on logout. This enforces
	 * removal of cached content and removes all authentication tokens.
	 */
	public static void onSourceLogout(final ContextProvider ctx, final DataSource ds) {

		// The check log and all three kinds of stored credentials are cleared at once on the
		// calling thread. Only the cache clearing moves to the background.
		ProjectCheckLog.getInstance().clear();
		AuthCache.putAuthenticationAuthDataToken(ctx.getContext(), ds, null);
		AuthCache.putAuthenticationOAuth2(ctx.getContext(), ds, null);
		AuthCache.putAuthenticationServer(ctx.getContext(), ds, null);

		// here, because whenDone is expected to be called at its own and on the main thread
		// but within the same call chain, we need to schedule another link to keep the lock
		Task.create(Exec.inBackground(), () -> {
							try {
								IterateCacheLock.lock();
								DataSourceCache.clear(VFS.getCache(), ds.getId());
								return Result.none();
							} catch (InterruptedException e) {
								e.printStackTrace();
								return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted));
							}
						}
				).whenDone(Exec.inMain(),
						(r) -> {
							if (r.isOk()) {
								// The context is cast to UIController, so ctx must be one. When
								// the editor is showing, its renderer drops whatever it holds for
								// this source.
								final AbsUserInterfaceState currentUIS = ((UIController) ctx).getCurrentUIS();
								if (currentUIS instanceof UIS_Editor) {
									final UIS_Editor uis = (UIS_Editor) currentUIS;
									uis.getPrjEngineCtrl().getEngineRender().forceInvalidateDataSource(ds.getId());
								}
								if (r.isOk()) {
									return Result.none();
								}
							}
							return Result.none();
						}
				).whenDone(Exec.inBackground(), (r) -> {
					// The lock taken in the first background step is released here.
					IterateCacheLock.unlock();
					return Result.none();
				});

	}

	public static Collection<String> getOnlineSources() {
		return sExternalSources;
	}

	public static boolean isOnlineSource(String ds) {
		return sExternalSources.contains(ds);
	}

	public static Result<Collection<String>, Err> scanProjectForOnlineSources(CWWorkspace ws, String in) {
		Result<CWProject<?>, Err> pres = (Result) ws.load(in);
		if (pres.hasErr()) {
			return Result.err(pres.getErr());
		}
		Collection<String> set = new TreeSet<>();
		// Looked up once before the scan. The mapping function below uses it to find local files
		// for "hr" ids.
		DataSourceHashResources hr = (DataSourceHashResources) ws.getGlobalPool().getDataSource("hr").asNullable();
		pres.get().gatherDataSourceIds(set, new Function<Id, Id>() {
			@Override
			public Id apply(Id id) {
				if (id == null) {
					return null;
				}
				// resolve hash resources to their local file, or to the cloud if there is none
				if (id.getDataSourceId().equals("hr")) {
					// An "hr" id with a local file becomes an id of the default VFS at that
					// absolute path. When no local file exists, it becomes "cwcloud".
					Result<File, DSErr> localFile = hr.getLocalFile(id);
					if (localFile.hasErr()) {
						return Id.create("cwcloud");
					}
					return Id.create(VFS.getDefault().getId(), Path.parse(localFile.get().getAbsolutePath()).asNullable());
				}
				return id;
			}
		});

		// The TreeSet has already removed duplicates and sorted the ids, so the result keeps that
		// order. Example: {"cwcloud", "dropbox", and a local VFS id} gives ["cwcloud", "dropbox"].
		Collection<String> result = new ArrayList<>(set.size());
		for (String s : set) {
			if (isOnlineSource(s)) {
				result.add(s);
			}
		}

		return Result.ok(result);
	}

	public static Result<None, Err> bringSourcesOnline(Context ctx, Collection<String> list) {

		// Sources are logged in one at a time and waited on. The first missing source or failed
		// login ends the loop, and sources later in the list are not tried. An empty list gives
		// none.
		for (String dsid : list) {
			ISourceManager.ISource s = SourceManager.get().guessSourceByDataSourceId(dsid).asNullable();
			if (s == null) {
				return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, "Source not available"));
			}
			Result<None, ? extends Err> result = s.login(UIController.getInstance(ctx)).await();
			if (result.hasErr()) {
				// An interrupt is wrapped as an Interrupted AsyncErr so callers can tell it apart.
				// Any other login error is passed back unchanged.
				if (UtilDSError.isInterrupt(result.getErr())) {
					return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted, result.getErr()));
				}
				return Result.err(result.getErr());
			}
		}

		return Result.none();
	}


}
