/*
 * Checks article prices built from the shipped resource database. An update from a stub price list
 * server replaces base prices, quantity steps set the price per piece, and the cheapest price in a
 * category skips an article that has no price rows. Each test builds its own CWResourcesFactory in
 * a temporary folder from the Version database constants and destroys it in finally.
 */
package de.brilaro.cewe.resources.internal;

import static org.junit.Assert.assertEquals;

import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.Version;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.xtci.XTCIClientData;
import de.brilaro.cewe.xtci.XTCIResourceCache;
import de.brilaro.cewe.xtci.XTCIServerData;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.enums.DiscountType;
import de.brilaro.cewe.xtci.internal.XTCIImpl;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Collections;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import xtci.XTCIServer;

@RunWith(RobolectricTestRunner.class)
public class ImplArticleProviderUpdateTest {

	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	@Test
	public void pricesFollowTheServersPriceList() throws Exception {
		// the server's price list now sells the 13x18 print (shipped at 29 cents) for 25 cents
		File files = mTmp.newFolder("xtci");
		// The stub files are copied so the price list can be edited without changing the shared
		// stub folder.
		for (File f : new File("stubs/xtci/files").listFiles()) {
			Files.copy(f.toPath(), new File(files, f.getName()).toPath());
		}
		File pricelist = new File(files, "pricelist.xml");
		String xml = new String(Files.readAllBytes(pricelist.toPath()), StandardCharsets.UTF_8);
		// Only the entry with price 29 and delivery type 1 becomes 25; after the update, article
		// 3002 is expected to read 25.
		Files.write(pricelist.toPath(), xml.replace("price=\"29\" deliveryType=\"1\"", "price=\"25\" deliveryType=\"1\"").getBytes(StandardCharsets.UTF_8));

		CWMResources.ResourceDatabase db = new CWMResources.ResourceDatabase(Version.getZipFilename(), Version.getDatabaseFilename(),
				Version.getDatabaseMD5(), Version.getDatabaseSize(), Version.getDatabaseCompressedSize());
		CWResourcesFactory factory = new CWResourcesFactory(mTmp.newFolder("res"), db, CWResourcesFactory.H2Filesystem.DEFAULT, null, null, null);
		// The server and the connection close when the try ends, and the factory is destroyed in
		// finally.
		try (XTCIServer server = XTCIServer.start(files); Connection c = factory.getConnectionPool().getConnection()) {
			XTCIServerData serverData = new XTCIServerData(new URL(server.getUrl()), XTCIServerData.Mode.TEST);
			XTCIClientData client = new XTCIClientData(1, "test", 1, Locale.GERMANY, 0, null);
			// Both suppliers return fixed server and client data, and the cache is a file in the
			// temporary folder.
			XTCIService xtci = new XTCIService(new XTCIImpl(), () -> serverData, () -> client, new XTCIResourceCache(mTmp.newFile("cache")));
			ImplArticleProvider articles = (ImplArticleProvider) factory.getArticleProvider();
			// Before the update, the price comes from the shipped database.
			assertEquals(29, articles.getArticleBasePrice(3002).getValue());

			// Updates through the connection, asking only for quantity discounts. Afterwards 3002
			// costs 25 and the ordering details are present as well.
			articles.update(c, xtci, Collections.singletonList(DiscountType.QUANTITY));
			assertEquals(25, articles.getArticleBasePrice(3002).getValue());
			assertEquals("DE", articles.getOrderingDetailsResponse().getContent().getCountries().getCountries().get(0).getId());
		} finally {
			factory.destroy();
		}
	}

	@Test
	public void aQuantityIsPricedAtTheDiscountItReaches() throws Exception {
		// the 10x15 print at the store: 19 cents each, 15 from 50 pieces, 11 from 100
		CWMResources.ResourceDatabase db = new CWMResources.ResourceDatabase(Version.getZipFilename(), Version.getDatabaseFilename(),
				Version.getDatabaseMD5(), Version.getDatabaseSize(), Version.getDatabaseCompressedSize());
		CWResourcesFactory factory = new CWResourcesFactory(mTmp.newFolder("res"), db, CWResourcesFactory.H2Filesystem.DEFAULT, null, null, null);
		try {
			ImplArticleProvider articles = (ImplArticleProvider) factory.getArticleProvider();
			// Every piece is priced at the step the whole quantity reaches. 49 is below the 50
			// step, so 49 * 19 = 931; 50 pieces cost 50 * 15 = 750; 120 reaches the 100 step, so
			// 120 * 11 = 1320.
			assertEquals(49 * 19, articles.getArticlePriceMultipliedByQuantity(3001, 49, DeliveryType.ON_SITE, false).getValue());
			assertEquals(50 * 15, articles.getArticlePriceMultipliedByQuantity(3001, 50, DeliveryType.ON_SITE, false).getValue());
			assertEquals(120 * 11, articles.getArticlePriceMultipliedByQuantity(3001, 120, DeliveryType.ON_SITE, false).getValue());
			// Mail-order shipment for the provider's input source costs 495.
			assertEquals(495, articles.getShipmentFees(DeliveryType.MAIL_ORDER, articles.getInputSource().getId()).getValue());
		} finally {
			factory.destroy();
		}
	}

	@Test
	public void theCheapestPriceSkipsAnArticleWithoutPrices() throws Exception {
		// the 10x15 print has no prices: the 13x18 print (29 cents) is the cheapest photo print
		CWMResources.ResourceDatabase db = new CWMResources.ResourceDatabase(Version.getZipFilename(), Version.getDatabaseFilename(),
				Version.getDatabaseMD5(), Version.getDatabaseSize(), Version.getDatabaseCompressedSize());
		CWResourcesFactory factory = new CWResourcesFactory(mTmp.newFolder("res"), db, CWResourcesFactory.H2Filesystem.DEFAULT, null, null, null);
		// Deleting the PRICE rows of article 3001 leaves that article without any prices.
		try (Connection c = factory.getConnectionPool().getConnection(); PreparedStatement st = c.prepareStatement("DELETE FROM PRICE WHERE ARTICLE_ID = ?")) {
			st.setInt(1, 3001);
			st.executeUpdate();
			// With 3001 gone, the cheapest photo print is 3002 at 29.
			assertEquals(29, factory.getArticleProvider().getCheapestArticleBasePrice(ArticleCategory.Photoprint).getValue());
		} finally {
			factory.destroy();
		}
	}
}
