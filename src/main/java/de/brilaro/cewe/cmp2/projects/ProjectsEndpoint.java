package de.brilaro.cewe.cmp2.projects;

import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.APIEndpoint;
import de.brilaro.cewe.cmp2.CMPResponseFactory;
import de.brilaro.cewe.cmp2.NoneReponseFactory;
import de.brilaro.cewe.cmp2.projects.files.ProjectFilesEndpoint;
import de.brilaro.cewe.cmp2.projects.previews.ProjectPreviewsEndpoint;
import de.brilaro.cewe.cmp2.photos.CMPPhoto;
import de.brilaro.cewe.cmp2.photos.upload.CMPPartialUpload;
import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;
import de.brilaro.httpclient.HTTPBody;
import de.brilaro.httpclient.Method;

import java.util.List;

import std.Err;
import std.None;
import std.Result;

/**
 * The account's cloud projects: list, read, create, delete, and their lock. Changing a project
 * needs its lock; the lock id the service hands out goes with every change as "lockId" header.
 */
public class ProjectsEndpoint extends APIEndpoint {

	public ProjectsEndpoint(API api, APIEndpoint parent, String... paths) {
		super(api, parent, paths);
	}

	public ProjectFilesEndpoint files(String projectId) {
		return new ProjectFilesEndpoint(api, this, projectId, "files");
	}

	public ProjectPreviewsEndpoint previews(String projectId) {
		return new ProjectPreviewsEndpoint(api, this, projectId, "previews");
	}

	/**
	 * All projects of the account.
	 */
	public Result<List<CMPProject>, Err> get() {
		return call(Method.GET, new Object[0], null, null, CMPProject.listFactory());
	}

	public Result<CMPProject, Err> get(String projectId) {
		return call(Method.GET, new Object[]{projectId}, null, null, CMPProject.factory());
	}

	/**
	 * Creates the project; the caller holds its lock (the answer carries the lock id).
	 */
	public Result<CMPProject, Err> post(CMPNewProject project) {
		return call(Method.POST, new Object[0], null, HTTPBody.createFromJSON(project.toJson().toString()), CMPProject.factory());
	}

	public Result<None, Err> delete(String projectId, String lockId) {
		return call(Method.DELETE, new Object[]{projectId}, lockId, null, NoneReponseFactory.factory());
	}

	/**
	 * Takes the project's lock; the answer carries the lock id. A lock held by another client is
	 * refused (LOCKED) unless force takes it over.
	 */
	public Result<CMPProject, Err> lock(String projectId, boolean force) {
		return call(force ? Method.PUT : Method.POST, new Object[]{projectId, "lock"}, null, null, CMPProject.factory());
	}

	public Result<None, Err> unlock(String projectId, String lockId) {
		return call(Method.DELETE, new Object[]{projectId, "lock"}, lockId, null, NoneReponseFactory.factory());
	}

	/**
	 * Changes the project's fields named in changes (title, clientMetaInfo, uploadPercent ...).
	 */
	public Result<CMPProject, Err> put(String projectId, String lockId, JSONObject changes) {
		return call(Method.PUT, new Object[]{projectId}, lockId, HTTPBody.createFromJSON(changes.toString()), CMPProject.factory());
	}

	/**
	 * The photos connected with the project.
	 */
	public Result<List<CMPPhoto>, Err> getMedia(String projectId) {
		return call(Method.GET, new Object[]{projectId, "media"}, null, null, CMPPhoto.listFactory());
	}

	/**
	 * Connects photos of the account with the project.
	 */
	public Result<None, Err> connectMedia(String projectId, String lockId, List<String> photoIds) {
		JSONArray ids = new JSONArray();
		for (String id : photoIds) {
			ids.put(id);
		}
		return call(Method.PUT, new Object[]{projectId, "media"}, lockId, HTTPBody.createFromJSON(new JSONObject().put("ids", ids).toString()), NoneReponseFactory.factory());
	}

	/**
	 * Uploads a photo into the account and connects it with the project.
	 */
	public <T> Result<CMPPartialUpload, Err> uploadMedia(String projectId, String lockId, String name, HTTPBody.MultipartStreamProducer<T> producer, long size, String orderId) {
		HTTPBody.HTTPMultipartBuilder body = HTTPBody.createFormMultiPart();
		body.addFileStreamProducer("file", producer, size, name, "application/octet-stream");
		body.addText("name", name);
		if (orderId != null) {
			body.addText("orderId", orderId);
		}
		return call(Method.POST, new Object[]{projectId, "media"}, lockId, body.finish(), CMPPartialUpload.factory());
	}
}
