package de.brilaro.cewe.poster;

import static org.junit.Assert.assertEquals;

import de.brilaro.cewe.cart.CEWECartProperties;
import de.brilaro.cewe.cart.CartManagerFactory;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart.WallDecoSelection;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart.views.ViewChooseSize;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.Version;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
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
import org.robolectric.RuntimeEnvironment;

import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.Id;
import xtci.XTCIServer;

@RunWith(RobolectricTestRunner.class)
public class WallArtOrderTest {

	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	/**
	 * A poster: its size chosen on the start screen's size page gives the article; the project
	 * gets a page of that size with one photo area filling it (plus bleed), takes a photo, and its
	 * cart is priced by the XTCI price list (1299 plus the mail order fee of 495).
	 */
	@Test
	public void aPosterOfTheChosenSizeIsPricedInTheCart() throws Exception {
		CWResourcesFactory res = new CWResourcesFactory(mTmp.newFolder("res"), new CWMResources.ResourceDatabase(Version.getZipFilename(), Version.getDatabaseFilename(),
				Version.getDatabaseMD5(), Version.getDatabaseSize(), Version.getDatabaseCompressedSize()), CWResourcesFactory.H2Filesystem.DEFAULT, null, null, null);
		try (XTCIServer server = XTCIServer.start(new File("stubs/xtci/files"))) {
			WallDecoSelection selection = new WallDecoSelection(ArticleCategory.Poster);
			ViewChooseSize sizes = new ViewChooseSize(RuntimeEnvironment.getApplication(), res.getArticleProvider(), selection);
			assertEquals(ArticleCategory.Size30x30, sizes.getChoices()[0].size);
			sizes.getChildAt(0).performClick();

			CWWorkspace ws = CWWorkspace.open(mTmp.newFolder("ws"), res, DataSourcePool.create(), "device").get();
			ws.addProjectModelKinds(CWProjectPoster.class);
			CWProjectPoster prj = ws.create(CWProjectPoster.class, "poster", DTProjectStatus.ProjectStatus.Normal).get();
			prj.initEmpty(selection.getArticleId(), "poster", UtilWDYPPM.Orientation.DEFAULT);
			PosterEditor<?> editor = PosterEditor.edit(res, prj.getModel().get());
			assertEquals(3000f, editor.getRight(PosterEditor.PAGE), 0f);
			Area photo = editor.getDocument().getGroup(PosterEditor.PAGE).getSubGroup(SubGroupId.USER()).getSortedAreas().get(0);
			assertEquals(3060f, photo.getWidth(), 0f);
			photo.getAbstraction(AreaImage.class).setImage(Id.create("gallery", "beach.jpg"));

			XTCIServerData serverData = new XTCIServerData(new URL(server.getUrl()), XTCIServerData.Mode.TEST);
			XTCIClientData client = new XTCIClientData(1, "test", 1, Locale.GERMANY, 0, null);
			XTCIService xtci = new XTCIService(new XTCIImpl(), () -> serverData, () -> client, new XTCIResourceCache(mTmp.newFile("cache")));
			xtci.connect();
			Cart cart = new Cart();
			CEWECartProperties properties = new CEWECartProperties(cart.getProperties());
			properties.setDeliveryType(DeliveryType.MAIL_ORDER);
			properties.setInputSource(InputSource.INTERNET);
			CartManager manager = CartManagerFactory.manageCart(cart, ws, res, xtci);
			manager.addOrder(prj.getId());
			CartOrderpartsCalculations c = manager.getCartCalculation().get();
			assertEquals(1299 + 495, c.getCost(CostType.TOTAL).getGross().longValue());
		} finally {
			res.destroy();
		}
	}
}
