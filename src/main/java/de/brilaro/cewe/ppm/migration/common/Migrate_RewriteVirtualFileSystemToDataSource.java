package de.brilaro.cewe.ppm.migration.common;

import com.brilaro.wiz.connector.datasource.WIZDataSource;

import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.ProjectResourceAccess;
import de.brilaro.core.json.JSONObject;
import de.brilaro.projectmanager.ProjectProcessor;

import java.io.IOException;

import std.None;
import std.Optional;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSourceTransaction;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

/**
 * Relinks the resources of a project (a copy or an imported one) that still name the source
 * project: ids of the source's data source and file system ids inside the source's folder are
 * rewritten to the same paths in the data source the processor runs on.
 */
public class Migrate_RewriteVirtualFileSystemToDataSource implements ProjectProcessor<None> {

	/**
	 * The workspace names the data of a project "data" and its id.
	 */
	private static final String PROJECT_DATA = "data";

	private final CWProject<?> mSource;

	public Migrate_RewriteVirtualFileSystemToDataSource(CWProject<?> source) {
		mSource = source;
	}

	@Override
	public Result<None, DSErr> apply(DataSourceTransaction transaction) {
		Optional<?> model = mSource.getModel();
		if (!model.isPresent() || !(model.get() instanceof ProjectDocument)) {
			return Result.none();
		}
		return DS.get(transaction, Path.getRoot()).ifOk(root -> {
			String target = root.getDataSourceId();
			ProjectDocument doc = ProjectDocument.createCopy((ProjectDocument) model.get());
			boolean changed = false;
			for (ProjectResourceAccess.ResourceHolder holder : doc.getResources()) {
				Id id = holder.getId();
				Id to = relink(mSource, id, transaction, target);
				if (to != id) {
					holder.setId(to);
					changed = true;
				}
			}
			return changed ? save(transaction, doc) : Result.none();
		});
	}

	/**
	 * The id in the target data source, or id itself if it does not name the source project. The
	 * data of a project an imported archive was exported from counts as the source's when the
	 * target holds the path.
	 */
	static Id relink(CWProject<?> source, Id id, DataSourceTransaction transaction, String target) {
		if (id == null || id.getDataSourceId().equals(target)) {
			return id;
		}
		if (id.getDataSourceId().equals(source.getData().getId())) {
			return id.relativeTo(target, Id.createEmpty(target));
		}
		if (id.getDataSourceId().startsWith(PROJECT_DATA) && DS.exists(transaction, id.toPath()).getOrDefault(false)) {
			return id.relativeTo(target, Id.createEmpty(target));
		}
		if (id.getDataSourceId().equals(VFS.ID_LOCAL_FS) && source.getData() instanceof WIZDataSource) {
			try {
				Id base = Id.create(VFS.ID_LOCAL_FS, Path.fromFile(((WIZDataSource) source.getData()).getWiz().getBranch("master")));
				Id rel = id.relativeTo(target, base);
				return rel.toPath().equals(id.toPath()) ? id : rel;
			} catch (IOException e) {
				return id;
			}
		}
		return id;
	}

	@SuppressWarnings("unchecked")
	private Result<None, DSErr> save(DataSourceTransaction transaction, ProjectDocument doc) {
		return ((CWProject<ProjectDocument>) mSource).saveModel(Optional.some(doc), transaction);
	}

	@Override
	public JSONObject describe() {
		JSONObject jo = new JSONObject();
		jo.put("action", "rewriteVirtualFileSystemToDataSource");
		jo.put("source", mSource.getId());
		return jo;
	}
}
