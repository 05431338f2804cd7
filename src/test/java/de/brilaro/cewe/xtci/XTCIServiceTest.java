/*
 * Runs XTCIService against the stub XTCI server, which setUp starts from stubs/xtci/files and
 * tearDown closes. The service gets fixed test server and client data and a cache file. The tests
 * cover the price list, login, coupon checks, cart pricing, and order placement and status,
 * including the error codes the stub returns.
 */
package de.brilaro.cewe.xtci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.enums.DiscountType;
import de.brilaro.cewe.xtci.enums.InputSource;
import de.brilaro.cewe.xtci.enums.PaymentMethod;
import de.brilaro.cewe.xtci.enums.ShippingGroup;
import de.brilaro.cewe.xtci.enums.TransferModel;
import de.brilaro.cewe.xtci.internal.XTCIImpl;
import de.brilaro.cewe.xtci.model.Article;
import de.brilaro.cewe.xtci.model.CartCalculation;
import de.brilaro.cewe.xtci.model.OrderPlacement;
import de.brilaro.cewe.xtci.model.OrderPosition;
import de.brilaro.cewe.xtci.model.order_info.OrderInfoList;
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
		// Both suppliers always return the same server and client data.
		mService = new XTCIService(new XTCIImpl(), () -> server, () -> client, new XTCIResourceCache(mTmp.newFile("cache")));
	}

	@After
	public void tearDown() {
		mServer.close();
	}

	@Test
	public void priceListOfTheRequestedShippingGroupAndDiscounts() throws Exception {
		// connect runs first; the ordering details then carry the country list, with DE first.
		mService.connect();
		assertEquals("DE", mService.getOrderingDetails().getContent().getCountries().getCountries().get(0).getId());

		// Asks for one shipping group, one transfer model and quantity discounts only.
		List<Article> articles = mService.getPricelist(Collections.singletonList(ShippingGroup.ON_SITE), Collections.singletonList(TransferModel.STATIC),
				Collections.singletonList(DiscountType.QUANTITY)).getContent().getArticles().getArticles();

		List<Integer> ids = new ArrayList<>();
		for (Article a : articles) {
			ids.add(a.getId());
		}
		// Articles come in the server's order, which here is not sorted by id.
		assertEquals(List.of(3001, 3002, 3201, 3101), ids);
		// Discount prices of the first article, 3001, that start at 50 pieces; the first of them
		// is 15.
		List<Price> from50 = articles.get(0).getDiscountPricesWithMinQuantity(50);
		assertEquals(15, from50.get(0).getPrice());
	}

	@Test
	public void loginChecksThePasswordAndGivesTheAccountsAddress() throws Exception {
		try {
			mService.login("customer@example.com", "wrong");
			fail();
		} catch (XTCIException e) {
			// isException matches the stub's login-failed code on the thrown exception.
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
			// The async call wraps the coupon failure in an ExecutionException, and
			// isCouponException is given that wrapper.
			assertTrue(XTCIException.isCouponException(e));
		}
		assertEquals("C-1001", mService.checkCouponAsync("welcome10").get().getContent().getCoupons().getCoupons().get(0).getCampaignNo());
	}

	private static OrderPosition position(int artId, int quantity) {
		OrderPosition p = new OrderPosition();
		p.setArtId(artId);
		p.setQuantity(quantity);
		return p;
	}

	@Test
	public void aCartIsPricedFromThePriceListWithQuantityStepsAndCoupon() throws Exception {
		// 60 prints reach the step from 50 (15 cents), 10 prints stay at the base price (39);
		// in-store delivery ships for free and the coupon takes 10 percent off the articles
		CartCalculation c = mService.calculateCart(List.of(position(3001, 60), position(3002, 10)), DeliveryType.ON_SITE, InputSource.INTERNET,
				List.of("WELCOME10"));

		// 60 * 15 + 10 * 39 = 900 + 390 = 1290. Ten percent of that is 129, so the total is 1161.
		assertEquals(60 * 15 + 10 * 39, c.getArticles());
		assertEquals(0, c.getShipping());
		assertEquals(129, c.getDiscount());
		assertEquals(1290 - 129, c.getTotal());
	}

	@Test
	public void aPlacedOrderIsUnpaidAndItsStatusCanBeRead() throws Exception {
		try {
			// Placing an order before logging in fails with the stub's not-logged-in code.
			mService.placeOrder(List.of(position(1001, 1)), DeliveryType.MAIL_ORDER, InputSource.INTERNET, List.of(), PaymentMethod.BILL);
			fail();
		} catch (XTCIException e) {
			assertTrue(XTCIException.isException(e, XTCIServer.NOT_LOGGED_IN));
		}
		mService.login("customer@example.com", "secret-123");
		OrderPlacement placed = mService.placeOrder(List.of(position(1001, 1)), DeliveryType.MAIL_ORDER, InputSource.INTERNET, List.of(),
				PaymentMethod.BILL);
		assertFalse(placed.isPaid());

		OrderInfoList.Order order = mService.getOrderInfo(placed.getOrderId()).getOrders().get(0);
		assertEquals("RECEIVED", order.getStatus());
		// The order id joins the customer id and the lab order id with a dash, each zero-padded to
		// six digits.
		assertEquals(placed.getOrderId(), String.format("%06d-%06d", order.getCustomer_id(), order.getLab_order_id()));
		assertEquals("Photobook A4 hardcover", order.getPositions().get(0).getTitle());
		// An unknown order id gives an empty list, not an error.
		assertTrue(mService.getOrderInfo("000000-999999").getOrders().isEmpty());
	}
}
