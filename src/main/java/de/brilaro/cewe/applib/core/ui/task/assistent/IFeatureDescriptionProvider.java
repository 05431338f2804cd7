package de.brilaro.cewe.applib.core.ui.task.assistent;

import de.brilaro.ds.onlineassets.FeaturesOnlineAssets;

/**
 * Gives the text a tile shows for a feature of its item (e.g. a multicolour design), or null to
 * show none.
 */
public interface IFeatureDescriptionProvider {
	String getFeatureDescription(FeaturesOnlineAssets feature);
}
