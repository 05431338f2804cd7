package de.brilaro.cewe.xtci;

import de.brilaro.cewe.xtci.enums.AddressEnums;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.enums.InputSource;
import de.brilaro.cewe.xtci.enums.PaymentMethod;
import de.brilaro.cewe.xtci.enums.DiscountType;
import de.brilaro.cewe.xtci.enums.ShippingGroup;
import de.brilaro.cewe.xtci.enums.TransferModel;
import de.brilaro.cewe.xtci.model.Address;
import de.brilaro.cewe.xtci.model.AddressError;
import de.brilaro.cewe.xtci.model.CartCalculation;
import de.brilaro.cewe.xtci.model.OrderPlacement;
import de.brilaro.cewe.xtci.model.OrderPosition;
import de.brilaro.cewe.xtci.model.Addresses;
import de.brilaro.cewe.xtci.model.CouponCheckResponse;
import de.brilaro.cewe.xtci.model.InnerElementBoolean;
import de.brilaro.cewe.xtci.model.InnerElementString;
import de.brilaro.cewe.xtci.model.LoyaltyPartnerData;
import de.brilaro.cewe.xtci.model.OrderingDetailsResponse;
import de.brilaro.cewe.xtci.model.PricelistResponse;
import de.brilaro.cewe.xtci.model.ProductsResponse;
import de.brilaro.cewe.xtci.model.RequestParam;
import de.brilaro.cewe.xtci.model.SessionInfo;
import de.brilaro.cewe.xtci.model.SessionResponse;
import de.brilaro.cewe.xtci.model.StoreLocation;
import de.brilaro.cewe.xtci.model.User;
import de.brilaro.cewe.xtci.model.UserResponse;
import de.brilaro.cewe.xtci.model.order_info.OrderInfoList;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * The app's connection to XTCI: it opens a session on the server serving the client, logs the
 * customer in and out, and offers the calls of {@link XTCI} on that session. Answers that do not
 * depend on the customer (ordering details, URLs) are cached. The *Async calls run in the
 * background.
 */
public class XTCIService {

	public static final String URL_MORE = "more";
	public static final String URL_SMARTPHONE_CASES = "smartphonecases";
	public static final String ORDERING_DETAILS = "orderingdetails";
	public static final String TEXT_TERMS_AND_CONDITIONS = "termsandconditions";
	public static final String TEXT_PRIVACY_POLICY = "privacypolicy";

	private final XTCI mXTCI;
	private final Supplier<XTCIServerData> mServer;
	private final Supplier<XTCIClientData> mClient;
	private final XTCIResourceCache mCache;

	private XTCIServerData mConnectedServer;
	private SessionInfo mSession;
	private String mLoginName;
	private String mLoginPassword;
	private boolean mOAuthToken;
	private OrderingDetailsResponse mOrderingDetails;
	private List<RequestParam> mSessionCreationArgs = new ArrayList<>();

	/**
	 * @param server the configured server, read at each connect
	 * @param client the client, read at each connect
	 */
	public XTCIService(XTCI xtci, Supplier<XTCIServerData> server, Supplier<XTCIClientData> client, XTCIResourceCache cache) {
		mXTCI = xtci;
		mServer = server;
		mClient = client;
		mCache = cache;
	}

	public XTCI getBackingXTCI() {
		return mXTCI;
	}

	public XTCIClientData getClientData() {
		return mClient.get();
	}

	/**
	 * The server of the session; the configured one before connecting.
	 */
	public synchronized XTCIServerData getServerData() {
		return mConnectedServer != null ? mConnectedServer : mServer.get();
	}

	public synchronized boolean isConnected() {
		return mSession != null;
	}

	public synchronized boolean isLoggedIn() {
		return mSession != null && mLoginName != null;
	}

	/**
	 * Opens a session on the server serving the client; a customer logged in before is logged in
	 * again.
	 */
	public synchronized void connect() throws XTCIException, XTCIServiceException {
		XTCIClientData client = mClient.get();
		XTCIServerData server = mXTCI.getLoadBalancingServer(mServer.get(), client);
		SessionResponse resp = mXTCI.createSession(server, client, mSessionCreationArgs);
		if (resp.getContent() == null || resp.getContent().getSession() == null) {
			throw new XTCIServiceException("XTCI opened no session", null);
		}
		mConnectedServer = server;
		mSession = resp.getContent();
		if (mLoginName != null) {
			if (mOAuthToken) {
				loginWithToken(mLoginName, mLoginPassword);
			} else {
				login(mLoginName, mLoginPassword);
			}
		}
	}

	/**
	 * Closes the session locally; the next call opens a new one with the client data then
	 * configured. The login is kept and repeated.
	 */
	public synchronized void disconnect() {
		mSession = null;
		mConnectedServer = null;
		mOrderingDetails = null;
	}

	/**
	 * Sets the arguments the next sessions are opened with.
	 */
	public synchronized void updateSessionCreationArgs(List<RequestParam> args) {
		mSessionCreationArgs = new ArrayList<>(args);
	}

	private synchronized String session() throws XTCIException, XTCIServiceException {
		if (mSession == null) {
			connect();
		}
		return mSession.getSession();
	}

	/**
	 * The id of the session open now; null while not connected.
	 */
	public synchronized String getSession() {
		return mSession == null ? null : mSession.getSession();
	}

	public synchronized SessionInfo getSessionInfo() throws XTCIException, XTCIServiceException {
		session();
		return mSession;
	}

	public synchronized void login(String login, String password) throws XTCIException, XTCIServiceException {
		SessionResponse resp = mXTCI.login(getServerData(), session(), login, password);
		takeLogin(resp, login, password, false);
	}

	public synchronized void loginWithToken(String login, String token) throws XTCIException, XTCIServiceException {
		SessionResponse resp = mXTCI.loginWithToken(getServerData(), session(), login, token);
		takeLogin(resp, login, token, true);
	}

	private void takeLogin(SessionResponse resp, String login, String secret, boolean token) {
		if (resp.getContent() != null && resp.getContent().getSession() != null) {
			mSession = resp.getContent();
		}
		mLoginName = login;
		mLoginPassword = secret;
		mOAuthToken = token;
	}

	/**
	 * Whether the session holds a logged-in customer: the server answers the customer's data.
	 */
	public synchronized boolean isSessionValid() {
		if (mSession == null) {
			return false;
		}
		try {
			return mXTCI.getUser(getServerData(), session()).getContent() != null;
		} catch (XTCIException | XTCIServiceException e) {
			return false;
		}
	}

	public synchronized void logout() throws XTCIException, XTCIServiceException {
		if (mSession != null) {
			mXTCI.logout(getServerData(), mSession.getSession());
		}
		mLoginName = null;
		mLoginPassword = null;
		mOAuthToken = false;
	}

	public ListenableFuture<Void> logoutAsync() {
		return GCD.submit("xtci logout", () -> {
			logout();
			return null;
		});
	}

	public synchronized String getLoginName() {
		return mLoginName;
	}

	/**
	 * The password (or token) of the login.
	 */
	public synchronized String getLoginPassword() {
		return mLoginPassword;
	}

	/**
	 * True when the customer logged in with a token instead of a password.
	 */
	public synchronized boolean usesOAuthToken() {
		return mOAuthToken;
	}

	/**
	 * What the shop offers the client; asked once per connection.
	 */
	public synchronized OrderingDetailsResponse getOrderingDetails() throws XTCIException, XTCIServiceException {
		if (mOrderingDetails == null) {
			mOrderingDetails = mXTCI.getOrderingDetails(getServerData(), session());
		}
		return mOrderingDetails;
	}

	/**
	 * Forgets the cached answers that prices are calculated from.
	 */
	public synchronized void clearCalculationRelevantCaches() {
		mOrderingDetails = null;
	}

	public PricelistResponse getPricelist(List<ShippingGroup> shippingGroups, List<TransferModel> transferModels, List<DiscountType> discountTypes)
			throws XTCIException {
		try {
			return mXTCI.getPricelist(getServerData(), session(), shippingGroups, transferModels, discountTypes);
		} catch (XTCIServiceException e) {
			throw new XTCIException(null, e);
		}
	}

	public ProductsResponse getProducts() throws XTCIException, XTCIServiceException {
		return mXTCI.getProducts(getServerData(), session());
	}

	/**
	 * The product data of the given articles: the service's products, reduced to those. A failed
	 * connection counts as an XTCI error.
	 */
	public ProductsResponse getProducts(List<Integer> articleIds) throws XTCIException {
		ProductsResponse r;
		try {
			r = getProducts();
		} catch (XTCIServiceException e) {
			throw new XTCIException(null, e);
		}
		if (r.getContent() != null && r.getContent().getArticles() != null && r.getContent().getArticles().getArticles() != null) {
			r.getContent().getArticles().getArticles().removeIf(a -> !articleIds.contains(Integer.valueOf(a.getId())));
		}
		return r;
	}

	public UserResponse getUser() throws XTCIException, XTCIServiceException {
		return mXTCI.getUser(getServerData(), session());
	}

	/**
	 * Registers the user as a new customer; log in with its login and password afterwards.
	 */
	public void insertUser(User user) throws XTCIException, XTCIServiceException {
		mXTCI.insertUser(getServerData(), session(), user);
	}

	public ListenableFuture<UserResponse> getUserAsync() {
		return GCD.submit("xtci user", this::getUser);
	}

	private void updateUser(User user) throws XTCIException, XTCIServiceException {
		mXTCI.updateUser(getServerData(), session(), user);
	}

	/**
	 * Changes login, password and newsletter; the new login and password are used from then on.
	 */
	public ListenableFuture<Void> updateUserAsync(String login, String password, boolean newsletter) {
		return GCD.submit("xtci update user", () -> {
			User u = getUser().getContent();
			u.setLogin(new InnerElementString(login));
			u.setPwd(new InnerElementString(password));
			u.setAcceptNewsLetter(new InnerElementBoolean(newsletter));
			updateUser(u);
			synchronized (this) {
				mLoginName = login;
				mLoginPassword = password;
			}
			return null;
		});
	}

	/**
	 * Changes the customer's consents.
	 */
	public ListenableFuture<Void> updateUserAsync(String login, String password, boolean newsletter, boolean advertisingAllowed,
												  boolean reorderReminder, boolean survey) {
		return GCD.submit("xtci update user", () -> {
			User u = getUser().getContent();
			u.setLogin(new InnerElementString(login));
			u.setPwd(new InnerElementString(password));
			u.setAcceptNewsLetter(new InnerElementBoolean(newsletter));
			u.setAdvertisingLock(new InnerElementBoolean(!advertisingAllowed));
			u.setReorderReminder(new InnerElementBoolean(reorderReminder));
			u.setAcceptSurvey(new InnerElementBoolean(survey));
			updateUser(u);
			return null;
		});
	}

	public void updateUser(LoyaltyPartnerData data) throws XTCIException, XTCIServiceException {
		User u = getUser().getContent();
		u.setLoyaltyPartnerData(data);
		updateUser(u);
	}

	/**
	 * Stores the customer card number.
	 */
	public void updateUser(String customerCard) throws XTCIException, XTCIServiceException {
		User u = getUser().getContent();
		u.setCustomerCard(new InnerElementString(customerCard));
		updateUser(u);
	}

	public void updateUserLastLocationId(String login, int locationId) throws XTCIException, XTCIServiceException {
		User u = getUser().getContent();
		u.setLogin(new InnerElementString(login));
		u.setLastLocationId(new InnerElementString(String.valueOf(locationId)));
		updateUser(u);
	}

	public void updateUserAcknowledgePaymentData(boolean acknowledged) throws XTCIException, XTCIServiceException {
		User u = getUser().getContent();
		u.setAcknowledgedPaymentDatas(acknowledged);
		updateUser(u);
	}

	public ListenableFuture<Void> deleteUserAsync() {
		return GCD.submit("xtci delete user", () -> {
			mXTCI.deleteUser(getServerData(), session());
			synchronized (this) {
				mLoginName = null;
				mLoginPassword = null;
			}
			return null;
		});
	}

	private Address addressOfType(int no) throws XTCIException, XTCIServiceException {
		User u = getUser().getContent();
		if (u == null || u.getAddresses() == null || u.getAddresses().getAddresses() == null) {
			return new Address();
		}
		for (Address a : u.getAddresses().getAddresses()) {
			if (a.getNo() == no) {
				return a;
			}
		}
		return new Address();
	}

	/**
	 * The billing address (number 0); an empty address when there is none.
	 */
	public ListenableFuture<Address> getBillingAddressAsync() {
		return GCD.submit("xtci billing address", () -> addressOfType(0));
	}

	/**
	 * The shipping address (number 1); an empty address when there is none.
	 */
	public ListenableFuture<Address> getShippingAddressAsync() {
		return GCD.submit("xtci shipping address", () -> addressOfType(1));
	}

	/**
	 * Stores the address as the billing or shipping address; gives it as XTCI keeps it (under its id).
	 */
	public ListenableFuture<Address> addAddressAsync(Address address, AddressEnums.Type type, AddressEnums.Status status) {
		return GCD.submit("xtci add address", () -> {
			int no = type == AddressEnums.Type.Billing ? 0 : 1;
			address.setNo(no);
			address.setStatus(status.name());
			User u = getUser().getContent();
			List<Address> list = new ArrayList<>();
			if (u.getAddresses() != null && u.getAddresses().getAddresses() != null) {
				for (Address a : u.getAddresses().getAddresses()) {
					if (a.getNo() != no) {
						list.add(a);
					}
				}
			}
			list.add(address);
			Addresses addresses = new Addresses();
			addresses.setAddresses(list);
			u.setAddresses(addresses);
			updateUser(u);
			return addressOfType(no);
		});
	}

	/**
	 * Replaces the customer's address with the id by the address (as billing or shipping address
	 * as the old one was), with the status.
	 */
	public ListenableFuture<Void> updateAddressAsync(Long id, Address address, AddressEnums.Status status) {
		return GCD.submit("xtci update address", () -> {
			address.setId(id);
			address.setStatus(status.name());
			User u = getUser().getContent();
			List<Address> list = new ArrayList<>();
			if (u.getAddresses() != null && u.getAddresses().getAddresses() != null) {
				for (Address a : u.getAddresses().getAddresses()) {
					if (java.util.Objects.equals(a.getId(), id)) {
						address.setNo(a.getNo());
					} else {
						list.add(a);
					}
				}
			}
			list.add(address);
			Addresses addresses = new Addresses();
			addresses.setAddresses(list);
			u.setAddresses(addresses);
			updateUser(u);
			return null;
		});
	}

	/**
	 * The check's error of the address: code 0 when it passed (an address the server refuses
	 * fails the future with its XTCIException).
	 */
	public ListenableFuture<AddressError> checkAddressAsync(Address address) {
		return GCD.submit("xtci check address", () -> {
			List<Address> checked = mXTCI.checkAddress(getServerData(), session(), address).getContent().getAddresses().getAddresses();
			AddressError error = checked.isEmpty() ? null : checked.get(0).getError();
			return error != null ? error : new AddressError();
		});
	}

	public ListenableFuture<CouponCheckResponse> checkCouponAsync(String code) {
		return GCD.submit("xtci check coupon", () -> mXTCI.checkCoupon(getServerData(), session(), code));
	}

	public StoreLocation getStore(long locId) throws XTCIException, XTCIServiceException {
		return mXTCI.getStore(getServerData(), session(), locId).getContent();
	}

	/**
	 * The store the customer picked up from last; null when there is none.
	 */
	public ListenableFuture<StoreLocation> getLastStoreAsync() {
		return GCD.submit("xtci last store", () -> {
			User u = getUser().getContent();
			if (u == null || u.getLastLocationId() == null || u.getLastLocationId().getValue() == null) {
				return null;
			}
			return getStore(Long.parseLong(u.getLastLocationId().getValue()));
		});
	}

	private String cachedURL(String key) throws XTCIException, XTCIServiceException {
		String url = mCache.get("url." + key);
		if (url == null) {
			url = mXTCI.getURL(getServerData(), session(), key).getContent().getValue();
			mCache.put("url." + key, url);
		}
		return url;
	}

	/**
	 * The shop's terms and conditions (HTML).
	 */
	public String getTermsAndConditions() throws XTCIException, XTCIServiceException {
		return mXTCI.getText(getServerData(), session(), TEXT_TERMS_AND_CONDITIONS).getContent().getValue();
	}

	/**
	 * The shop's privacy policy (HTML).
	 */
	public String getPrivacyPolicy() throws XTCIException, XTCIServiceException {
		return mXTCI.getText(getServerData(), session(), TEXT_PRIVACY_POLICY).getContent().getValue();
	}

	/**
	 * The age a customer must have confirmed to register (0: none), as the ordering details say.
	 */
	public int getMinimumAge() throws XTCIException, XTCIServiceException {
		return getOrderingDetails().getContent().getMinimumAge();
	}

	public ListenableFuture<String> getURLMoreAsync() {
		return GCD.submit("xtci url more", () -> cachedURL(URL_MORE));
	}

	public ListenableFuture<String> getURLSmartphoneCasesAsync() {
		return GCD.submit("xtci url cases", () -> cachedURL(URL_SMARTPHONE_CASES));
	}

	public void registerFeature(String identifier, String feature) throws XTCIException, XTCIServiceException {
		mXTCI.registerFeature(getServerData(), session(), identifier, feature);
	}

	public void requestNewPassword(String login) throws XTCIException {
		mXTCI.requestNewPassword(getServerData(), mClient.get(), login);
	}

	/**
	 * Tells XTCI the device's push token; null switches push off.
	 */
	public void updatePushToken(String token) throws XTCIException, XTCIServiceException {
		mXTCI.updatePushToken(getServerData(), session(), token);
	}

	/**
	 * The orders under the order id; anyone knowing the id may ask, no login is needed.
	 */
	public OrderInfoList getOrderInfo(String orderId) throws XTCIException, XTCIServiceException {
		return mXTCI.getOrderInfo(getServerData(), session(), orderId);
	}

	/**
	 * What the positions cost as XTCI calculates them from its price list.
	 */
	public CartCalculation calculateCart(List<OrderPosition> positions, DeliveryType deliveryType, InputSource inputSource, List<String> couponCodes)
			throws XTCIException, XTCIServiceException {
		return mXTCI.calculateCart(getServerData(), session(), positions, deliveryType, inputSource, couponCodes).getContent();
	}

	/**
	 * Places the order for the customer logged in.
	 */
	public OrderPlacement placeOrder(List<OrderPosition> positions, DeliveryType deliveryType, InputSource inputSource, List<String> couponCodes,
									 PaymentMethod paymentMethod) throws XTCIException, XTCIServiceException {
		return mXTCI.placeOrder(getServerData(), session(), positions, deliveryType, inputSource, couponCodes, paymentMethod).getContent();
	}
}
