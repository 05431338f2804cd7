package de.brilaro.cewe.applib.core.project;

/**
 * Enum with all supported project types.
 */
public enum PhotoworldProjectType {
    /* PhotoDesk */
    PHOTODESK_XTCI("PHOTO_DESK_XTCI"),
    PHOTODESK_OMS("PHOTO_DESK_OMS"),

    /**
     * These strings are what fromId compares against, so changing one stops that id from
     * resolving.
     */
    CALENDAR("cwcalendar"),
    POSTCARD("cwpostcard"),
    PHOTOBOOK("cwbook"),
    PUREBOOK("cwpurebook"),
    POSTER("cwposter"),

    PRINTCREATIVE("cwprintcreative"),
    PHOTOSCREEN("cwphotoscreen"),
    GREETING_CARD("cwcard"),
    ADVENT_CALENDAR("cwadventcalendar"),
    WALLDECO("cwwalldeco"),
    CASES("cwcases"),
    EVENTBOX("cweventbox");

    private final String id;

    /**
     * Constructor
     *
     * @param id the id of the project type
     */
    PhotoworldProjectType(String id) {
        this.id = id;
    }

    /**
     * Returns the id of the project type
     */
    public String getId() {
        return id;
    }

    /**
     * @return the PhotoworldProjectType for the given id
     * @throws IllegalStateException if the id is not known
     */
    public static PhotoworldProjectType fromId(String id) {
        // Ids are matched exactly and case-sensitively against every constant. A null id matches
        // none and falls through to the exception.
        for (PhotoworldProjectType tile : PhotoworldProjectType.values()) {
            if (tile.getId().equals(id)) {
                return tile;
            }
        }
        // An unknown id fails loudly rather than yielding null, so callers never receive a null
        // type.
        throw new IllegalStateException("Unsupported ProjectModelKind-ID: " + id);
    }
}
