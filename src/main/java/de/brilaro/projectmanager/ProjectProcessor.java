package de.brilaro.projectmanager;

import de.brilaro.core.json.JSONObject;

import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSourceTransaction;

/**
 * A step run on a project's data inside one transaction (see {@link Project#run}).
 */
public interface ProjectProcessor<T> {

	Result<T, DSErr> apply(DataSourceTransaction transaction);

	/**
	 * What the step does, for logs.
	 */
	JSONObject describe();
}
