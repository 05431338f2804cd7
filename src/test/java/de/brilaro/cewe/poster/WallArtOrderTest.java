package de.brilaro.cewe.poster;

import static org.junit.Assert.assertEquals;

import de.brilaro.cewe.cart.CartManagerFactory;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart.WallDecoSelection;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart.views.ViewChooseSize;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart.views.ViewChooseWallholder;
import de.brilaro.cewe.printcreative.CWProjectPrintCreative;
import de.brilaro.cewe.printcreative.PrintCreativeEditor;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.Version;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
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
		CWResourcesFactory res = resources();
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

			assertEquals(1299 + 495, priceInCart(server, ws, res, prj.getId()));
		} finally {
			res.destroy();
		}
	}

	/**
	 * A wall decoration with the wall holder chosen on its page (as the start screen's wall art
	 * flow stores it): the holder is ordered as a part of the decoration's position (1299 + 499
	 * plus the mail order fee of 495).
	 */
	@Test
	public void aWallDecorationIsPricedWithItsChosenWallHolder() throws Exception {
		CWResourcesFactory res = resources();
		try (XTCIServer server = XTCIServer.start(new File("stubs/xtci/files"))) {
			WallDecoSelection selection = new WallDecoSelection(ArticleCategory.Poster);
			selection.setArticleId(4001);
			new ViewChooseWallholder(RuntimeEnvironment.getApplication(), res.getArticleProvider(), selection).getChildAt(1).performClick();
			CWWorkspace ws = CWWorkspace.open(mTmp.newFolder("ws"), res, DataSourcePool.create(), "device").get();
			ws.addProjectModelKinds(CWProjectWallDeco.class);
			CWProjectWallDeco prj = ws.create(CWProjectWallDeco.class, "deco", DTProjectStatus.ProjectStatus.Normal).get();
			prj.initEmpty(selection.getArticleId(), "deco", UtilWDYPPM.Orientation.DEFAULT);
			prj.getModel().get().setWallHolder(selection.getWallholder());
			prj.save(CWProject.SafeKind.Auto);
			assertEquals(1299 + 499 + 495, priceInCart(server, ws, res, prj.getId()));
		} finally {
			res.destroy();
		}
	}

	/**
	 * A creative print (the start screen's article entry): the catalogue's creative print article,
	 * its first page (Page0) of the article's size with its photo area, priced as an in-store print
	 * article sent by mail (99 plus the prints' mail fee of 295).
	 */
	@Test
	public void aCreativePrintIsMadeOfTheCataloguesArticleAndPriced() throws Exception {
		CWResourcesFactory res = resources();
		try (XTCIServer server = XTCIServer.start(new File("stubs/xtci/files"))) {
			CWWorkspace ws = CWWorkspace.open(mTmp.newFolder("ws"), res, DataSourcePool.create(), "device").get();
			ws.addProjectModelKinds(CWProjectPrintCreative.class);
			CWProjectPrintCreative prj = ws.create(CWProjectPrintCreative.class, "", DTProjectStatus.ProjectStatus.Normal).get();
			prj.initEmpty("creative");
			PrintCreativeEditor editor = PrintCreativeEditor.edit(res, prj.getModel().get());
			assertEquals("3101", editor.getDocument().getArticleId());
			assertEquals(1500f, editor.getBottom(GroupId.Page0), 0f);
			assertEquals(1, editor.getDocument().getGroup(GroupId.Page0).getSubGroup(SubGroupId.USER()).getSortedAreas().size());
			assertEquals(99 + 295, priceInCart(server, ws, res, prj.getId()));
		} finally {
			res.destroy();
		}
	}

	private CWResourcesFactory resources() throws Exception {
		return new CWResourcesFactory(mTmp.newFolder("res"), new CWMResources.ResourceDatabase(Version.getZipFilename(), Version.getDatabaseFilename(),
				Version.getDatabaseMD5(), Version.getDatabaseSize(), Version.getDatabaseCompressedSize()), CWResourcesFactory.H2Filesystem.DEFAULT, null, null, null);
	}

	/** The total of a cart of the project sent by mail, as XTCI prices it. */
	private long priceInCart(XTCIServer server, CWWorkspace ws, CWResourcesFactory res, String projectId) throws Exception {
		XTCIServerData serverData = new XTCIServerData(new URL(server.getUrl()), XTCIServerData.Mode.TEST);
		XTCIClientData client = new XTCIClientData(1, "test", 1, Locale.GERMANY, 0, null);
		XTCIService xtci = new XTCIService(new XTCIImpl(), () -> serverData, () -> client, new XTCIResourceCache(mTmp.newFile("cache")));
		xtci.connect();
		Cart cart = new Cart();
		CartManager manager = CartManagerFactory.manageCart(cart, ws, res, xtci);
		manager.addOrder(projectId);
		return manager.getCartCalculation().get().getCost(CostType.TOTAL).getGross().longValue();
	}
}
