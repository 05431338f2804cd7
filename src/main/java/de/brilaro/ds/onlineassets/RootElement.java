package de.brilaro.ds.onlineassets;

import de.brilaro.core.json.JSONObject;

/**
 * The entry standing for a category (or the whole source) above its design elements.
 */
public class RootElement extends DesignElement
{
    public RootElement(JSONObject jobject)
    {
        super(jobject);
    }
}
