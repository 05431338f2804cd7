package de.brilaro.projectmanager;

import com.brilaro.wiz.connector.datasource.WIZDataSource;

import java.io.IOException;

import org.slf4j.LoggerFactory;

import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSource;

/**
 * One project of a workspace: its id, its data and a scratch data source for temporary files.
 */
public final class Project {

	private final String mId;
	private final DataSource mData;
	private final DataSource mTmp;

	private Project(String id, DataSource data, DataSource tmp) {
		mId = id;
		mData = data;
		mTmp = tmp;
	}

	public static Project create(String id, DataSource data, DataSource tmp) {
		return new Project(id, data, tmp);
	}

	public String getId() {
		return mId;
	}

	public DataSource getData() {
		return mData;
	}

	public DataSource getTmp() {
		return mTmp;
	}

	/**
	 * Runs the processor on the project's data in one transaction of the best isolation.
	 */
	public <T> Result<T, DSErr> run(ProjectProcessor<T> processor) {
		return mData.execute(DataSource.IsolationLevel.Best, processor::apply);
	}

	/**
	 * Same as {@link #run(ProjectProcessor)}; with logged the processor's description is logged
	 * with its outcome.
	 */
	public <T> Result<T, DSErr> run(ProjectProcessor<T> processor, boolean logged) {
		Result<T, DSErr> res = run(processor);
		if (logged) {
			LoggerFactory.getLogger(Project.class).info("{} on {}: {}", processor.describe(), mId, res.isOk() ? "ok" : res.getErr());
		}
		return res;
	}

	/**
	 * Releases the project's data; the instance is not usable afterwards.
	 */
	public void destroy() {
		if (mData instanceof WIZDataSource) {
			try {
				((WIZDataSource) mData).close();
			} catch (IOException e) {
				LoggerFactory.getLogger(Project.class).warn("closing project {} failed", mId, e);
			}
		}
	}

	@Override
	public String toString() {
		return "Project{" + mId + "}";
	}
}
