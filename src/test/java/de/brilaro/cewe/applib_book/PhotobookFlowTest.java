package de.brilaro.cewe.applib_book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.RunningApp;
import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent;
import de.brilaro.cewe.applib.core.utils.UtilProject;
import de.brilaro.cewe.applib_book.ui.task.assistent.Autogenerator;
import de.brilaro.cewe.book.CWProjectBook;
import de.brilaro.cewe.book.ProjectDocumentBook;
import de.brilaro.cewe.cewefotowelt.ApplicationCeweFotowelt;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.Group;
import dlpportal.DlpPortalServer;
import std.datasource.abstractions.dao.Id;
import xtci.XTCIServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationCeweFotowelt.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PhotobookFlowTest {

	static XTCIServer sXtci;
	static DlpPortalServer sPortal;

	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	@BeforeClass
	public static void startServers() throws Exception {
		sXtci = XTCIServer.start(new File("stubs/xtci/files"));
		sPortal = DlpPortalServer.start(new File("stubs/dlpportal/files"));
	}

	@AfterClass
	public static void stopServers() {
		sXtci.close();
		sPortal.close();
	}

	/**
	 * The photobook of the start screen's format tile: the article's size categories (as the
	 * format page hands them on), the gallery's photos and the default style go to the generator,
	 * which saves a book placing each photo once; its overview puts it into the cart.
	 */
	@Test
	public void galleryPhotosBecomeABookInTheCart() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		RunningApp.setUp(sXtci, sPortal);
		File camera = mTmp.newFolder("DCIM", "Camera");
		RunningApp.offMain(() -> {
			List<Id> photos = Gallery.photos(camera, 12, 1_600_000_000_000L);
			ArticleCategory category = null;
			ArticleCategory metaCategory = null;
			for (ArticleCategory c : AbsApplicationCewe.getCeweResources(app).getArticleProvider().getArticleCategories(1001)) {
				if (ArticleCategory.isPhotobookSizeCategory(c)) category = c;
				else if (ArticleCategory.isPhotobookSizeMetaCategory(c)) metaCategory = c;
			}
			InfoAssistent assistent = new InfoAssistent(category, metaCategory);
			assistent.setIdArticle(1001);
			assistent.setSelectedPhotos(photos);
			assistent.setTitle("Holiday");
			assistent.setStyle("125105");
			CWProjectBook book = Autogenerator.autoGenerateProject(app, assistent).get();
			UtilProject.addProjectToCart(app, book, AbsApplicationCewe.getMCart(app));

			ProjectDocumentBook doc = (ProjectDocumentBook) AbsApplicationCewe.getWorkspace(app).load(book.getId()).get().getModel().get();
			Set<Id> placed = new HashSet<>();
			for (Group group : doc.getGroups()) {
				for (Area a : group.getSortedAreas()) {
					if (a.getType() == AreaType.Image && a.getAbstraction(AreaImage.class).getImage() != null) {
						placed.add(a.getAbstraction(AreaImage.class).getImage());
					}
				}
			}
			assertEquals(new HashSet<>(photos), placed);
			assertEquals("125105", doc.getDesignStyle());
			assertTrue(AbsApplicationCewe.getMCart(app).getCartmanager().getCart().getOrders().stream().anyMatch(o -> o.getContentId().equals(book.getId())));
			return null;
		});
	}
}
