package de.brilaro.cewe.project;

import de.brilaro.cewe.resources.CWResources;
import de.brilaro.projectmanager.Migration;
import de.brilaro.projectmanager.Project;
import de.brilaro.projectmanager.Scrapers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import std.None;
import std.Optional;
import std.Result;
import std.concurrent.Progress;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.DataSourceTransaction;

/**
 * A project of a {@link CWWorkspace}: the raw project (its data and tmp sources), the resource pool
 * it resolves ids with, and its parsed model of type E. Instances are made and bound by the
 * workspace (onPreCreate, onCreate, onPostCreate) and released with destroy.
 */
public abstract class CWProject<E> {

	/**
	 * Why a save happens; all kinds write the same data.
	 */
	public enum SafeKind {
		Auto, User, Maintenance, Snapshot, Crash
	}

	/**
	 * Runs in the transaction of a save, after the model was written.
	 */
	public interface AdditionalSafeAction<T> {
		Result<T, DSErr> apply(DataSourceTransaction transaction);
	}

	private CWWorkspace mWorkspace;
	private Project mProject;
	private DataSourcePool mPool;
	private boolean mMigrated;
	private Optional<E> mModel = Optional.none();

	/**
	 * Called once the instance is made, before it is bound to a project.
	 */
	protected void onPreCreate(CWWorkspace workspace) {
		mWorkspace = workspace;
	}

	/**
	 * Binds the instance to the project; migrated tells whether the project's migrations have run.
	 */
	protected void onCreate(Project project, DataSourcePool pool, boolean migrated) {
		mProject = project;
		mPool = pool;
		mMigrated = migrated;
	}

	/**
	 * Parses the model of a migrated project; an unmigrated one is not parsed.
	 */
	protected void onPostCreate() {
		if (!mMigrated) {
			return;
		}
		Result<Optional<E>, DSErr> res = getData().execute(DataSource.IsolationLevel.Best, tx -> Result.ok(parseModel(tx)));
		res.logErr();
		mModel = res.isOk() ? res.get() : Optional.none();
	}

	public abstract String getProjectModelKind();

	public abstract Class<E> getProjectModelType();

	public abstract List<Integer> getArticleIds();

	protected abstract Optional<E> parseModel(DataSourceTransaction transaction);

	/**
	 * Writes the model into the project; nothing is written for none.
	 */
	public abstract Result<None, DSErr> saveModel(Optional<E> model, DataSourceTransaction transaction);

	/**
	 * The migrations of the model kind, in any order.
	 */
	protected abstract List<Migration> getProjectMigrations();

	/**
	 * A copy the workspace may sort.
	 */
	public List<Migration> getMigrations() {
		return new ArrayList<>(getProjectMigrations());
	}

	/**
	 * The version of the newest migration; a loaded project must be at this version.
	 */
	public long getModelVersion() {
		long version = 0L;
		for (Migration m : getProjectMigrations()) {
			version = Math.max(version, m.getVersion());
		}
		return version;
	}

	/**
	 * Projects stored below this version are refused instead of migrated.
	 */
	public long getMinimumProjectVersion() {
		return 0L;
	}

	public <A> Optional<A> getAbstraction(Class<A> abstraction) {
		return Optional.none();
	}

	public Optional<E> getModel() {
		return mModel;
	}

	public void setModel(E model) {
		mModel = Optional.some(model);
	}

	public Result<None, DSErr> save(SafeKind kind) {
		return save(kind, null);
	}

	/**
	 * Writes the model, the last modification time and then the action, all in one transaction.
	 */
	public Result<None, DSErr> save(SafeKind kind, AdditionalSafeAction<None> action) {
		final Optional<E> model = mModel;
		return getData().execute(DataSource.IsolationLevel.Best, tx -> saveModel(model, tx)
				.ifOk(n -> Scrapers.writeProjectLastMod(tx, System.currentTimeMillis()))
				.ifOk(n -> action != null ? action.apply(tx) : Result.none()));
	}

	/**
	 * Writes this project's model into the target (an exported copy of this project).
	 */
	public Result<None, DSErr> exportProjectDocument(Project target, Progress<Float> progress, Collection<String> forceRefreshPreviews) {
		final Optional<E> model = mModel;
		Result<None, DSErr> res = target.getData().execute(DataSource.IsolationLevel.Best, tx -> saveModel(model, tx));
		progress.publishProgress(1.0f);
		return res;
	}

	public CWResources getCWResources() {
		return mWorkspace.getCWResources();
	}

	public CWWorkspace getWorkspace() {
		return mWorkspace;
	}

	public Project getProject() {
		return mProject;
	}

	public String getId() {
		return mProject.getId();
	}

	public DataSource getData() {
		return mProject.getData();
	}

	public DataSourcePool getDSPool() {
		return mPool;
	}

	public void destroy() {
		mProject.destroy();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "{" + (mProject == null ? null : mProject.getId()) + "}";
	}
}
