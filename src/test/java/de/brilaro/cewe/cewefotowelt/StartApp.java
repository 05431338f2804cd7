package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import cmpcloud.CMPCloudServer;
import de.brilaro.android.core.ui.lifecycle.AbsUserInterfaceState;
import de.brilaro.android.core.ui.lifecycle.UIController;
import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.xtci.XTCIServerData;
import de.brilaro.stubs.mediastore.MediaProviderStandIn;
import dlpportal.DlpPortalServer;
import nominatim.NominatimServer;
import std.services.ServiceContainerHolder;
import std.services.Services;
import xtci.XTCIServer;

/**
 * Starts the app as its host does: Robolectric creates the Application the manifest names and
 * launches the launcher activity, with the servers of stubs/ running on 127.0.0.1. The main looper
 * runs until the first screen after the wait screen shows; a screenshot of the activity's window is
 * written to target/start-screen.png. On a first start that screen is the partner and country setup.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationCeweFotowelt.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class StartApp {

	static final String LAUNCHER = "de.brilaro.cewe.cewefotowelt.ActivityCeweFotowelt";
	static final String WAIT_SCREEN = "UIS_Wait";
	static final String SETUP_PACKAGE = "de.brilaro.cewe.applib.core.ui.task.appsetup";
	static final Duration START_TIMEOUT = Duration.ofMinutes(3);

	static XTCIServer sXtci;
	static CMPCloudServer sCloud;
	static DlpPortalServer sPortal;
	static NominatimServer sNominatim;

	@BeforeClass
	public static void startServers() throws Exception {
		sXtci = XTCIServer.start(new File("stubs/xtci/files"));
		sCloud = CMPCloudServer.start();
		sPortal = DlpPortalServer.start(new File("stubs/dlpportal/files"));
		sNominatim = NominatimServer.start();
		System.setProperty(XTCIServerData.TEST_URL_PROPERTY, sXtci.getUrl());
		System.setProperty("calvin.nominatim.url", sNominatim.getUrl());
		// the cloud client's own override of its service address
		API.apiURLOverride = sCloud.getServiceUrl();
		// the runtime context of the graphics tells Android from plain Java by this name
		System.setProperty("java.runtime.name", "Android Runtime");
	}

	@AfterClass
	public static void stopServers() {
		API.apiURLOverride = null;
		sXtci.close();
		sCloud.close();
		sPortal.close();
		sNominatim.close();
	}

	@Test
	public void firstScreenShows() throws Exception {
		Robolectric.setupContentProvider(MediaProviderStandIn.class, "media");
		Class<? extends Activity> launcher = Class.forName(LAUNCHER).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher).setup().get();

		AtomicReference<UIController<?>> controller = new AtomicReference<>();
		Services.runOnce((ServiceContainerHolder) activity, UIController.class, controller::set);
		AbsUserInterfaceState<?> screen = runUntilFirstScreen(controller);

		writeScreenshot(activity, new File("target/start-screen.png"));
		assertNotNull("no screen after the wait screen within " + START_TIMEOUT, screen);
		assertEquals(SETUP_PACKAGE, screen.getClass().getPackage().getName());
	}

	/**
	 * Runs the main looper (and its clock) until a screen other than the wait screen shows.
	 *
	 * @return that screen, or null at the timeout
	 */
	static AbsUserInterfaceState<?> runUntilFirstScreen(AtomicReference<UIController<?>> controller) throws InterruptedException {
		long deadline = System.currentTimeMillis() + START_TIMEOUT.toMillis();
		while (System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			UIController<?> ui = controller.get();
			AbsUserInterfaceState<?> current = ui == null ? null : ui.getCurrentUIS();
			if (current != null && !current.getClass().getSimpleName().equals(WAIT_SCREEN)) {
				// let the screen lay itself out and draw
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
				return current;
			}
			// background threads of the start post to the main looper meanwhile
			Thread.sleep(20);
		}
		return null;
	}

	static void writeScreenshot(Activity activity, File file) throws Exception {
		View decor = activity.getWindow().getDecorView();
		int width = decor.getWidth();
		int height = decor.getHeight();
		if (width == 0 || height == 0) {
			width = activity.getResources().getDisplayMetrics().widthPixels;
			height = activity.getResources().getDisplayMetrics().heightPixels;
			decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
			decor.layout(0, 0, width, height);
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
