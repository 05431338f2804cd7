/*
 * Turns one design element JSON record into fixed field values in the constructor and exposes them
 * through getters; nothing is recomputed later. Scalar values use opt lookups, so missing keys
 * give the JSON library's defaults instead of errors. Lists come from the "articles" and
 * "designFamilies" arrays and from the "tags" object, which supplies category, feature, color,
 * style preview count and supported orientation values. The SVG_FORMAT tag entries are folded into
 * an orientation bit mask. Getters return the internal list objects themselves, so callers share
 * them with this instance.
 */
package de.brilaro.ds.onlineassets;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONException;
import de.brilaro.core.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;

public class DesignElement
{

    boolean                   mVisible;
    List<DesignElementArticle> mArticles;
    String                    mElementType;
    int                       mDesignElementId;
    String                    mProductionId;
    int                       mScore;
    int                       mCustomScore;
    /**
     * Stays null when "designFamilies" is missing or is not an array.
     */
    List<String>              mDesignFamilies;
    long                      mLastChanged;
    String                    mName;
    /**
     * The only list created at declaration; it is filled from the COLOR tag.
     */
    List<String>              mColors = new ArrayList<String>();
    List<String>              mFeatures;
    List<String>              mStylePreviewCounts;
    List<String>              mSupportedOrientations;
    /**
     * Null unless the CATEGORY tag holds at least one entry.
     */
    String                    mCategory;
    int                       mOrientations = 0;
    String                    mStatus;

    public DesignElement(JSONObject jobject)
    {
        mElementType = jobject.optString("elementType");
        mName = jobject.optString("name");
        mVisible = jobject.optBoolean("visible");
        mArticles = new ArrayList<DesignElementArticle>();

        try
        {
            // getJSONArray throws when "articles" is missing or not an array; the empty catch then
            // leaves mArticles empty, and if an entry fails partway through, the articles added
            // before it are kept.
            JSONArray articles = jobject.getJSONArray("articles");
            for (int i = 0; i < articles.length(); i++)
            {
                mArticles.add(new DesignElementArticle((JSONObject) articles.get(i)));
            }
        }
        catch (JSONException e)
        {
        }
        mDesignElementId = jobject.optInt("designElementId");
        mProductionId = jobject.optString("productionId");
        mScore = jobject.optInt("score");
        mCustomScore = jobject.optInt("customScore");
        jobject.optLong("publishedAt", 0);
        // The null default makes a missing status come back as null, not as an empty string.
        mStatus = jobject.optString("status", null);

        try
        {
            JSONArray designFamilies = jobject.getJSONArray("designFamilies");
            // The list is created only after the array is found, so the getter can return null.
            mDesignFamilies = new ArrayList<String>();
            for (int i = 0; i < designFamilies.length(); i++)
            {
                mDesignFamilies.add((String)designFamilies.get(i));
            }
        }
        catch (JSONException e)
        {
        }
        mLastChanged = jobject.optLong("lastChanged");

        // These lists are created before the tags are read, so their getters return empty lists,
        // never null, when "tags" is absent.
        mFeatures = new ArrayList<String>();
        mStylePreviewCounts = new ArrayList<String>();
        mSupportedOrientations = new ArrayList<String>();
        mOrientations = 0;

        try
        {
            final JSONObject tags = jobject.optJSONObject("tags");
            if (tags != null)
            {
                final JSONArray category = tags.optJSONArray("CATEGORY");
                if (category != null && category.length() > 0)
                {
                    // Only the first CATEGORY entry is kept.
                    mCategory = category.getString(0);
                }
                final JSONArray features = tags.optJSONArray("FEATURE");
                if (null != features)
                {
                    for (int i = 0; i < features.length(); i++)
                    {
                    	// A JSONException from getString here or in the loops below skips the
                    	// remaining tag parsing; the outer catch logs it, and values read so far
                    	// are kept.
                    	mFeatures.add(features.getString(i));
                    }
                }
                final JSONArray colors = tags.optJSONArray("COLOR");
                if (null != colors)
                {
                    for (int i = 0; i < colors.length(); i++)
                    {
                        mColors.add(colors.getString(i));
                    }
                }
                final JSONArray stylePreviewCounts = tags.optJSONArray("STYLE_PREVIEW_COUNT");
                if (null != stylePreviewCounts)
                {
                    for (int i = 0; i < stylePreviewCounts.length(); i++)
                    {
                    	mStylePreviewCounts.add(stylePreviewCounts.getString(i));
                    }
                }

                final JSONArray supportedOrientations = tags.optJSONArray("SUPPORTED_ORIENTATION");
                if (null != supportedOrientations)
                {
                    for (int i = 0; i < supportedOrientations.length(); i++)
                    {
                    	mSupportedOrientations.add(supportedOrientations.getString(i));
                    }
                }

                // orientation bit flags: landscape = 1, portrait = 2, square = 4
                final JSONArray orientations = tags.optJSONArray("SVG_FORMAT");
                if (null != orientations)
                {
                    for (int i = 0; i < orientations.length(); i++)
                    {
                        // The per-entry catch means one unreadable entry is skipped without
                        // stopping the rest; for example, ["portrait", "bad", "square"] yields 2 |
                        // 4 = 6.
                        try
                        {
                            final String orientation = orientations.getString(i);

                            // Matching ignores case, unknown strings leave the mask unchanged, and
                            // repeated values set the same bit again.
                            if ("portrait".equalsIgnoreCase(orientation))
                            {
                                mOrientations |= 2;
                            }
                            else if ("landscape".equalsIgnoreCase(orientation))
                            {
                                mOrientations |= 1;
                            }
                            else if ("square".equalsIgnoreCase(orientation))
                            {
                                mOrientations |= 4;
                            }
                        }
                        catch (final JSONException eEntry)
                        {
                            // do nothing
                        }
                    }
                }
            }
        }
        catch (JSONException e)
        {
    		// The error is logged and the object is still built with whatever fields were parsed
    		// before the failure.
    		LoggerFactory.getLogger(getClass()).error("Error parsing JSON",e);
        }

    }

    /**
     * Returns the bit mask 1 for landscape, 2 for portrait and 4 for square, or 0 when no
     * recognised SVG_FORMAT entry was found.
     */
    public int getOrientations()
    {
    	return mOrientations;
    }

    public List<String> getFeatures()
    {
        return mFeatures;
    }

    public List<String> getStylePreviewCounts()
    {
        return mStylePreviewCounts;
    }

    public List<String> getSupportedOrientations()
    {
        return mSupportedOrientations;
    }

    public String getCategory()
    {
        return mCategory;
    }

    public String getElementType()
    {
        return mElementType;
    }

    public boolean isVisible()
    {
        return mVisible;
    }

    public List<DesignElementArticle> getArticles()
    {
        return mArticles;
    }



    public int getDesignElementId()
    {
        return mDesignElementId;
    }

    public String getProductionId()
    {
        return mProductionId;
    }

    public int getScore()
    {
        return mScore;
    }

    public int getCustomScore()
    {
        return mCustomScore;
    }

    public List<String> getDesignFamilies()
    {
        return mDesignFamilies;
    }

    public long getLastChanged()
    {
        return mLastChanged;
    }

    public String getName()
    {
        return mName;
    }

    public List<String> getColors()
    {
        return mColors;
    }

	public String getStatus()
	{
		return mStatus;
	}


}
