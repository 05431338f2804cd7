package de.brilaro.cewe.applib.core.ui.task.shoppingcart;

/**
 * What the user does with a project in the cart.
 */
public interface ProjectActionCallback {

	/**
	 * The number of copies of the project is to become quantity.
	 */
	void onChangeQuantity(ModelProject model, int quantity);

	void onRemove(ModelProject model);

	/**
	 * The project is to be opened for editing.
	 */
	void onEdit(ModelProject model);
}
