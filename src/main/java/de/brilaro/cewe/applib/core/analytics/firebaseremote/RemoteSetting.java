/*
 * Declares each remotely configurable setting with its remote key, fallback value, allowed values
 * and a description. getPossibleValues expands an allowed list made only of ANY into every
 * RemoteValue. fromId maps a key back to its setting by linear search and throws
 * UnknownEnumValueException when no key matches.
 */
package de.brilaro.cewe.applib.core.analytics.firebaseremote;

import java.util.Arrays;
import java.util.List;

public enum RemoteSetting {

    RATING_PLACEMENT("ask_for_rating_placement", RemoteValue.PLACEMENT_INPAGE, new RemoteValue[]{RemoteValue.PLACEMENT_INPAGE, RemoteValue.PLACEMENT_BOTTOMBAR}, "Where to put the placement of 'Please rate our app'"),
    RATING_GRAPHIC("order_success_graphic", RemoteValue.FALSE, new RemoteValue[]{RemoteValue.TRUE, RemoteValue.FALSE}, "Whether the Order-success-screen displays a graphic at the top or not"),
    PHOTOBOOK_MINI_AVAILABLE("photobook_mini_available", RemoteValue.FALSE, new RemoteValue[]{RemoteValue.TRUE, RemoteValue.FALSE}, "Whether photobook mini is available to be selected in the configurator or not."),
    DEFAULT_PHOTOBOOK("default_photobook", RemoteValue.PHOTOBOOK_A4_LAND, new RemoteValue[]{RemoteValue.ANY}, "The photobook that will be selected by default when entering the photobook configurator from the starting page."),
    PHOTOBOOK_OVERVIEW_MOVE_PAGES_ENABLED("pb_overview_move_enabled", RemoteValue.FALSE, new RemoteValue[]{RemoteValue.FALSE, RemoteValue.TRUE}, "Whether or not the user can move pages on the photobook overview"),
    ;

    private final String mId;
    private final RemoteValue mDefaultValue;
    private final RemoteValue[] mPossibleValues;
    private final String mDescription;

    RemoteSetting(String id, RemoteValue defaultValue, RemoteValue[] allValues, String description) {
        mId = id;
        mDefaultValue = defaultValue;
        mPossibleValues = allValues;
        mDescription = description;
    }

    public String getId() {
        return mId;
    }

    public RemoteValue getDefaultValue() {
        return mDefaultValue;
    }

    public List<RemoteValue> getPossibleValues() {
        // Arrays.asList returns a fixed-size view backed by the enum's array, so callers must not
        // add or remove entries.
        List<RemoteValue> list = Arrays.asList(mPossibleValues);

        // A single ANY entry expands to all RemoteValue constants, ANY included: DEFAULT_PHOTOBOOK
        // gives eight values, while RATING_PLACEMENT stays [PLACEMENT_INPAGE,
        // PLACEMENT_BOTTOMBAR]. ANY mixed with other entries is returned exactly as listed.
        if (list.size() == 1 && RemoteValue.ANY.equals(list.get(0))) {
            list = Arrays.asList(RemoteValue.values());
        }

        return list;
    }

    /**
     * Matching is exact and case-sensitive. A null id matches nothing and ends in the exception.
     */
    public static RemoteSetting fromId(String id) throws UnknownEnumValueException {
        for (RemoteSetting setting : RemoteSetting.values()) {
            if (setting.getId().equals(id)) {
                return setting;
            }
        }
        throw new UnknownEnumValueException(RemoteSetting.class, id);
    }

    public String getDescription() {
        return mDescription;
    }
}
