package de.brilaro.cewe.xtci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.brilaro.cewe.xtci.enums.DiscountType;
import de.brilaro.cewe.xtci.enums.ShippingGroup;
import de.brilaro.cewe.xtci.enums.TransferModel;
import de.brilaro.cewe.xtci.internal.XTCIImpl;
import de.brilaro.cewe.xtci.model.Article;
import de.brilaro.cewe.xtci.model.Price;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import xtci.XTCIServer;

@RunWith(RobolectricTestRunner.class)
public class XTCIServiceTest {

	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	private XTCIServer mServer;
	private XTCIService mService;

	@Before
	public void setUp() throws Exception {
		mServer = XTCIServer.start(new File("stubs/xtci/files"));
		XTCIServerData server = new XTCIServerData(new URL(mServer.getUrl()), XTCIServerData.Mode.TEST);
		XTCIClientData client = new XTCIClientData(1, "test", 1, Locale.GERMANY, 0, null);
		mService = new XTCIService(new XTCIImpl(), () -> server, () -> client, new XTCIResourceCache(mTmp.newFile("cache")));
	}

	@After
	public void tearDown() {
		mServer.close();
	}

	@Test
	public void priceListOfTheRequestedShippingGroupAndDiscounts() throws Exception {
		mService.connect();
		assertEquals("DE", mService.getOrderingDetails().getContent().getCountries().getCountries().get(0).getId());

		List<Article> articles = mService.getPricelist(Collections.singletonList(ShippingGroup.ON_SITE), Collections.singletonList(TransferModel.STATIC),
				Collections.singletonList(DiscountType.QUANTITY)).getContent().getArticles().getArticles();

		List<Integer> ids = new ArrayList<>();
		for (Article a : articles) {
			ids.add(a.getId());
		}
		assertEquals(List.of(3001, 3002), ids);
		List<Price> from50 = articles.get(0).getDiscountPricesWithMinQuantity(50);
		assertEquals(15, from50.get(0).getPrice());
	}

	@Test
	public void loginChecksThePasswordAndGivesTheAccountsAddress() throws Exception {
		try {
			mService.login("customer@example.com", "wrong");
			fail();
		} catch (XTCIException e) {
			assertTrue(XTCIException.isException(e, XTCIServer.LOGIN_FAILED));
		}
		assertFalse(mService.isLoggedIn());

		mService.login("customer@example.com", "secret-123");
		assertTrue(mService.isLoggedIn());
		assertEquals("Hauptstrasse", mService.getBillingAddressAsync().get().getStreet());
	}

	@Test
	public void anUnknownCouponIsACouponError() throws Exception {
		mService.connect();
		try {
			mService.checkCouponAsync("NOPE").get();
			fail();
		} catch (ExecutionException e) {
			assertTrue(XTCIException.isCouponException(e));
		}
		assertEquals("C-1001", mService.checkCouponAsync("welcome10").get().getContent().getCoupons().getCoupons().get(0).getCampaignNo());
	}
}
