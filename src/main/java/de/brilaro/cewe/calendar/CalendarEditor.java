package de.brilaro.cewe.calendar;

import com.brilaro.wdg.RectF;

import de.brilaro.cewe.ModelEditor;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.svg_designs.Design;
import de.brilaro.cewe.svg_designs.collection.DesignCollection;
import de.brilaro.cewe.svg_designs.collection.Stylesheet;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaSVG;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.HtmlTextEditorPPM;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.model.Article;

import java.nio.charset.StandardCharsets;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import std.Optional;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DSHandleLocal;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

/**
 * Edits a calendar's document: the cover and the twelve months (Month1 is the start month of the
 * calendarium settings), each of the article's size (1/10 mm). Each page shows its design's SVG
 * (or, without a design, a plain month sheet) made for its year and month: the SVG template's
 * ${year}, ${month} and ${days} (the day grid) are filled in; its stylesheet is the page's colour
 * scheme.
 */
public class CalendarEditor implements ModelEditor<ProjectDocumentCalendar> {

	static final float BLEED = 30;
	static final float SAFE = 50;
	static final int MONTHS = 12;
	/**
	 * Where the made SVGs of the pages are kept in the project's data.
	 */
	static final String CALENDARIUM = "calendarium";

	private final CWResourcesFactory mResources;
	private ProjectDocumentCalendar mDoc;

	private CalendarEditor(CWResourcesFactory resources, ProjectDocumentCalendar doc) {
		mResources = resources;
		mDoc = doc;
	}

	public static CalendarEditor edit(CWResourcesFactory resources, ProjectDocumentCalendar doc) {
		return new CalendarEditor(resources, doc);
	}

	/**
	 * A new calendar of the article: the cover (with the title) and its months, in the design of
	 * the settings (its default colour scheme) or plain sheets; the SVGs go into the storage.
	 */
	public static CalendarEditor create(CWResourcesFactory resources, int articleId, String title, CalendariumSettings settings, DataSource storage)
			throws Exception {
		Article article = resources.getArticleProvider().getArticleById(articleId);
		if (article == null || article.getSize() == null) {
			throw new EntityNotFoundException("no size for article " + articleId);
		}
		ProjectDocumentCalendar doc = new ProjectDocumentCalendar();
		doc.setArticleId(Integer.toString(articleId));
		doc.setSettings(settings);
		float w = article.getSize().getWidth() * 10f;
		float h = article.getSize().getHeight() * 10f;
		List<GroupId> groups = new ArrayList<>();
		groups.add(GroupId.Cover);
		for (int i = 1; i <= MONTHS; i++) {
			groups.add(GroupId.valueOf("Month" + i));
		}
		for (GroupId g : groups) {
			doc.addGroup(g);
			doc.putPlane(g, PlaneType.SinglePageCut, new Plane(new RectF(0, 0, w, h)));
			doc.putPlane(g, PlaneType.SinglePageBleed, new Plane(new RectF(-BLEED, -BLEED, w + BLEED, h + BLEED)));
			doc.putPlane(g, PlaneType.SinglePageSafe, new Plane(new RectF(SAFE, SAFE, w - SAFE, h - SAFE)));
		}
		CalendarEditor editor = new CalendarEditor(resources, doc);
		if (settings.getDesignElementId() != null) {
			DesignCollection collection = DesignCollectionUtils.loadOrBuildDesignCollection(resources, Integer.parseInt(settings.getDesignElementId()))
					.getOrThrow(err -> new IllegalStateException("failed to load the design collection", err.asException()));
			Design design = collection.getUnderlyingDesign().get();
			design.applyToPPM(resources, doc, groups.toArray(new GroupId[0]), storage);
			Optional<Stylesheet> stylesheet = collection.getDefaultStylesheet();
			ProjectDocumentCalendar.DesignEntry entry = new ProjectDocumentCalendar.DesignEntry(settings.getDesignElementId(),
					design.getDesignDocs()[0].getFilePath().toString());
			doc.setDesign(0, entry);
			for (GroupId g : groups) {
				editor.applySvgTemplateToGroup(storage, g, entry);
				if (stylesheet.isPresent()) {
					editor.updateStyleSheet(g, stylesheet.get().getFileName());
				}
			}
		} else {
			for (GroupId g : groups) {
				// a plain sheet: the photo above the month's days
				Area photo = doc.addArea(g, SubGroupId.USER(), AreaType.Image);
				photo.set(new RectF(-BLEED, -BLEED, w + BLEED, g == GroupId.Cover ? h + BLEED : h * 0.6f));
				if (g == GroupId.Cover && title != null) {
					// the title on the cover, a band at the foot of the safe area
					Area text = doc.addArea(g, SubGroupId.USER(), AreaType.Html);
					text.set(new RectF(SAFE, h - SAFE - (h - 2 * SAFE) / 6, w - SAFE, h - SAFE));
				}
				editor.applySvgTemplateToGroup(storage, g, null);
			}
		}
		for (Area a : doc.getGroup(GroupId.Cover).getSortedAreas()) {
			if (a.getType() == AreaType.Html && title != null) {
				HtmlTextEditorPPM html = HtmlTextEditorPPM.editHTML(a.getAbstraction(AreaHtml.class));
				html.setText(title);
				a.getAbstraction(AreaHtml.class).setMarkup(html.getMarkup());
				break;
			}
		}
		return editor;
	}

	public ProjectDocumentCalendar getDocument() {
		return mDoc;
	}

	public void setDocument(ProjectDocumentCalendar doc) {
		mDoc = doc;
	}

	@Override
	public void setModel(ProjectDocumentCalendar model) {
		mDoc = model;
	}

	public CWResourcesFactory getResources() {
		return mResources;
	}

	// months

	/**
	 * The month a page shows: Month1 the start month, the following ones after it; null for the
	 * cover.
	 */
	public static CalendariumSettings.Month getMonthForGroup(CalendariumSettings settings, GroupId group) {
		int n = monthIndex(group);
		if (n < 0) {
			return null;
		}
		return CalendariumSettings.Month.fromId((settings.getStartMonth().getId() + n) % MONTHS);
	}

	/**
	 * The year of the month a page shows; the start year for the cover.
	 */
	public static int getYearForGroup(CalendariumSettings settings, GroupId group) {
		int n = monthIndex(group);
		return settings.getStartYear() + (n < 0 ? 0 : (settings.getStartMonth().getId() + n) / MONTHS);
	}

	// 0 for Month1, -1 for a group that is no month
	private static int monthIndex(GroupId group) {
		return group.name().startsWith("Month") ? group.getLogicalPageNumber() - 1 : -1;
	}

	// stylesheets

	/**
	 * The stylesheet (file name) of the page, null if it has none.
	 */
	public static String getStylesheet(ProjectDocumentCalendar doc, GroupId group) {
		return doc.getStylesheet(group);
	}

	/**
	 * Where the stylesheet of the calendar's design is in the resources.
	 */
	public static Id getStyleSheetId(CWResourcesFactory resources, CalendariumSettings settings, String stylesheet) {
		return Id.create(resources.getResources().getId(), Path.createChild(Path.create("designs", "elements", settings.getDesignElementId()),
				stylesheet.split("/")));
	}

	/**
	 * Shows the page's design in the stylesheet.
	 */
	public void updateStyleSheet(GroupId group, String stylesheet) {
		synchronized (mDoc) {
			mDoc.setStylesheet(group, stylesheet);
			AreaSVG svg = svgOf(mDoc, group);
			if (svg != null && stylesheet != null && mDoc.getSettings().getDesignElementId() != null) {
				svg.setStyleSheet(getStyleSheetId(mResources, mDoc.getSettings(), stylesheet));
			}
		}
	}

	public void updateStyleSheetForAllGroups(String stylesheet) {
		synchronized (mDoc) {
			for (Group g : mDoc.getGroups()) {
				updateStyleSheet(g.getId(), stylesheet);
			}
		}
	}

	// the SVG of the design behind a page (made by Design.applyToPPM or for a plain sheet)
	private static AreaSVG svgOf(ProjectDocumentCalendar doc, GroupId group) {
		Group g = doc.getGroup(group);
		if (g == null) {
			return null;
		}
		for (Area a : g.getSortedAreas()) {
			if (a.hasAbstraction(AreaSVG.class) && a.getParentSubGroup().getId() == SubGroupId.NOUSER_1) {
				return a.getAbstraction(AreaSVG.class);
			}
		}
		return null;
	}

	// the SVGs

	/**
	 * Makes the page's SVG for its year and month from the design's template (a plain month sheet
	 * without a design) in the project data and shows it behind the page.
	 */
	public void applySvgTemplateToGroup(DataSource data, GroupId group, ProjectDocumentCalendar.DesignEntry entry) {
		synchronized (mDoc) {
			CalendariumSettings settings = mDoc.getSettings();
			Path file = instantiateSVGTemplate(mResources.getResources(), data, settings, getYearForGroup(settings, group),
					getMonthForGroup(settings, group), entry, null);
			AreaSVG svg = svgOf(mDoc, group);
			if (svg == null) {
				Area a = mDoc.addArea(group, SubGroupId.NOUSER_1, AreaType.SVG);
				a.set(mDoc.getPlaneBounds(group, PlaneType.SinglePageBleed));
				svg = a.getAbstraction(AreaSVG.class);
			}
			svg.setSVG(Id.create(data.getId(), file));
			if (entry != null) {
				mDoc.setDesign(0, entry);
			}
		}
	}

	/**
	 * Re-makes every page's SVG for the new calendarium settings (start month and year, holidays).
	 */
	public static void updateCalendar(CWResourcesFactory resources, DataSource data, ProjectDocumentCalendar doc, CalendariumSettings settings)
			throws InterruptedException {
		CalendarEditor editor = edit(resources, doc);
		synchronized (doc) {
			doc.setSettings(settings);
			for (Group g : doc.getGroups()) {
				if (Thread.currentThread().isInterrupted()) {
					throw new InterruptedException();
				}
				editor.applySvgTemplateToGroup(data, g.getId(), doc.getDesign(g.getId()));
			}
		}
	}

	/**
	 * Writes the SVG of the month into the target: the design's template (in the resources) with
	 * ${year}, ${month} (the month's name in the settings' language) and ${days} (the grid of the
	 * month's days) filled in and ${textarea} pointing at textAreaUri; a plain sheet without a
	 * design.
	 *
	 * @return the SVG's path in the target
	 */
	public static Path instantiateSVGTemplate(DataSource resources, DSHandleLocal target, CalendariumSettings settings, int year,
											  CalendariumSettings.Month month, ProjectDocumentCalendar.DesignEntry entry, String textAreaUri) {
		String template;
		if (entry != null && entry.getFilePath() != null) {
			Result<byte[], DSErr> bytes = DS.readBytes(resources, Path.parse(variantOf(entry.getFilePath(), month == null)).get());
			if (bytes.hasErr()) {
				throw new IllegalStateException("cannot read the design template " + entry.getFilePath(), bytes.getErr().asException());
			}
			template = new String(bytes.get(), StandardCharsets.UTF_8);
		} else {
			template = plainSheet();
		}
		Locale locale = settings.getLocale() != null ? settings.getLocale() : Locale.getDefault();
		String svg = template.replace("${year}", Integer.toString(year))
				.replace("${month}", month == null ? "" : new DateFormatSymbols(locale).getMonths()[month.getId()])
				.replace("${days}", month == null ? "" : dayGrid(year, month, locale))
				.replace("${textarea}", textAreaUri == null ? "" : textAreaUri);
		String name = (entry != null ? entry.getDesignElementId() : "plain") + "_" + year + "_" + (month == null ? "cover" : month.getId() + 1) + ".svg";
		Path path = Path.create(CALENDARIUM, name);
		if (target instanceof DataSource) {
			DS.mkdirs((DataSource) target, Path.create(CALENDARIUM)).getOrThrow(err -> new IllegalStateException("cannot write " + path, err.asException()));
		}
		DS.write(target, path, out -> {
			out.write(svg.getBytes(StandardCharsets.UTF_8));
			return Result.none();
		}).getOrThrow(err -> new IllegalStateException("cannot write " + path, err.asException()));
		return path;
	}

	/**
	 * The template of the design for the cover or a month: the design's files end in the digit of
	 * their variant (0 the cover, 1 a month).
	 */
	static String variantOf(String file, boolean cover) {
		int dot = file.toLowerCase(Locale.ROOT).lastIndexOf(".svg");
		if (dot > 0 && Character.isDigit(file.charAt(dot - 1))) {
			return file.substring(0, dot - 1) + (cover ? '0' : '1') + file.substring(dot);
		}
		return file;
	}

	/**
	 * A sheet of 1000 x 1000 units: the month's name above its days in the lower part.
	 */
	private static String plainSheet() {
		return "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 1000 1000\" width=\"1000\" height=\"1000\">"
				+ "<text x=\"500\" y=\"660\" text-anchor=\"middle\" font-size=\"48\">${month} ${year}</text>"
				+ "<g transform=\"translate(80,700)\">${days}</g></svg>";
	}

	/**
	 * The month's days as SVG text in seven columns (weeks start on the locale's first day), 120
	 * units apart, in rows 45 units apart; Sundays in red.
	 */
	static String dayGrid(int year, CalendariumSettings.Month month, Locale locale) {
		Calendar c = new GregorianCalendar(locale);
		c.clear();
		c.set(year, month.getId(), 1);
		int days = c.getActualMaximum(Calendar.DAY_OF_MONTH);
		int first = c.getFirstDayOfWeek();
		StringBuilder b = new StringBuilder();
		int row = 0;
		for (int d = 1; d <= days; d++) {
			c.set(Calendar.DAY_OF_MONTH, d);
			int dow = c.get(Calendar.DAY_OF_WEEK);
			int col = (dow - first + 7) % 7;
			if (d > 1 && col == 0) {
				row++;
			}
			b.append("<text class=\"day\" x=\"").append(col * 120).append("\" y=\"").append(row * 45).append('"');
			if (dow == Calendar.SUNDAY) {
				b.append(" fill=\"#c00000\"");
			}
			b.append('>').append(d).append("</text>");
		}
		return b.toString();
	}
}
