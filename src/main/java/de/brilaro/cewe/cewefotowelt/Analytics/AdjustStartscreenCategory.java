/*
 * Sorts the start-screen categories into the coarser start-screen product groups. Each constant
 * names one category. toStartScreenProduct maps a category to its Product. fromName turns a stored
 * or received name back into a constant.
 */
package de.brilaro.cewe.cewefotowelt.Analytics;

import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.Product;

/**
 * Unknown is a real constant, so it survives fromName, but it maps to no Product.
 */
public enum AdjustStartscreenCategory {
	AllPhotobooks, PhotobookCompactPanorama, PhotobookBig, PhotobookBigPanorama, PhotobookQuad, PhotobookPure, PhotobookXL, PhotobookMini, AllCalendars, WallCalendars, CalendarA4Upright,
	CalendarA3Upright, CalendarA4across, CalendarA3across, Calendar30Quad, Calendar45Quad, TableCalendars, CalendarTableQuad, CalendarTableQuadBig, AdventCalendars, AdventCalendarsChoco,
	AdventCalendarsFerreroTheBest, AdventCalendarsFerreroKinder, AdventCalendarsSelfFilling, CalendarAdvent4, CalendarAdvent10, CalendarAdvent12, CalendarAdvent13, CalendarAdvent14,
	CalendarAdvent15, CalendarAdvent18, CalendarAdvent19, CalendarAdvent20, CalendarAdvent21, CalendarAdvent22, AllPhotoscreens, LinenPhotoscreens, AcrylPhotoscreen, AluDibondPhotoscreen,
	FoamBoardPhotoscreen, Postcards, PostcardClassic, PostcardXL, AllPosters, PremiumPosters, PremiumPostersPanorama, AdhesivePosters,
	AllPhotos, AllCreativPhotos, CreativPhotosPremium, CreativPhotosStandard, StandardPhotos, AllPremiumPhotos, PremiumPhotosGlossy, PremiumPhotosMat,
	DirectPrint,
	AllCards, ECClassic, ECXLShortFold, ECXLLongFold, ECSquareLeftFold, StationaryCardClassicDuplex, StationaryCardQuadDuplex,
	MobileCasesAll, MobileCasesPremium, MobileCasesHard, MobileCasesSilicon, MobileCasesSleeve, MobileCasesTough,
	AllEventboxes, EventboxEaster, EventboxValentinesDay, Unknown;

	/**
	 * Builds the mapping from fall-through case groups. Every constant in a group returns the same
	 * Product, so a new category needs its own case label, or it falls to the default and yields
	 * null.
	 */
	public Product toStartScreenProduct()
	{
		switch (this) {
			case AllPhotobooks:
			case PhotobookCompactPanorama:
			case PhotobookBig:
			case PhotobookBigPanorama:
			case PhotobookQuad:
			case PhotobookPure:
			case PhotobookXL:
			case PhotobookMini:
				return Product.PHOTOBOOK;
			case AllCalendars:
			case WallCalendars:
			case CalendarA4Upright:
			case CalendarA3Upright:
			case CalendarA4across:
			case CalendarA3across:
			case Calendar30Quad:
			case Calendar45Quad:
			case TableCalendars:
			case CalendarTableQuad:
			case CalendarTableQuadBig:
				return Product.CALENDAR;
			case AdventCalendars:
			case AdventCalendarsChoco:
			case AdventCalendarsFerreroTheBest:
			case AdventCalendarsFerreroKinder:
			case AdventCalendarsSelfFilling:
			case CalendarAdvent4:
			case CalendarAdvent10:
			case CalendarAdvent12:
			case CalendarAdvent13:
			case CalendarAdvent14:
			case CalendarAdvent15:
			case CalendarAdvent18:
			case CalendarAdvent19:
			case CalendarAdvent20:
			case CalendarAdvent21:
			case CalendarAdvent22:
				return Product.CALENDAR_ADVENT;
			case AllPhotoscreens:
			case LinenPhotoscreens:
			case AcrylPhotoscreen:
			case AluDibondPhotoscreen:
			case FoamBoardPhotoscreen:
				// Photoscreens share WALL_ART with the poster group further down, so the two
				// groups cannot be told apart from the returned Product.
				return Product.WALL_ART;
			case Postcards:
			case PostcardClassic:
			case PostcardXL:
				return Product.POSTCARD;
			case AllPosters:
			case PremiumPosters:
			case PremiumPostersPanorama:
			case AdhesivePosters:
				return Product.WALL_ART;
			case AllPhotos:
			case AllCreativPhotos:
			case CreativPhotosPremium:
			case CreativPhotosStandard:
			case StandardPhotos:
			case AllPremiumPhotos:
			case PremiumPhotosGlossy:
			case PremiumPhotosMat:
				return Product.PHOTO;
			case DirectPrint:
				return Product.INSTANTPRINT;
			case AllCards:
			case ECClassic:
			case ECXLShortFold:
			case ECXLLongFold:
			case ECSquareLeftFold:
			case StationaryCardClassicDuplex:
			case StationaryCardQuadDuplex:
				return Product.GREETING_CARDS;
			case MobileCasesAll:
			case MobileCasesPremium:
			case MobileCasesHard:
			case MobileCasesSilicon:
			case MobileCasesSleeve:
			case MobileCasesTough:
				return Product.CASES;
			// AllEventboxes sits with the Easter box and so yields EVENTBOX_EASTER. Only
			// EventboxValentinesDay yields EVENTBOX_VALENTINE.
			case AllEventboxes:
			case EventboxEaster:
				return Product.EVENTBOX_EASTER;
			case EventboxValentinesDay:
				return Product.EVENTBOX_VALENTINE;
			// Reached by Unknown, and by any constant without a case. Callers get null, not an
			// exception, and must check for it.
			default:
				return null;
		}
	}

	/**
	 * Scans values() in declaration order and compares name() exactly, so the match is
	 * case-sensitive. For example, "PostcardXL" returns PostcardXL, while "postcardxl" returns
	 * null. Unlike valueOf, an unmatched or null name returns null instead of throwing.
	 */
	public static AdjustStartscreenCategory fromName(String name)
	{
		for (AdjustStartscreenCategory category : AdjustStartscreenCategory.values()) {
			if (category.name().equals(name))
				return category;
		}
		return null;
	}
}
