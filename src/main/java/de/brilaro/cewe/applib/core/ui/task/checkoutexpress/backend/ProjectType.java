package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend;

/**
 * The kinds of projects the workspace and the cart know, by the model kind a project stores.
 * DAMAGED stands for projects whose health check failed; no model kind carries its id.
 */
public enum ProjectType {
	PHOTODESK_XTCI("PHOTO_DESK_XTCI"),
	PHOTODESK_OMS("PHOTO_DESK_OMS"),
	CALENDAR("cwcalendar"),
	ADVENT_CALENDAR("cwadventcalendar"),
	POSTCARD("cwpostcard"),
	CARD("cwcard"),
	PHOTOBOOK("cwbook"),
	PUREBOOK("cwpurebook"),
	POSTER("cwposter"),
	PRINT_CREATIVE("cwprintcreative"),
	PHOTOSCREEN("cwphotoscreen"),
	WALLDECO("cwwalldeco"),
	CASES("cwcases"),
	EVENTBOX("cweventbox"),
	DAMAGED("damaged");

	private final String id;

	ProjectType(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	/** The type of the given model kind, null for an unknown one. */
	public static ProjectType fromId(String id) {
		for (ProjectType type : values()) {
			if (type.id.equals(id)) {
				return type;
			}
		}
		return null;
	}
}
