package de.brilaro.cewe.project;

import de.brilaro.cewe.cart.XTCIConverter;
import de.brilaro.cewe.cart.XTCIPostprocessor;
import de.brilaro.cewe.cart.XTCIProducer;
import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.EncErr;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.Scale;
import com.brilaro.wdg.UtilBitmap;

import de.brilaro.cewe.resources.CWResources;
import de.brilaro.core.json.JSONObject;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.ProjectResourceAccess;
import de.brilaro.history.History;
import de.brilaro.projectmanager.Migration;
import de.brilaro.projectmanager.Project;
import de.brilaro.projectmanager.Scrapers;
import de.brilaro.wdg.android.AndroidGraphics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import std.Function;
import std.None;
import std.Optional;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.concurrent.Progress;
import std.datasource.DS;
import std.datasource.DTO;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.ds.DSTransactionUpdateMessage;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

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

	/**
	 * The folder of the images made of a project (e.g. its teaser), copied with its previews.
	 */
	public static final String EXTRA_IMAGE_FOLDER_ID = "previews";
	public static final String EXTRA_IMAGE_TEASER_ID = "teaser.png";

	/**
	 * Where an export puts the resources it copies into the project.
	 */
	static final String RESOURCES = "resources";

	/**
	 * The versions kept to undo, per project id.
	 */
	private static final int MAX_HISTORY_VERSIONS = 20;
	private static final Map<String, History<?>> sHistories = new HashMap<>();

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
	 * Saves in the background; the task ends with the save's result.
	 */
	public Task<None> asyncSave(SafeKind kind) {
		return Task.create(Exec.inBackground(), () -> save(kind));
	}

	/**
	 * The project's name as the user gave it, empty if it has none.
	 */
	public String getDisplayName() {
		Result<String, DSErr> name = getData().execute(DataSource.IsolationLevel.Default, Scrapers::readProjectName);
		return name.isOk() && name.get() != null ? name.get() : "";
	}

	/**
	 * Writes the model, the last modification time and then the action, all in one transaction,
	 * recorded as a save of this device (a state the workspace offers to restore).
	 */
	public Result<None, DSErr> save(SafeKind kind, AdditionalSafeAction<None> action) {
		final Optional<E> model = mModel;
		JSONObject desc = new JSONObject();
		desc.put("deviceId", mWorkspace.getDeviceId());
		JSONObject message = new JSONObject();
		message.put("type", kind == SafeKind.Crash ? "CWPPSaveCrash" : "CWPPSaveNormal");
		message.put("desc", desc);
		return getData().execute(DataSource.IsolationLevel.Best, tx -> {
			tx.getAbstraction(DSTransactionUpdateMessage.class).ifOk(m -> m.setMessage(message.toString()));
			return saveModel(model, tx)
					.ifOk(n -> Scrapers.writeProjectLastMod(tx, System.currentTimeMillis()))
					.ifOk(n -> action != null ? action.apply(tx) : Result.none());
		});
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

	/**
	 * Puts the data source ids of the model's resources into res, each once; the mapper (may be
	 * null) is applied to each id first and a null result is skipped.
	 *
	 * @return true if a model is present
	 */
	public boolean gatherDataSourceIds(Collection<String> res, Function<Id, Id> mappedSourceIds) {
		if (!mModel.isPresent()) {
			return false;
		}
		if (mModel.get() instanceof ProjectResourceAccess) {
			for (ProjectResourceAccess.ResourceHolder holder : ((ProjectResourceAccess) mModel.get()).getResources()) {
				Id id = holder.getId();
				if (id != null && mappedSourceIds != null) {
					id = mappedSourceIds.apply(id);
				}
				if (id != null && !res.contains(id.getDataSourceId())) {
					res.add(id.getDataSourceId());
				}
			}
		}
		return true;
	}

	/**
	 * The mapper of an export: the id a resource is read from is the id it is named by.
	 */
	protected Function<Id, Id> createDefaultIdMapper() {
		return id -> id;
	}

	/**
	 * Hands a resource of this project over to the target of an export (a copy of this project's
	 * data, written by the transaction): a resource in this project's data is named by the same
	 * path in the target's; a resource of one of the data sources in resIDs is copied into the
	 * target under "resources/(data source id)/..."; any other keeps its id.
	 */
	protected Id transferVDO(Id srcId, DataSourcePool srcDSPool, DataSourcePool trgtDSPool, DataSourcePool vfsDSPool, DataSourceTransaction transaction,
							 Collection<String> resIDs, Function<Id, Id> mapper) {
		if (srcId == null) {
			return null;
		}
		Id from = mapper != null ? mapper.apply(srcId) : srcId;
		if (from == null) {
			return srcId;
		}
		Result<DTO, DSErr> root = DS.get(transaction, Path.getRoot());
		if (root.hasErr()) {
			return srcId;
		}
		String target = root.get().getDataSourceId();
		if (from.getDataSourceId().equals(getData().getId())) {
			return from.relativeTo(target, Id.createEmpty(target));
		}
		if (resIDs == null || !resIDs.contains(from.getDataSourceId())) {
			return srcId;
		}
		DataSourcePool pool = srcDSPool.canResolve(from.getDataSourceId()) ? srcDSPool : vfsDSPool;
		Path to = Path.merge(Path.create(RESOURCES, from.getDataSourceId()), from.toPath());
		Result<None, DSErr> res = DS.mkdirs(transaction, to.getParent().get()).ifOk(n -> DS.read(pool, from, in ->
				DS.write(transaction, to, out -> {
					byte[] buf = new byte[64 * 1024];
					int len;
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
					}
					return Result.none();
				})));
		if (res.hasErr()) {
			res.logErr();
			return srcId;
		}
		return Id.create(target, to);
	}

	/**
	 * Writes the image as PNG into the extra image folder, under the given id.
	 */
	public Result<None, DSErr> saveExtraImage(DataSourceTransaction transaction, IBitmap image, String imageId) {
		Path path = Path.create(EXTRA_IMAGE_FOLDER_ID, imageId);
		return DS.mkdirs(transaction, Path.create(EXTRA_IMAGE_FOLDER_ID)).ifOk(n -> DS.write(transaction, path, out -> {
			Result<None, EncErr> res = UtilBitmap.encodeBitmap(image, out, IGraphics.IImageFormat.PNG, 100);
			return res.isOk() ? Result.none() : Result.err(DSErr.auto(res.getErr().asException()));
		}));
	}

	public Result<IBitmap, DecErr> loadExtraImage(String imageId) {
		return UtilBitmap.decodeBitmap(AndroidGraphics.getInstance(), getData(), Id.create(getData().getId(), EXTRA_IMAGE_FOLDER_ID, imageId), Scale.none());
	}

	/**
	 * The undo history of the project's model; it outlives this instance, so every instance of
	 * the project shares it.
	 */
	@SuppressWarnings("unchecked")
	public History<E> getHistoryProvider(CWProject<E> project) {
		synchronized (sHistories) {
			History<E> history = (History<E>) sHistories.get(project.getId());
			if (history == null) {
				history = new History<>(CWProject::copyModel, MAX_HISTORY_VERSIONS);
				sHistories.put(project.getId(), history);
			}
			return history;
		}
	}

	/**
	 * An independent copy of a model: a document's or a properties object's own copy, else by serialization.
	 */
	@SuppressWarnings("unchecked")
	private static <M> M copyModel(M model) {
		if (model instanceof ProjectDocument) {
			return (M) ProjectDocument.createCopy((ProjectDocument) model);
		}
		if (de.brilaro.property.Properties.isProperties(model)) {
			return de.brilaro.property.Properties.createCopy(model);
		}
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
				oos.writeObject(model);
			}
			try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()))) {
				return (M) ois.readObject();
			}
		} catch (IOException | ClassNotFoundException e) {
			throw new IllegalStateException("cannot copy " + model.getClass().getName(), e);
		}
	}

	/**
	 * How the project becomes XTCI order positions; never null.
	 */
	public XTCIConverter createXTCIConverter() {
		return new XTCIConverter();
	}

	/**
	 * What produces the project's order files, or null when it is ordered by its positions alone.
	 */
	public XTCIProducer createXTCIProducer() {
		return null;
	}

	/**
	 * A step after the order was produced, or null when there is none.
	 */
	public XTCIPostprocessor createXTCIPostprocessor() {
		return null;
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
