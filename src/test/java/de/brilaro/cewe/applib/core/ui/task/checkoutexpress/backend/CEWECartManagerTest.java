/*
 * Builds a workspace and a resource set in temporary folders, saves a poster project with article
 * 3001, and connects an XTCIService to a stub XTCI server started from files. A cart holding that
 * project twice is checked three times by CEWECartManager.createState, with the cart properties
 * changed in between. Before login it must recommend login, delivery and payment. After login,
 * with mail order and credit card, it asks for the card and the billing address and offers no
 * payment at the store. With bill payment and the address set, only the unverified-address
 * recommendation is left. Finally calculate must price the total as two items at 12 plus shipping.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.brilaro.cewe.cart.CEWECartProperties;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.project.CWWorkspaceTest;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.Version;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.xtci.XTCIClientData;
import de.brilaro.cewe.xtci.XTCIResourceCache;
import de.brilaro.cewe.xtci.XTCIServerData;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.enums.InputSource;
import de.brilaro.cewe.xtci.enums.PaymentMethod;
import de.brilaro.cewe.xtci.internal.XTCIImpl;
import de.brilaro.projectmanager.meta.DTProjectStatus;
import de.brilaro.shoppingcart.Cart;
import de.brilaro.shoppingcart.CartOrderpartsCalculations;
import de.brilaro.shoppingcart.CostType;

import java.io.File;
import java.net.URL;
import java.util.Locale;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import std.datasource.DataSourcePool;
import xtci.XTCIServer;

@RunWith(RobolectricTestRunner.class)
public class CEWECartManagerTest {

	/**
	 * Each run gets new folders for the resources, the workspace and the XTCI cache, all deleted
	 * after the test.
	 */
	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	/**
	 * The express checkout follows the cart state's recommendations: first the login, then delivery
	 * and payment (a card payment needs its card); once they are given the cart is priced at XTCI.
	 */
	@Test
	public void theCheckoutAsksForWhatTheOrderStillLacks() throws Exception {
		CWMResources.ResourceDatabase db = new CWMResources.ResourceDatabase(Version.getZipFilename(), Version.getDatabaseFilename(),
				Version.getDatabaseMD5(), Version.getDatabaseSize(), Version.getDatabaseCompressedSize());
		CWResourcesFactory resources = new CWResourcesFactory(mTmp.newFolder("res"), db, CWResourcesFactory.H2Filesystem.DEFAULT, null, null, null);
		// The server is closed when the try block ends, before the finally block destroys the
		// resources.
		try (XTCIServer server = XTCIServer.start(new File("stubs/xtci/files"))) {
			CWWorkspace ws = CWWorkspace.open(mTmp.newFolder("ws"), resources, DataSourcePool.create(), "device").get();
			// The poster kind has to be registered before create can make a project of that class.
			ws.addProjectModelKinds(CWWorkspaceTest.PosterProject.class);
			CWWorkspaceTest.PosterProject prj = ws.create(CWWorkspaceTest.PosterProject.class, "Prints", DTProjectStatus.ProjectStatus.Normal).get();
			ProjectDocument doc = new ProjectDocument();
			doc.setArticleId("3001");
			prj.setModel(doc);
			// assertOk makes the test fail here if the save does not succeed, since the cart below
			// refers to the stored project.
			prj.save(CWProject.SafeKind.User).assertOk();
			String projectId = prj.getId();
			// From here on the cart refers to the project only by the id taken above.
			prj.destroy();

			XTCIServerData serverData = new XTCIServerData(new URL(server.getUrl()), XTCIServerData.Mode.TEST);
			XTCIClientData client = new XTCIClientData(1, "test", 1, Locale.GERMANY, 0, null);
			// Both suppliers hand out the same server and client data on every call.
			XTCIService xtci = new XTCIService(new XTCIImpl(), () -> serverData, () -> client, new XTCIResourceCache(mTmp.newFile("cache")));
			xtci.connect();

			Cart cart = new Cart();
			cart.addOrder(projectId, 2);
			// The properties wrap the cart's own properties, so each setter below changes what the
			// next createState reads without building a new cart.
			CEWECartProperties settings = new CEWECartProperties(cart.getProperties());
			settings.setInputSource(InputSource.INTERNET);
			CEWECartManager manager = new CEWECartManager(ws, resources);

			Set<RecommendationType> lacks = manager.createState(cart, xtci).get().getRecommendationTypes();
			assertTrue(lacks.contains(RecommendationType.LOGIN_USER));
			assertTrue(lacks.contains(RecommendationType.SET_DELIVERY));
			assertTrue(lacks.contains(RecommendationType.SET_PAYMENT));

			// The login changes only the XTCI service's state; the same cart is checked again
			// below.
			xtci.login("customer@example.com", "secret-123");
			settings.setDeliveryType(DeliveryType.MAIL_ORDER);
			settings.setPaymentMethod(PaymentMethod.CREDIT_CARD);
			// A new state is created after the changes; the checks read the address the stub
			// server holds for the logged-in customer.
			CartState state = manager.createState(cart, xtci).get();
			assertEquals("Berlin", state.getAvailableBillingAddress().getCity());
			assertFalse(state.getRecommendationTypes().contains(RecommendationType.LOGIN_USER));
			assertTrue(state.getRecommendationTypes().contains(RecommendationType.SET_CREDIT_CARD));
			// the customer's stored address is named in the cart by its id
			assertTrue(state.getRecommendationTypes().contains(RecommendationType.SET_BILLING_ADDRESS));
			// The address id goes into the cart; the state checked on the next line is still the
			// one created before this change.
			settings.setBillingAddress(state.getAvailableBillingAddress().getId());
			// paying at the store is no choice for an order sent by mail
			assertFalse(state.hasPaymentMethodAvailable(PaymentMethod.PAYMENT_AT_STORE));

			settings.setPaymentMethod(PaymentMethod.BILL);
			// If no recommendation is left the loop asserts nothing; any recommendation of another
			// type fails it.
			for (Recommendation r : manager.createState(cart, xtci).get().getRecommendations()) {
				// only the customer's unchecked address is left, which does not keep the order back
				assertEquals(RecommendationType.EDIT_UNVERIFIED_AND_UNTRUSTED_BILLING_ADDRESS, r.getRecommendationType());
			}
			// two 10x15 prints by mail at 12 cents each, plus the shipping of their group
			CartOrderpartsCalculations priced = manager.calculate(cart, xtci, true).get();
			// The gross values are compared as whole numbers; for example a shipping gross of 490
			// requires a total gross of 24 + 490 = 514.
			assertEquals(2 * 12 + priced.getCost(CostType.SHIPPING).getGross().longValue(), priced.getCost(CostType.TOTAL).getGross().longValue());
		} finally {
			resources.destroy();
		}
	}
}
