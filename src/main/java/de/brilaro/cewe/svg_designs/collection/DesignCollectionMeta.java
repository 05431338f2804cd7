package de.brilaro.cewe.svg_designs.collection;

import std.datasource.abstractions.dao.Path;

/**
 * Which design a collection was built from: its design element id (the folder name), the design
 * id its files are named after and the folder.
 */
public class DesignCollectionMeta {
	private final String designElementId;
	private final String designId;
	private final Path designPath;

	public DesignCollectionMeta(String designElementId, String designId, Path designPath) {
		this.designElementId = designElementId;
		this.designId = designId;
		this.designPath = designPath;
	}

	public String getDesignElementId() {
		return designElementId;
	}

	public String getDesignId() {
		return designId;
	}

	public Path getDesignPath() {
		return designPath;
	}
}
