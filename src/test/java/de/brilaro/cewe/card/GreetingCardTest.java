/*
 * Tests that a blank square card can be created from real resources and then priced. Resources
 * come from the database that Version describes, unpacked into a temporary folder. A stub XTCI
 * server serves the price data. The first card format decides the article, and an empty card
 * project for it is created in a temporary workspace. The test checks the card's sides and folding
 * through ProjectDocumentCard and CardEditor, then prices ten copies through a cart manager built
 * over the workspace, the resources and an XTCI service connected to the stub.
 */
package de.brilaro.cewe.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.cart.CartManagerFactory;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.cards.CardFormat;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.Version;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.cewe.xtci.XTCIClientData;
import de.brilaro.cewe.xtci.XTCIResourceCache;
import de.brilaro.cewe.xtci.XTCIServerData;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.internal.XTCIImpl;
import de.brilaro.projectmanager.meta.DTProjectStatus;
import de.brilaro.shoppingcart.Cart;
import de.brilaro.shoppingcart.CartManager;
import de.brilaro.shoppingcart.CostType;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import std.datasource.DataSourcePool;
import xtci.XTCIServer;

@RunWith(RobolectricTestRunner.class)
public class GreetingCardTest {

	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	/**
	 * A greeting card of the card formats the catalogue offers, made blank (the design chooser's
	 * option without a design): four sides of the article's size, a photo area over the front and a
	 * text area inside, folded at the left as a square card, all sides printed; ten of them are
	 * priced at the price list's quantity step (199, not 249).
	 */
	@Test
	public void aBlankCardOfTheChosenFormatIsPricedInTheCart() throws Exception {
		// The factory keeps its files under the temporary "res" folder, using the default H2
		// filesystem. The finally block calls destroy, so this runs even when the server start or
		// an assertion throws.
		CWResourcesFactory res = new CWResourcesFactory(mTmp.newFolder("res"), new CWMResources.ResourceDatabase(Version.getZipFilename(), Version.getDatabaseFilename(),
				Version.getDatabaseMD5(), Version.getDatabaseSize(), Version.getDatabaseCompressedSize()), CWResourcesFactory.H2Filesystem.DEFAULT, null, null, null);
		// The stub server serves files from stubs/xtci/files, a path relative to the working
		// directory, and closes when the try block ends.
		try (XTCIServer server = XTCIServer.start(new File("stubs/xtci/files"))) {
			// getValidValues gets only the application context from this provider; the action bar
			// configurator and side menu come back null, and switchView does nothing.
			List<CardFormat> formats = CardFormat.getValidValues(new ViewContext(res, null, new ViewContext.Provider() {
				public Context getContext() {
					return RuntimeEnvironment.getApplication();
				}

				public UIController.CWActionbarConfigurator getActionbarConfigurator() {
					return null;
				}

				public View getStandardSideMenu(boolean showHome) {
					return null;
				}

				public void switchView(View view) {
				}
			}));
			// Every later step uses formats.get(0), so the card's article is 5001 only as long as
			// that format comes first.
			assertEquals(5001, formats.get(0).getArticleId());

			// addProjectModelKinds registers CWProjectCard before create is called for that class.
			CWWorkspace ws = CWWorkspace.open(mTmp.newFolder("ws"), res, DataSourcePool.create(), "device").get();
			ws.addProjectModelKinds(CWProjectCard.class);
			CWProjectCard prj = ws.create(CWProjectCard.class, "card", DTProjectStatus.ProjectStatus.Normal).get();
			// createEmpty fills the project from the resources for article 5001; getModel then
			// returns the document it built.
			prj.createEmpty(res, formats.get(0).getArticleId(), "card");
			ProjectDocumentCard doc = prj.getModel().get();
			assertEquals(4, doc.getGroupCount());
			// SubGroupId.USER() is looked up on Page0 for the image and on Page2 for the text.
			assertEquals(AreaType.Image, doc.getGroup(GroupId.Page0).getSubGroup(SubGroupId.USER()).getSortedAreas().get(0).getType());
			assertEquals(AreaType.Html, doc.getGroup(GroupId.Page2).getSubGroup(SubGroupId.USER()).getSortedAreas().get(0).getType());
			// The editor wraps the same document the assertions above read.
			CardEditor editor = new CardEditor(res, doc);
			assertEquals(CardEditor.Folding.LeftFold, editor.getFolding());
			assertTrue(editor.isRealGroup(GroupId.Page1));

			// The server URL comes from the running stub, and TEST mode is set. The service
			// connects before the cart manager is built from it.
			XTCIServerData serverData = new XTCIServerData(new URL(server.getUrl()), XTCIServerData.Mode.TEST);
			XTCIClientData client = new XTCIClientData(1, "test", 1, Locale.GERMANY, 0, null);
			XTCIService xtci = new XTCIService(new XTCIImpl(), () -> serverData, () -> client, new XTCIResourceCache(mTmp.newFile("cache")));
			xtci.connect();
			Cart cart = new Cart();
			CartManager manager = CartManagerFactory.manageCart(cart, ws, res, xtci);
			manager.addOrder(prj.getId()).setCount(10);
			// Worked example: 10 × 199 = 1990, and 1990 + 495 = 2485. The test compares this with
			// the total's gross value as a long.
			assertEquals(10 * 199 + 495, manager.getCartCalculation().get().getCost(CostType.TOTAL).getGross().longValue());
		} finally {
			res.destroy();
		}
	}
}
