/*
 * Tests that orders for two projects of the same article are priced together. Two poster projects
 * are created in a temporary workspace using the shared CWWorkspaceTest.RESOURCES. Each gets a
 * bare ProjectDocument with article 3001, is saved as a user save, and is then destroyed, so only
 * their ids remain. A cart with on-site delivery and internet input is managed against a stub XTCI
 * service. Both ids are ordered at 30 each, and the cart's total and shipping costs are checked.
 */
package de.brilaro.cewe.cart;

import static org.junit.Assert.assertEquals;

import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.project.CWWorkspaceTest;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.xtci.XTCIClientData;
import de.brilaro.cewe.xtci.XTCIResourceCache;
import de.brilaro.cewe.xtci.XTCIServerData;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.enums.InputSource;
import de.brilaro.cewe.xtci.internal.XTCIImpl;
import de.brilaro.projectmanager.meta.DTProjectStatus;
import de.brilaro.shoppingcart.Cart;
import de.brilaro.shoppingcart.CartManager;
import de.brilaro.shoppingcart.CartOrderpartsCalculations;
import de.brilaro.shoppingcart.CostType;

import java.io.File;
import java.net.URL;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import std.datasource.DataSourcePool;
import xtci.XTCIServer;

@RunWith(RobolectricTestRunner.class)
public class CartManagerFactoryTest {

	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	/**
	 * Two projects of the same print article are joined into one position, so together they reach
	 * the price list's quantity step (60 at 15 cents, not at the base price of 39).
	 */
	@Test
	public void aCartIsPricedFromThePriceListThroughItsProjects() throws Exception {
		CWWorkspace ws = CWWorkspace.open(mTmp.newFolder("ws"), CWWorkspaceTest.RESOURCES, DataSourcePool.create(), "device").get();
		ws.addProjectModelKinds(CWWorkspaceTest.PosterProject.class);
		String[] ids = new String[2];
		// The ids array length, 2, sets how many projects are made. Each project is destroyed
		// after its id is kept, because the cart refers to projects only by id.
		for (int i = 0; i < ids.length; i++) {
			CWWorkspaceTest.PosterProject prj = ws.create(CWWorkspaceTest.PosterProject.class, "Prints", DTProjectStatus.ProjectStatus.Normal).get();
			ProjectDocument doc = new ProjectDocument();
			doc.setArticleId("3001");
			prj.setModel(doc);
			prj.save(CWProject.SafeKind.User).assertOk();
			ids[i] = prj.getId();
			prj.destroy();
		}

		try (XTCIServer server = XTCIServer.start(new File("stubs/xtci/files"))) {
			XTCIServerData serverData = new XTCIServerData(new URL(server.getUrl()), XTCIServerData.Mode.TEST);
			XTCIClientData client = new XTCIClientData(1, "test", 1, Locale.GERMANY, 0, null);
			XTCIService xtci = new XTCIService(new XTCIImpl(), () -> serverData, () -> client, new XTCIResourceCache(mTmp.newFile("cache")));
			xtci.connect();

			Cart cart = new Cart();
			// The delivery type and input source are written into the cart's own properties before
			// manageCart sees the cart.
			CEWECartProperties properties = new CEWECartProperties(cart.getProperties());
			properties.setDeliveryType(DeliveryType.ON_SITE);
			properties.setInputSource(InputSource.INTERNET);
			CartManager manager = CartManagerFactory.manageCart(cart, ws, CWWorkspaceTest.RESOURCES, xtci);
			// The counts are 30 + 30 = 60. The expected total is 60 × 15 = 900, where 60 at the
			// base price would give 60 × 39 = 2340.
			manager.addOrder(ids[0]).setCount(30);
			manager.addOrder(ids[1]).setCount(30);

			CartOrderpartsCalculations c = manager.getCartCalculation().get();
			assertEquals(60 * 15, c.getCost(CostType.TOTAL).getGross().longValue());
			// Shipping is expected to cost nothing with the ON_SITE delivery type set above.
			assertEquals(0, c.getCost(CostType.SHIPPING).getGross().longValue());
		}
	}
}
