package de.brilaro.cewe.wdyppm.v1;

import std.datasource.abstractions.dao.Id;

/**
 * An image that belongs to the product's artwork (e.g. a phone's picture), not placed by the user:
 * no photo area ({@link AreaImage}), so the editor neither selects nor edits it.
 */
public interface AreaImageArtwork extends AreaBase, ProjectResourceAccess.ResourceHolder {

	Id getImage();

	void setImage(Id id);
}
