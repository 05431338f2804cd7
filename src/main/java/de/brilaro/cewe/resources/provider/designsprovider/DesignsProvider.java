package de.brilaro.cewe.resources.provider.designsprovider;

import std.concurrent.Task;
import std.datasource.abstractions.dao.Path;

/**
 * The SVG designs (calendar, advent calendar, event box ...): each is a folder of files in the
 * resources, named by its design element id.
 */
public interface DesignsProvider {

	/**
	 * Where the design's files are in the resources (fetched first when not yet there).
	 */
	Task<DesignDefinition> getDesign(String designElementId);

	/**
	 * A design present in the resources: its folder and the design id its files are named after.
	 */
	class DesignDefinition {
		private final Path designPath;
		private final String designId;

		public DesignDefinition(Path designPath, String designId) {
			this.designPath = designPath;
			this.designId = designId;
		}

		public Path getDesignPath() {
			return designPath;
		}

		public String getDesignId() {
			return designId;
		}
	}
}
