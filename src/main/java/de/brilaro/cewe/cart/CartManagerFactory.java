package de.brilaro.cewe.cart;

import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.CEWECartManager;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.enums.InputSource;
import de.brilaro.cewe.xtci.model.CartCalculation;
import de.brilaro.cewe.xtci.model.OrderPosition;
import de.brilaro.core.i18n.CurrencyCode;
import de.brilaro.core.i18n.Money;
import de.brilaro.shoppingcart.Cart;
import de.brilaro.shoppingcart.CartManager;
import de.brilaro.shoppingcart.CartOrderpartsCalculations;
import de.brilaro.shoppingcart.Cost;
import de.brilaro.shoppingcart.CostType;
import de.brilaro.shoppingcart.Order;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Creates the cart managers that price a cart at XTCI: each order's project becomes positions
 * through its own converter, and XTCI calculates them from its price list with the cart's
 * delivery type and input source.
 */
public class CartManagerFactory {

	public static CartManager manageCart(Cart cart, CWWorkspace workspace, CWResources resources, XTCIService xtci) {
		return new CartManager(cart) {
			@Override
			protected CartOrderpartsCalculations calculate(Cart cart) throws Exception {
				List<OrderPosition> positions = new ArrayList<>();
				for (Order order : cart.getOrders()) {
					CWProject<?> project = workspace.load(order.getContentId()).getOrThrowCause(IOException::new);
					try {
						positions.addAll(project.createXTCIConverter().convert(project, order.getCount()));
					} finally {
						project.destroy();
					}
				}
				positions = new XTCIConverter().postProcessPositions(positions, cart);
				CEWECartProperties properties = new CEWECartProperties(cart.getProperties());
				// the cart's input source, else the catalogue's (as the cart screen prices the shipping)
				InputSource inputSource = properties.getInputSource() != null ? properties.getInputSource() : resources.getArticleProvider().getInputSource();
				// the cart's delivery type, else the default one (as the checkout sets it)
				DeliveryType delivery = properties.getDeliveryType() != null ? properties.getDeliveryType() : CEWECartManager.getDefaultDeliveryType(resources.getArticleProvider());
				CartCalculation calc = xtci.calculateCart(positions, delivery, inputSource, properties.getCouponCodes());
				CurrencyCode currency = CurrencyCode.getByCode(calc.getCurrency());
				Map<CostType, Cost> costs = new EnumMap<>(CostType.class);
				costs.put(CostType.TOTAL, new Cost(Money.moneyOf(currency, calc.getTotal()), Money.moneyOf(currency, calc.getTotal())));
				costs.put(CostType.SHIPPING, new Cost(Money.moneyOf(currency, calc.getShipping()), Money.moneyOf(currency, calc.getShipping())));
				costs.put(CostType.DISCOUNT, new Cost(Money.moneyOf(currency, calc.getDiscount()), Money.moneyOf(currency, calc.getDiscount())));
				return new CartOrderpartsCalculations(cart, costs);
			}
		};
	}
}
