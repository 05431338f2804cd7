/*
 * Builds SVG design material in a temporary resource folder and checks two paths:
 * DesignCollectionFactory turning a calendar design into a collection that is cached and loaded
 * back, and Design putting the cover SVG on a project page. setUp writes the cover D10.svg, the
 * month page D11.svg and one style sheet under designs/elements/1001, and exposes that folder as a
 * VFS data source. resources() wraps that source in a proxy CWResources: getResources returns it
 * and every other method returns null.
 */
package de.brilaro.cewe.svg_designs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;

import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.svg_designs.collection.DesignCollection;
import de.brilaro.cewe.svg_designs.collection.DesignCollectionFactory;
import de.brilaro.cewe.svg_designs.collection.DesignVariant;
import de.brilaro.cewe.svg_designs.elements.DesignDocument;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaSVG;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import std.datasource.DataSource;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Path;
import std.datasource.implementations.VFSSubPath;

@RunWith(RobolectricTestRunner.class)
public class DesignEngineTest {

	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	private DataSource mResources;

	/**
	 * Cover on a 148 x 105 view box. It has two style sheet instructions, blue.css as the default
	 * and red.css marked alternate, plus one image area and one text area set in Lobster.
	 */
	private static final String COVER = "<?xml version=\"1.0\"?>\n<?xml-stylesheet href=\"blue.css\" title=\"Blue\"?>\n"
			+ "<?xml-stylesheet href=\"red.css\" title=\"Red\" alternate=\"yes\"?>\n"
			+ "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 148 105\">"
			+ "<rect class=\"imagearea\" x=\"10\" y=\"10\" width=\"50\" height=\"50\"/>"
			+ "<text class=\"textarea\" x=\"70\" y=\"80\" width=\"60\" height=\"10\" font-family=\"Lobster\">Merry</text></svg>";
	/**
	 * The month page splits the view box into two image areas, each 74 wide.
	 */
	private static final String MONTH = "<?xml version=\"1.0\"?>\n<?xml-stylesheet href=\"blue.css\" title=\"Blue\"?>\n"
			+ "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 148 105\">"
			+ "<rect class=\"imagearea\" x=\"0\" y=\"0\" width=\"74\" height=\"105\"/>"
			+ "<rect class=\"imagearea\" x=\"74\" y=\"0\" width=\"74\" height=\"105\"/></svg>";

	@Before
	public void setUp() throws Exception {
		File root = mTmp.newFolder("res");
		// The file names start with the prefix D1 passed later; the next digit is the variant, 0
		// for the cover and 1 for a normal page.
		File design = new File(root, "designs/elements/1001");
		design.mkdirs();
		Files.write(new File(design, "D10.svg").toPath(), COVER.getBytes(StandardCharsets.UTF_8));
		Files.write(new File(design, "D11.svg").toPath(), MONTH.getBytes(StandardCharsets.UTF_8));
		// Only blue.css is written, and its font Open Sans is expected among the collection's
		// fonts. red.css is only referenced by the cover, yet the collection counts two sheets.
		Files.write(new File(design, "blue.css").toPath(), "text { font-family: 'Open Sans', serif; }".getBytes(StandardCharsets.UTF_8));
		mResources = new VFSSubPath("res", VFS.getDefault(), Path.fromFile(root));
	}

	/**
	 * A calendar design is sorted by the variant digit of its files, with its style sheets (the
	 * non-alternate one first) and the fonts of its SVGs and sheets; stored as JSON, it loads back
	 * the same.
	 */
	@Test
	public void collectionIsBuiltStoredAndLoaded() throws Exception {
		CWResources res = resources(mResources);
		// The supplier builds the collection when none is stored for 1001; isCached then shows
		// that the result was stored.
		DesignCollection built = DesignCollectionFactory.loadOrBuild(res, 1001,
				() -> CalendarDesignFactory.createCalendarDesign(mResources, "1001", "D1")).get();
		check(built);
		assertTrue(DesignCollectionFactory.isCached(res, 1001).get());

		// Reads the stored JSON back, and it must pass the same checks as the built collection.
		DesignCollection loaded = DesignCollectionFactory.load(res, 1001).get();
		check(loaded);
		assertEquals("1001", loaded.getUnderlyingDesign().get().getDesignElementId());
	}

	/**
	 * Shared assertions, so the built and the loaded collection have to agree on every checked
	 * value.
	 */
	private static void check(DesignCollection c) {
		DesignDocument cover = c.getPartByVariant(DesignVariant.COVER).get().getDefault().get();
		assertEquals("D10.svg", cover.getFilePath().getName());
		assertEquals(1, cover.getImagePlaceholderCount());
		assertEquals(1, cover.getTextAreaCount());
		DesignDocument month = c.getPartByVariant(DesignVariant.NORMAL).get().getDefault().get();
		assertEquals("D11.svg", month.getFilePath().getName());
		assertEquals(2, month.getImagePlaceholderCount());
		assertEquals("blue.css", c.getDefaultStylesheet().get().getFileName());
		assertEquals(2, c.getStylesheets().size());
		assertTrue(c.getPotentiallyUsedFonts().contains("Open Sans"));
		assertTrue(c.getPotentiallyUsedFonts().contains("Lobster"));
	}

	/**
	 * Put on a page, the cover SVG becomes the page's background with its default style sheet, and
	 * its placeholders photo and text areas at their share of the page's bleed.
	 */
	@Test
	public void designIsPutOnThePage() throws Exception {
		File data = mTmp.newFolder("data");
		DataSource project = new VFSSubPath("data", VFS.getDefault(), Path.fromFile(data));
		ProjectDocument doc = new ProjectDocument();
		doc.addGroup(GroupId.Cover);
		// The cover's bleed plane is 1480 x 1050, ten times the SVG's 148 x 105 view box.
		doc.putPlane(GroupId.Cover, PlaneType.SinglePageBleed, new Plane(new RectF(0, 0, 1480, 1050)));
		Design design = new Design(mResources, Path.create("designs", "elements", "1001"), "D1");

		// Returns the ids of the added areas; the assertions read them in the order photo,
		// background, text.
		String[] added = design.applyToPPM(resources(mResources), doc, new GroupId[]{GroupId.Cover}, project);

		assertEquals(3, added.length);
		Area photo = doc.getArea(added[0]);
		assertEquals(AreaType.Image, photo.getType());
		// The image area at 10,10 with size 50 in view box units scales by 10 to 100,100 with size
		// 500.
		assertArrayEquals(new float[]{100, 100, 500, 500}, new float[]{photo.getLeft(), photo.getTop(), photo.getWidth(), photo.getHeight()}, 0.01f);
		Area background = doc.getArea(added[1]);
		AreaSVG svg = background.getAbstraction(AreaSVG.class);
		assertNotNull(svg.getSVG());
		// The background gets the default, non-alternate sheet.
		assertEquals("blue.css", svg.getStyleSheet().getLastSegment());
		assertEquals(AreaType.Html, doc.getArea(added[2]).getType());
	}

	private static CWResources resources(DataSource resources) {
		return (CWResources) java.lang.reflect.Proxy.newProxyInstance(CWResources.class.getClassLoader(), new Class<?>[]{CWResources.class},
				(proxy, method, args) -> method.getName().equals("getResources") ? resources : null);
	}
}
