package de.brilaro.cewe.xtci;

import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.enums.DiscountType;
import de.brilaro.cewe.xtci.enums.InputSource;
import de.brilaro.cewe.xtci.enums.PaymentMethod;
import de.brilaro.cewe.xtci.enums.ShipmentMethod;
import de.brilaro.cewe.xtci.enums.ShippingGroup;
import de.brilaro.cewe.xtci.enums.TransferModel;
import de.brilaro.cewe.xtci.model.Address;
import de.brilaro.cewe.xtci.model.AddressCheckResponse;
import de.brilaro.cewe.xtci.model.CartCalculationResponse;
import de.brilaro.cewe.xtci.model.OrderPlacementResponse;
import de.brilaro.cewe.xtci.model.OrderPosition;
import de.brilaro.cewe.xtci.model.CouponCheckResponse;
import de.brilaro.cewe.xtci.model.EmptyResponse;
import de.brilaro.cewe.xtci.model.GenericKeyaccountsResponse;
import de.brilaro.cewe.xtci.model.OrderingDetailsResponse;
import de.brilaro.cewe.xtci.model.PricelistResponse;
import de.brilaro.cewe.xtci.model.ProductsResponse;
import de.brilaro.cewe.xtci.model.PusheventsResponse;
import de.brilaro.cewe.xtci.model.RequestParam;
import de.brilaro.cewe.xtci.model.SessionResponse;
import de.brilaro.cewe.xtci.model.StoreResponse;
import de.brilaro.cewe.xtci.model.StoresResponse;
import de.brilaro.cewe.xtci.model.TextResponse;
import de.brilaro.cewe.xtci.model.User;
import de.brilaro.cewe.xtci.model.UserResponse;
import de.brilaro.cewe.xtci.model.UserUpdateResponse;
import de.brilaro.cewe.xtci.model.order_info.OrderInfoList;

import java.util.List;

/**
 * The XTCI protocol: each call is one request to the server. Calls before a session is open name
 * the client; all others name the session. An error answer, and a server that cannot be reached
 * (with the I/O failure as cause), throw {@link XTCIException}.
 */
public interface XTCI {

	/**
	 * Told about each request and answer as XML, e.g. to log them.
	 */
	interface Callback {
		void onXML(String operation, String xml);
	}

	void setRequestCallback(Callback callback);

	void setResponseCallback(Callback callback);

	/**
	 * The server that serves the client.
	 */
	XTCIServerData getLoadBalancingServer(XTCIServerData server, XTCIClientData client) throws XTCIException;

	SessionResponse createSession(XTCIServerData server, XTCIClientData client, List<RequestParam> creationArgs) throws XTCIException;

	SessionResponse login(XTCIServerData server, String session, String login, String password) throws XTCIException;

	SessionResponse loginWithToken(XTCIServerData server, String session, String login, String token) throws XTCIException;

	EmptyResponse logout(XTCIServerData server, String session) throws XTCIException;

	OrderingDetailsResponse getOrderingDetails(XTCIServerData server, String session) throws XTCIException;

	PricelistResponse getPricelist(XTCIServerData server, String session, List<ShippingGroup> shippingGroups, List<TransferModel> transferModels,
								   List<DiscountType> discountTypes) throws XTCIException;

	ProductsResponse getProducts(XTCIServerData server, String session) throws XTCIException;

	/**
	 * The partners of a partner group (by its number) for the key account asking, optionally only
	 * those a code or filter names.
	 */
	GenericKeyaccountsResponse getKeyaccounts(XTCIServerData server, XTCIClientData client, int keyaccountId, int group, String code,
											  String filter) throws XTCIException;

	UserResponse getUser(XTCIServerData server, String session) throws XTCIException;

	UserUpdateResponse updateUser(XTCIServerData server, String session, User user) throws XTCIException;

	/**
	 * Registers a new customer (login, password and address of the user).
	 */
	UserUpdateResponse insertUser(XTCIServerData server, String session, User user) throws XTCIException;

	EmptyResponse deleteUser(XTCIServerData server, String session) throws XTCIException;

	AddressCheckResponse checkAddress(XTCIServerData server, String session, Address address) throws XTCIException;

	CouponCheckResponse checkCoupon(XTCIServerData server, String session, String code) throws XTCIException;

	PusheventsResponse getPushevents(XTCIServerData server, String session) throws XTCIException;

	PusheventsResponse updatePushevents(XTCIServerData server, String session, boolean orderStatus, boolean newsletter, boolean reorderReminder)
			throws XTCIException;

	EmptyResponse updatePushToken(XTCIServerData server, String session, String token) throws XTCIException;

	StoreResponse getStore(XTCIServerData server, String session, long locId) throws XTCIException;

	/**
	 * The stores near the place; with a shipment method its pickup points instead (null: the
	 * shop's stores).
	 */
	StoresResponse getStores(XTCIServerData server, String session, double latitude, double longitude, ShipmentMethod pickupPointsOf)
			throws XTCIException;

	/**
	 * A URL the shop names by a key (e.g. "more", "smartphonecases").
	 */
	TextResponse getURL(XTCIServerData server, String session, String key) throws XTCIException;

	/**
	 * A text of the shop (HTML) by its key (e.g. "termsandconditions", "privacypolicy").
	 */
	TextResponse getText(XTCIServerData server, String session, String key) throws XTCIException;

	EmptyResponse requestNewPassword(XTCIServerData server, XTCIClientData client, String login) throws XTCIException;

	EmptyResponse registerFeature(XTCIServerData server, String session, String identifier, String feature) throws XTCIException;

	/**
	 * The orders under the order id (as shown to the customer, "customer-lab").
	 */
	OrderInfoList getOrderInfo(XTCIServerData server, String session, String orderId) throws XTCIException;

	/**
	 * The costs of the positions when delivered so, entered from the input source, with the
	 * coupon codes (may be empty).
	 */
	CartCalculationResponse calculateCart(XTCIServerData server, String session, List<OrderPosition> positions, DeliveryType deliveryType,
										  InputSource inputSource, List<String> couponCodes) throws XTCIException;

	/**
	 * Places an order of the positions for the customer logged in to the session.
	 */
	OrderPlacementResponse placeOrder(XTCIServerData server, String session, List<OrderPosition> positions, DeliveryType deliveryType,
									  InputSource inputSource, List<String> couponCodes, PaymentMethod paymentMethod) throws XTCIException;
}
