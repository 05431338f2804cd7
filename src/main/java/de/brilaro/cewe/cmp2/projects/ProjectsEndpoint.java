package de.brilaro.cewe.cmp2.projects;

import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.APIEndpoint;
import de.brilaro.cewe.cmp2.CMPResponseFactory;
import de.brilaro.cewe.cmp2.NoneReponseFactory;
import de.brilaro.cewe.cmp2.projects.files.ProjectFilesEndpoint;
import de.brilaro.cewe.cmp2.projects.previews.ProjectPreviewsEndpoint;
import de.brilaro.httpclient.HTTPBody;
import de.brilaro.httpclient.HTTPRequestBuilder;
import de.brilaro.httpclient.Method;
import de.brilaro.httpclient.URLBuilder;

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

	private <T> Result<T, Err> call(Method method, Object[] path, String lockId, HTTPBody body, CMPResponseFactory<T> factory) {
		Result<URLBuilder, Err> url = api.getServiceURL();
		if (url.hasErr()) {
			return Result.err(url.getErr());
		}
		URLBuilder urlBuilder = url.get();
		urlBuilder.addPath(getFullPath());
		urlBuilder.addPath(path);

		Result<HTTPRequestBuilder, Err> request = api.getAuthenticatedServiceRequest();
		if (request.hasErr()) {
			return Result.err(request.getErr());
		}
		HTTPRequestBuilder builder = request.get();
		builder.setMethod(method);
		builder.setURL(urlBuilder);
		if (lockId != null) {
			builder.putHeader(api.HEADER_LOCKID, lockId);
		}
		if (body != null) {
			builder.setBody(body);
		}
		return api.getResponseObject(builder.prepare(), factory);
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
}
