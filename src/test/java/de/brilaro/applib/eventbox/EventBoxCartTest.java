/*
 * Builds an event-box project from two gallery photos and checks that it reaches the cart at the
 * expected price. It runs under Robolectric with the app's own Application class and a paused main
 * looper. A stub server supplies the price data, and a stub media provider holds the two photos.
 * The project is built, saved and added to the cart inside RunningApp.offMain, which hands back
 * the cart's gross total for the final check.
 */
package de.brilaro.applib.eventbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static de.brilaro.cewe.applib.core.utils.SourceInitsKt.getSourceCameraRollInit;

import android.app.Application;
import android.content.ContentValues;
import android.provider.MediaStore;

import de.brilaro.android.sourcemanager.SM;
import de.brilaro.applib.eventbox.editor.EventBoxProject;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.RunningApp;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.cewefotowelt.ApplicationCeweFotowelt;
import de.brilaro.cewe.event_box.CWProjectEventBox;
import de.brilaro.ds.mediastore.DataSourceMediaStore;
import de.brilaro.stubs.mediastore.MediaProviderStandIn;
import de.brilaro.cewe.event_box.EventBoxEditor;
import de.brilaro.cewe.event_box.ProjectDocumentEventBox;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.projectmanager.meta.DTProjectStatus;
import de.brilaro.shoppingcart.CostType;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import std.datasource.DS;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import xtci.XTCIServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationCeweFotowelt.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class EventBoxCartTest {

	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	/**
	 * The Easter event box of its product page (article 7997): the overview makes its project of
	 * the two chosen photos (outer and inner cover) with the Easter slip-case cut-out, saves it, and
	 * puts it in the app's cart, priced by the XTCI price list.
	 */
	@Test
	public void theEasterBoxOfTwoPhotosGoesToTheCart() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The server is closed by try-with-resources when the test ends, even if it fails;
		// RunningApp.setUp points the app at this server.
		try (XTCIServer server = XTCIServer.start(new File("stubs/xtci/files"))) {
			RunningApp.setUp(server);
			// the photos as the photo selection hands them on: the device gallery's
			Robolectric.setupContentProvider(MediaProviderStandIn.class, "media");
			photo("egg.jpg", 400, 300, 1000L);
			photo("bunny.jpg", 300, 400, 2000L);
			DataSourceMediaStore gallery = new DataSourceMediaStore(app);
			// Lists the children of the root id "mediastore", takes the first one's id and lists
			// the photos under it. Both photos sit in the same temporary folder, so both are
			// expected there.
			List<DTO> photos = DS.list(gallery, DS.list(gallery, Id.create("mediastore")).get().get(0).get(DTId.class).get()).get();
			// The first listed photo becomes the outer cover and the second the inner one, so the
			// assertions below depend on the order of this listing.
			Id outer = photos.get(0).get(DTId.class).get();
			Id inner = photos.get(1).get(DTId.class).get();

			long total = RunningApp.offMain(() -> {
				// as the activity sets up the photo sources, then UIS_EventBoxOverview.initProject and onClickedNext
				getSourceCameraRollInit().invoke(SM.get(), app);
				CWMCart cart = AbsApplicationCewe.getMCart(app);
				CWProjectEventBox prj = AbsApplicationCewe.getWorkspace(app).create(CWProjectEventBox.class, "Easter", DTProjectStatus.ProjectStatus.Normal).get();
				// Passes the article number, the project's data and the two photo ids in
				// outer-then-inner order.
				ProjectDocumentEventBox doc = EventBoxProject.createEmptyProject(app, 7997, null, prj.getData(), outer, inner);
				EventBoxEditor editor = new EventBoxEditor(doc);
				assertEquals(outer, editor.getImageArea(GroupId.OuterCover).getAbstraction(AreaImage.class).getImage());
				assertEquals(inner, editor.getImageArea(GroupId.InnerCover).getAbstraction(AreaImage.class).getImage());
				// The outer cover's mask area must carry an overlay, which is the slip-case
				// cut-out.
				assertNotNull(editor.getMaskArea(GroupId.OuterCover).getOverlay());
				// The model is set and saved before the cart receives only the project's id.
				prj.setModel(doc);
				EventBoxProject.saveProject(app, prj);
				cart.addProject(prj.getId());
				// Takes the gross total of the cart calculation and truncates it to a long.
				return cart.getCartmanager().getCartCalculation().get().getCost(CostType.TOTAL).getGross().longValue();
			});
			// The total is compared against the sum of two fixed amounts.
			assertEquals(1499 + 495, total);
		}
	}

	/**
	 * Writes an image of the given size as a JPEG into the temporary folder. It then inserts the
	 * file's path and its taken-at time, in milliseconds, through the content resolver, which
	 * reaches the registered stub provider.
	 */
	private void photo(String name, int width, int height, long takenAt) throws Exception {
		File f = new File(mTmp.getRoot(), name);
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", f);
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATA, f.getAbsolutePath());
		values.put(MediaStore.Images.Media.DATE_TAKEN, takenAt);
		RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}
}
