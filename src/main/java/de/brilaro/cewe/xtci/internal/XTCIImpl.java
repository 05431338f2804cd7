/*
 * Implements the XTCI client over HTTP. Each public operation builds an XTCIRequest, adds named
 * parameters or model objects, and passes it to send. The request head carries either the client's
 * identity (client id, version, keyaccount, locale, campaign) or only a session string. send
 * writes the request as XML, posts it to the server URL followed by the operation name, checks the
 * HTTP status, and reads the body into the expected response class. It throws XTCIException when
 * the answer has a nonzero error code. The only shared state is the two volatile callbacks, which
 * send reads once per call.
 */
package de.brilaro.cewe.xtci.internal;

import de.brilaro.cewe.xtci.XTCI;
import de.brilaro.cewe.xtci.XTCIClientData;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIServerData;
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
import de.brilaro.cewe.xtci.model.OrderPositions;
import de.brilaro.cewe.xtci.model.CouponCheckResponse;
import de.brilaro.cewe.xtci.model.EmptyResponse;
import de.brilaro.cewe.xtci.model.GenericKeyaccountsResponse;
import de.brilaro.cewe.xtci.model.HelloRequest;
import de.brilaro.cewe.xtci.model.HelloRequestResponse;
import de.brilaro.cewe.xtci.model.OrderingDetailsRequest;
import de.brilaro.cewe.xtci.model.OrderingDetailsResponse;
import de.brilaro.cewe.xtci.model.PricelistResponse;
import de.brilaro.cewe.xtci.model.ProductsResponse;
import de.brilaro.cewe.xtci.model.PusheventsResponse;
import de.brilaro.cewe.xtci.model.RequestHead;
import de.brilaro.cewe.xtci.model.RequestParam;
import de.brilaro.cewe.xtci.model.SessionRequest;
import de.brilaro.cewe.xtci.model.SessionResponse;
import de.brilaro.cewe.xtci.model.StoreResponse;
import de.brilaro.cewe.xtci.model.StoresResponse;
import de.brilaro.cewe.xtci.model.TextResponse;
import de.brilaro.cewe.xtci.model.User;
import de.brilaro.cewe.xtci.model.UserResponse;
import de.brilaro.cewe.xtci.model.UserUpdateResponse;
import de.brilaro.cewe.xtci.model.XTCIRequest;
import de.brilaro.cewe.xtci.model.XTCIResponse;
import de.brilaro.cewe.xtci.model.order_info.OrderInfoList;
import de.brilaro.httpclient.HTTPErr;
import de.brilaro.httpclient.HTTPRequestBuilder;
import de.brilaro.httpclient.HTTPResponse;
import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLMarshaller;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import std.Result;

/**
 * XTCI over HTTP: each request is posted as XML (form field "request") to the server's URL
 * followed by the operation, and the answer is XML of the expected response class.
 */
public class XTCIImpl implements XTCI {

	/**
	 * Logs each request or answer.
	 */
	public static class DEBUG_Log implements Callback {
		@Override
		public void onXML(String operation, String xml) {
			// Goes to the XTCIImpl logger at debug level, so nothing is written unless debug is
			// enabled for that logger.
			LoggerFactory.getLogger(XTCIImpl.class).debug("{}: {}", operation, xml);
		}
	}

	/**
	 * Name of the form field that carries the marshalled request XML in every POST.
	 */
	static final String FIELD_REQUEST = "request";

	/**
	 * Volatile so that a callback set from another thread is seen by later send calls without
	 * locking; null means no callback.
	 */
	private volatile Callback mRequestCallback;
	private volatile Callback mResponseCallback;

	@Override
	public void setRequestCallback(Callback callback) {
		// Passing null stops request logging.
		mRequestCallback = callback;
	}

	@Override
	public void setResponseCallback(Callback callback) {
		mResponseCallback = callback;
	}

	/**
	 * Head for calls made without a session. For example, a locale of Locale.GERMANY puts language
	 * "de" and country "DE"; a locale without a country gives an empty country string.
	 */
	private static RequestHead head(XTCIClientData client) {
		RequestHead h = new RequestHead();
		h.setClientId(client.getClientId());
		h.setClientVersion(client.getClientVersion());
		h.setKeyaccountId(client.getKeyaccountId());
		h.setLanguage(client.getLocale().getLanguage());
		h.setCountry(client.getLocale().getCountry());
		h.setCampaign(client.getCampaign());
		return h;
	}

	/**
	 * Head for session calls: only the session is set and all client fields stay unset.
	 */
	private static RequestHead head(String session) {
		RequestHead h = new RequestHead();
		h.setSession(session);
		return h;
	}

	/**
	 * The operation name is used twice: inside the XML and as the last path segment of the URL
	 * that send posts to.
	 */
	private static XTCIRequest request(String operation, RequestHead head) {
		XTCIRequest r = new XTCIRequest(operation);
		r.setHead(head);
		return r;
	}

	/**
	 * Posts the request and reads the answer.
	 *
	 * @throws XTCIException for an error answer, or with the I/O failure as cause when the server
	 *                       cannot be reached or does not answer with XTCI
	 */
	<T extends XTCIResponse> T send(XTCIServerData server, XTCIRequest request, Class<T> responseClass) throws XTCIException {
		String operation = request.getOperation();
		String xml;
		try {
			// A marshalling failure is thrown as an unchecked IllegalStateException, so callers
			// that catch only XTCIException will not see it.
			xml = XMLHelper.transform(new XMLMarshaller().marshal(request));
		} catch (Exception e) {
			throw new IllegalStateException("cannot write XTCI " + operation, e);
		}
		// The volatile field is copied to a local, so a concurrent set to null between the check
		// and the call cannot cause a NullPointerException.
		Callback rc = mRequestCallback;
		if (rc != null) {
			rc.onXML(operation, xml);
		}
		Result<HTTPResponse<String>, HTTPErr> res = HTTPRequestBuilder.postForm(server.getUrl() + "/" + operation,
				Collections.singletonMap(FIELD_REQUEST, xml));
		if (!res.isOk()) {
			// Transport failure: the XTCIException has a null response and an IOException cause
			// that wraps the HTTP error. Callers can tell this apart from a server error answer,
			// which has a response and no cause.
			throw new XTCIException(null, new IOException("XTCI " + operation + " failed", res.getErr().asException()));
		}
		HTTPResponse<String> http = res.get();
		// A 200 answer without content becomes the empty string. Parsing it then fails, and it is
		// reported as "answered no" below.
		String body = http.getResponseContent().isPresent() ? http.getResponseContent().get() : "";
		// Any status other than 200, including other 2xx codes, is a failure. In that case the
		// body is neither parsed nor passed to the response callback.
		if (http.getCode() != 200) {
			throw new XTCIException(null, new IOException("XTCI " + operation + " answered HTTP " + http.getCode()));
		}
		Callback rsc = mResponseCallback;
		if (rsc != null) {
			// The callback runs before parsing, so it also sees 200 bodies that later fail to
			// unmarshal or carry an error code.
			rsc.onXML(operation, body);
		}
		T response;
		try {
			// The body string is turned back into UTF-8 bytes for the XML parser.
			Document d = XMLHelper.load(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
			response = new XMLUnmarshaller().unmarshal(d.getDocumentElement(), responseClass);
		} catch (Exception e) {
			throw new XTCIException(null, new IOException("XTCI " + operation + " answered no " + responseClass.getSimpleName(), e));
		}
		// A well-formed answer with a nonzero error code is thrown with the parsed response
		// attached and no cause.
		if (response.getErrorCodeValue() != 0) {
			throw new XTCIException(response, null);
		}
		return response;
	}

	@Override
	public XTCIServerData getLoadBalancingServer(XTCIServerData server, XTCIClientData client) throws XTCIException {
		XTCIRequest r = new HelloRequest();
		r.setHead(head(client));
		HelloRequestResponse resp = send(server, r, HelloRequestResponse.class);
		// A hello answer without a server URL means the given server should be kept.
		if (resp.getContent() == null || resp.getContent().getServerUrl() == null) {
			return server;
		}
		try {
			// Only the URL comes from the answer; the mode is copied from the given server.
			return new XTCIServerData(new URL(resp.getContent().getServerUrl()), server.getMode());
		} catch (MalformedURLException e) {
			// Here the XTCIException carries both the response and the URL parse error.
			throw new XTCIException(resp, e);
		}
	}

	@Override
	public SessionResponse createSession(XTCIServerData server, XTCIClientData client, List<RequestParam> creationArgs) throws XTCIException {
		XTCIRequest r = new SessionRequest();
		r.setHead(head(client));
		// The list is copied, so later changes by the caller do not reach the request; a null list
		// stays null.
		r.setParams(creationArgs == null ? null : new ArrayList<>(creationArgs));
		return send(server, r, SessionResponse.class);
	}

	@Override
	public SessionResponse login(XTCIServerData server, String session, String login, String password) throws XTCIException {
		return send(server, request("login", head(session)).param("login", login).param("password", password), SessionResponse.class);
	}

	@Override
	public SessionResponse loginWithToken(XTCIServerData server, String session, String login, String token) throws XTCIException {
		return send(server, request("loginwithtoken", head(session)).param("login", login).param("token", token), SessionResponse.class);
	}

	@Override
	public EmptyResponse logout(XTCIServerData server, String session) throws XTCIException {
		return send(server, request("logout", head(session)), EmptyResponse.class);
	}

	@Override
	public OrderingDetailsResponse getOrderingDetails(XTCIServerData server, String session) throws XTCIException {
		XTCIRequest r = new OrderingDetailsRequest();
		r.setHead(head(session));
		return send(server, r, OrderingDetailsResponse.class);
	}

	@Override
	public PricelistResponse getPricelist(XTCIServerData server, String session, List<ShippingGroup> shippingGroups,
										  List<TransferModel> transferModels, List<DiscountType> discountTypes) throws XTCIException {
		// Each list element becomes its own repeated parameter. For example, shippingGroups
		// [PHOTOBOOK, POSTCARD] adds shippinggroup=1 and shippinggroup=2. An empty list adds none,
		// and a null list throws NullPointerException.
		XTCIRequest r = request("pricelist", head(session));
		for (ShippingGroup g : shippingGroups) {
			r.param("shippinggroup", g.getId());
		}
		for (TransferModel t : transferModels) {
			r.param("transfermodel", t.getId());
		}
		for (DiscountType d : discountTypes) {
			r.param("discounttype", d.getId());
		}
		return send(server, r, PricelistResponse.class);
	}

	@Override
	public ProductsResponse getProducts(XTCIServerData server, String session) throws XTCIException {
		return send(server, request("products", head(session)), ProductsResponse.class);
	}

	@Override
	public GenericKeyaccountsResponse getKeyaccounts(XTCIServerData server, XTCIClientData client, int keyaccountId, int group,
													 String code, String filter) throws XTCIException {
		// Uses the client head instead of a session, so it can be called before a session exists.
		return send(server, request("keyaccounts", head(client)).param("keyaccount", keyaccountId).param("group", group)
				.param("code", code).param("filter", filter), GenericKeyaccountsResponse.class);
	}

	@Override
	public UserResponse getUser(XTCIServerData server, String session) throws XTCIException {
		return send(server, request("user", head(session)), UserResponse.class);
	}

	@Override
	public UserUpdateResponse updateUser(XTCIServerData server, String session, User user) throws XTCIException {
		XTCIRequest r = request("updateuser", head(session));
		r.setUser(user);
		return send(server, r, UserUpdateResponse.class);
	}

	@Override
	public UserUpdateResponse insertUser(XTCIServerData server, String session, User user) throws XTCIException {
		XTCIRequest r = request("insertuser", head(session));
		r.setUser(user);
		return send(server, r, UserUpdateResponse.class);
	}

	@Override
	public EmptyResponse deleteUser(XTCIServerData server, String session) throws XTCIException {
		return send(server, request("deleteuser", head(session)), EmptyResponse.class);
	}

	@Override
	public AddressCheckResponse checkAddress(XTCIServerData server, String session, Address address) throws XTCIException {
		XTCIRequest r = request("checkaddress", head(session));
		r.setAddress(address);
		return send(server, r, AddressCheckResponse.class);
	}

	@Override
	public CouponCheckResponse checkCoupon(XTCIServerData server, String session, String code) throws XTCIException {
		return send(server, request("checkcoupon", head(session)).param("code", code), CouponCheckResponse.class);
	}

	@Override
	public PusheventsResponse getPushevents(XTCIServerData server, String session) throws XTCIException {
		return send(server, request("pushevents", head(session)), PusheventsResponse.class);
	}

	@Override
	public PusheventsResponse updatePushevents(XTCIServerData server, String session, boolean orderStatus, boolean newsletter,
											   boolean reorderReminder) throws XTCIException {
		return send(server, request("updatepushevents", head(session)).param("orderstatus", orderStatus).param("newsletter", newsletter)
				.param("reorderreminder", reorderReminder), PusheventsResponse.class);
	}

	@Override
	public EmptyResponse updatePushToken(XTCIServerData server, String session, String token) throws XTCIException {
		return send(server, request("pushtoken", head(session)).param("token", token), EmptyResponse.class);
	}

	@Override
	public StoreResponse getStore(XTCIServerData server, String session, long locId) throws XTCIException {
		return send(server, request("store", head(session)).param("locid", locId), StoreResponse.class);
	}

	@Override
	public StoresResponse getStores(XTCIServerData server, String session, double latitude, double longitude, ShipmentMethod pickupPointsOf)
			throws XTCIException {
		XTCIRequest r = request("stores", head(session)).param("latitude", latitude).param("longitude", longitude);
		// Without a shipment method no shipmentmethod parameter is sent, so the search is by
		// coordinates alone.
		if (pickupPointsOf != null) {
			r.param("shipmentmethod", pickupPointsOf.getId());
		}
		return send(server, r, StoresResponse.class);
	}

	@Override
	public TextResponse getURL(XTCIServerData server, String session, String key) throws XTCIException {
		return send(server, request("url", head(session)).param("key", key), TextResponse.class);
	}

	@Override
	public TextResponse getText(XTCIServerData server, String session, String key) throws XTCIException {
		return send(server, request("text", head(session)).param("key", key), TextResponse.class);
	}

	@Override
	public EmptyResponse requestNewPassword(XTCIServerData server, XTCIClientData client, String login) throws XTCIException {
		// Uses the client head, like getKeyaccounts, because no session is passed.
		return send(server, request("newpassword", head(client)).param("login", login), EmptyResponse.class);
	}

	@Override
	public EmptyResponse registerFeature(XTCIServerData server, String session, String identifier, String feature) throws XTCIException {
		return send(server, request("registerfeature", head(session)).param("identifier", identifier).param("feature", feature),
				EmptyResponse.class);
	}

	@Override
	public OrderInfoList getOrderInfo(XTCIServerData server, String session, String orderId) throws XTCIException {
		// OrderInfoList is used directly as the response class, so it must extend XTCIResponse to
		// satisfy send's type bound.
		return send(server, request("orderinfo", head(session)).param("orderid", orderId), OrderInfoList.class);
	}

	@Override
	public CartCalculationResponse calculateCart(XTCIServerData server, String session, List<OrderPosition> positions, DeliveryType deliveryType,
												 InputSource inputSource, List<String> couponCodes) throws XTCIException {
		return send(server, orderRequest("calculatecart", session, positions, deliveryType, inputSource, couponCodes), CartCalculationResponse.class);
	}

	/**
	 * Shared by calculateCart and placeOrder, so both send the same delivery, input source, coupon
	 * and position data. deliveryType, inputSource, couponCodes and positions must all be
	 * non-null. Each coupon code is sent as a separate coupon parameter, and the positions are
	 * copied into a new list.
	 */
	private static XTCIRequest orderRequest(String operation, String session, List<OrderPosition> positions, DeliveryType deliveryType,
											InputSource inputSource, List<String> couponCodes) {
		XTCIRequest r = request(operation, head(session)).param("deliverytype", deliveryType.getId()).param("inputsource", inputSource.getId());
		for (String code : couponCodes) {
			r.param("coupon", code);
		}
		OrderPositions list = new OrderPositions();
		list.setPositions(new ArrayList<>(positions));
		r.setPositions(list);
		return r;
	}

	@Override
	public OrderPlacementResponse placeOrder(XTCIServerData server, String session, List<OrderPosition> positions, DeliveryType deliveryType,
											 InputSource inputSource, List<String> couponCodes, PaymentMethod paymentMethod) throws XTCIException {
		// The payment parameter is added after the shared order parameters. For example,
		// PaymentMethod.PAYPAL sends payment=PAYPAL.
		return send(server, orderRequest("placeorder", session, positions, deliveryType, inputSource, couponCodes).param("payment", paymentMethod.getId()),
				OrderPlacementResponse.class);
	}
}
