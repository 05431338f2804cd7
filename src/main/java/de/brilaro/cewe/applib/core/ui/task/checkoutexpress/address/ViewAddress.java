/*
 * Address editing view: a one-pixel-high empty spacer followed by the form that getFormAddress
 * builds, filled from the given address or left empty when it is null.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.address;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import de.brilaro.cewe.resources.provider.addresslayoutprovider.AddressType;
import de.brilaro.cewe.xtci.model.Address;

public class ViewAddress extends ViewAddressForm
{
	public ViewAddress(Context context, Address adressFromServer, AddressType addressType)
	{
		super(context);
		setOrientation(VERTICAL);
		LinearLayout.LayoutParams lPar = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
		View v1 = new View(context);
		addView(v1, lPar);
		addView(getFormAddress(adressFromServer, addressType), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

	}

}
