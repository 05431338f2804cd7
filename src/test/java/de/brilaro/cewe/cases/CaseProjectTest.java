/*
 * Tests that a phone case project is built from catalogue data served by a stub WCI server, which
 * WCIFactory reaches through a system property. The test takes the first device matching "pixel",
 * that device's first product and the product's second variant, and creates a case project from
 * them. It destroys the project and loads it again by id, so the checks read stored data. It then
 * checks the device name, the variant, the page's three areas and the page width, and converts the
 * project into one XTCI order position of quantity 2.
 */
package de.brilaro.cewe.cases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import de.brilaro.applib_mobilecase.WCIFactory;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.wci.Product;
import de.brilaro.cewe.wci.VariantData;
import de.brilaro.cewe.wci.WCI;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.xtci.model.OrderPosition;
import de.brilaro.projectmanager.meta.DTProjectStatus;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import std.datasource.DataSourcePool;
import std.datasource.VFS;
import wci.WCIServer;

@RunWith(RobolectricTestRunner.class)
public class CaseProjectTest {

	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	/**
	 * A case of a catalogue device: the project gets the variant's page with the user's image, the
	 * mask and the device image, keeps device and variant when stored, and is ordered as the
	 * catalogue's article.
	 */
	@Test
	public void aCaseOfACatalogueDeviceIsCreatedStoredAndOrdered() throws Exception {
		try (WCIServer server = WCIServer.start()) {
			// The property is set before createWCI runs and cleared in the finally block, so later
			// tests do not inherit the stub's URL.
			System.setProperty(WCIFactory.WCI_URL_PROPERTY, server.getUrl());
			WCI wci = WCIFactory.createWCI(RuntimeEnvironment.getApplication());
			// Index [0] and get(1) need at least one matching device and at least two variants;
			// otherwise they throw before any project exists.
			String device = wci.getDeviceNames("pixel")[0];
			Product product = wci.getProducts(device).get(0);
			Product.Variant variant = product.getVariants().get(1);
			VariantData vd = wci.getProductVariantData(variant.getProductCode());

			// The workspace gets proxy resources that answer only getVFSPool.
			CWWorkspace ws = CWWorkspace.open(mTmp.newFolder("ws"), resources(), DataSourcePool.create(), "device").get();
			ws.addProjectModelKinds(CWProjectCase.class);
			CWProjectCase prj = ws.create(CWProjectCase.class, device, DTProjectStatus.ProjectStatus.Normal).get();
			prj.initEmpty(product.getProductId(), "Case", device, vd, null, variant, product.getModel(), product.getVendor(), "Case");
			String id = prj.getId();
			// The project is destroyed before being loaded by id, so the assertions below read
			// what was stored, not the live object.
			prj.destroy();

			CWProjectCase loaded = ws.load(CWProjectCase.class, id).get();
			ProjectDocumentCase doc = loaded.getModel().get();
			assertEquals("Pixel 6", doc.getDeviceMarketingName());
			assertEquals(variant.getProductCode(), doc.getVariant().getProductCode());
			assertEquals(1, doc.getGroupCount());
			CaseEditor editor = CaseEditor.edit(doc);
			assertNotNull(editor.getUserImageArea(GroupId.Page0));
			assertNotNull(editor.getMaskArea(GroupId.Page0));
			assertNotNull(editor.getPhoneImageArea(GroupId.Page0));
			// the page is the variant's page area: 77.8 mm wide (device plus its margins)
			assertEquals(77.8f, editor.getPhysicalDimensions(GroupId.Page0).width, 0.01f);

			// The second argument, 2, is the order quantity, and it comes back as the position's
			// quantity.
			List<OrderPosition> positions = loaded.createXTCIConverter().convert(loaded, 2);
			assertEquals(1, positions.size());
			assertEquals(6001, positions.get(0).getArtId());
			assertEquals(2, positions.get(0).getQuantity());
		} finally {
			System.clearProperty(WCIFactory.WCI_URL_PROPERTY);
		}
	}

	/** Resources of which the workspace uses only the VFS pool. */
	private static CWResources resources() {
		// Every method other than getVFSPool returns null from the proxy. Under the Proxy rules, a
		// call to a method with a primitive return type would therefore throw
		// NullPointerException.
		DataSourcePool pool = DataSourcePool.create(VFS.getDefault());
		return (CWResources) java.lang.reflect.Proxy.newProxyInstance(CWResources.class.getClassLoader(), new Class<?>[]{CWResources.class},
				(proxy, method, args) -> method.getName().equals("getVFSPool") ? pool : null);
	}
}
