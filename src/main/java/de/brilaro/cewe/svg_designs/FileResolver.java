package de.brilaro.cewe.svg_designs;

import std.datasource.DataSource;
import std.datasource.abstractions.dao.Path;

/**
 * Tells in which data source the files of a design (its SVGs, style sheets and images) lie.
 */
public interface FileResolver {

	DataSource getDataSourceBehindPath(Path path);

	/**
	 * All files of the design in one data source, the resources.
	 */
	class DefaultFileResolver implements FileResolver {
		private final DataSource mDataSource;

		public DefaultFileResolver(DataSource dataSource) {
			mDataSource = dataSource;
		}

		@Override
		public DataSource getDataSourceBehindPath(Path path) {
			return mDataSource;
		}
	}
}
