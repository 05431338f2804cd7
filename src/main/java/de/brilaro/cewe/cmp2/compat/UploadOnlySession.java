package de.brilaro.cewe.cmp2.compat;

import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.projects.CMPProject;

import java.util.List;

import std.Result;
import std.datasource.DSErr;

/**
 * The session of an account whose registration is not yet confirmed: it may upload a project it
 * creates, but neither look into the account's other projects and photos nor download. The
 * project it uploads stays closed for downloads until unlockForDownloads.
 */
public class UploadOnlySession extends CompatSession {

	private CMPProject mProject;

	public UploadOnlySession(API api) {
		super(api);
	}

	/**
	 * The project this session created, the only one it may see.
	 */
	public void setProject(CMPProject project) {
		mProject = project;
	}

	@Override
	public Result<CMPProject, DSErr> getProject(String projectId) {
		if (mProject == null || !mProject.getId().equals(projectId)) {
			return Result.err(new DSErr(DSErr.DSErrType.PermissionDenied, "an upload-only session sees only its own project"));
		}
		return super.getProject(projectId);
	}

	@Override
	public Result<List<CMPProject>, DSErr> getProjects() {
		return Result.err(new DSErr(DSErr.DSErrType.PermissionDenied, "an upload-only session cannot list projects"));
	}

	/**
	 * Opens the uploaded project for downloads (upload complete).
	 */
	public Result<CMPProject, DSErr> unlockForDownloads(CMPProject project) {
		return updateUploadPercent(project, 1f, null, true);
	}
}
