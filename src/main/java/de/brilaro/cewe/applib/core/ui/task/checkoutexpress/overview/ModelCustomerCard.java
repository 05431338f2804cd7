/*
 * Holds a customer card together with a string of data for it; the card is set only at
 * construction, while the data can be replaced through the setter.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.overview;

import de.brilaro.cewe.xtci.model.CustomerCard;

public class ModelCustomerCard {

	CustomerCard mCustomerCard;
	String mCustomerCardData;

	public ModelCustomerCard(CustomerCard supportedCustomerCard, String customerCardData) {
		this.mCustomerCard = supportedCustomerCard;
		this.mCustomerCardData = customerCardData;
	}

	public CustomerCard getSupportedCustomerCard() {
		return mCustomerCard;
	}

	public String getCustomerCardData() {
		return mCustomerCardData;
	}
	
	public void setCustomerCardData(String customerCardData) {
		this.mCustomerCardData = customerCardData;
	}
	
}
