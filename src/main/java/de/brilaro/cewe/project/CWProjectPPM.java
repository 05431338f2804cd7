/*
 * The model is stored as one XML file at the root of the project's data. parseModel loads and
 * unmarshals it into getProjectModelType(), and saveModel marshals the whole document back.
 * exportProjectDocument works on a copy of the model: it hands each resource id to transferVDO and
 * saves the copy into the target, inside one transaction of the target's data.
 */
package de.brilaro.cewe.project;

import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.ProjectResourceAccess;
import de.brilaro.projectmanager.Project;
import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLMarshaller;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.util.Collection;
import java.util.List;

import org.w3c.dom.Document;

import std.Function;
import std.None;
import std.Optional;
import std.Result;
import std.datasource.DS;
import std.concurrent.Progress;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

/**
 * A project whose model is a wdyppm document, stored as "project.ppm".
 */
public abstract class CWProjectPPM<E extends ProjectDocument> extends CWProject<E> {

	public static final Path PROJECT_PPM = Path.create("project.ppm");

	@Override
	protected Optional<E> parseModel(DataSourceTransaction transaction) {
		Result<Boolean, DSErr> exists = DS.exists(transaction, PROJECT_PPM);
		// A failed existence check is treated like a missing file, so the project ends up with no
		// model.
		if (!exists.isOk() || !exists.get()) {
			return Optional.none();
		}
		// Any XML or unmarshalling failure becomes a DSErr, which is logged below and turns into
		// none.
		Result<E, DSErr> res = DS.read(transaction, PROJECT_PPM, in -> {
			try {
				Document doc = XMLHelper.load(in);
				return Result.ok(new XMLUnmarshaller().unmarshal(doc.getDocumentElement(), getProjectModelType()));
			} catch (Exception e) {
				return Result.err(DSErr.auto(e));
			}
		});
		res.logErr();
		return res.isOk() ? Optional.some(res.get()) : Optional.none();
	}

	@Override
	public Result<None, DSErr> saveModel(Optional<E> model, DataSourceTransaction transaction) {
		// With no model, any project.ppm already on disk is left as it is.
		if (!model.isPresent()) {
			return Result.none();
		}
		try {
			return DS.writeUTF8(transaction, PROJECT_PPM, XMLHelper.transform(new XMLMarshaller().marshal(model.get())));
		} catch (Exception e) {
			return Result.err(DSErr.auto(e));
		}
	}

	/**
	 * Writes a copy of the document into the target, its resources handed over by
	 * {@link #transferVDO}; the document of this project stays as it is.
	 */
	@Override
	public Result<None, DSErr> exportProjectDocument(Project target, Progress<Float> progress, Collection<String> resIDs) {
		// With no model, the target is left untouched and no progress is published.
		if (!getModel().isPresent()) {
			return Result.none();
		}
		// A copy, because the setId calls below must not change the ids in this project's model.
		E doc = ProjectDocument.createCopy(getModel().get());
		DataSourcePool srcDSPool = getDSPool();
		DataSourcePool trgtDSPool = DataSourcePool.create(target.getData());
		DataSourcePool vfsDSPool = getCWResources().getVFSPool();
		Function<Id, Id> mapper = createDefaultIdMapper();
		List<ProjectResourceAccess.ResourceHolder> holders = doc.getResources();
		// The transfers and the save share one transaction of the target's data.
		Result<None, DSErr> res = target.getData().execute(DataSource.IsolationLevel.Best, transaction -> {
			for (int i = 0; i < holders.size(); i++) {
				ProjectResourceAccess.ResourceHolder holder = holders.get(i);
				holder.setId(transferVDO(holder.getId(), srcDSPool, trgtDSPool, vfsDSPool, transaction, resIDs, mapper));
				// The fraction is (i + 1) / (n + 1): for 3 holders it is 0.25, 0.5 and 0.75. The
				// last share is for the save, and 1.0 is published after it.
				progress.publishProgress((float) (i + 1) / (holders.size() + 1));
			}
			return saveModel(Optional.some(doc), transaction);
		});
		progress.publishProgress(1.0f);
		return res;
	}
}
