package de.brilaro.ds.onlineassets;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Features the portal tags design elements with, by the names it uses.
 */
public enum FeaturesOnlineAssets
{
    MULTICOLOR("MULTICOLOR"),
    /** the element comes with a text filled in */
    INITIAL_TEXT("INITIAL_TEXT"),
    CUSTOMIZABLE_BIRTHDAY_NUMBER("CUSTOMIZABLE_BIRTHDAY_NUMBER"),
    /** an element still in test, shown only to testers */
    TEST_STATUS("TEST_STATUS");

    /**
     * The features a template may declare and still be offered: all but the test status, which
     * is no feature of the template itself.
     */
    public static final Set<String> supportedTemplateFeatures;

    static
    {
        Set<String> s = new HashSet<>();
        s.add(MULTICOLOR.getValue());
        s.add(INITIAL_TEXT.getValue());
        s.add(CUSTOMIZABLE_BIRTHDAY_NUMBER.getValue());
        supportedTemplateFeatures = Collections.unmodifiableSet(s);
    }

    private final String mValue;

    FeaturesOnlineAssets(String value)
    {
        mValue = value;
    }

    public String getValue()
    {
        return mValue;
    }

    /**
     * The feature with this name, or null for one the app does not know.
     */
    public static FeaturesOnlineAssets fromString(String value)
    {
        for (FeaturesOnlineAssets f : values())
        {
            if (f.mValue.equals(value)) return f;
        }
        return null;
    }
}
