package de.brilaro.ds.onlineassets;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;

/**
 * The supportedFeatures filter sent with design element requests, so the portal leaves out
 * templates with features this app can't show.
 */
public class StyleV2SupportedFeatures
{
    /**
     * {"features":[...]} with the supported template features, or null without a product type.
     */
    public static String getStyleV2FeatureFilter(String productType)
    {
        if (productType == null || productType.isEmpty())
        {
            return null;
        }
        JSONArray features = new JSONArray();
        for (String f : FeaturesOnlineAssets.supportedTemplateFeatures)
        {
            features.put(f);
        }
        JSONObject filter = new JSONObject();
        filter.put("features", features);
        return filter.toString();
    }
}
