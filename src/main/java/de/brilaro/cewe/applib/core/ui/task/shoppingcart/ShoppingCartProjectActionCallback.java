/*
 * Carries out the cart screen's quantity, remove and edit actions. A quantity change finds the
 * matching order in the CWMCart module's current cart, sets its count and commits. If the commit
 * fails, the old count is put back. The model is updated only after a successful commit. Quantity
 * changes and removals then ask the subclass to refresh the screen, but only while it is not
 * disappearing. Editing just hands the project id to the subclass.
 */
package de.brilaro.cewe.applib.core.ui.task.shoppingcart;

import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.checkout_steps.ModelHelper;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.core.log.Log;
import de.brilaro.shoppingcart.Cart;
import de.brilaro.shoppingcart.Order;

import java.io.IOException;

/**
 * Applies the cart screen's project actions to the cart of the CWMCart module and commits it; the
 * screen is then updated unless it is leaving.
 */
public abstract class ShoppingCartProjectActionCallback implements ProjectActionCallback {

	private final UIController mController;
	private final CWWorkspace mWorkspace;

	public ShoppingCartProjectActionCallback(UIController controller, CWWorkspace workspace) {
		mController = controller;
		mWorkspace = workspace;
	}

	/**
	 * Called to redraw the cart screen after a change, guarded by isDisappearingOrDisappeared.
	 */
	protected abstract void update();

	protected abstract boolean isDisappearingOrDisappeared();

	protected abstract void openWorkspaceProject(CWWorkspace workspace, String projectId);

	@Override
	public void onChangeQuantity(ModelProject model, int quantity) {
		// out of the project's bounds, or not allowed for its kind: nothing changes
		if (!model.isQuantityAllowed() || quantity < model.getMinimumQuantity() || quantity > model.getMaximumQuantity()) {
			return;
		}
		// The cart is fetched from the module on each call, not kept, so the change is made on the
		// current cart.
		Cart cart = mController.getCEWE().getModule(CWMCart.class).getCartmanager().getCart();
		for (Order order : cart.getOrders()) {
			if (order.getId() == model.getCartOrder().getId()) {
				int previousCount = order.getCount();
				// If the commit throws, the count set here is reset to previousCount. The model is
				// left unchanged, so cart and model stay alike.
				order.setCount(quantity);
				try {
					cart.commit();
				} catch (IOException e) {
					order.setCount(previousCount);
					Log.d(ShoppingCartProjectActionCallback.class, e.getMessage());
					break;
				}
				model.setQuantity(quantity);
				break;
			}
		}
		// This runs even when no order matched or the commit failed, so the screen is redrawn from
		// the cart as it now is.
		updateIfShown();
	}

	@Override
	public void onRemove(ModelProject model) {
		// Removing and committing is left to ModelHelper, which is given the controller to reach
		// the cart.
		ModelHelper.removeOrder(model.getCartOrder(), mController);
		updateIfShown();
	}

	@Override
	public void onEdit(ModelProject model) {
		openWorkspaceProject(mWorkspace, model.getProjectId());
	}

	private void updateIfShown() {
		if (!isDisappearingOrDisappeared()) {
			update();
		}
	}

	private static void commit(Cart cart) {
		try {
			cart.commit();
		} catch (IOException e) {
			Log.d(ShoppingCartProjectActionCallback.class, e.getMessage());
		}
	}
}
