/*
 * Immutable font description of weight, width and slant, compared by value so styles can be
 * matched and hashed. The nested enums give each weight a numeric value from 100 to 900 and each
 * slant its ordinal, and convert numbers or text back to constants.
 */
package com.brilaro.wdg;

public class FontStyle {
    private final Weight mWeight;
    private final Slant mSlant;
    private final Width mWidth;

    public FontStyle(final Weight weight, final Width width, final Slant slant) {
        mWeight = weight;
        mWidth = width;
        mSlant = slant;
    }

    public Weight getWeight() {
        return mWeight;
    }

    public Slant getSlant() {
        return mSlant;
    }

    /**
     * Anything other than ITALIC_SLANT, including null, counts as not italic.
     */
    public boolean isItalic() {
        return mSlant == Slant.ITALIC_SLANT;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Exact class check, so a subclass instance never equals a FontStyle.
        if (o == null || FontStyle.class != o.getClass()) return false;

        FontStyle fontStyle = (FontStyle) o;

        // Enum constants are singletons, so reference comparison is value comparison; a null field
        // matches only null.
        if (mSlant != fontStyle.mSlant) return false;
        if (mWeight != fontStyle.mWeight) return false;
        return mWidth == fontStyle.mWidth;

    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, tolerating nulls, so equal styles
        // hash alike.
        int result = mWeight != null ? mWeight.hashCode() : 0;
        result = 31 * result + (mWidth != null ? mWidth.hashCode() : 0);
        result = 31 * result + (mSlant != null ? mSlant.hashCode() : 0);
        return result;
    }

    public enum Width {
        ULTRACONDENSED_WIDTH, //     Ultra-condensed width
        EXTRACONDENSED_WIDTH, //     Extra-condensed width
        CONDENSED_WIDTH,      //     Condensed width
        SEMICONDENSED_WIDTH,  //     Semi-condensed width
        NORMAL_WIDTH,         //     Normal width
        SEMIEXPANDED_WIDTH,   //     Semi-expanded width
        EXPANDED_WIDTH,       //     Expanded width
        EXTRAEXPANDED_WIDTH,  //     Extra-expanded width
        ULTRAEXPANDED_WIDTH   //     Ultra-expanded width

    }

    public enum Slant {
        UPRIGHT_SLANT,    // Upright slant
        ITALIC_SLANT      // Italic slant
        ;
        /**
         * Cached copy of values(), which otherwise allocates a new array on each call.
         */
        private final static Slant[] TMP = Slant.values();
        private final int mValue;

        Slant() {
            // The value is the declaration position, upright 0 and italic 1, so reordering the
            // constants changes it.
            mValue = ordinal();
        }

        public int getValue() {
            return mValue;
        }

        /**
         * Returns null for any value other than 0 or 1.
         */
        public static Slant getByValue(int value) {
            for (Slant slant : TMP) {
                if (slant.mValue == value) {
                    return slant;
                }
            }

            return null;
        }
    }

    public enum Weight {
        THIN_WEIGHT(100),        //    Thin weight (100)
        EXTRALIGHT_WEIGHT(200),  //    Extra light weight (200)
        LIGHT_WEIGHT(300),       //    Light weight (300)
        NORMAL_WEIGHT(400),      //    Normal weight (400)
        MEDIUM_WEIGHT(500),      //    Medium weight (500)
        SEMIBOLD_WEIGHT(600),    //    Semi bold weight (600)
        BOLD_WEIGHT(700),        //    Bold weight (700)
        EXTRABOLD_WEIGHT(800),   //    Extra bold weight (800)
        BLACK_WEIGHT(900);       //    Black weight (900)

        private final static Weight[] TMP = Weight.values();
        private final int mWeight;

        Weight(int weight) {
            mWeight = weight;
        }

        public int getValue() {
            return mWeight;
        }

        /**
         * Returns the constant nearest to match; on a tie the lighter one stays, because only a
         * strictly smaller distance replaces it. Example: 450 is 50 from both 400 and 500 and
         * gives NORMAL_WEIGHT; 1200 gives BLACK_WEIGHT.
         */
        public static Weight getByValue(int match) {
            Weight w = null;
            for (Weight t : TMP) {
                if (w == null) {
                    w = t;
                } else if (Math.abs(w.mWeight - match) > Math.abs(t.mWeight - match)) {
                    w = t;
                }
            }
            return w;
        }

        /**
         * Checks normal, bold and bolder ignoring case, then lower-case lighter, then parses a
         * number and snaps it to the nearest weight; null or non-numeric text yields
         * defaultWeight. Example: "650" is 50 from 600 and 700 and gives SEMIBOLD_WEIGHT.
         */
        public static Weight getByValue(String weightStr,
                                        Weight defaultWeight) {


            if (weightStr == null) {
                return defaultWeight;
            }
            if (weightStr.equalsIgnoreCase("normal")) {
                return NORMAL_WEIGHT;
            }
            if (weightStr.equalsIgnoreCase("bold")) {
                return BOLD_WEIGHT;
            }
            if (weightStr.equalsIgnoreCase("bolder")) {
                return EXTRABOLD_WEIGHT;
            }
            if (weightStr.equals("lighter")) {
                return EXTRALIGHT_WEIGHT;
            }
            Weight tmp;
            try {
                int weight = Integer.parseInt(weightStr);
                tmp = getByValue(weight);

            } catch (NumberFormatException e) {
                return defaultWeight;
            }

            if (tmp == null) {
                return defaultWeight;
            }

            return tmp;
        }

    }
}
