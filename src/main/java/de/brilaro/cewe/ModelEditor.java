package de.brilaro.cewe;

import de.brilaro.cewe.wdyppm.v1.ProjectDocument;

/**
 * An editor of a product's project document; the document it works on can be swapped (after an
 * undo or a reload).
 */
public interface ModelEditor<T extends ProjectDocument> {

	void setModel(T model);
}
