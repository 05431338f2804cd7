package de.brilaro.cewe.cewefotowelt;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.Permission;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import cmpcloud.CMPCloudServer;
import de.brilaro.android.core.ui.lifecycle.AbsUserInterfaceState;
import de.brilaro.applib_mobilecase.WCIFactory;
import de.brilaro.cewe.applib.core.utils.Supportiety;
import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.modules.SharedPreferencesConfig;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.xtci.CWCXTCIService;
import de.brilaro.cewe.xtci.XTCIServerData;
import de.brilaro.stubs.mediastore.MediaProviderStandIn;
import dlpportal.DlpPortalServer;
import nominatim.NominatimServer;
import std.services.Services;
import supportiety.SupportietyServer;
import versioncheck.VersionCheckServer;
import wci.WCIServer;
import xtci.XTCIServer;

/**
 * Starts the app as its host does, for the app's tests that extend it: the real Application, the
 * servers of stubs/ on 127.0.0.1 ({@link #startServers()} before the class's tests), then the
 * launcher activity with the app's settings pointing at them ({@link #launch()});
 * {@link #runUntil} runs the main looper while the start's background threads work.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationCeweFotowelt.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppStart {

	static final Duration START_TIMEOUT = Duration.ofMinutes(3);

	public static XTCIServer sXtci;
	public static CMPCloudServer sCloud;
	public static DlpPortalServer sPortal;
	static NominatimServer sNominatim;
	public static WCIServer sWci;
	public static VersionCheckServer sVersions;
	public static SupportietyServer sSupport;

	@BeforeClass
	public static void startServers() throws Exception {
		sXtci = XTCIServer.start(new File("stubs/xtci/files"));
		sCloud = CMPCloudServer.start();
		sPortal = DlpPortalServer.start(new File("stubs/dlpportal/files"));
		sNominatim = NominatimServer.start();
		sWci = WCIServer.start();
		sVersions = VersionCheckServer.start();
		sSupport = SupportietyServer.start();
		System.setProperty(XTCIServerData.TEST_URL_PROPERTY, sXtci.getUrl());
		System.setProperty("calvin.nominatim.url", sNominatim.getUrl());
		System.setProperty(WCIFactory.WCI_URL_PROPERTY, sWci.getUrl());
		System.setProperty("de.brilaro.cewe.versionCheckHost", sVersions.getUrl());
		System.setProperty(Supportiety.URL_PROPERTY, sSupport.getUrl());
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
		sWci.close();
		sVersions.close();
		sSupport.close();
	}

	/**
	 * Launches the launcher activity (the user says yes to its storage question) and runs the looper
	 * until the activity's UIController exists.
	 */
	public static UIController launch() throws InterruptedException {
		return launch(null);
	}

	/** Like launch(), the launcher intent carrying a link (its data), as a tapped link starts the app. */
	public static UIController launch(Intent intent) throws InterruptedException {
		// the app's XTCI setting points at the stand-in
		CWCXTCIService xtci = new CWCXTCIService(SharedPreferencesConfig.getInstance());
		xtci.getEntry(CWCXTCIService.XTCI_SERVER_URL).setString(sXtci.getUrl());
		xtci.getEntry(CWCXTCIService.XTCI_SERVER_MODE).setString(XTCIServerData.Mode.TEST.name());
		// and its design portal setting at the portal's
		new CWMConfiguration.CWCConfigPhotoworld(RuntimeEnvironment.getApplication(), SharedPreferencesConfig.getInstance()).setDlpServer(sPortal.getUrl());
		SharedPreferencesConfig.getInstance().commit();
		// the app's cache, as java.io.tmpdir is on Android: what the app keeps there (TimedCache)
		// is then not what another test JVM fetched from its own stand-ins
		System.setProperty("java.io.tmpdir", RuntimeEnvironment.getApplication().getCacheDir().getPath());
		Robolectric.setupContentProvider(MediaProviderStandIn.class, "media");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// the host installs the app signed
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(pkg).signatures = new Signature[] {new Signature(pkg.getBytes())};
		ActivityCeweFotowelt activity = Robolectric.buildActivity(ActivityCeweFotowelt.class, intent).setup().get();
		AtomicReference<UIController> controller = new AtomicReference<>();
		Services.runOnce(activity, UIController.class, controller::set);
		if (!runUntil(() -> controller.get() != null)) throw new AssertionError("no UIController within " + START_TIMEOUT);
		return controller.get();
	}

	/** The device's position: GPS on, the user's yes to the location permission. */
	public static void deviceAt(double latitude, double longitude) {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(latitude);
		here.setLongitude(longitude);
		here.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(here);
	}

	/**
	 * Runs the main looper (and its clock) until the screen shown is not the wait screen.
	 *
	 * @return that screen, or null at the timeout
	 */
	public static AbsUserInterfaceState<?> runUntilScreenAfterWait(UIController ui) throws InterruptedException {
		runUntil(() -> ui.getCurrentUIS() != null && !ui.getCurrentUIS().getClass().getSimpleName().equals("UIS_Wait"));
		return ui.getCurrentUIS() == null || ui.getCurrentUIS().getClass().getSimpleName().equals("UIS_Wait") ? null : ui.getCurrentUIS();
	}

	/**
	 * Runs the main looper (and its clock) until the condition holds; background threads post to
	 * it meanwhile.
	 *
	 * @return whether the condition held within {@link #START_TIMEOUT}
	 */
	public static boolean runUntil(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + START_TIMEOUT.toMillis();
		while (System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}

	/** A user's steps in a test. */
	public interface Steps {
		void run() throws Exception;
	}

	/**
	 * Takes the steps with System.exit stopped (the app ends its process to be set up anew) and
	 * runs the looper until it exits.
	 *
	 * @return whether the app exited
	 */
	public static boolean exits(Steps steps) throws Exception {
		AtomicBoolean exited = new AtomicBoolean();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				exited.set(true);
				throw new SecurityException("exit " + status);
			}
		});
		try {
			steps.run();
			runUntil(exited::get);
		} catch (SecurityException exit) {
			// the app's exit, stopped
		} finally {
			System.setSecurityManager(null);
		}
		return exited.get();
	}

	/**
	 * @return the first view of the type in the activity's window, or null
	 */
	public static <V extends View> V findView(UIController ui, Class<V> type) {
		return findView(ui.getActivity().getWindow().getDecorView(), type);
	}

	public static <V extends View> V findView(View v, Class<V> type) {
		if (type.isInstance(v)) return type.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			V found = findView(((ViewGroup) v).getChildAt(i), type);
			if (found != null) return found;
		}
		return null;
	}

	/**
	 * Clicks the first view under the root showing the text (a button, a list row).
	 */
	public static void click(View root, CharSequence text) {
		View v = findText(root, text.toString());
		if (v == null) throw new AssertionError("nothing shows " + text);
		// a row's text: the row takes the click
		while (!v.hasOnClickListeners() && v.getParent() instanceof View && !(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
		if (v.getParent() instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) v.getParent();
			int pos = list.getPositionForView(v);
			list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
		} else {
			v.performClick();
		}
	}

	public static View findText(View v, String text) {
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = findText(((ViewGroup) v).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}

	public static void writeScreenshot(UIController ui, File file) throws Exception {
		View decor = ui.getActivity().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
