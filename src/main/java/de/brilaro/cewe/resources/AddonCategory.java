package de.brilaro.cewe.resources;

/**
 * The categories of add-ons, each with the id and name the resource database knows it by.
 */
public enum AddonCategory {
	DesignContent(1, "design_content"),
	PortoPostcard(2, "porto_postcard"),
	VideoStorage1Year(3, "video_storage_1"),
	VideoStorage3Years(4, "video_storage_3"),
	VideoStorage5Years(5, "video_storage_5"),
	VideoStorage10Years(6, "video_storage_10"),
	VideoStorage30Years(7, "video_storage_30"),
	Refinement(8, "refinement"),
	WallHolder(9, "wall_holder"),
	AdditionalPage(10, "additional_page"),
	AdditionalPages2(11, "additional_pages_2"),
	AdditionalPages4(12, "additional_pages_4");

	private final int mId;
	private final String mStringId;

	AddonCategory(int id, String stringId) {
		mId = id;
		mStringId = stringId;
	}

	public int getId() {
		return mId;
	}

	public String getStringId() {
		return mStringId;
	}

	/**
	 * The category of the id, null for an unknown id.
	 */
	public static AddonCategory fromId(int id) {
		for (AddonCategory c : values()) {
			if (c.mId == id) {
				return c;
			}
		}
		return null;
	}

	/**
	 * The categories of refinement add-ons.
	 */
	public static AddonCategory[] getRefinements() {
		return new AddonCategory[]{Refinement};
	}

	public static boolean isWallHolder(AddonCategory c) {
		return c == WallHolder;
	}

	/**
	 * The add-on that adds pages in the article's page step (1, 2 or 4 pages).
	 *
	 * @throws IllegalArgumentException for another page step
	 */
	public static AddonCategory getAddonPagesForPageStep(int pageStep) {
		switch (pageStep) {
			case 1:
				return AdditionalPage;
			case 2:
				return AdditionalPages2;
			case 4:
				return AdditionalPages4;
			default:
				throw new IllegalArgumentException("no page add-on for a page step of " + pageStep);
		}
	}
}
