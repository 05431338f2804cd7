package de.brilaro.cewe.applib.core.ui.task.shoppingcart.generic;

import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import de.brilaro.android.core.app2.service.ServicePermissions;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.modules.CWMWorkspace;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.project.DTArticles;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.enums.ShipmentMethod;
import de.brilaro.shoppingcart.Order;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;

import std.datasource.DS;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.Id;

/**
 * Lets the user choose how the order reaches him: picked up at a store (or made there), or by mail
 * with one of the shop's shipment methods. Each choice is reported at once to the listener.
 */
public class ViewDelivery extends LinearLayout {

	public interface IViewDelivery {
		/**
		 * The choices could not be read.
		 */
		void onError();

		void onChangeDelivery(DeliveryType type, ShipmentMethod shipmentMethod);
	}

	private IViewDelivery mListener;
	private boolean mFailed;

	public ViewDelivery(UIController controller, ServicePermissions permissions) {
		super(controller.getContext());
		setOrientation(VERTICAL);
		int pad = UIProperties.dipToPix(16);
		setPadding(pad, pad, pad, pad);
		RadioGroup group = new RadioGroup(getContext());
		addView(group);
		try {
			CWResources resources = controller.getCEWE().getModule(CWMResources.class).getFactory();
			ArticleProvider articles = resources.getArticleProvider();
			for (DeliveryType type : cartDeliveryTypes(controller, articles)) {
				if (type == DeliveryType.POINT_OF_SALES || type == DeliveryType.ON_SITE) {
					addChoice(group, Formatter.formatDeliveryType(getContext(), resources, type), type, null);
				} else if (type == DeliveryType.MAIL_ORDER) {
					for (de.brilaro.cewe.xtci.model.ShipmentMethod m : articles.getShipmentMethods()) {
						ShipmentMethod method = ShipmentMethod.fromId(Integer.parseInt(m.getId()));
						addChoice(group, getContext().getString(R.string.delivery_format_mail_oder) + ": " + m.getName(), type, method);
					}
				}
			}
		} catch (Exception e) {
			LoggerFactory.getLogger(ViewDelivery.class).error("delivery choices could not be read", e);
			mFailed = true;
		}
	}

	/**
	 * The delivery types each article of the cart's projects has a price for from the app's input
	 * source.
	 */
	private static List<DeliveryType> cartDeliveryTypes(UIController controller, ArticleProvider articles) throws Exception {
		List<DeliveryType> types = new ArrayList<>(articles.getDeliveryTypes());
		DataSource index = controller.getCEWE().getModule(CWMWorkspace.class).getWorkspace().getIndex().get();
		for (Order order : controller.getCEWE().getModule(CWMCart.class).getCartmanager().getCart().getOrders()) {
			DTO entry = DS.get(index, Id.create(index.getId(), order.getContentId())).get();
			for (String id : entry.get(DTArticles.class, DTArticles.CWArticles.empty()).getIds()) {
				types.retainAll(articles.getDeliveryTypes(Integer.parseInt(id), articles.getInputSource().getId()));
			}
		}
		return types;
	}

	private void addChoice(RadioGroup group, String text, DeliveryType type, ShipmentMethod method) {
		RadioButton button = new RadioButton(getContext());
		button.setText(text);
		button.setOnCheckedChangeListener((b, checked) -> {
			if (checked && mListener != null) {
				mListener.onChangeDelivery(type, method);
			}
		});
		group.addView(button);
	}

	/**
	 * A failure while the choices were read is reported as soon as a listener is set.
	 */
	public void setListener(IViewDelivery listener) {
		mListener = listener;
		if (mFailed && listener != null) {
			post(listener::onError);
		}
	}
}
