package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;

import de.brilaro.android.core.ui.lifecycle.AbsUserInterfaceState;
import de.brilaro.cewe.applib.core.ui.task.appsetup.ViewPartnerChooseByList;
import de.brilaro.cewe.cewefotowelt.ui.UIController;

/**
 * Starts the app as its host does: Robolectric creates the Application the manifest names and
 * launches the launcher activity, with the servers of stubs/ running on 127.0.0.1. The main looper
 * runs until the first screen after the wait screen shows; a screenshot of the activity's window is
 * written to target/start-screen.png. On a first start that screen is the partner selection, its
 * partners from the XTCI stand-in.
 */
public class StartApp extends AppStart {

	@Test
	public void firstScreenShows() throws Exception {
		UIController ui = AppStart.launch();
		AbsUserInterfaceState<?> screen = AppStart.runUntilScreenAfterWait(ui);
		assertNotNull("no screen after the wait screen within " + AppStart.START_TIMEOUT, screen);
		assertEquals("de.brilaro.cewe.applib.core.ui.task.appsetup", screen.getClass().getPackage().getName());

		assertTrue("no partner list", AppStart.runUntil(() -> AppStart.findView(ui, ViewPartnerChooseByList.class) != null));

		AppStart.writeScreenshot(ui, new File("target/start-screen.png"));
	}
}
