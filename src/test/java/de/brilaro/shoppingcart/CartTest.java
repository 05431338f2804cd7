/*
 * Checks that a Cart committed to a file and loaded again from it keeps its orders and properties.
 * Adding an order for a content id already in the cart adds to that order's count: "book" with 1
 * and then 2 loads as one order with count 3.
 */
package de.brilaro.shoppingcart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

public class CartTest {

	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	@Test
	public void aCommittedCartLoadsWithItsOrdersAndProperties() throws Exception {
		File file = new File(mTmp.getRoot(), "cart.xml");
		// Loading a file that doesn't exist yet gives an empty cart.
		Cart cart = Cart.loadOrCreate(file);
		assertTrue(cart.getOrders().isEmpty());

		cart.addOrder("book", 1);
		cart.addOrder("prints", 3);
		// the same project again raises its count
		cart.addOrder("book", 2);
		cart.getProperties().put("DELIVERY_TYPE", "1");
		cart.commit();

		Cart loaded = Cart.loadOrCreate(file);
		assertEquals(2, loaded.getOrders().size());
		assertEquals("book", loaded.getOrders().get(0).getContentId());
		assertEquals(3, loaded.getOrders().get(0).getCount());
		// The second order, "prints", carries id 2.
		assertEquals(2, loaded.getOrders().get(1).getId());
		assertEquals("1", loaded.getProperties().get("DELIVERY_TYPE"));
	}
}
