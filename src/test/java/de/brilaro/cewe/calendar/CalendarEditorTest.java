/*
 * A Robolectric test that builds a calendar project from CalendariumSettings and reads the SVG
 * sheet stored for each month from the project data. It checks the month names, years and day
 * counts, then calls CalendarEditor.updateCalendar with new settings and checks that the sheets
 * were made again.
 */
package de.brilaro.cewe.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.Version;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaSVG;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.projectmanager.meta.DTProjectStatus;

import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import std.datasource.DS;
import std.datasource.DataSourcePool;

@RunWith(RobolectricTestRunner.class)
public class CalendarEditorTest {

	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	/**
	 * The SVG file of the first SVG area in the group's sorted order is read back as UTF-8 text
	 * from the project data. The method returns null if the group has no SVG area.
	 */
	private static String svgOf(CWProjectCalendar project, GroupId group) {
		for (Area a : project.getModel().get().getGroup(group).getSortedAreas()) {
			if (a.getType() == AreaType.SVG) {
				return DS.readUTF8(project.getData(), a.getAbstraction(AreaSVG.class).getSVG().toPath()).get();
			}
		}
		return null;
	}

	/**
	 * A new calendar has the cover (with its title) and twelve months from the start month on (into the next year),
	 * each month's sheet with its name, year and days; changed settings make the sheets anew.
	 */
	@Test
	@SuppressWarnings("unchecked")
	public void calendarFillsItsMonths() throws Exception {
		CWMResources.ResourceDatabase db = new CWMResources.ResourceDatabase(Version.getZipFilename(), Version.getDatabaseFilename(),
				Version.getDatabaseMD5(), Version.getDatabaseSize(), Version.getDatabaseCompressedSize());
		CWResourcesFactory resources = new CWResourcesFactory(mTmp.newFolder("res"), db, CWResourcesFactory.H2Filesystem.DEFAULT, null, null, null);
		CWWorkspace ws = CWWorkspace.open(mTmp.newFolder("ws"), resources, DataSourcePool.create(), "device").get();
		ws.addProjectModelKinds(CWProjectCalendar.class);
		CWProjectCalendar project = ws.create(CWProjectCalendar.class, "Year", DTProjectStatus.ProjectStatus.Normal).get();
		CalendariumSettings settings = new CalendariumSettings();
		settings.setStartYear(2027);
		settings.setStartMonth(CalendariumSettings.Month.MARCH);
		settings.setLocale(Locale.US);
		// initEmpty builds the document from the settings; the expected 13 groups are the cover
		// plus twelve months.
		project.initEmpty(2001, "Year", "My year", settings);

		ProjectDocumentCalendar doc = project.getModel().get();
		assertEquals(13, doc.getGroupCount());
		assertTrue(doc.getGroup(GroupId.Cover).getSortedAreas().stream().anyMatch(a -> a.getType() == AreaType.Html
				&& a.getAbstraction(AreaHtml.class).getMarkup().contains("My year")));
		// Month1 is the start month, March 2027; Month11 lies ten months later, in January 2028,
		// and Month12 in February 2028.
		String march = svgOf(project, GroupId.Month1);
		assertTrue(march.contains("March 2027"));
		// Day numbers are written as text elements, so ">31</text>" present and ">32</text>"
		// absent show that the sheet ends at day 31.
		assertTrue(march.contains(">31</text>"));
		assertTrue(!march.contains(">32</text>"));
		String january = svgOf(project, GroupId.Month11);
		assertTrue(january.contains("January 2028"));
		// 2028 is a leap year
		assertTrue(svgOf(project, GroupId.Month12).contains("February 2028") && svgOf(project, GroupId.Month12).contains(">29</text>"));

		CalendariumSettings next = new CalendariumSettings();
		next.setStartYear(2029);
		next.setStartMonth(CalendariumSettings.Month.JANUARY);
		next.setLocale(Locale.US);
		// The same doc is regenerated with a January 2029 start, so Month2 becomes February 2029,
		// which has no 29th because 2029 is not a leap year.
		CalendarEditor.updateCalendar(resources, project.getData(), doc, next);
		assertTrue(svgOf(project, GroupId.Month2).contains("February 2029"));
		assertTrue(!svgOf(project, GroupId.Month2).contains(">29</text>"));
	}
}
