/*
 * Wraps a directory-backed Workspace and turns its raw Project handles into typed CWProject
 * instances. The class for each project is chosen from the project type stored in its metadata,
 * matched against the kinds registered through addProjectModelKinds, so registration must happen
 * before any load, create or legacy import. Creation writes initial metadata and then reloads
 * through the same path as load, which applies the class's migrations and rejects any model
 * version other than the class's own. Exports pack a project's wiz folder into an archive, unpack
 * it into a scratch folder, let the typed project write its document there and pack the result to
 * the target file. Imports take single archives from the import folder or whole legacy workspaces;
 * each detached project's newest revisions are replayed into a fresh project on a thread pool, and
 * the old folder is then moved to the legacy folder.
 */
package de.brilaro.cewe.project;

import com.brilaro.wiz.Archive;
import com.brilaro.wiz.Options;
import com.brilaro.wiz.Wiz;
import com.brilaro.wiz.connector.datasource.WIZDataSource;

import de.brilaro.cewe.ppm.migration.common.Migrate_RewriteUrisInVideoProperties;
import de.brilaro.cewe.ppm.migration.common.Migrate_RewriteVirtualFileSystemToDataSource;
import de.brilaro.cewe.project.mps2016.MPS_2016;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.core.json.JSONObject;
import de.brilaro.projectmanager.Project;
import de.brilaro.projectmanager.ProjectProcessor;
import de.brilaro.projectmanager.Scrapers;
import de.brilaro.projectmanager.Workspace;
import de.brilaro.projectmanager.WorkspaceIndexBuilder;
import de.brilaro.projectmanager.Workspaces;
import de.brilaro.projectmanager.meta.DTProjectStatus;
import de.brilaro.zip64.DataSourceZip64;

import io.Files;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

import net.lingala.zip4j.exception.ZipException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import std.Err;
import std.ExceptionalFunction;
import std.None;
import std.Optional;
import std.Panic;
import std.RefInt;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.Executor;
import std.concurrent.Progress;
import std.concurrent.Task;
import std.concurrent.TaskWithProgress;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.DataSourceTransaction;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSPathSubSet;
import std.datasource.abstractions.ds.DSTransactionTime;

/**
 * Manages the projects of a workspace directory: creation, loading, export and the import of legacy projects.
 */
public final class CWWorkspace {

    private static final int INDEX_VERSION = 1;

    final String DS_ID_PRJ_DATA_NAME = "data";

    /**
     * maximum number of latest revisions to import
     */
    private int mMaxRevisionsToMigrate = 5;
    /**
     * Workspace root; import, tmp and legacy are fixed subfolders created by the constructor, and
     * several methods address a project's folder directly as wiz/<id> below this root.
     */
    private final File mRoot;
    /**
     * Folder scanned by getImportableArchives; only regular files directly inside it count.
     */
    private final File mImport;
    /**
     * Scratch space for unpacking archives and for the temporary data sources of detached
     * projects.
     */
    private final File mTmp;
    private final File mLegacy;//migrated legacy projects are moved here
    private final Workspace mWorkspace;
    private final WorkspaceIndexBuilder.WorkspaceIndexDefinition mDefaultIndex;
    /**
     * Maps each project model kind string to its class. load and performImport look classes up
     * here, and addProjectModelKinds replaces the whole map, so a kind that is not registered
     * cannot be loaded.
     */
    private Map<String, Class<? extends CWProject<?>>> mModelTypes;
    /**
     * Shared by every async method, so all background creates, copies and loads are queued on the
     * same limited executor.
     */
    private Executor mAsyncExecutor;
    /**
     * First part of every merged pool built by createPool; changing it through setGlobalPool
     * affects only pools created afterwards.
     */
    private DataSourcePool mGlobalPool;
    /**
     * Passed to setCache on each pool at the moment createPool builds it, so a later change does
     * not reach pools that already exist.
     */
    private DataSource mPoolCache;

    private CWResources mCWResources;
    private String mDeviceId;

    public String getDeviceId() {
        return mDeviceId;
    }

    public CWResources getCWResources() {
        return mCWResources;
    }

    public void setCWResources(CWResources cwResources) {
        mCWResources = cwResources;
    }

    Executor getAsyncExecutor() {
        return mAsyncExecutor;
    }

    /**
     * The default index is always the one named "mps-1". The three subfolders are created here so
     * later steps can move files into them directly; a failure aborts construction with a Panic
     * instead of returning an error.
     */
    private CWWorkspace(final File root, final Workspace wsWorkspace, CWResources resources, DataSourcePool dataSourcePool, final String deviceId) {
        mRoot = root;
        mImport = new File(mRoot, "import");
        mTmp = new File(mRoot, "tmp");
        mLegacy = new File(mRoot, "legacy");
        mWorkspace = wsWorkspace;
        mDefaultIndex = CWProjectIndex.getDefaultIndex("mps-1");
        mModelTypes = new HashMap<>();
        mAsyncExecutor = Exec.inLimitedBackground();
        mGlobalPool = dataSourcePool;
        mCWResources = resources;
        mDeviceId = deviceId;
        try {
            Files.mkdirs(mLegacy);
            Files.mkdirs(mTmp);
            Files.mkdirs(mImport);
        } catch (IOException e) {
            throw new Panic(e);
        }
    }

    public void setGlobalPool(DataSourcePool globalPool) {
        mGlobalPool = globalPool;
    }

    public DataSourcePool getGlobalPool() {
        return mGlobalPool;
    }

    public void setDataSourcePoolCache(DataSource cache) {
        mPoolCache = cache;
    }

    /**
     * Errors from opening the directory as a Workspace are passed through unchanged; the wrapper,
     * which also creates the subfolders, is built only on success.
     */
    public static Result<CWWorkspace, DSErr> open(File path, CWResources resources, DataSourcePool pool, String id) {
        return Workspaces.fromDirectory(path).ifOk((workspace) -> Result.ok(new CWWorkspace(path, workspace, resources, pool, id)));
    }


    /**
     * Builds the default index on the shared background executor and hands the task context to the
     * index store, so it can report progress as a Float.
     */
    public TaskWithProgress<DataSource, Float> getIndexAsync() {
        return TaskWithProgress.create(mAsyncExecutor, Float.class, ctx -> mWorkspace.getIndices().get(mDefaultIndex, ctx));
    }


    /**
     * Synchronous form of getIndexAsync; the caller blocks until the default index is available.
     */
    public Result<DataSource, DSErr> getIndex() {
        return mWorkspace.getIndices().get(mDefaultIndex);
    }

    /**
     * Registers the given project classes by their model kind. Every kind must be enumerated in
     * {@link PhotoworldProjectType}, otherwise the application is terminated.
     */
    @SuppressWarnings("unchecked")
    public void addProjectModelKinds(final Class<? extends CWProject<?>>... clazzes) {
        // Kinds are read from instances made by newInstance, which also runs each class's
        // onPreCreate hook; if a kind appears twice, the class given last wins. The map is built
        // aside and swapped in whole, so earlier registrations are dropped, not merged.
        Map<String, Class<? extends CWProject<?>>> temp = new HashMap<>();
        for (Class<? extends CWProject<?>> clazz : clazzes) {
            String kind = newInstance(clazz).getProjectModelKind();
            temp.put(kind, clazz);
        }

        mModelTypes = temp;

        //all kinds must be enumerated in PhotoworldProjectType
        for (Class<? extends CWProject<?>> clazz : clazzes) {
            final String kind;
            try {
                // This second pass creates plain instances reflectively, without onPreCreate, so a
                // class whose kind cannot be read this way stays registered above but is not
                // validated.
                Object o = clazz.newInstance();
                kind = (String) clazz.getMethod("getProjectModelKind").invoke(o);
            } catch (Exception ex) {
                //skip kinds which can not be determined reflectively
                continue;
            }

            // Matches the kind exactly against every PhotoworldProjectType id; e.g. "cwbook"
            // matches PHOTOBOOK, while the same word in different case would not.
            boolean valid = false;
            for (PhotoworldProjectType t : PhotoworldProjectType.values()) {
                if (t.getId().equals(kind)) {
                    valid = true;
                    break;
                }
            }

            if (!valid) {
                // For an unknown kind, a task on the main executor throws and catches the
                // exception and starts a thread that prints its stack trace in an endless loop. It
                // then waits on the lock until that thread has entered it, sleeps ten seconds and
                // exits the process with status 1.
                Task.create(Exec.inMain(), () -> {
                    final Object lock = new Object();
                    // The lock is held while the printer thread starts, so that thread's notifyAll
                    // can only run after lock.wait has released the monitor, and the wake-up
                    // cannot be lost.
                    synchronized (lock) {
                        RuntimeException ex1 = new RuntimeException("Projecttype " + kind + " is not enumerated in 'PhotoworldProjectType'! Aborting. Fix This!");
                        try {
                            throw ex1;
                        } catch (Throwable th) {
                            new Thread(() -> {
                                synchronized (lock) {
                                    lock.notifyAll();
                                }

                                while (true) {
                                    th.printStackTrace();
                                }
                            }).start();
                        } finally {
                            try {
                                lock.wait();
                                Thread.sleep(10 * 1000);
                            } catch (InterruptedException ignored) {

                            }

                            System.exit(1);
                        }

                        // Only satisfies the task's return type; System.exit in the finally block
                        // does not return normally.
                        return Result.none();
                    }
                });

            }
        }
    }

    public Map<String, Class<? extends CWProject<?>>> getProjectModelKinds() {
        // Returns a copy, so callers cannot change the registered kinds through it.
        return new HashMap(mModelTypes);
    }

    /**
     * Prepares the wiz directory of a custom project and marks it with a ".rm" directory.
     */
    public File startCustomProject(String id, boolean force) throws IOException, InvalidProjectId {
        File wizRoot = new File(mRoot, "wiz");
        File prjPath = new File(wizRoot, id);
        // Together the two checks mean force=true only starts a project whose folder is absent,
        // and force=false only one whose folder already exists; e.g. force=false with a missing id
        // throws InvalidProjectId.
        if (force && prjPath.exists()) {
            throw new InvalidProjectId(id);
        }

        if (!force && !prjPath.exists()) {
            throw new InvalidProjectId(id);
        }

        // The sibling "<id>.rm" folder is created next to the project folder; stopCustomProject
        // removes it again.
        Files.mkdirs(prjPath);
        Files.mkdirs(new File(prjPath.getParentFile(), prjPath.getName() + ".rm"));


        return prjPath;
    }

    /**
     * Expects the project folder under wiz to exist. Removes the "<id>.rm" marker first, then asks
     * the workspace to refresh that project's index entry, turning an index error into an
     * IOException.
     */
    public void stopCustomProject(String id) throws IOException, InvalidProjectId {
        File wizRoot = new File(mRoot, "wiz");
        File prjPath = new File(wizRoot, id);
        if (!prjPath.exists()) {
            throw new InvalidProjectId(id);
        }

        Files.delete(new File(prjPath.getParentFile(), prjPath.getName() + ".rm"));
        Result<None, DSErr> err = mWorkspace.getProjects().updateIndex(id);
        if (err.hasErr()) {
            throw new IOException(err.getErr().asException());
        }

    }

    /**
     * Same index refresh as stopCustomProject, without touching the marker folder.
     */
    public Result<None, DSErr> updateIndex(String id) {
        return mWorkspace.getProjects().updateIndex(id);
    }

    /**
     * Creates a copy of the given project and migrates the copy.
     */
    public Result<? extends CWProject<?>, DSErr> createCopy(String id) {
        // The original is loaded first so its handle can serve as the copy source and as the
        // argument to the two migrations run on the copy. If the copy cannot be created, the
        // loaded original is destroyed and the error returned.
        Result<? extends CWProject<?>, DSErr> cres = load(id);
        return cres.ifOk((a) -> {
            Result<Project, DSErr> copyRes = mWorkspace.getProjects().create(a.getProject());
            if (copyRes.hasErr()) {
                a.destroy();
            }
            return copyRes;
        }).ifOk((a) -> {
            // After both migrations, the raw copy and the original are destroyed and the copy is
            // loaded by its own id, so its type is read from its metadata again.
            a.run(new Migrate_RewriteVirtualFileSystemToDataSource(cres.get()));
            a.run(new Migrate_RewriteUrisInVideoProperties(cres.get()));
            a.destroy();
            cres.get().destroy();

            return load(a.getId());
        });
    }


    /**
     * Creates a new empty project.
     *
     * @param clazz       the specified Prj, may not be abstract
     * @param name        the initial name
     * @param initsStatus the status e.g. normal or sample
     * @return the result or an error.
     */
    public <Prj extends CWProject> Result<Prj, DSErr> create(final Class<Prj> clazz, String name, DTProjectStatus.ProjectStatus initsStatus) {

        // A raw empty project is allocated first and saveInit writes its metadata. Only then is it
        // loaded through the typed path, so a new project passes the same migration and version
        // checks as an existing one.
        Result<Project, DSErr> res = mWorkspace.getProjects().create();
        Result<None, DSErr> initRes = res.ifOk((prj) -> {
            return saveInit(clazz, res.get(), name, initsStatus);
        });
        if (res.isOk()) {
            //the raw handle is not needed anymore, the project is loaded again below
            res.get().destroy();
        }
        // If writing the initial metadata failed, the half-made project is removed again, with a
        // removal error only logged, and the init error is returned.
        if (initRes.hasErr()) {
            if (res.isOk()) {
                remove(res.get().getId()).logErr();
            }
            return Result.castErr(initRes);
        }
        // Loading by class skips reading the stored type; an error from the raw allocation flows
        // through ifOk unchanged.
        Result<Prj, DSErr> res2 = res.ifOk((prj) -> {
            return load(clazz, prj.getId());
        });
        return res2.ifOk((prj) -> res2);


    }

    /**
     * Writes the initial meta data (type, version, creation time, status and name) into the given project.
     *
     * @param clazz       the class type
     * @param prj         the project to initialize
     * @param name        the initial project name
     * @param initsStatus the status
     * @param <Prj>       the inferred project class type
     * @return the result or an error
     */
    <Prj extends CWProject> Result<None, DSErr> saveInit(final Class<Prj> clazz, Project prj, String name, DTProjectStatus.ProjectStatus initsStatus) {
        // A throwaway instance made via newInstance supplies the kind and model version. All five
        // writes run in one project transaction and stop at the first error, because each step is
        // chained with ifOk.
        Prj instance = newInstance(clazz);
        return prj.run(new ProjectProcessor<None>() {
            @Override
            public Result<None, DSErr> apply(DataSourceTransaction transaction) {
                // Creation time comes from the wall clock in milliseconds. The version written is
                // the class's current model version, which is exactly what loadInternal later
                // requires.
                return Scrapers.writeProjectType(transaction, instance.getProjectModelKind())
                        .ifOk((a) -> Scrapers.writeProjectVersion(transaction, instance.getModelVersion()))
                        .ifOk((a) -> Scrapers.writeProjectCreatedAt(transaction, System.currentTimeMillis()))
                        .ifOk((a) -> Scrapers.writeProjectStatus(transaction, initsStatus))
                        .ifOk((a) -> Scrapers.writeProjectName(transaction, name));
            }

            @Override
            public JSONObject describe() {
                // An empty description is enough here; performImport fills its description with
                // import details instead.
                return new JSONObject();
            }
        });

    }

    /**
     * Creates a new and empty project with the given arguments running in the background thread.
     *
     * @param clazz       the type
     * @param name        the display name which is not unique
     * @param initsStatus the status
     * @return the task
     */
    public <Prj extends CWProject> Task<Prj> asyncCreate(final Class<Prj> clazz, String name, DTProjectStatus.ProjectStatus initsStatus) {

        // Runs create on the shared background executor; the task's result is create's Result.
        return Task.create(mAsyncExecutor, () -> {
            return this.create(clazz, name, initsStatus);
        });
    }

    /**
     * Runs createCopy on the shared background executor.
     */
    public Task<? extends CWProject<?>> asyncCreateCopy(final String prjId) {

        return Task.create(mAsyncExecutor, () -> {
            return this.createCopy(prjId);
        });
    }


    /**
     * Instantiates the given project class and calls its pre create hook.
     *
     * @param clazz the project class, needs an empty and public constructor
     * @param <Prj> the project type
     * @return the new instance
     */
    public <Prj extends CWProject> Prj newInstance(Class<Prj> clazz) throws Panic {
        // Panic is thrown for any failure, including exceptions raised by onPreCreate itself, not
        // only for a missing constructor. Instances made by load, create and saveInit pass through
        // here, so onPreCreate sees this workspace before onCreate.
        try {
            Prj prj = clazz.newInstance();
            prj.onPreCreate(this);
            return prj;
        } catch (Exception e) {
            throw new Panic("A CWProject needs to provide an empty and public constructor", e);
        }
    }


    /**
     * Returns the data source of the project (model version is not checked).
     *
     * @param id the id of the project
     * @return the data source of the project
     */
    public Result<DataSource, DSErr> loadProjectDataSource(String id) {
        // Delegates with handOverOwnership set to true.
        return loadProjectDataSource(id, true);
    }

    /**
     * No type lookup, migration or version check happens here. The project's data source is
     * returned as it is, with the ownership flag forwarded to the project store.
     */
    public Result<DataSource, DSErr> loadProjectDataSource(String id, boolean handOverOwnership) {
        return mWorkspace.getProjects().get(id, handOverOwnership).ifOk((ws) -> Result.ok(ws.getData()));
    }

    /**
     * Loads the project
     *
     * @param id the unique project id
     * @return the result
     */
    public Result<? extends CWProject<?>, DSErr> load(String id) {


        // Only the stored type string is read here, in a Best isolation transaction, to pick the
        // class; the real load then runs through load(clazz, id). Once obtained, the raw handle is
        // destroyed on every exit path.
        Result<Project, DSErr> p = mWorkspace.getProjects().get(id);
        Result<String, DSErr> kind = p.ifOk((prj) -> prj.getData().execute(DataSource.IsolationLevel.Best, Scrapers::readProjectType));
        // When opening the handle failed, kind holds that same error passed through ifOk, so
        // returning it yields the handle's error.
        if (p.hasErr()) {
            return Result.castErr(kind);
        }

        if (kind.hasErr()) {
            p.get().destroy();
            return Result.castErr(kind);
        }

        return kind.ifOk(

                (kindv) -> {
                    //noinspection SuspiciousMethodCalls
                    Class<? extends CWProject<?>> clazz = mModelTypes.get(kindv);
                    // A kind that was never registered gives a ResourceNotFound error wrapping an
                    // UnsupportedProjectTypeException.
                    if (clazz == null) {
                        p.get().destroy();
                        return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound,
                                "modelKind " + kindv + " is not supported",
                                new UnsupportedProjectTypeException()));
                    }

                    Result<? extends CWProject<?>, DSErr> res = load(clazz, id);
                    p.get().destroy();
                    return res;
                });
    }

    /**
     * Loads and potentially migrates a project based on the given args.
     *
     * @param clazz the target type which must also provide the needed migrations
     * @param id    the id to load
     * @param <Prj> the target class stateType
     * @return the loaded project or an error
     */
    public <Prj extends CWProject> Result<Prj, DSErr> load(final Class<Prj> clazz, String id) {

        // The project is opened twice. The first handle only lets the fresh instance be
        // initialised so it can report its migrations and minimum version; the second open applies
        // those migrations. The first handle is destroyed once the second open has run.
        Prj prj = newInstance(clazz);

        Result<Project, DSErr> res = mWorkspace.getProjects().get(id);
        if (res.isOk()) {
            // The third argument false marks a preliminary initialisation; loadInternal repeats
            // onCreate with true on the migrated handle.
            prj.onCreate(res.get(), createPool(res.get()), false);
            prj.onPostCreate();

            Result<Project, DSErr> res2 = mWorkspace.getProjects().get(id, prj.getMigrations(), prj.getMinimumProjectVersion());
            res.get().destroy();
            if (res2.hasErr()) {
                return Result.castErr(res2);
            }

            // The same instance is reused for the final load, so it sees onCreate twice.
            return res2.ifOk((prj2) -> {
                return loadInternal(prj, prj2);
            });
        } else {
            return Result.castErr(res);
        }
    }

    /**
     * Variant that builds a fresh instance through newInstance before loading.
     */
    private <Prj extends CWProject> Result<Prj, DSErr> loadInternal(Class<Prj> clazz, Project prj) {
        Prj instance = newInstance(clazz);
        return loadInternal(instance, prj);
    }

    @SuppressWarnings("unchecked")
    private <Prj extends CWProject> Result<Prj, DSErr> loadInternal(Prj prj, Project dsres) {
        // Reads the stored version in a Best isolation transaction; if that fails, the handle is
        // destroyed and the error returned before the instance is touched.
        Result<Long, DSErr> res = dsres.getData().execute(DataSource.IsolationLevel.Best, Scrapers::readProjectVersion);
        if (res.hasErr()) {
            dsres.destroy();
            return Result.castErr(res);
        }

        prj.onCreate(dsres, createPool(dsres), true);
        // The stored version must equal the class's model version exactly; e.g. a project at
        // version 3 loaded by a class at version 4 fails with UnsupportedProtocolVersion. onCreate
        // has already bound the instance when this check fails; onPostCreate runs only on success.
        if (res.get() != prj.getModelVersion()) {
            dsres.destroy();
            return Result.err(new DSErr(DSErr.DSErrType.UnsupportedProtocolVersion,
                    "the highest available model is " + prj.getModelVersion() + " but current is " + res.get()));
        }

        prj.onPostCreate();

        return Result.ok(prj);
    }


    /**
     * Removes the project and its resources
     *
     * @param id the id to remove
     * @return the result
     */
    public Result<None, DSErr> remove(String id) {
        // Delegates to the project store; create and performImport use it to discard projects
        // whose setup failed.
        return mWorkspace.getProjects().remove(id);
    }

    /**
     * Reports through the Result whether the store knows the id.
     */
    public Result<Boolean, DSErr> has(String id) {
        return mWorkspace.getProjects().has(id);
    }


    /**
     * Merges three pools in this order: the workspace's global pool, the VFS pool from the current
     * resources, and a pool over this project's data and tmp. Resources are read at call time, so
     * they must be set before any load.
     */
    DataSourcePool createPool(Project prj) {
        CWResources resources = mCWResources;
        DataSourcePool vfs = resources.getVFSPool();
        DataSourcePool poolds = DataSourcePool.create(prj.getData(), prj.getTmp());

        DataSourcePool pool = DataSourcePool.merge(mGlobalPool, vfs, poolds);
        pool.setCache(mPoolCache);
        return pool;
    }

    /**
     * Loads in the context of the Executor.
     *
     * @param clazz the clazz to refine the CWProject
     * @param id    the id of the project related to the given workspace
     * @param <E>   the stateType of the model
     * @param <Prj> the refined ComponentType type
     * @return the task
     */
    public <E, Prj extends CWProject<E>> Task<Prj> asyncLoad(final Class<Prj> clazz, String id) {
        // Runs load(clazz, id) on the shared background executor.
        return Task.create(mAsyncExecutor, () -> {
            return this.load(clazz, id);
        });

    }

    /**
     * Loads in the context of the Executor.
     *
     * @param id the id of the project related to the given workspace
     * @return the task
     */
    public Task<? extends CWProject<?>> asyncLoad(final String id) {
        // Runs load(id) on the shared background executor, which picks the class from the stored
        // type.
        return Task.create(mAsyncExecutor, () -> load(id));
    }


    /**
     * Deletes all projects.
     *
     * @return the result
     */
    public Result<None, DSErr> clear() {
        // Delegates to the project store, deleting every project in this workspace.
        return mWorkspace.getProjects().clear();
    }

    /**
     * The outside project is copied into the store and the copy's handle is destroyed. The copy is
     * then loaded by its new id, so its class comes from its stored type.
     */
    public Result<? extends CWProject<?>, DSErr> importProject(Project fromOutside) {
        Result<Project, DSErr> prjRes = mWorkspace.getProjects().create(fromOutside);
        if (prjRes.isOk()) {
            prjRes.get().destroy();
            return load(prjRes.get().getId());
        } else {
            return Result.castErr(prjRes);
        }
    }

    /**
     * Exports the entire project.
     *
     * @param id       the id to export
     * @param toFile   the file to write to
     * @param progress the progress of the export
     */
    public Result<None, DSErr> exportProject(String id, File toFile, Progress<Float> progress, Collection<String> forceRefreshPreviews) {
        // Maps a sub-step's 0..1 progress into [start, end] of the caller's scale; e.g. with
        // interval(0.2, 1.0), a sub-step report of 0.5 becomes 0.2 + 0.5 * 0.8 = 0.6.
        class PGDispatcher implements Progress<Float> {
            private float start = 0.0f;
            private float end = 1.0f;

            PGDispatcher interval(final float start, final float end) {
                this.start = start;
                this.end = end;
                return this;
            }

            @Override
            public void publishProgress(Float aFloat) {
                progress.publishProgress(start + aFloat * (end - start));
            }

            @Override
            public boolean isInterrupted() {
                return progress.isInterrupted();
            }
        }
        final PGDispatcher pp = new PGDispatcher();

        final Options opt = Options.OptionsBuilder.createDefaultV1().create();
        File src;
        // dst is a uniquely named scratch folder in the same parent directory as the target file,
        // so the final move stays in that directory.
        final File dst = new File(toFile.getParentFile(), UUID.randomUUID().toString());
        Wiz wiz;

        try {
            final Logger log = LoggerFactory.getLogger("ExportingProject");
            log.debug("Starting Step 1");
            // Step 1 opens the project's wiz folder directly. Step 2 packs it into a
            // "pack.awiz.<name>" file beside dst and unpacks that into dst, giving a separate copy
            // for the export to write into.
            wiz = Wiz.createOrOpen(opt, new File(mRoot, "wiz/" + id));

            try {
                pp.interval(0.0f, 0.2f);
                final WIZDataSource wizds;

                // With interval 0..0.2, this reports 0.1 overall.
                pp.publishProgress(0.5f);

                // okay we have a wiz now, we zip it
                Files.mkdirs(dst);

                src = new File(dst.getParentFile(), "pack.awiz." + dst.getName());
                Archive.asArchive(wiz, src);

                log.debug("Starting Step 2");
                Archive.asWiz(opt, src, dst, Archive.ConvertOption.MoveOrCopy);

                pp.publishProgress(1.0f);

                log.debug("Starting Step 3");
                // The copy is opened as a detached project named after dst, with its own temporary
                // data source under the workspace tmp folder.
                Result<Project, DSErr> prjRes = openProjectFromDetachedFolder(dst.getName(), dst);
                if (prjRes.hasErr()) {
                    Files.delete(dst);
                    return Result.castErr(prjRes);
                }

                Result<None, DSErr> exportRes = Result.none();
                try {
                    log.debug("Starting Step 4");
                    Project prj = prjRes.get();
                    wizds = (WIZDataSource) prj.getData();

                    // Tags are read before the export, so the later loop removes only the tags the
                    // copy had beforehand.
                    List<String> tags = wizds.getWiz().getTags();

                    // The stored project is loaded normally to get its typed class; it writes its
                    // document into the detached copy and reports progress on the 0.2..1.0 range.
                    // If it cannot be loaded, no document is written and the copy is packed as it
                    // is.
                    Result<? extends CWProject<?>, DSErr> ro = load(id);
                    if (ro.isOk()) {
                        log.debug("Starting Step 4.5");
                        CWProject<?> y = ro.get();
                        Result<None, DSErr> res = y.exportProjectDocument(prj, pp.interval(0.2f, 1.0f), forceRefreshPreviews);
                        // A null result is treated as a broken contract and raised as a Panic.
                        if (res == null) {
                            throw new Panic(ro.get() + ".exportProjectDocument has violated it's contract and returned 'null'");
                        }
                        y.destroy();
                        if (res.hasErr()) {
                            exportRes = res;
                        } else {
                            // okay so we have to remove the tags
                            for (String tag : tags) {
                                wizds.getWiz().removeTag(tag);
                            }
                        }

                    }
                } finally {
                    log.debug("Finalizing Step 4");
                    // The detached handle is destroyed whether or not the document export
                    // succeeded, before dst is packed or deleted.
                    prjRes.get().destroy();
                }

                // A failed export deletes the scratch copy and returns that error; nothing is
                // written to toFile.
                if (exportRes.hasErr()) {
                    Files.delete(dst);
                    return exportRes;
                }
                log.debug("Starting Step 5");
                // Step 5 packs dst in place. Step 6 moves the packed file onto toFile, replacing
                // any existing file, and then the scratch folder is removed.
                File dstWiz = Archive.asArchiveInPlace(opt, dst);
                log.debug("Starting Step 6");
                Files.move(dstWiz, toFile, Files.MoveOption.MoveOrReplace);
                log.debug("cleanup");
                Files.delete(dst);
            } finally {
                log.debug("Closing Wiz");
                // The wiz opened in step 1 is closed on every exit from the inner block, including
                // the early error returns.
                wiz.close();
            }
        } catch (IOException e) {
            // Any IOException, including one from closing the wiz, becomes a DSErr. The scratch
            // folder is deleted too, and an access-denied failure there is attached as a
            // suppressed exception.
            DSErr err = DSErr.auto(e);
            try {
                Files.delete(dst);
            } catch (Files.AccessDeniedException e1) {
                err.addSuppressed(e1);
            }

            return Result.err(err);
        }

        return Result.none();
    }


    /**
     * Exports only the "meta" and "previews" directories and the "project.ppm" and "prints.xml" files of a project.
     *
     * @param id     id
     * @param toFile target
     */
    public Result<None, DSErr> exportRCWX(String id, File toFile) {

        // Only these two folders and two files are carried over. Each is copied only if it exists
        // in the source; an error from the existence check itself skips that entry.
        String dirs[] = {"meta", "previews"};
        String files[] = {"project.ppm", "prints.xml"};
        Options opt = Options.OptionsBuilder.createDefaultV1().create();

        File dst = new File(toFile.getParentFile(), UUID.randomUUID().toString());

        try {
            File src = new File(mRoot, "wiz/" + id);

            Files.mkdirs(dst);

            // Both sides are opened as wiz data sources on the "master" branch: the project folder
            // under wiz as source and the fresh scratch folder as target. Each gets a name derived
            // from the scratch folder's unique name.
            Result<WIZDataSource, DSErr> srcRes = WIZDataSource.createOrOpen("dataorig" + dst.getName(), Options.OptionsBuilder.createDefaultV1().create(), src, "master");
            Result<WIZDataSource, DSErr> dstRes = WIZDataSource.createOrOpen("data" + dst.getName(), Options.OptionsBuilder.createDefaultV1().create(), dst, "master");

            for (String d : dirs) {

                Result<Boolean, DSErr> res = DS.exists(srcRes.get(), Path.create(d));
                if (res.isOk()) {
                    if (res.get()) {
                        // Directories are copied recursively without progress reporting. On a copy
                        // error, both data sources are destroyed and the scratch folder deleted
                        // before the error returns.
                        Result<Long, DSErr> res2 = DS.copyDirectory(srcRes.get(), Path.create(d), dstRes.get(), Path.create(d), null);
                        if (res2.hasErr()) {
                            srcRes.get().destroy();
                            dstRes.get().destroy();
                            Files.delete(dst);
                            return Result.castErr(res2);
                        }
                        if (res2.isOk()) {
                            long bytes = res2.get(); //do not care
                        }
                    }
                }
            }

            for (String d : files) {
                Result<Boolean, DSErr> res = DS.exists(srcRes.get(), Path.create(d));
                if (res.isOk()) {
                    if (res.get()) {
                        // Single files are copied as blobs, with the same cleanup on error as the
                        // directories.
                        Result<Long, DSErr> res2 = DS.copyBlob(srcRes.get(), Path.create(d), dstRes.get(), Path.create(d));
                        if (res2.hasErr()) {
                            srcRes.get().destroy();
                            dstRes.get().destroy();
                            Files.delete(dst);
                            return Result.castErr(res2);
                        }
                        if (res2.isOk()) {
                            long bytes = res2.get(); //do not care
                        }
                    }
                }
            }

            // both are closed before the target folder is packed and deleted
            srcRes.get().destroy();
            dstRes.get().destroy();
            // The packed archive replaces any existing target file, and the scratch folder is
            // removed afterwards.
            File file = Archive.asArchiveInPlace(opt, dst);
            Files.move(file, toFile, Files.MoveOption.MoveOrReplace);
            Files.delete(dst);

        } catch (IOException e) {
            DSErr err = DSErr.auto(e);
            try {
                Files.delete(dst);
            } catch (Files.AccessDeniedException e1) {
                err.addSuppressed(e1);
            }

            return Result.err(err);
        }

        return Result.none();
    }

    /**
     * Zip-based export that copies the raw project folder through plain data sources instead of
     * converting it through an archive.
     */
    @Deprecated
    private Result<None, DSErr> exportProjectInZip(String id, File toFile, Progress<Float> progress, Collection<String> forceRefreshPreviews) {

        // Splits progress into three equal phases: copy, document export and zip. The reported
        // value is (sub + cur) / 3; e.g. halfway through the second phase (cur = 1) gives (0.5 +
        // 1) / 3 = 0.5.
        class PGDispatcher implements Progress<Float> {
            private float max = 3.0f;
            private float cur = 0.0f;

            @Override
            public void publishProgress(Float aFloat) {
                progress.publishProgress((aFloat + cur) / max);
            }

            @Override
            public boolean isInterrupted() {
                return progress.isInterrupted();
            }

            void next() {
                cur += 1.0f;
                publishProgress(0.0f);
            }
        }
        final PGDispatcher pp = new PGDispatcher();


        // The typed project is loaded first; its folder location then comes from the store's stats
        // for the id.
        return load(id).ifOk((prj) -> {

            return mWorkspace.getProjects().getStats(id).ifOk((ws) -> {

                File zipTmp = new File(mTmp, UUID.randomUUID().toString());

                try {
                    // The raw project folder and a fresh tmp folder are wrapped as plain data
                    // sources; assertOk stops here if either cannot be made.
                    Result<DataSource, DSErr> pdsres = VFS.subDataSource("rawSrc_" + id, ws.getFolder());
                    pdsres.assertOk();

                    DataSource src = pdsres.get();

                    Result<DataSource, DSErr> tdsres = VFS.subDataSource("rawDst_" + id, zipTmp);
                    tdsres.assertOk();

                    DataSource dst = tdsres.get();

                    // Phase one copies the whole folder tree into the tmp folder, so the document
                    // export writes into a copy rather than the stored project.
                    Result<Long, DSErr> integrityRes = DS.copyDirectory(src, Path.getRoot(), dst, Path.getRoot(), pp);
                    pp.next();
                    if (integrityRes.hasErr()) {
                        return Result.castErr(integrityRes);
                    }

                    Result<Project, DSErr> prjRes = openProjectFromDetachedFolder(zipTmp.getName(), zipTmp);
                    if (prjRes.hasErr()) {
                        return Result.castErr(prjRes);
                    }

                    try {

                        Project rawprj = prjRes.get();
                        WIZDataSource wizds = (WIZDataSource) rawprj.getData();
                        List<String> tags = wizds.getWiz().getTags();

                        // The document export writes into the copy; tags read before it are then
                        // removed from the copy.
                        Result<None, DSErr> res = prj.exportProjectDocument(rawprj, pp, forceRefreshPreviews);
                        if (res == null) {
                            throw new Panic(prj + ".exportProjectDocument has violated it's contract and returned 'null'");
                        }
                        pp.next();
                        if (res.hasErr()) {
                            return Result.castErr(res);
                        } else {
                            // okay so we have to remove the tags
                            for (String tag : tags) {
                                wizds.getWiz().removeTag(tag);
                            }
                        }

                    } finally {
                        prjRes.get().destroy();
                    }


                    // Phase three copies the prepared folder into a ZIP64 archive at toFile.
                    DataSourceZip64 zip = new DataSourceZip64(toFile);
                    Result<Long, DSErr> zipres = DS.copyDirectory(dst, Path.getRoot(), zip, Path.getRoot(), pp);
                    pp.next();
                    if (zipres.hasErr()) {
                        return Result.castErr(zipres);
                    }

                } catch (IOException e) {
                    return Result.err(DSErr.auto(e));
                } finally {
                    prj.destroy();
                    try {
                        Files.delete(zipTmp);
                    } catch (Files.AccessDeniedException e) {
                        return Result.err(DSErr.auto(e));
                    }
                }

                return Result.none();
            });
        });

    }

    /**
     * Builds a Project around a folder that is not in the store. The temporary data source is a
     * subset of the workspace tmp folder named "tmp" + id, and the data is the folder opened as a
     * wiz on the "master" branch. assertOk stops if the tmp subset cannot be made; a wiz open
     * error is returned.
     */
    private Result<Project, DSErr> openProjectFromDetachedFolder(String id, File src) {


        Result<DataSource, DSErr> tmpDsRes = VFS.getDefault().execute(DataSource.IsolationLevel.None, (tmpds) -> {
            return tmpds.getAbstraction(DSPathSubSet.class).ifOk((a) -> {
                return a.subset("tmp" + id, Path.fromFile(mTmp));
            });
        });
        tmpDsRes.assertOk();

        DataSource tmpDS = tmpDsRes.get();

        Result<WIZDataSource, DSErr> dataDs = WIZDataSource.createOrOpen("data" + id, Options.OptionsBuilder.createDefaultV1().create(), src, "master");


        if (dataDs.isOk()) {
            return Result.ok(Project.create(id, dataDs.get(), tmpDS));
        } else {
            return Result.castErr(dataDs);
        }
    }


    /**
     * Imports all projects identified from the given file structure.
     *
     * @param workspace the workspace
     * @param src       potentially a root directory a mps or calendar
     */
    public Result<List<String>, DSErr> importWorkspace(Progress<Float> progress, LegacyWorkspace workspace, File src) {
        // The single source folder is wrapped in a list because the legacy importers accept
        // several roots.
        List<File> files = new ArrayList<>();
        files.add(src);
        return workspace.importWorkspace(progress, this, files);
    }


    /**
     * Builds the same one-element list as importWorkspace and asks the legacy importer whether
     * anything there still needs importing.
     */
    public boolean doesWorkspaceNeedImport(LegacyWorkspace workspace, File src) {
        List<File> files = new ArrayList<>();
        files.add(src);
        return workspace.doesWorkspaceNeedImport(files);
    }

    /**
     * Drops only the in-memory index cache.
     */
    public void clearIndexCache() {
        mWorkspace.getIndices().clear(Workspace.CacheLevel.MEMORY);
    }

    public List<File> getImportableArchives() {
        // listFiles returns null when the import folder is missing or cannot be listed, which
        // yields an empty list; subfolders are skipped.
        File[] imports = mImport.listFiles();

        List<File> archives = new ArrayList<>();
        if (imports == null) {
            return archives;
        }

        for (File f : imports) {
            if (f.isFile()) {
                archives.add(f);
            }
        }

        return archives;

    }

    /**
     * Imports a single CWX2 or AWIZ archive.
     *
     * @param file the archive to import
     * @return a list of ids
     */
    public List<String> importArchive(File file) {
        // The archive type decides the unpacking: CWX2 is unzipped, AWIZ is converted to a wiz
        // folder, and anything else gives an empty list. In both cases the unique tmp folder name
        // becomes the new project id once the folder is moved to wiz/<id>.
        if (MPS_2016.isCWX2(file)) {
            File tmp = new File(mTmp, UUID.randomUUID().toString());
            try {
                Files.mkdirs(tmp);
                List<String> prjIds = new ArrayList<>();

                Result<None, DSErr> res = MPS_2016.unzip(file, tmp);
                if (res.isOk()) {
                    File prjLoc = new File(mRoot, "wiz/" + tmp.getName());
                    Files.move(tmp, prjLoc, Files.MoveOption.MoveOrDiscard);

                    // The project is loaded, given the two URI rewrite migrations with itself as
                    // argument, destroyed and loaded again so the result reflects the migrated
                    // data; only then is its id recorded.
                    Result<? extends CWProject<?>, DSErr> prjRes = load(tmp.getName());
                    Result<? extends CWProject<?>, DSErr> finalRes = prjRes.ifOk((prj) -> {
                        prj.getProject().run(new Migrate_RewriteVirtualFileSystemToDataSource(prjRes.get()));
                        prj.getProject().run(new Migrate_RewriteUrisInVideoProperties(prjRes.get()));
                        prj.destroy();
                        return load(tmp.getName());
                    });
                    if (finalRes.isOk()) {
                        prjIds.add(finalRes.get().getId());
                        // Only the id is returned; the handle is destroyed right away, and on any
                        // load failure the list stays empty.
                        finalRes.get().destroy();
                    }


                }

                return prjIds;
            } catch (IOException e) {
                // IO failures are logged and give an empty list instead of an error.
                LoggerFactory.getLogger(CWWorkspace.class).warn("failed to import project: ", e);

                return new ArrayList<>();
            }
        } else if (MPS_2016.isAWIZ(file)) {
            File tmp = new File(mTmp, UUID.randomUUID().toString());
            try {
                Files.mkdirs(tmp);
                List<String> prjIds = new ArrayList<>();

                Options opt = Options.OptionsBuilder.createDefaultV1().create();
                // Converts the archive into a wiz folder in tmp, moving or copying as the option
                // allows.
                Archive.asWiz(opt, file, tmp, Archive.ConvertOption.MoveOrCopy);

                File prjLoc = new File(mRoot, "wiz/" + tmp.getName());
                Files.move(tmp, prjLoc, Files.MoveOption.MoveOrDiscard);


                Result<? extends CWProject<?>, DSErr> prjRes = load(tmp.getName());
                Result<? extends CWProject<?>, DSErr> finalRes = prjRes.ifOk((prj) -> {
                    prj.getProject().run(new Migrate_RewriteVirtualFileSystemToDataSource(prjRes.get()));
                    prj.getProject().run(new Migrate_RewriteUrisInVideoProperties(prjRes.get()));
                    prj.destroy();
                    return load(tmp.getName());
                });
                if (finalRes.isOk()) {
                    prjIds.add(finalRes.get().getId());
                    finalRes.get().destroy();
                }
                return prjIds;
            } catch (IOException e) {
                LoggerFactory.getLogger(CWWorkspace.class).warn("failed to import project: ", e);

                return new ArrayList<>();
            }
        } else {
            return new ArrayList<>();
        }


    }

    /**
     * Imports all projects identified in the given list
     *
     * @param progress p
     * @param prjs     ps
     * @return the ids of the imported projects, null entries for projects which could not be imported
     */

    private List<String> importDetachedProjects(Progress<Float> progress, List<CWDetachedProject> prjs) {
        // Each project is imported on its own pool thread. Ids come back in the order of the input
        // list, with null where performImport gave up.
        final List<String> imported = new ArrayList<>();

        final RefInt pos = new RefInt();
        // An empty list returns before the store's trade-off is changed.
        if (prjs.size() < 1) {
            return imported;
        }

        try {
            // The store is switched to favour speed for the whole batch; the outer finally resets
            // it to null, even when a Panic escapes.
            mWorkspace.getProjects().setTradeOff(Workspace.TradeOff.MoreSpeed);
            long nanoTime = System.currentTimeMillis();

            final List<Future<String>> futures = new ArrayList<>();
            // The pool size is twice the processor count, e.g. 16 threads on 8 cores; thread names
            // are numbered in creation order.
            final ExecutorService threads = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() * 2, new ThreadFactory() {
                private int um = 0;

                @Override
                public Thread newThread(Runnable r) {
                    Thread th = new Thread(r);
                    th.setName("WorkspaceImport_" + um);
                    um++;
                    return th;
                }
            });
            try {
                for (CWDetachedProject c : prjs) {
                    futures.add(threads.submit(() -> {

                        long rtime = System.currentTimeMillis();
                        String id = performImport(c);
                        LoggerFactory.getLogger(CWWorkspace.class).info("needed {}ms to import {}", System.currentTimeMillis() - rtime, c);

                        // The counter is updated and progress published under the futures list's
                        // lock, so reports come out in order. With 4 projects the values are 0,
                        // 0.25, 0.5 and 0.75, since one is subtracted after each increment.
                        synchronized (futures) {
                            pos.inc();
                            if (progress != null) {
                                progress.publishProgress((float) (pos.get() - 1) / prjs.size());
                            }
                        }
                        return id;
                    }));

                }
            } finally {
                // shutdown only stops new submissions; tasks already queued still run, and the
                // loop below waits for each one.
                threads.shutdown();
            }
            for (Future<String> fs : futures) {
                try {
                    // Any exception from a task, or an interrupt while waiting, aborts the whole
                    // import with a Panic.
                    imported.add(fs.get());
                } catch (Exception e) {
                    throw new Panic(e);
                }
            }
            LoggerFactory.getLogger(getClass()).info("needed {}ms to import all projects", System.currentTimeMillis() - nanoTime);
        } finally {
            mWorkspace.getProjects().setTradeOff(null);
        }

        return imported;

    }

    /**
     * Replays a detached project's revision chain into a newly created project and returns the new
     * id, or null whenever the project cannot be imported.
     */
    private String performImport(CWDetachedProject prj) {
        List<String> revisions = prj.getRevisions(); //thats the chain
        if (revisions.size() == 0) {
            return null;
        }

        // Only the newest revisions are kept, by dropping entries from the front, since the last
        // entry is treated as the latest; e.g. 8 revisions with the limit of 5 drop the first 3.
        // This removes entries from the list returned by getRevisions.
        while (revisions.size() > mMaxRevisionsToMigrate) {
            String removed = revisions.remove(0);
            LoggerFactory.getLogger(CWWorkspace.class).info("skipping revision {}", removed);
        }

        // The last remaining entry is taken as the latest revision; its type and display name
        // define the new project. If it is unavailable or has no type, the project is skipped.
        final String lastRevId = revisions.get(revisions.size() - 1);

        Optional<CWDetachedProjectRevision> lastRev = prj.getRevision(lastRevId);
        if (!lastRev.isPresent()) {
            LoggerFactory.getLogger(CWWorkspace.class).warn("latest revision failed, ignoring entire project: {}", prj);
            return null;
        }

        PhotoworldProjectType kind1 = lastRev.get().getProjectModelKind();

        if (kind1 == null) {
            return null;
        }

        // The class comes from the kinds registered via addProjectModelKinds; an unregistered kind
        // skips the project.
        Class<? extends CWProject<?>> aClass = mModelTypes.get(kind1.getId());
        if (aClass == null) {
            LoggerFactory.getLogger(CWWorkspace.class).warn("cannot import {} because no class is configured. Please use addProjectModelKinds()", kind1.getId());
            return null;
        }

        //create the project named after the latest revision
        Result<? extends CWProject<?>, DSErr> prjRes = create(aClass, lastRev.get().getDisplayName(), DTProjectStatus.ProjectStatus.Normal); //empty

        // The finally block destroys the project handle on every return; the project's data stays
        // in the store unless it is removed below.
        try {
            if (prjRes.hasErr()) {
                LoggerFactory.getLogger(getClass()).warn("failed to allocate new empty project: {}", prjRes.getErr());
                return null;
            }

            int step = 0;
            int successCnt = 0;
            for (String revisionId : revisions) {
                Optional<CWDetachedProjectRevision> ores = prj.getRevision(revisionId);
                // A missing revision is skipped and is not counted as a failure.
                if (!ores.isPresent()) {
                    LoggerFactory.getLogger(getClass()).warn("revision not available {}", revisionId);
                    continue;
                }

                final CWDetachedProjectRevision revision = ores.get();

                // Each revision runs in its own project transaction. The transaction's timestamp
                // is set to the revision's last modification, then last-modified time, version and
                // articles are written before the revision inserts its content. The step's result
                // comes from insert alone.
                Project prj2 = prjRes.get().getProject();

                final int stepIndex = step;
                Result<None, DSErr> res = prj2.run(new ProjectProcessor<None>() {
                    @Override
                    public Result<None, DSErr> apply(DataSourceTransaction tx) {

                        tx.getAbstraction(DSTransactionTime.class).ifOk((a) -> {
                            return a.setTime(revision.getLastModified());
                        });
                        Scrapers.writeProjectLastMod(tx, revision.getLastModified());
                        Scrapers.writeProjectVersion(tx, revision.getVersion());
                        CWProjectIndex.writeProjectArticles(tx, new DTArticles(revision.getArticles()));
                        try {
                            revision.insert(tx);
                            return Result.none();
                        } catch (Exception e) {
                            // A throwing insert is logged and turned into an error, which ends the
                            // whole import below.
                            LoggerFactory.getLogger(getClass()).warn("revision insert failed " + revisionId + ": ", e);
                            return Result.err(DSErr.auto(e));
                        }
                    }

                    @Override
                    public JSONObject describe() {
                        // The description records the source folder when known, the revision's
                        // class, its version and the step as "index/count", e.g. "2/5".
                        JSONObject jo = new JSONObject();
                        jo.put("action", "archiveImport");
                        if (prj.getLocalFile().isPresent()) {
                            jo.put("source", prj.getLocalFile().get().getAbsolutePath());
                        }
                        jo.put("type", revision.getClass().getName());
                        jo.put("version", revision.getVersion());
                        jo.put("step", stepIndex + "/" + revisions.size());

                        return jo;
                    }
                }, true);

                // One failed revision aborts the import: the new project is removed from the store
                // and null is returned.
                if (res.hasErr()) {
                    LoggerFactory.getLogger(getClass()).warn("failed to import at step {} due to: {}", step + "/" + revisions.size(), res.getErr());

                    res = remove(prjRes.get().getId());
                    res.logErr();//ignore that

                    LoggerFactory.getLogger(getClass()).warn("deleting partially imported project: {}", prjRes.get().getId() );
                    res = remove(prjRes.get().getId()); //and delete the allocated failed one
                    res.logErr();

                    return null;
                }

                successCnt++;

                LoggerFactory.getLogger(getClass()).warn("project revision import success {}", revision);
                step++;
            }

            // If every revision was missing, the empty project is removed and null returned.
            if (successCnt == 0) {
                LoggerFactory.getLogger(getClass()).warn("failed to migrate any data {}", prj);
                LoggerFactory.getLogger(getClass()).warn("deleting unused new project {}", prjRes.get().getId());
                remove(prjRes.get().getId()).logErr();
                return null;
            }

            LoggerFactory.getLogger(getClass()).warn("project import complete {}", prj);

            // Only a source that is a local directory is moved, under the first free name in the
            // legacy folder; e.g. if "foo" and "foo_0" exist, it becomes "foo_1". A failed rename
            // is only logged, and the id is still returned.
            if (prj.getLocalFile().isPresent()) {
                if (prj.getLocalFile().get().isDirectory()) {

                    //now move the old project folder to the legacy storage, using the next free name
                    File workingDir = prj.getLocalFile().get();
                    File moveIndexRoot = new File(mLegacy, workingDir.getName());
                    for (int n = 0; moveIndexRoot.exists(); n++) {
                        moveIndexRoot = new File(mLegacy, workingDir.getName() + "_" + n);
                    }

                    if (!workingDir.renameTo(moveIndexRoot)) {
                        LoggerFactory.getLogger(getClass()).warn("failed to move project {} -> {}", workingDir, moveIndexRoot);
                    } else {
                        LoggerFactory.getLogger(getClass()).warn("moved migrated project: {} -> {}", workingDir, moveIndexRoot);
                    }


                }
            }


            return prjRes.get().getId();
        } finally {
            if (prjRes.isOk()) {
                prjRes.get().destroy();
            }
        }
    }

    /**
     * Each constant pairs a scanner for one legacy layout with the shared free-space check that
     * runs before importing.
     */
    public enum LegacyWorkspace {
        MPS_2016 {
            @Override
            Result<List<String>, DSErr> importWorkspace(Progress<Float> progress, final CWWorkspace workspace, List<File> src) {

                // The scanner turns the given roots into detached projects, which are then checked
                // for space and imported.
                List<CWDetachedProject> detProjects = new MPS_2016().scanPaths(src);

                return checkFreeSpaceAndImport(progress, workspace, src, detProjects);

            }

            @Override
            boolean doesWorkspaceNeedImport(List<File> src) {
                return new MPS_2016().isWorkspaceImportNeeded(src);
            }
        };

        abstract boolean doesWorkspaceNeedImport(List<File> src);

        abstract Result<List<String>, DSErr> importWorkspace(Progress<Float> progress, CWWorkspace workspace, List<File> src);

        /**
         * Required space is the sum of known size estimates plus a 100 MiB reserve, compared with
         * the free space on the first root's partition. E.g. estimates of 300 MiB need 400 MiB, so
         * 350 MiB free gives NoSpaceLeft with "needed: 400.0, free: 350.0". Projects without an
         * estimate add nothing.
         */
        private static Result<List<String>, DSErr> checkFreeSpaceAndImport(Progress<Float> progress, final CWWorkspace workspace, List<File> src, List<CWDetachedProject> detProjects) {
            long bytes = 0L;
            for (CWDetachedProject prj : detProjects) {
                Optional<Long> longOptional = prj.estimateBytes();
                if (longOptional.isPresent()) {
                    bytes += longOptional.get();
                }
            }


            bytes += 100 * 1024 * 1024; //reserve on top of the estimation

            long freeSpace = src.get(0).getFreeSpace();
            if (bytes > freeSpace) {
                final DSErr dsErr = new DSErr(DSErr.DSErrType.NoSpaceLeft, "needed: " + toMegabyte(bytes) + ", free: " + toMegabyte(freeSpace));
                return Result.err(dsErr);
            }

            return Result.ok(workspace.importDetachedProjects(progress, detProjects));
        }

        /**
         * Converts with float division by 1024 twice; e.g. 104857600 bytes gives 100.0.
         */
        private static float toMegabyte(long bytes) {
            if (bytes == 0) {
                return 0f;
            }

            float v = (float) bytes;
            return v / 1024f / 1024f;
        }
    }

    /**
     * Operations a legacy format provides: checking whether an import is needed, and turning
     * archives or folders into detached projects.
     */
    public interface CWWorkspaceMigration {
        boolean isWorkspaceImportNeeded(List<File> fs);

        List<CWDetachedProject> scanArchive(File file);

        List<CWDetachedProject> scanPaths(List<File> prjPaths);
    }

    /**
     * A project from a legacy source, consisting of a chain of revisions.
     */
    public interface CWDetachedProject {
        /**
         * @return the estimated size in bytes, or empty if unknown
         */
        Optional<Long> estimateBytes();

        /**
         * Revision ids in chain order; performImport treats the last one as the latest and may
         * remove entries from this list.
         */
        List<String> getRevisions();

        /**
         * When present and a directory, performImport moves it to the legacy folder after a
         * successful import.
         */
        Optional<File> getLocalFile();

        /**
         * Returns the revision with the given id, or empty if it is not available.
         */
        Optional<CWDetachedProjectRevision> getRevision(String revisionId);
    }

    /**
     * A single revision of a {@link CWDetachedProject}.
     */
    public interface CWDetachedProjectRevision {
        /**
         * Used both as the transaction time and as the stored last-modified value for this
         * revision's step.
         */
        long getLastModified();

        /**
         * Writes the revision's content into the open transaction; any exception aborts the import
         * of the whole project.
         */
        void insert(DataSourceTransaction tx) throws Exception, MigrationException;

        /**
         * Stored through CWProjectIndex.writeProjectArticles before insert runs.
         */
        DTArticles.CWArticles getArticles();

        /**
         * Read from the latest revision only, to pick the class; null skips the project.
         */
        PhotoworldProjectType getProjectModelKind();

        /**
         * Only the latest revision's name is used, as the new project's name.
         */
        String getDisplayName();

        /**
         * Written as the project version before each insert.
         */
        long getVersion();
    }

    /**
     * Signals that the migration of a revision failed.
     */
    public final static class MigrationException extends Exception {
        /**
         * Declared by CWDetachedProjectRevision.insert; performImport handles it like any other
         * exception.
         */
        public MigrationException() {
        }

        public MigrationException(Throwable cause) {
            super(cause);
        }

        public MigrationException(String message) {
            super(message);
        }

        public MigrationException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * A non-static inner class, so each instance holds a reference to its enclosing workspace;
     * load wraps one in a ResourceNotFound error for unregistered kinds.
     */
    public class UnsupportedProjectTypeException extends Exception {
        public UnsupportedProjectTypeException() {
        }

        public UnsupportedProjectTypeException(String message) {
            super(message);
        }

        public UnsupportedProjectTypeException(String message, Throwable cause) {
            super(message, cause);
        }

        public UnsupportedProjectTypeException(Throwable cause) {
            super(cause);
        }

        public UnsupportedProjectTypeException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
            super(message, cause, enableSuppression, writableStackTrace);
        }
    }

    /**
     * The project types known to the CWWorkspace
     */
    public enum PhotoworldProjectType {
        /**
         * The ids are the kind strings that addProjectModelKinds checks registered classes against
         * and that fromId maps back.
         */
        PHOTODESK_XTCI("PHOTO_DESK_XTCI"),
        PHOTODESK_OMS("PHOTO_DESK_OMS"),
        CALENDAR("cwcalendar"),
        POSTCARD("cwpostcard"),
        PHOTOBOOK("cwbook"),
        PUREBOOK("cwpurebook"),
        MOBILECASE("cwmobilecase"),
        POSTER("cwposter"),
        PRINTCREATIVE("cwprintcreative"),
        PHOTOSCREEN("cwphotoscreen"),
        GREETING_CARD("cwcard"),
        ADVENT_CALENDAR("cwadventcalendar"),
        WALLDECO("cwwalldeco"),
        CASES("cwcases"),
        EVENTBOX("cweventbox");

        private final String id;

        PhotoworldProjectType(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        /**
         * Exact, case-sensitive lookup; returns null for an unknown or null kind.
         */
        public static PhotoworldProjectType fromId(String kind) {
            for (PhotoworldProjectType e : values()) {
                if (e.getId().equals(kind)) {
                    return e;
                }
            }
            return null;
        }
    }

    /**
     * Exposes the source being migrated and accepts migration steps, each given with a byte count
     * and a function run against a transaction.
     */
    interface CWWorkspaceMigrationContext {
        File getSource();

        Result<None, DSErr> add(long bytes, ExceptionalFunction<DataSourceTransaction, Result<None, DSErr>, IOException>
                migrationStep);
    }

    /**
     * Thrown by startCustomProject and stopCustomProject with the project id as message; because
     * it extends IOException, their throws clauses cover it.
     */
    public static class InvalidProjectId extends IOException {
        public InvalidProjectId(String id) {
            super(id);
        }
    }
}
