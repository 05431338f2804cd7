package de.brilaro.shoppingcart;

import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * Manages one cart: orders are added to it and its costs are calculated apart from the caller,
 * by the calculation the shop brings.
 */
public abstract class CartManager {

	private final Cart mCart;

	protected CartManager(Cart cart) {
		mCart = cart;
	}

	public Cart getCart() {
		return mCart;
	}

	/**
	 * Empties the cart: no orders, no properties.
	 */
	public void resetCart() {
		synchronized (mCart) {
			mCart.getOrders().clear();
			mCart.setProperties(new java.util.LinkedHashMap<>());
		}
	}

	/**
	 * Adds one piece of the given content (a project id) to the cart.
	 */
	public Order addOrder(String contentId) {
		return mCart.addOrder(contentId, 1);
	}

	/**
	 * Calculates the cart's costs on a thread of its own.
	 */
	public Future<CartOrderpartsCalculations> getCartCalculation() {
		FutureTask<CartOrderpartsCalculations> task = new FutureTask<>(() -> calculate(mCart));
		new Thread(task, "cart-calculation").start();
		return task;
	}

	protected abstract CartOrderpartsCalculations calculate(Cart cart) throws Exception;
}
