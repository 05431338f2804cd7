package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import de.brilaro.cewe.app.CWModule;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.RunningApp;
import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.applib.core.modules.CWMSetup;
import de.brilaro.cewe.applib.core.modules.SharedPreferencesConfig;
import de.brilaro.cewe.applib.core.ui.task.appsetup.ViewPartnerChooseByList;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.UIS_MainStart;
import de.brilaro.cewe.xtci.CWCXTCIService;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.core.app.AbsModuleManager;
import de.brilaro.core.app.IModule;
import de.brilaro.core.app.ModuleDependency;

import java.util.ArrayList;
import java.util.List;

/**
 * On a first start the user picks a partner from the list the XTCI stand-in gives and says yes;
 * the setup is stored and the start screen follows. By then every module has started.
 */
public class FirstRunSetupTest extends AppStart {

	@Test
	public void choosingAPartnerLeadsToTheStartScreen() throws Exception {
		UIController ui = AppStart.launch();
		assertTrue(AppStart.runUntil(() -> AppStart.findView(ui, ViewPartnerChooseByList.class) != null));
		AppStart.click(AppStart.findView(ui, ViewPartnerChooseByList.class), "Drugstore photo service");
		AppStart.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ui.getContext().getString(R.string.yes));

		assertTrue("no start screen", AppStart.runUntil(() -> ui.getCurrentUIS() instanceof UIS_MainStart));
		CWCXTCIService xtci = new CWCXTCIService(SharedPreferencesConfig.getInstance());
		assertEquals(Integer.valueOf(2), xtci.getKeyaccount());
		assertEquals("DE", xtci.getXTCIClientData().getLocale().getCountry());
		assertTrue(new CWMSetup.CWCSetup(SharedPreferencesConfig.getInstance()).isSetupComplete());
		// the partner's price update brings its store pickup (delivery type 2) into the article database
		List<?>[] types = {null};
		boolean pickup = AppStart.runUntil(() -> {
			try {
				return (types[0] = RunningApp.offMain(() -> AbsApplicationCewe.getCeweResources(ui.getContext()).getArticleProvider().getDeliveryTypes())).contains(DeliveryType.POINT_OF_SALES);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		assertTrue("delivery types " + types[0], pickup);

		// Then every module of configureCEWE is created, each after its dependencies (the manager's own record)
		CWModuleManager mm = ((ApplicationCeweFotowelt) ui.getActivity().getApplication()).getCEWEModuleManager();
		List<String> created = new ArrayList<>();
		mm.registerModuleListener(new AbsModuleManager.ModuleListener() {
			public void onModuleInitStarted(AbsModuleManager<?> manager, IModule module) {
			}

			public void onModuleInitComplete(AbsModuleManager<?> manager, IModule module) {
				created.add(module.getId());
			}
		}, true);
		assertEquals(mm.getCreationOrder().size(), created.size());
		for (CWModule m : mm.getCreationOrder()) {
			for (ModuleDependency d : m.getDependencies()) {
				assertTrue(d.getId() + " before " + m.getId(), created.indexOf(d.getId()) < created.indexOf(m.getId()));
			}
		}
	}
}
