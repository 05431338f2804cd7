package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import de.brilaro.cewe.applib.core.modules.CWMSetup;
import de.brilaro.cewe.applib.core.modules.SharedPreferencesConfig;
import de.brilaro.cewe.applib.core.ui.task.appsetup.ViewPartnerChooseByList;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import xtci.XTCIServer;

/**
 * Kept apart from FirstRunSetupTest (the app's process ends in it): the partner chosen is one the shop has disabled (so
 * marked in the XTCI stand-in's partner data); the start's price update is refused (code 1) and the client-disabled dialog
 * tells it; its Close sets the app up anew
 * (its process ends), so the next start asks for the partner again.
 */
public class PartnerDisabledTest extends AppStart {

	@Test
	public void aDisabledPartnerIsToldAndLeadsBackToThePartnerChoice() throws Exception {
		Path from = Path.of("stubs/xtci/files"), files = Files.createTempDirectory("xtci");
		try (Stream<Path> all = Files.walk(from)) {
			for (Path p : (Iterable<Path>) all::iterator) Files.copy(p, files.resolve(from.relativize(p)), StandardCopyOption.REPLACE_EXISTING);
		}
		Path partners = files.resolve("keyaccounts.xml");
		Files.writeString(partners, Files.readString(partners).replace("shortName=\"DRUG\"", "shortName=\"DRUG\" disabled=\"true\""));
		sXtci.close();
		sXtci = XTCIServer.start(files.toFile());

		UIController ui = AppStart.launch();
		assertTrue(AppStart.runUntil(() -> AppStart.findView(ui, ViewPartnerChooseByList.class) != null));
		AppStart.click(AppStart.findView(ui, ViewPartnerChooseByList.class), "Drugstore photo service");
		AppStart.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ui.getContext().getString(R.string.yes));
		Supplier<View> told = () -> ShadowDialog.getLatestDialog().isShowing() ? AppStart.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
				ui.getContext().getString(R.string.error_partner_unavailable)) : null;
		assertTrue("client disabled", AppStart.runUntil(() -> told.get() != null));

		assertTrue("no restart", AppStart.exits(() -> AppStart.click(told.get().getRootView(), ui.getContext().getString(R.string.button_close))));
		// the next start is a first one again: it asks for the partner
		assertFalse(new CWMSetup.CWCSetup(SharedPreferencesConfig.getInstance()).isSetupComplete());
	}
}
