package de.brilaro.projectmanager;

import java.io.File;
import java.io.IOException;

import std.Result;
import std.datasource.DSErr;

/**
 * Opens workspaces.
 */
public final class Workspaces {

	private Workspaces() {
	}

	/**
	 * The workspace in the directory (its folders are created if missing).
	 */
	public static Result<Workspace, DSErr> fromDirectory(File dir) {
		if (dir == null) {
			return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "no workspace directory"));
		}
		try {
			return Result.ok(new ImplWizWorkspace(dir));
		} catch (IOException e) {
			return Result.err(DSErr.auto(e));
		}
	}
}
