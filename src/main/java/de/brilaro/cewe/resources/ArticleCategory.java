package de.brilaro.cewe.resources;

import de.brilaro.cewe.resources.designstyle.V2.model.OrientationEnum;
import de.brilaro.core.math.Vec2i;

import java.util.EnumSet;
import java.util.Set;

/**
 * The categories articles belong to (product, format, paper, size, orientation), each with the id
 * and the name the resource database knows it by.
 */
public enum ArticleCategory {
	Photobook(1, "photobook"),
	PhotobookMini(2, "photobook_mini"),
	PhotobookSquare(3, "photobook_square"),
	PhotobookLarge(4, "photobook_large"),
	PhotobookXl(5, "photobook_xl"),
	PhotobookLargePanorama(6, "photobook_large_panorama"),
	PhotobookCompactPanorama(7, "photobook_compact_panorama"),
	PureBook(8, "pure_book"),
	A6Across(9, "a6_across"),
	A5Across(10, "a5_across"),
	A4(11, "a4"),
	A4Across(12, "a4_across"),
	A4Quadratic(13, "a4_quadratic"),
	XlQuadratic(14, "xl_quadratic"),
	Calendar(15, "calendar"),
	WallCalendar(16, "wall_calendar"),
	TableCalendar(17, "table_calendar"),
	AdventCalendar(18, "advent_calendar"),
	ChocoFerrero(19, "choco_ferrero"),
	ChocoKinder(20, "choco_kinder"),
	ChocoSelfFilling(21, "choco_self_filling"),
	Photoprint(22, "photoprint"),
	InstantPrint(0x00050000, "instant_print"),
	InstantPrint10x15(0x00050001, "DFM_InstantPrint:10x15ip"),
	PrintSimple(24, "print_simple"),
	NormalPrint(25, "normal_print"),
	PremiumPrint(26, "premium_print"),
	GlossyPrint(27, "glossy_print"),
	MatPrint(28, "mat_print"),
	FotoPaperPrint(29, "foto_paper_print"),
	QualityPremium(30, "quality_premium"),
	Size10x15(31, "size10x15"),
	Size13x18(32, "size13x18"),
	Size10x20(33, "size10x20"),
	Size14x14(34, "size14x14"),
	Size15x15(35, "size15x15"),
	Size21x21(36, "size21x21"),
	Size21x30(37, "size21x30"),
	Size30x30(38, "size30x30"),
	Size45x45(39, "size45x45"),
	SizeA4(40, "size_a4"),
	SizeA3(41, "size_a3"),
	WallDeco(42, "wall_deco"),
	Poster(43, "poster"),
	PosterNew(44, "poster_new"),
	PosterPanorama(45, "poster_panorama"),
	Photoscreen(46, "photoscreen"),
	PrintCreative(47, "print_creative"),
	MaterialAcrylGlass(48, "material_acryl_glass"),
	MaterialAluDibond(49, "material_alu_dibond"),
	MaterialHardFoam(50, "material_hard_foam"),
	MaterialSelfAdhesive(70, "material_self_adhesive"),
	GreetingCard(51, "greeting_card"),
	CardAll(52, "card_all"),
	CardPostcard(53, "card_postcard"),
	CardSquare(54, "card_square"),
	CardWide(55, "card_wide"),
	Unfold(56, "unfold"),
	Postcards(57, "postcards"),
	MobileCase(58, "mobile_case"),
	HardMobileCase(59, "hard_mobile_case"),
	ToughMobileCase(60, "tough_mobile_case"),
	SiliconMobileCase(61, "silicon_mobile_case"),
	PremiumMobileCase(62, "premium_mobile_case"),
	SleeveBagMobileCase(63, "sleeve_bag_mobile_case"),
	EventBox(64, "event_box"),
	EventBoxEaster(65, "event_box_easter"),
	EventBoxValentinesDay(66, "event_box_valentines_day"),
	Portrait(67, "portrait"),
	Landscape(68, "landscape"),
	Quadratic(69, "quadratic");

	private static final Set<ArticleCategory> PHOTOBOOK_SIZE_META = EnumSet.of(PhotobookMini, PhotobookSquare, PhotobookLarge,
			PhotobookXl, PhotobookLargePanorama, PhotobookCompactPanorama);
	private static final Set<ArticleCategory> PHOTOBOOK_SIZE = EnumSet.of(A6Across, A5Across, A4, A4Across, A4Quadratic, XlQuadratic);
	private static final Set<ArticleCategory> PRINT_HEIGHT = EnumSet.of(Size10x15, Size13x18, Size10x20, Size14x14, Size15x15);
	private static final Set<ArticleCategory> SIZE = EnumSet.of(Size21x21, Size21x30, Size30x30, Size45x45, SizeA4, SizeA3);
	private static final Set<ArticleCategory> MATERIAL = EnumSet.of(MaterialAcrylGlass, MaterialAluDibond, MaterialHardFoam, MaterialSelfAdhesive);
	private static final Set<ArticleCategory> PAPER_AND_PRINT = EnumSet.of(NormalPrint, PremiumPrint, GlossyPrint, MatPrint, FotoPaperPrint,
			QualityPremium);
	private static final Set<ArticleCategory> POSTER = EnumSet.of(Poster, PosterNew, PosterPanorama);
	private static final Set<ArticleCategory> EVENT_BOX = EnumSet.of(EventBox, EventBoxEaster, EventBoxValentinesDay);

	private final int mId;
	private final String mStringId;

	ArticleCategory(int id, String stringId) {
		mId = id;
		mStringId = stringId;
	}

	public int getId() {
		return mId;
	}

	/**
	 * The name of the category in the resource database, e.g. "photobook_large".
	 */
	public String getStringId() {
		return mStringId;
	}

	/**
	 * The category of the id, null for an unknown id.
	 */
	public static ArticleCategory fromId(int id) {
		for (ArticleCategory c : values()) {
			if (c.mId == id) {
				return c;
			}
		}
		return null;
	}

	/**
	 * The category of the name, null for an unknown name.
	 */
	public static ArticleCategory fromStringId(String stringId) {
		for (ArticleCategory c : values()) {
			if (c.mStringId.equals(stringId)) {
				return c;
			}
		}
		return null;
	}

	/**
	 * The photobook sizes as offered (mini, square, large, XL, panoramas).
	 */
	/**
	 * The page format of an orientation category, null for other categories.
	 */
	public OrientationEnum orientationEnum() {
		return OrientationEnum.fromArticleCategory(this);
	}

	public static boolean isPhotobookSizeMetaCategory(ArticleCategory c) {
		return PHOTOBOOK_SIZE_META.contains(c);
	}

	/**
	 * The photobook formats (A6 across ... XL square).
	 */
	public static boolean isPhotobookSizeCategory(ArticleCategory c) {
		return PHOTOBOOK_SIZE.contains(c);
	}

	/**
	 * The photo print formats, known by their height.
	 */
	public static boolean isPrintHeight(ArticleCategory c) {
		return PRINT_HEIGHT.contains(c);
	}

	/**
	 * The sizes of wall decoration and creative prints.
	 */
	public static boolean isSizeCategory(ArticleCategory c) {
		return SIZE.contains(c);
	}

	public static boolean isMaterialCategory(ArticleCategory c) {
		return MATERIAL.contains(c);
	}

	/**
	 * The paper and print qualities of photo prints.
	 */
	public static boolean isPaperAndPrintCategory(ArticleCategory c) {
		return PAPER_AND_PRINT.contains(c);
	}

	public static boolean isPoster(ArticleCategory c) {
		return POSTER.contains(c);
	}

	public static boolean isEventBoxCategory(ArticleCategory c) {
		return EVENT_BOX.contains(c);
	}

	/**
	 * The height of a photo print format in mm (its shorter side), 0 for other categories.
	 */
	public static int getPrintHeightInMM(ArticleCategory c) {
		Vec2i size = getSizeInCM(c);
		return isPrintHeight(c) ? Math.min(size.x, size.y) * 10 : 0;
	}

	/**
	 * The width and height in cm of a size category, null for other categories.
	 */
	public static Vec2i getProductSizeInCM(ArticleCategory c) {
		return isSizeCategory(c) ? getSizeInCM(c) : null;
	}

	private static Vec2i getSizeInCM(ArticleCategory c) {
		switch (c) {
			case Size10x15:
				return new Vec2i(10, 15);
			case Size13x18:
				return new Vec2i(13, 18);
			case Size10x20:
				return new Vec2i(10, 20);
			case Size14x14:
				return new Vec2i(14, 14);
			case Size15x15:
				return new Vec2i(15, 15);
			case Size21x21:
				return new Vec2i(21, 21);
			case Size21x30:
				return new Vec2i(21, 30);
			case Size30x30:
				return new Vec2i(30, 30);
			case Size45x45:
				return new Vec2i(45, 45);
			case SizeA4:
				return new Vec2i(21, 30);
			case SizeA3:
				return new Vec2i(30, 42);
			default:
				return null;
		}
	}
}
