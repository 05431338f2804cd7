package de.brilaro.cewe.cewefotowelt.ui.task.editor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;

import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.UtilBitmap;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import cmpcloud.CMPCloudServer;
import de.brilaro.cewe.applib.core.RunningApp;
import de.brilaro.cewe.book.CWProjectBook;
import de.brilaro.cewe.cmp2.API;
import de.brilaro.stubs.mediastore.MediaProviderStandIn;
import de.brilaro.wdg.android.AndroidGraphics;
import dlpportal.DlpPortalServer;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import xtci.XTCIServer;

/**
 * The running app for the editor tests: the servers of stubs/, the launcher activity and its
 * UIController; a photobook made as the product's own code makes one, opened in its editor.
 */
final class EditorApp implements AutoCloseable {

	private final XTCIServer mXtci = XTCIServer.start(new File("stubs/xtci/files"));
	private final CMPCloudServer mCloud = CMPCloudServer.start();
	private final DlpPortalServer mPortal = DlpPortalServer.start(new File("stubs/dlpportal/files"));
	final Activity activity;
	final de.brilaro.cewe.cewefotowelt.ui.UIController ui;

	EditorApp() throws Exception {
		RunningApp.setUp(mXtci);
		API.apiURLOverride = mCloud.getServiceUrl();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_MEDIA_IMAGES);
		Robolectric.setupContentProvider(MediaProviderStandIn.class, "media");
		activity = Robolectric.buildActivity(de.brilaro.cewe.cewefotowelt.ActivityCeweFotowelt.class).setup().get();
		java.util.concurrent.atomic.AtomicReference<Object> controller = new java.util.concurrent.atomic.AtomicReference<>();
		std.services.Services.runOnce((std.services.ServiceContainerHolder) activity, de.brilaro.android.core.ui.lifecycle.UIController.class, controller::set);
		runUntil(() -> controller.get() != null, "controller");
		ui = (de.brilaro.cewe.cewefotowelt.ui.UIController) controller.get();
	}

	/** Runs the main looper (background work posts to it meanwhile) until the condition holds. */
	static void runUntil(BooleanSupplier done, String what) throws InterruptedException {
		long deadline = System.currentTimeMillis() + Duration.ofMinutes(2).toMillis();
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	/** A new empty photobook of the article, in the photobook editor (as the start screen's product tile opens it). */
	UIS_EditorPhotobook openPhotobook(int articleId) throws InterruptedException {
		de.brilaro.cewe.applib.core.utils.UtilProject.goToEditor(CWProjectBook.class, activity, "Book",
				p -> p.initEmpty(articleId, "Title", "Book", 26, null));
		runUntil(() -> ui.getCurrentUIS() instanceof UIS_EditorPhotobook && ((UIS_EditorPhotobook) ui.getCurrentUIS()).getPrjEngineCtrl() != null, "editor");
		return (UIS_EditorPhotobook) ui.getCurrentUIS();
	}

	/** A photo of the colour on the device, by its id. */
	static Id photo(File dir, String name, int width, int height, int color) {
		com.brilaro.wdg.IBitmap bmp = AndroidGraphics.getInstance().createBitmap(width, height);
		bmp.eraseColor(color);
		std.datasource.DataSource ds = VFS.getDefault();
		Path path = Path.fromFile(new File(dir, name));
		UtilBitmap.encodeBitmap(bmp, ds, path, IGraphics.IImageFormat.JPEG, 90);
		return Id.create(ds.getId(), path);
	}

	@Override
	public void close() {
		API.apiURLOverride = null;
		mXtci.close();
		mCloud.close();
		mPortal.close();
	}
}
