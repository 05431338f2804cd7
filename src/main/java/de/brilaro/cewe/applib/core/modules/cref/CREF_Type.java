/*
 * Enum of CREF kinds whose text form is the lowercase constant name.
 */
package de.brilaro.cewe.applib.core.modules.cref;

public enum CREF_Type {
    UTM, STUB, ADJUST, TELEKOM_PREINST, DEEPLINK;


    public static CREF_Type fromString(String type) {
        if (type == null)
            return null;

        for (CREF_Type t : CREF_Type.values()) {
            // The match is exact against the lowercase name: "utm" gives UTM, while "UTM" or an
            // unknown string gives null.
            if (t.name().toLowerCase().equals(type))
                return t;
        }

        return null;
    }

    @Override
    public String toString() {
        return name().toLowerCase();
    }
}
