package de.brilaro.ds.onlineassets;

import de.brilaro.core.json.JSONObject;

/**
 * An article (product) a design element is offered for: its id and product type.
 */
public class DesignElementArticle
{
    private final String mId;
    private final String mProductType;

    public DesignElementArticle(JSONObject jobject)
    {
        mId = jobject.optString("articleId", jobject.optString("id"));
        mProductType = jobject.optString("productType");
    }

    public String getId()
    {
        return mId;
    }

    public String getProductType()
    {
        return mProductType;
    }
}
