package de.brilaro.cewe.svg_designs;

import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.provider.designsprovider.DesignsProvider;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.svg_designs.elements.DesignDocument;

/**
 * The design of a greeting card: its SVGs in file order are the card's pages, indexed by the
 * logical page number of a group modulo 4.
 */
public class CardDesign extends Design {

	public CardDesign(CWResources resources, DesignsProvider.DesignDefinition definition) throws LoadException {
		super(resources.getResources(), definition.getDesignPath(), definition.getDesignId());
	}

	@Override
	protected DesignDocument getDesignDocument(GroupId group) {
		return mDesignDocs[group.getLogicalPageNumber() % 4];
	}
}
