/*
 * Rewrites the video and preview ids of each PropertiesVideo in a project document so they point
 * into the data source the transaction runs on, using the relink rule of
 * Migrate_RewriteVirtualFileSystemToDataSource. The document is read from project.ppm when the
 * transaction holds that file, and is otherwise a copy of the source's loaded model. It is saved
 * through the source project only when at least one id changed.
 */
package de.brilaro.cewe.ppm.migration.common;

import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWProjectPPM;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.PropertiesVideo;
import de.brilaro.core.json.JSONObject;
import de.brilaro.projectmanager.ProjectProcessor;
import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import std.None;
import std.Optional;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

/**
 * Relinks the video and preview uris of the video properties of a project (a copy or an imported
 * one) that still name the source project, like {@link Migrate_RewriteVirtualFileSystemToDataSource}
 * does for the resources of the areas. Runs after it, on the document the project holds.
 */
public class Migrate_RewriteUrisInVideoProperties implements ProjectProcessor<None> {

	private final CWProject<?> mSource;

	public Migrate_RewriteUrisInVideoProperties(CWProject<?> source) {
		mSource = source;
	}

	@Override
	@SuppressWarnings("unchecked")
	public Result<None, DSErr> apply(DataSourceTransaction transaction) {
		// Projects with no loaded model, or whose model is not a ProjectDocument, are skipped
		// without an error.
		if (!mSource.getModel().isPresent() || !(mSource.getModel().get() instanceof ProjectDocument)) {
			return Result.none();
		}
		CWProject<ProjectDocument> source = (CWProject<ProjectDocument>) mSource;
		return DS.get(transaction, Path.getRoot()).ifOk(root -> {
			// Ids already in this data source are returned unchanged by relink.
			String target = root.getDataSourceId();
			// Reading from the transaction takes in any project.ppm already written there; the
			// file is unmarshalled as the source's model type.
			Result<ProjectDocument, DSErr> read = DS.exists(transaction, CWProjectPPM.PROJECT_PPM).ifOk(exists -> !exists
					? Result.ok(ProjectDocument.createCopy(source.getModel().get()))
					: DS.read(transaction, CWProjectPPM.PROJECT_PPM, in -> {
						try {
							return Result.ok(new XMLUnmarshaller().unmarshal(XMLHelper.load(in).getDocumentElement(), source.getProjectModelType()));
						} catch (Exception e) {
							return Result.err(DSErr.auto(e));
						}
					}));
			// A failed read or parse ends the step with that error, and nothing is saved.
			if (read.hasErr()) {
				return Result.castErr(read);
			}
			ProjectDocument doc = read.get();
			boolean changed = false;
			for (PropertiesVideo v : doc.getProperties(PropertiesVideo.class)) {
				Id video = v.getVideoURI();
				Id videoTo = Migrate_RewriteVirtualFileSystemToDataSource.relink(source, video, transaction, target);
				Id preview = v.getPreviewURI();
				Id previewTo = Migrate_RewriteVirtualFileSystemToDataSource.relink(source, preview, transaction, target);
				// This is a reference comparison: relink returns the same instance when it leaves
				// an id alone, so != detects a rewrite. Both ids are set back even if only one of
				// them changed.
				if (videoTo != video || previewTo != preview) {
					v.setVideoURI(videoTo);
					v.setPreviewURI(previewTo);
					changed = true;
				}
			}
			return changed ? source.saveModel(Optional.some(doc), transaction) : Result.none();
		});
	}

	@Override
	public JSONObject describe() {
		JSONObject jo = new JSONObject();
		jo.put("action", "rewriteUrisInVideoProperties");
		jo.put("source", mSource.getId());
		return jo;
	}
}
