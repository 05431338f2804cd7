package de.brilaro.jkvc;

/**
 * A named value of an entry; names are case independent (kept in lower case).
 */
public class Field {
    private final String mName;
    private final Object mValue;

    public Field(String name, Object value) {
        mName = name.toLowerCase();
        mValue = value;
    }

    public String getName() {
        return mName;
    }

    public Object getGenericValue() {
        return mValue;
    }
}
