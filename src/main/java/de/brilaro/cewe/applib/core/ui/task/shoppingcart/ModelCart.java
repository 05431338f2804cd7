package de.brilaro.cewe.applib.core.ui.task.shoppingcart;

import de.brilaro.shoppingcart.CartOrderpartsCalculations;

import java.util.List;

/**
 * A priced cart: XTCI's calculation of it and the models of its projects.
 */
public class ModelCart {
	private final CartOrderpartsCalculations mCalculatedCart;
	private final List<ModelProject> mProjects;

	public ModelCart(CartOrderpartsCalculations calculatedCart, List<ModelProject> projects) {
		mCalculatedCart = calculatedCart;
		mProjects = projects;
	}

	public CartOrderpartsCalculations getCalculatedCart() {
		return mCalculatedCart;
	}

	public List<ModelProject> getProjects() {
		return mProjects;
	}
}
