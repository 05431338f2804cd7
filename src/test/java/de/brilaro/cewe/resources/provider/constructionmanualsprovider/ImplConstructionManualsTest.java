/*
 * Reads construction manuals from the shipped resource database. The CWResourcesFactory is built
 * fresh in a temporary directory before each test and destroyed after it. The test checks
 * photobook values, a production density converted between units, a poster density, and the
 * exception raised for an unknown article.
 */
package de.brilaro.cewe.resources.provider.constructionmanualsprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.brilaro.wdg.Scalar;

import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.Version;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.book.ConstructionManualPhotobook;
import de.brilaro.cewe.xtci.EntityNotFoundException;

import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ImplConstructionManualsTest {

	private CWResourcesFactory factory;

	@Before
	public void setUp() throws Exception {
		CWMResources.ResourceDatabase db = new CWMResources.ResourceDatabase(Version.getZipFilename(), Version.getDatabaseFilename(),
				Version.getDatabaseMD5(), Version.getDatabaseSize(), Version.getDatabaseCompressedSize());
		factory = new CWResourcesFactory(Files.createTempDirectory("res").toFile(), db, CWResourcesFactory.H2Filesystem.DEFAULT, null, null, null);
	}

	@After
	public void tearDown() {
		factory.destroy();
	}

	@Test
	public void theManualOfAnArticleComesFromTheShippedResources() throws Exception {
		ConstructionManualsProvider manuals = factory.getConstructionManualsProvider();
		// Article 1001 has a photobook manual whose pages are cut 210 wide and whose assistant
		// allows at most 6 images per page.
		ConstructionManualPhotobook book = manuals.getConstructionManualPhotobook(1001);
		assertEquals(210, book.getProduction().getPages().getCutWidth());
		assertEquals(6, book.getDesign().getAssistent().getImagesPerPage().getMaxImages());
		// 300 dpi of the manual, in dots per millimetre
		assertEquals(300 / 25.4, manuals.getProductionDensity(1001).getAs(Scalar.UnitDensity.DotsPerMillimeter).doubleValue(), 1e-9);
		// a poster's densities come from its poster manual
		assertEquals(100, manuals.getYellowDensity(4001).getAs(Scalar.UnitDensity.DotsPerInch).doubleValue(), 1e-9);
		// An article without a manual throws EntityNotFoundException instead of returning null.
		assertThrows(EntityNotFoundException.class, () -> manuals.getConstructionManualPhotobook(9999));
	}
}
