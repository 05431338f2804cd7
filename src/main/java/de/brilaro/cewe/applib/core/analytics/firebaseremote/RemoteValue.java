package de.brilaro.cewe.applib.core.analytics.firebaseremote;

/**
 * All possible values for the remote settings <br>
 * Entries must have unique ids (and can consequently not have the same Strings)
 */
public enum RemoteValue {

    TRUE("true"),
    FALSE("false"),

    PLACEMENT_INPAGE("inpage"),
    PLACEMENT_BOTTOMBAR("bottombar"),

    PHOTOBOOK_A4_PORT("a4_portrait"),
    PHOTOBOOK_A4_LAND("a4_landscape"),
    PHOTOBOOK_QUAD("mini"),

    // Not a real value, used to specify that all values defined within this enum are possible
    ANY("any"),
    ;

    private final String mId;

    RemoteValue(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }

    /**
     * The first constant with a matching id wins, so ids must stay unique. ANY has an id too, so a
     * remote "any" parses like any other value.
     */
    public static RemoteValue fromId(String id) throws UnknownEnumValueException {
        for (RemoteValue value : RemoteValue.values()) {
            if (value.getId().equals(id)) {
                return value;
            }
        }
        throw new UnknownEnumValueException(RemoteValue.class, id);
    }

}
