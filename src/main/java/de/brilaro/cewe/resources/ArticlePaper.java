package de.brilaro.cewe.resources;

/**
 * The papers articles are printed on, each with the id the resource database knows it by.
 */
public enum ArticlePaper {
	BookPrintGlossy("book_print_glossy"),
	BookPrintMatt("book_print_matt"),
	BookPrintPremiumMatt("book_print_premium_matt"),
	BookPhotopaperGlossy("book_photopaper_glossy"),
	BookPhotopaperMatt("book_photopaper_matt"),
	PhotobookPhotopaper("photobook_photopaper"),
	PhotobookPhotopaperGlossy("photobook_photopaper_glossy"),
	PhotobookPhotopaperPremiumMatte("photobook_photopaper_premium_matte"),
	PhotobookLayFlat("photobook_lay_flat"),
	PhotobookDigitalMatte("photobook_digital_matte"),
	PhotobookDigitalHighGloss("photobook_digital_high_gloss"),
	PhotobookDigitalPremiumHighGloss("photobook_digital_premium_high_gloss"),
	CalendarPhotopaperGlossy("calendar_photopaper_glossy"),
	PhotoPaperPremiumMatt("photo_paper_premium_matt"),
	PPremiumGlossy("p_premium_glossy"),
	PPremiumMatt("p_premium_matt"),
	PPremiumPerlmut("p_premium_perlmut"),
	PSilkRaster("p_silk_raster"),
	PFineArtMatt("p_fine_art_matt"),
	PDigitalMatt("p_digital_matt");

	private final String mWdyId;

	ArticlePaper(String wdyId) {
		mWdyId = wdyId;
	}

	/**
	 * The id of the paper in the resource database, e.g. "book_print_glossy".
	 */
	public String getWdyId() {
		return mWdyId;
	}

	/**
	 * The paper of the id, null for an unknown id.
	 */
	public static ArticlePaper fromWdyId(String wdyId) {
		for (ArticlePaper p : values()) {
			if (p.mWdyId.equals(wdyId)) {
				return p;
			}
		}
		return null;
	}
}
