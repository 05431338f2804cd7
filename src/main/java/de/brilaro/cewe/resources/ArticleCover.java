package de.brilaro.cewe.resources;

/**
 * The covers of books and calendars.
 */
public enum ArticleCover {
	Hard("hard"),
	Soft("soft"),
	Booklet("booklet");

	private final String mId;

	ArticleCover(String id) {
		mId = id;
	}

	/**
	 * The id of the cover in the resource database.
	 */
	public String getId() {
		return mId;
	}

	/**
	 * The cover of the id or name (ignoring case), null for an unknown one.
	 */
	public static ArticleCover fromString(String s) {
		for (ArticleCover c : values()) {
			if (c.mId.equalsIgnoreCase(s) || c.name().equalsIgnoreCase(s)) {
				return c;
			}
		}
		return null;
	}
}
