/*
 * Checks a postcard project's address against a local XTCIServer that serves stub files. It loads
 * the address field mappings, opens resources from the bundled database, creates a postcard in a
 * temp workspace, and confirms that its address area starts with the placeholder. It then converts
 * an entered Address into the XTCI model and checks it twice. The first check, as entered, must
 * pass. The second, with a four-digit zip, must be refused with a per-address error code. The
 * resources factory is destroyed in the finally block whether or not the checks pass.
 */
package de.brilaro.cewe.postcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.Version;
import de.brilaro.cewe.resources.address_layouts.xml.AddressFieldMappings;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.Address;
import de.brilaro.cewe.wdyppm.v1.AreaHtmlWithAddress;
import de.brilaro.cewe.wdyppm.v1.UID;
import de.brilaro.cewe.xtci.XTCIClientData;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIResourceCache;
import de.brilaro.cewe.xtci.XTCIServerData;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.internal.XTCIImpl;
import de.brilaro.cewe.xtci.model.AddressCheckResponse;
import de.brilaro.projectmanager.meta.DTProjectStatus;

import java.io.File;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import std.datasource.DataSourcePool;
import xtci.XTCIServer;

@RunWith(RobolectricTestRunner.class)
public class PostcardAddressTest {

	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	/**
	 * A postcard made from its article shows the example address as a placeholder until one is
	 * entered. The entered address goes, field by field, to the XTCI address check: a deliverable
	 * one passes (code 0); an undeliverable one fails with the address's error, which the address
	 * form reads to mark the fields and offer the correction.
	 */
	@Test
	public void anEnteredAddressIsCheckedAtXtci() throws Exception {
		// Fills the shared AddressFieldMappings instance from the raw resource before the
		// workspace and the conversions use it.
		AddressFieldMappings.get().parse(RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.address_field_mappings));
		// File names, checksum and sizes come from Version, so the factory opens the bundled
		// resource database.
		CWResourcesFactory res = new CWResourcesFactory(mTmp.newFolder("res"), new CWMResources.ResourceDatabase(Version.getZipFilename(), Version.getDatabaseFilename(),
				Version.getDatabaseMD5(), Version.getDatabaseSize(), Version.getDatabaseCompressedSize()), CWResourcesFactory.H2Filesystem.DEFAULT, null, null, null);
		// try-with-resources closes the server before the finally block destroys the resources.
		try (XTCIServer server = XTCIServer.start(new File("stubs/xtci/files"))) {
			CWWorkspace ws = CWWorkspace.open(mTmp.newFolder("ws"), res, DataSourcePool.create(), "device").get();
			ws.addProjectModelKinds(CWProjectPostcard.class);
			CWProjectPostcard prj = ws.create(CWProjectPostcard.class, "", DTProjectStatus.ProjectStatus.Normal).get();
			prj.initEmpty(5101, "Postcard", 2, 1);
			// A fresh project's address area holds the placeholder until an address is set.
			assertTrue(prj.getModel().get().getArea(UID.ARTWORK_ADDRESS).getAbstraction(AreaHtmlWithAddress.class).isPlaceholderAddress());

			XTCIServerData serverData = new XTCIServerData(new URL(server.getUrl()), XTCIServerData.Mode.TEST);
			XTCIClientData client = new XTCIClientData(1, "test", 1, Locale.GERMANY, 0, null);
			// Server and client data are handed over as suppliers, and the resource cache lives in
			// a temp file.
			XTCIService xtci = new XTCIService(new XTCIImpl(), () -> serverData, () -> client, new XTCIResourceCache(mTmp.newFile("cache")));
			xtci.connect();
			Address entered = new Address();
			entered.setFirstname("Erika");
			entered.setLastname("Muster");
			entered.setStreet("Hauptstraße");
			entered.setHouseNumber("5");
			entered.setZip("26122");
			entered.setCity("Oldenburg");
			entered.setIsoCountry("DE");
			// The conversion keeps street and house number in separate fields, as the asserts
			// check.
			de.brilaro.cewe.xtci.model.Address checked = UtilPostcard.convertAddresses(entered);
			assertEquals("Hauptstraße", checked.getStreet());
			assertEquals("5", checked.getHouse_no());
			// Turns nulls into empty strings before the request. This is repeated after each
			// conversion.
			checked.fillNullWithEmptyStrings();
			// Code 0 from the check means the address passed.
			assertEquals(0, xtci.checkAddressAsync(checked).get().getCode());

			// Four digits instead of five, which makes this address one the stub refuses.
			entered.setZip("2612");
			checked = UtilPostcard.convertAddresses(entered);
			checked.fillNullWithEmptyStrings();
			try {
				xtci.checkAddressAsync(checked).get();
				fail("an undeliverable address passed");
			} catch (ExecutionException e) {
				// The refusal arrives as the ExecutionException's cause: an XTCIException whose
				// response is the AddressCheckResponse. The error code sits on the first address
				// in it.
				AddressCheckResponse refused = (AddressCheckResponse) ((XTCIException) e.getCause()).getResponse();
				assertEquals(XTCIServer.ADDRESS_NOT_DELIVERABLE, refused.getContent().getAddresses().getAddresses().get(0).getError().getCode());
			}
		} finally {
			res.destroy();
		}
	}
}
