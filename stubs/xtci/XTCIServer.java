// Stands in for the XTCI commerce server that de.brilaro.cewe.xtci.internal.XTCIImpl talks to.
// Binds to 127.0.0.1; point the XTCI_SERVER_URL setting (or the de.brilaro.cewe.xtci.testUrl
// property) at getUrl(). Each request is a form post of the field "request" (the XML of an
// XTCIRequest) to /<operation>; the answer is the XML of the response class the operation has.
// What it serves comes from the files under its root (stubs/xtci/files): pricelist.xml (the
// articles with their prices), shipping.xml, orderingdetails.xml, keyaccounts.xml, stores.xml,
// coupons.xml, users.xml (the accounts known at start), places.xml (zips and their cities, for the address check) and texts/<key>.html (terms, privacy policy). A cart calculation prices each position
// from the price list (the base price of the delivery type and input source, or the quantity
// discount price its quantity reaches), adds the shipping of each shipping group in the cart and
// takes the coupons' percentage off the articles. Placing an order needs a login; the order is
// priced the same way and kept, and payment always stays open (unpaid). Sessions, logins, account changes and push settings (per session, as the device's)
// are kept in memory, as are placed orders, whose status follows the time since they were placed
// (RECEIVED, then IN_PRODUCTION after a minute, SHIPPED with a tracking link after five, whose
// page /tracking/<order> shows the order's status and positions). Payment
// is not taken: the payment form (/payment) returns to the order's failure address, unless a
// test's own call to setPaymentsTaken says the customer pays (then to its success address).
// A partner marked disabled="true" in keyaccounts.xml is still listed, but its sessions and
// their requests are answered with code 1 (partner account disabled).
// Error codes: 1 partner disabled, 2 login failed, 20 not logged in, 22 no push registration, 40 address not
// deliverable (also refusing an account change with an address sent as verified), 66 unknown coupon, 80 unknown article, 81 no price, 90 unknown store, 91 unknown
// operation, 92 no session.
package xtci;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.brilaro.cewe.xtci.model.Address;
import de.brilaro.cewe.xtci.model.AddressCheckResponse;
import de.brilaro.cewe.xtci.model.AddressCheckResponseContent;
import de.brilaro.cewe.xtci.model.AddressError;
import de.brilaro.cewe.xtci.model.CartCalculation;
import de.brilaro.cewe.xtci.model.CartCalculationResponse;
import de.brilaro.cewe.xtci.model.OrderPlacement;
import de.brilaro.cewe.xtci.model.OrderPlacementResponse;
import de.brilaro.cewe.xtci.model.OrderPosition;
import de.brilaro.cewe.xtci.model.OrderPositionPart;
import de.brilaro.cewe.xtci.model.Addresses;
import de.brilaro.cewe.xtci.model.Article;
import de.brilaro.cewe.xtci.model.Articles;
import de.brilaro.cewe.xtci.model.Coupon;
import de.brilaro.cewe.xtci.model.CouponCheckResponse;
import de.brilaro.cewe.xtci.model.CouponCheckResponseContent;
import de.brilaro.cewe.xtci.model.Coupons;
import de.brilaro.cewe.xtci.model.EmptyResponse;
import de.brilaro.cewe.xtci.model.ErrorCode;
import de.brilaro.cewe.xtci.model.GenericKeyaccountsResponse;
import de.brilaro.cewe.xtci.model.GenericKeyaccountsResponseContent;
import de.brilaro.cewe.xtci.model.Head;
import de.brilaro.cewe.xtci.model.HelloRequestContent;
import de.brilaro.cewe.xtci.model.HelloRequestResponse;
import de.brilaro.cewe.xtci.model.InnerElementBoolean;
import de.brilaro.cewe.xtci.model.InnerElementString;
import de.brilaro.cewe.xtci.model.Keyaccount;
import de.brilaro.cewe.xtci.model.OrderingDetailsResponse;
import de.brilaro.cewe.xtci.model.OrderingDetailsResponseContent;
import de.brilaro.cewe.xtci.model.Price;
import de.brilaro.cewe.xtci.model.Prices;
import de.brilaro.cewe.xtci.model.PricelistResponse;
import de.brilaro.cewe.xtci.model.PricelistResponseContent;
import de.brilaro.cewe.xtci.model.ProductArticle;
import de.brilaro.cewe.xtci.model.ProductArticles;
import de.brilaro.cewe.xtci.model.ProductsResponse;
import de.brilaro.cewe.xtci.model.ProductsResponseContent;
import de.brilaro.cewe.xtci.model.PusheventsResponse;
import de.brilaro.cewe.xtci.model.PusheventsResponseContent;
import de.brilaro.cewe.xtci.model.RequestParam;
import de.brilaro.cewe.xtci.model.SessionInfo;
import de.brilaro.cewe.xtci.model.SessionResponse;
import de.brilaro.cewe.xtci.enums.ShipmentMethod;
import de.brilaro.cewe.xtci.model.StoreLocation;
import de.brilaro.cewe.xtci.model.StoreResponse;
import de.brilaro.cewe.xtci.model.StoresResponse;
import de.brilaro.cewe.xtci.model.StoresResponseContent;
import de.brilaro.cewe.xtci.model.TextResponse;
import de.brilaro.cewe.xtci.model.User;
import de.brilaro.cewe.xtci.model.UserResponse;
import de.brilaro.cewe.xtci.model.UserResponseContent;
import de.brilaro.cewe.xtci.model.UserUpdateResponse;
import de.brilaro.cewe.xtci.model.XTCIRequest;
import de.brilaro.cewe.xtci.model.XTCIResponse;
import de.brilaro.cewe.xtci.model.order_info.OrderInfoList;
import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLMarshaller;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class XTCIServer implements Closeable
{
	public static final int PARTNER_DISABLED = 1;
	public static final int LOGIN_FAILED = 2;
	public static final int NOT_LOGGED_IN = 20;
	public static final int NO_PUSH_REGISTRATION = 22;
	public static final int ADDRESS_NOT_DELIVERABLE = 40;
	public static final int UNKNOWN_COUPON = 66;
	public static final int UNKNOWN_ARTICLE = 80;
	public static final int NO_PRICE = 81;
	public static final int UNKNOWN_STORE = 90;
	public static final int UNKNOWN_OPERATION = 91;
	public static final int NO_SESSION = 92;

	/** one open session: the partner (keyaccount) it was opened for, the login it belongs to (null before a login), the device's push registration */
	private static class Session
	{
		int keyaccount;
		String login;
		String pushToken;
		boolean orderStatusPush;
	}

	/** an order placed here: its ids, positions and when it was placed */
	static class PlacedOrder
	{
		int customerId;
		int labOrderId;
		long placedAt;
		List<OrderInfoList.Position> positions = new ArrayList<>();
	}

	/** an account */
	private static class Account
	{
		User user;
	}

	private final HttpServer mServer;
	private final File mRoot;
	private final Map<String, Session> mSessions = new HashMap<>();
	private final Map<String, Account> mAccounts = new HashMap<>();
	// by the order id as the customer sees it, "customer-lab"
	private final Map<String, PlacedOrder> mOrders = new HashMap<>();

	private XTCIServer(HttpServer server, File root) throws Exception
	{
		mServer = server;
		mRoot = root;
		File users = new File(root, "users.xml");
		if (users.isFile())
		{
			UserList list = read("users.xml", UserList.class);
			for (User u : list.getUsers())
			{
				Account a = new Account();
				a.user = withAddressIds(u);
				mAccounts.put(u.getLogin().getValue().toLowerCase(), a);
			}
		}
	}

	public static XTCIServer start(File root) throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		XTCIServer xtci = new XTCIServer(server, root);
		server.createContext("/", xtci::handle);
		server.start();
		return xtci;
	}

	public String getUrl()
	{
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/xtci";
	}

	@Override
	public void close()
	{
		mServer.stop(0);
	}

	private <T> T read(String file, Class<T> type) throws Exception
	{
		return new XMLUnmarshaller().unmarshal(XMLHelper.load(new File(mRoot, file)).getDocumentElement(), type);
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		String operation = exchange.getRequestURI().getPath().replaceAll("^.*/", "");
		if (operation.equals("payment"))
		{
			pay(exchange);
			return;
		}
		if (exchange.getRequestURI().getPath().contains("/tracking/"))
		{
			track(exchange, operation);
			return;
		}
		byte[] answer;
		int status = 200;
		try
		{
			XTCIRequest request = parse(readAll(exchange.getRequestBody()));
			XTCIResponse response = answer(operation, request);
			answer = XMLHelper.transform(new XMLMarshaller().marshal(response).getDocumentElement()).getBytes(StandardCharsets.UTF_8);
		}
		catch (Exception e)
		{
			status = 400;
			answer = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, answer.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(answer);
		}
	}

	private volatile boolean mPaymentsTaken;

	/** Whether the payment form takes the customer's payment (only a test sets it; it does not by default). */
	public void setPaymentsTaken(boolean taken)
	{
		mPaymentsTaken = taken;
	}

	/**
	 * The payment form of an order (?orderId=..&success=..&failure=..): payment is not taken here
	 * unless set, so it returns to the failure address and the order stays unpaid.
	 */
	private void pay(HttpExchange exchange) throws IOException
	{
		String back = null;
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0 && pair.substring(0, eq).equals(mPaymentsTaken ? "success" : "failure"))
			{
				back = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			}
		}
		if (back == null)
		{
			exchange.sendResponseHeaders(400, -1);
		}
		else
		{
			exchange.getResponseHeaders().set("Location", back);
			exchange.sendResponseHeaders(302, -1);
		}
		exchange.close();
	}

	/** Lets the given time pass for the orders placed so far, as their status follows it (only a test calls it). */
	public synchronized void passTime(long millis)
	{
		for (PlacedOrder o : mOrders.values())
		{
			o.placedAt -= millis;
		}
	}

	/**
	 * The tracking page an order's tracking link opens: its status and what it holds; an order
	 * not yet shipped or unknown has none (404).
	 */
	private void track(HttpExchange exchange, String orderId) throws IOException
	{
		List<OrderInfoList.Order> orders;
		synchronized (this)
		{
			orders = orderInfo(URLDecoder.decode(orderId, StandardCharsets.UTF_8)).getOrders();
		}
		if (orders.isEmpty() || orders.get(0).getTracking_link() == null)
		{
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		OrderInfoList.Order o = orders.get(0);
		StringBuilder page = new StringBuilder("<html><body><h1>Parcel of order " + orderId + "</h1><p>" + o.getStatus() + " since "
				+ o.getTimestamp() + "</p><ul>");
		for (OrderInfoList.Position p : o.getPositions())
		{
			page.append("<li>").append(p.getQuantity()).append(" x ").append(p.getTitle()).append("</li>");
		}
		byte[] answer = page.append("</ul></body></html>").toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		exchange.sendResponseHeaders(200, answer.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(answer);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		in.transferTo(b);
		return b.toByteArray();
	}

	private static XTCIRequest parse(byte[] form) throws Exception
	{
		for (String pair : new String(form, StandardCharsets.UTF_8).split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8).equals("request"))
			{
				String xml = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
				return new XMLUnmarshaller().unmarshal(XMLHelper.load(xml).getDocumentElement(), XTCIRequest.class);
			}
		}
		throw new IllegalArgumentException("no request");
	}

	private static <T extends XTCIResponse> T error(T response, int code, String text)
	{
		Head head = new Head();
		head.setErrorcode(new ErrorCode(code));
		head.setErrortext(new InnerElementString(text));
		response.setHead(head);
		return response;
	}

	private synchronized XTCIResponse answer(String operation, XTCIRequest request) throws Exception
	{
		switch (operation)
		{
			case "hello":
			{
				HelloRequestResponse r = new HelloRequestResponse();
				HelloRequestContent c = new HelloRequestContent();
				c.setServerUrl(getUrl());
				r.setContent(c);
				return r;
			}
			case "session":
			{
				String id = UUID.randomUUID().toString();
				Session opened = new Session();
				opened.keyaccount = request.getHead() == null ? 0 : request.getHead().getKeyaccountId();
				if (disabled(opened.keyaccount))
				{
					return error(new SessionResponse(), PARTNER_DISABLED, "partner account disabled");
				}
				mSessions.put(id, opened);
				return session(id, null);
			}
			case "keyaccounts":
				return keyaccounts(request);
			case "newpassword":
				return mAccounts.containsKey(lower(request.getParam("login"))) ? new EmptyResponse()
						: error(new EmptyResponse(), LOGIN_FAILED, "unknown login");
			default:
				break;
		}
		Session s = request.getHead() == null ? null : mSessions.get(request.getHead().getSession());
		if (s == null)
		{
			return error(new EmptyResponse(), NO_SESSION, "no session");
		}
		if (disabled(s.keyaccount))
		{
			return error(new EmptyResponse(), PARTNER_DISABLED, "partner account disabled");
		}
		switch (operation)
		{
			case "login":
			case "loginwithtoken":
			{
				Account a = mAccounts.get(lower(request.getParam("login")));
				String secret = operation.equals("login") ? request.getParam("password") : request.getParam("token");
				if (a == null || secret == null || !secret.equals(a.user.getPwd().getValue()))
				{
					return error(new SessionResponse(), LOGIN_FAILED, "login failed");
				}
				s.login = lower(request.getParam("login"));
				return session(request.getHead().getSession(), s.login);
			}
			case "logout":
				s.login = null;
				return new EmptyResponse();
			// the device's push registration and settings go with its session, logged in or not
			case "pushevents":
				return s.pushToken == null ? error(new PusheventsResponse(), NO_PUSH_REGISTRATION, "no push registration") : push(s);
			case "updatepushevents":
				s.orderStatusPush = Boolean.parseBoolean(request.getParam("orderstatus"));
				return push(s);
			case "pushtoken":
				s.pushToken = request.getParam("token");
				return new EmptyResponse();
			case "orderingdetails":
				return orderingDetails();
			case "pricelist":
				return pricelist(request);
			case "products":
				return products();
			case "checkcoupon":
				return checkCoupon(request.getParam("code"));
			case "checkaddress":
				return checkAddress(request.getAddress(), read("places.xml", PlaceList.class).getPlaces());
			case "store":
				return store(request.getParam("locid"));
			case "stores":
				return stores(request.getParam("shipmentmethod"));
			case "url":
			{
				TextResponse r = new TextResponse();
				r.setContent(new InnerElementString(getUrl() + "/pages/" + request.getParam("key")));
				return r;
			}
			case "text":
			{
				// the shop's texts are files/texts/<key>.html
				File text = new File(new File(mRoot, "texts"), request.getParam("key").replaceAll("[^a-z]", "") + ".html");
				if (!text.isFile())
				{
					return error(new TextResponse(), 91, "unknown text");
				}
				TextResponse r = new TextResponse();
				r.setContent(new InnerElementString(new String(java.nio.file.Files.readAllBytes(text.toPath()), StandardCharsets.UTF_8)));
				return r;
			}
			case "registerfeature":
				return new EmptyResponse();
			case "insertuser":
			{
				// a login taken already fails; the new customer logs in afterwards
				User u = request.getUser();
				if (u.getLogin() == null || mAccounts.containsKey(lower(u.getLogin().getValue())))
				{
					return error(new UserUpdateResponse(), LOGIN_FAILED, "login taken");
				}
				Account a = new Account();
				a.user = withAddressIds(u);
				mAccounts.put(lower(u.getLogin().getValue()), a);
				UserUpdateResponse r = new UserUpdateResponse();
				r.setContent(content(u));
				return r;
			}
			case "orderinfo":
				return orderInfo(request.getParam("orderid"));
			case "calculatecart":
				return calculateCart(request);
			default:
				break;
		}
		Account a = s.login == null ? null : mAccounts.get(s.login);
		if (a == null)
		{
			return error(new EmptyResponse(), NOT_LOGGED_IN, "not logged in");
		}
		switch (operation)
		{
			case "user":
			{
				UserResponse r = new UserResponse();
				r.setContent(content(a.user));
				return r;
			}
			case "updateuser":
			{
				User u = request.getUser();
				UserUpdateResponse refused = refusedAddress(u);
				if (refused != null)
				{
					return refused;
				}
				if (u.getLogin() != null && !lower(u.getLogin().getValue()).equals(s.login))
				{
					mAccounts.remove(s.login);
					s.login = lower(u.getLogin().getValue());
					mAccounts.put(s.login, a);
				}
				a.user = withAddressIds(u);
				UserUpdateResponse r = new UserUpdateResponse();
				r.setContent(content(u));
				return r;
			}
			case "deleteuser":
				mAccounts.remove(s.login);
				s.login = null;
				return new EmptyResponse();
			case "placeorder":
				return placeOrder(request, s.login);
			default:
				return error(new EmptyResponse(), UNKNOWN_OPERATION, "unknown operation " + operation);
		}
	}

	private long mNextAddressId = 1;

	/** An address sent without an id is new: it is kept under an id of its own. */
	private User withAddressIds(User u)
	{
		for (Address address : u.getAddresses() == null || u.getAddresses().getAddresses() == null ? new ArrayList<Address>() : u.getAddresses().getAddresses())
		{
			if (address.getId() == null)
			{
				address.setId(mNextAddressId++);
			}
		}
		return u;
	}

	private static String lower(String s)
	{
		return s == null ? "" : s.trim().toLowerCase();
	}

	private static SessionResponse session(String id, String login)
	{
		SessionResponse r = new SessionResponse();
		SessionInfo info = new SessionInfo();
		info.setSession(id);
		info.setLogin(login);
		r.setContent(info);
		return r;
	}

	private static UserResponseContent content(User u)
	{
		UserResponseContent c = new UserResponseContent();
		c.setLogin(u.getLogin());
		c.setPwd(u.getPwd());
		c.setContactEmail(u.getContactEmail());
		c.setSalutation(u.getSalutation());
		c.setFirstname(u.getFirstname());
		c.setLastname(u.getLastname());
		c.setBirthdate(u.getBirthdate());
		c.setAcceptNewsLetter(u.getAcceptNewsLetter() == null ? new InnerElementBoolean(false) : u.getAcceptNewsLetter());
		c.setMinimumAgeConfirmed(u.getMinimumAgeConfirmed());
		c.setLastLocationId(u.getLastLocationId());
		c.setAddresses(u.getAddresses());
		c.setReorderReminder(u.getReorderReminder() == null ? new InnerElementBoolean(false) : u.getReorderReminder());
		c.setAdvertisingLock(u.getAdvertisingLock() == null ? new InnerElementBoolean(false) : u.getAdvertisingLock());
		c.setAcceptSurvey(u.getAcceptSurvey() == null ? new InnerElementBoolean(false) : u.getAcceptSurvey());
		c.setCustomerCard(u.getCustomerCard());
		c.setLoyaltyPartnerData(u.getLoyaltyPartnerData());
		c.setAcknowledgedPaymentDatas(u.hasAcknowledgedPaymentDatas());
		return c;
	}

	private static PusheventsResponse push(Session s)
	{
		PusheventsResponse r = new PusheventsResponse();
		PusheventsResponseContent c = new PusheventsResponseContent();
		c.setOrderStatus(new InnerElementBoolean(s.orderStatusPush));
		r.setContent(c);
		return r;
	}

	private OrderingDetailsResponse orderingDetails() throws Exception
	{
		OrderingDetailsResponse r = new OrderingDetailsResponse();
		r.setContent(read("orderingdetails.xml", OrderingDetailsResponseContent.class));
		return r;
	}

	/** Whether keyaccounts.xml marks the partner disabled. */
	private boolean disabled(int keyaccount) throws Exception
	{
		org.w3c.dom.NodeList partners = XMLHelper.load(new File(mRoot, "keyaccounts.xml")).getElementsByTagName("keyaccount");
		for (int i = 0; i < partners.getLength(); i++)
		{
			org.w3c.dom.Element k = (org.w3c.dom.Element) partners.item(i);
			if (k.getAttribute("id").equals(Integer.toString(keyaccount)) && k.getAttribute("disabled").equals("true"))
			{
				return true;
			}
		}
		return false;
	}

	private GenericKeyaccountsResponse keyaccounts(XTCIRequest request) throws Exception
	{
		String code = request.getParam("code");
		List<Keyaccount> found = new ArrayList<>();
		for (Keyaccount k : read("keyaccounts.xml", KeyaccountList.class).getKeyaccounts())
		{
			if (code == null || code.equalsIgnoreCase(k.getShortName()) || code.equals(Integer.toString(k.getId())))
			{
				found.add(k);
			}
		}
		GenericKeyaccountsResponse r = new GenericKeyaccountsResponse();
		GenericKeyaccountsResponseContent c = new GenericKeyaccountsResponseContent();
		c.setKeyaccounts(found);
		r.setContent(c);
		return r;
	}

	/**
	 * The articles of the requested shipping groups with their base prices, and of their discount
	 * prices those of the requested discount types.
	 */
	private PricelistResponse pricelist(XTCIRequest request) throws Exception
	{
		Set<String> groups = values(request, "shippinggroup");
		Set<String> discounts = values(request, "discounttype");
		List<Article> articles = new ArrayList<>();
		for (Article a : articles(request))
		{
			if (!groups.isEmpty() && !groups.contains(Integer.toString(a.getGroup())))
			{
				continue;
			}
			if (a.getDiscountPrices() != null && a.getDiscountPrices().getPrices() != null)
			{
				List<Price> kept = new ArrayList<>();
				for (Price p : a.getDiscountPrices().getPrices())
				{
					if (discounts.contains(p.getType()))
					{
						kept.add(p);
					}
				}
				Prices prices = new Prices();
				prices.setPrices(kept);
				a.setDiscountPrices(kept.isEmpty() ? null : prices);
			}
			articles.add(a);
		}
		Articles list = new Articles();
		list.setArticles(articles);
		PricelistResponseContent c = new PricelistResponseContent();
		c.setArticles(list);
		PricelistResponse r = new PricelistResponse();
		r.setContent(c);
		return r;
	}

	/**
	 * The price list's articles as the partner of the request's session sells them:
	 * pricelist-<keyaccount>.xml, where there is one, adds the partner's own base prices to its articles.
	 */
	private List<Article> articles(XTCIRequest request) throws Exception
	{
		List<Article> all = read("pricelist.xml", Articles.class).getArticles();
		Session s = request.getHead() == null ? null : mSessions.get(request.getHead().getSession());
		String own = "pricelist-" + (s == null ? 0 : s.keyaccount) + ".xml";
		if (new File(mRoot, own).isFile())
		{
			for (Article extra : read(own, Articles.class).getArticles())
			{
				for (Article a : all)
				{
					if (a.getId() == extra.getId())
					{
						a.getBasePrices().getPrices().addAll(extra.getBasePrices().getPrices());
					}
				}
			}
		}
		return all;
	}

	private static Set<String> values(XTCIRequest request, String name)
	{
		Set<String> ret = new HashSet<>();
		if (request.getParams() != null)
		{
			for (RequestParam p : request.getParams())
			{
				if (p.getName().equals(name))
				{
					ret.add(p.getValue());
				}
			}
		}
		return ret;
	}

	private ProductsResponse products() throws Exception
	{
		List<ProductArticle> ids = new ArrayList<>();
		for (Article a : read("pricelist.xml", Articles.class).getArticles())
		{
			ProductArticle p = new ProductArticle();
			p.setId(String.valueOf(a.getId()));
			p.setRevision("1");
			ids.add(p);
		}
		ProductArticles list = new ProductArticles();
		list.setArticles(ids);
		ProductsResponseContent c = new ProductsResponseContent();
		c.setArticles(list);
		ProductsResponse r = new ProductsResponse();
		r.setContent(c);
		return r;
	}

	private CouponCheckResponse checkCoupon(String code) throws Exception
	{
		List<Coupon> found = new ArrayList<>();
		for (CouponEntry e : read("coupons.xml", CouponList.class).getCoupons())
		{
			if (e.getCode().equalsIgnoreCase(code))
			{
				Coupon c = new Coupon();
				c.setCampaignNo(e.getCampaignNo());
				c.setName(e.getName());
				found.add(c);
			}
		}
		CouponCheckResponse r = new CouponCheckResponse();
		if (found.isEmpty())
		{
			return error(r, UNKNOWN_COUPON, "unknown coupon " + code);
		}
		Coupons coupons = new Coupons();
		coupons.setCoupons(found);
		CouponCheckResponseContent c = new CouponCheckResponseContent();
		c.setCoupons(coupons);
		r.setContent(c);
		return r;
	}

	/**
	 * An address is deliverable when it has a street, a house number, a city and a zip of five
	 * digits (four for AT and CH), and its zip and city are one of the known places.
	 * Otherwise the answer carries the address with an error that suggests the known places of its
	 * zip or its city.
	 */
	private static AddressCheckResponse checkAddress(Address address, List<PlaceList.Place> places)
	{
		AddressCheckResponse r = new AddressCheckResponse();
		AddressCheckResponseContent c = new AddressCheckResponseContent();
		Addresses list = new Addresses();
		List<Address> one = new ArrayList<>();
		one.add(address);
		list.setAddresses(one);
		c.setAddresses(list);
		r.setContent(c);
		String iso = address.getIsoCountry() == null ? "" : address.getIsoCountry().toUpperCase();
		int zipLength = iso.equals("AT") || iso.equals("CH") ? 4 : 5;
		String zip = address.getZip() == null ? "" : address.getZip().trim();
		List<InnerElementString> zips = new ArrayList<>();
		List<InnerElementString> cities = new ArrayList<>();
		boolean known = false;
		for (PlaceList.Place p : places)
		{
			boolean sameZip = p.getZip().equals(zip);
			boolean sameCity = lower(p.getCity()).equals(lower(address.getCity()));
			known |= sameZip && sameCity;
			if (sameZip != sameCity)
			{
				// a suggestion is a whole place: its zip and city share the index
				zips.add(new InnerElementString(p.getZip()));
				cities.add(new InnerElementString(p.getCity()));
			}
		}
		boolean ok = !blank(address.getStreet()) && !blank(address.getHouse_no()) && !blank(address.getCity())
				&& zip.length() == zipLength && zip.chars().allMatch(Character::isDigit) && known;
		if (ok)
		{
			return r;
		}
		AddressError e = new AddressError();
		e.setCode(ADDRESS_NOT_DELIVERABLE);
		e.setTrustedEnabled(true);
		e.setStreets(new ArrayList<>());
		e.setHouseNos(new ArrayList<>());
		e.setHouseNosAdditonalInfo(new ArrayList<>());
		e.setZips(zips);
		e.setCities(cities);
		address.setError(e);
		return error(r, ADDRESS_NOT_DELIVERABLE, "address not deliverable");
	}

	/**
	 * The first address of the account sent as verified (one the customer did not confirm as
	 * trusted) that fails the address check: XTCI refuses the account change with it (carrying the
	 * check's error); null when all pass.
	 */
	private UserUpdateResponse refusedAddress(User u) throws Exception
	{
		List<PlaceList.Place> places = read("places.xml", PlaceList.class).getPlaces();
		for (Address a : u.getAddresses() == null || u.getAddresses().getAddresses() == null ? new ArrayList<Address>() : u.getAddresses().getAddresses())
		{
			if ("Verified".equals(a.getStatus()) && checkAddress(a, places).getErrorCodeValue() != 0)
			{
				User refused = new User();
				Addresses one = new Addresses();
				one.setAddresses(new ArrayList<>(List.of(a)));
				refused.setAddresses(one);
				UserUpdateResponse r = new UserUpdateResponse();
				r.setContent(content(refused));
				return error(r, ADDRESS_NOT_DELIVERABLE, "address not deliverable");
			}
		}
		return null;
	}

	private static boolean blank(String s)
	{
		return s == null || s.trim().isEmpty();
	}

	private StoreResponse store(String locId) throws Exception
	{
		for (StoreLocation l : read("stores.xml", StoreList.class).getStores())
		{
			if (l.getLocId() != null && Long.toString(l.getLocId().getValue()).equals(locId))
			{
				StoreResponse r = new StoreResponse();
				r.setContent(l);
				return r;
			}
		}
		return error(new StoreResponse(), UNKNOWN_STORE, "unknown store " + locId);
	}

	/**
	 * The shop's stores; the pickup points of a shipment method are those stores when the method
	 * delivers to pickup points, else none. The client computes the distances.
	 */
	private StoresResponse stores(String shipmentMethod) throws Exception
	{
		List<StoreLocation> found = new ArrayList<>();
		ShipmentMethod method = shipmentMethod == null ? null : ShipmentMethod.fromId(Integer.parseInt(shipmentMethod));
		if (shipmentMethod == null || (method != null && method.arePickupPointsAvailable()))
		{
			found.addAll(read("stores.xml", StoreList.class).getStores());
		}
		StoresResponse r = new StoresResponse();
		StoresResponseContent c = new StoresResponseContent();
		c.setStores(found);
		r.setContent(c);
		return r;
	}

	/**
	 * The order under the id with its status now; no order gives an empty list.
	 */
	private OrderInfoList orderInfo(String orderId)
	{
		OrderInfoList r = new OrderInfoList();
		List<OrderInfoList.Order> found = new ArrayList<>();
		PlacedOrder p = orderId == null ? null : mOrders.get(orderId.trim());
		if (p != null)
		{
			OrderInfoList.Order o = new OrderInfoList.Order();
			o.setCustomer_id(p.customerId);
			o.setLab_order_id(p.labOrderId);
			o.setTimestamp(new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.US).format(new java.util.Date(p.placedAt)));
			long minutes = (System.currentTimeMillis() - p.placedAt) / 60000;
			if (minutes < 1)
			{
				o.setStatus("RECEIVED");
			}
			else if (minutes < 5)
			{
				o.setStatus("IN_PRODUCTION");
			}
			else
			{
				o.setStatus("SHIPPED");
				o.setTracking_link(getUrl() + "/tracking/" + orderId.trim());
			}
			o.setPositions(p.positions);
			found.add(o);
		}
		r.setOrders(found);
		return r;
	}

	private int mNextLabOrderId = 1;

	private final java.security.SecureRandom mCodes = new java.security.SecureRandom();

	/**
	 * Keeps the order of a calculable cart under "customer-lab", the customer number taken from
	 * the login; payment stays open.
	 */
	private XTCIResponse placeOrder(XTCIRequest request, String login) throws Exception
	{
		CartCalculationResponse calc = calculateCart(request);
		if (calc.getErrorCodeValue() != 0)
		{
			return calc;
		}
		Map<Integer, String> names = new HashMap<>();
		for (Article a : read("pricelist.xml", Articles.class).getArticles())
		{
			names.put(a.getId(), a.getName());
		}
		PlacedOrder o = new PlacedOrder();
		o.customerId = (login.hashCode() & 0x7fffffff) % 1000000;
		o.labOrderId = mNextLabOrderId++;
		o.placedAt = System.currentTimeMillis();
		for (OrderPosition p : request.getPositions().getPositions())
		{
			OrderInfoList.Position pos = new OrderInfoList.Position();
			pos.setArt_id(p.getArtId());
			pos.setQuantity(p.getQuantity());
			pos.setTitle(names.get(p.getArtId()));
			o.positions.add(pos);
		}
		String id = String.format("%06d-%06d", o.customerId, o.labOrderId);
		mOrders.put(id, o);
		OrderPlacement placement = new OrderPlacement();
		placement.setOrderId(id);
		placement.setPaid(false);
		if (Integer.parseInt(request.getParam("deliverytype")) == de.brilaro.cewe.xtci.enums.DeliveryType.ON_SITE.getId())
		{
			// an order made at a store is picked up there with a code of its own
			StringBuilder code = new StringBuilder();
			for (int i = 0; i < 8; i++)
			{
				code.append("ACDEFHJKLMNPRTUVWXY34679".charAt(mCodes.nextInt(24)));
			}
			placement.setAccessCode(code.toString());
		}
		OrderPlacementResponse r = new OrderPlacementResponse();
		r.setContent(placement);
		return r;
	}

	private CartCalculationResponse calculateCart(XTCIRequest request) throws Exception
	{
		int deliveryType = Integer.parseInt(request.getParam("deliverytype"));
		int inputSource = Integer.parseInt(request.getParam("inputsource"));
		Map<Integer, Article> articles = new HashMap<>();
		for (Article a : articles(request))
		{
			articles.put(a.getId(), a);
		}
		int articleSum = 0;
		Set<Integer> groups = new HashSet<>();
		List<OrderPosition> positions = request.getPositions() == null || request.getPositions().getPositions() == null
				? new ArrayList<>() : request.getPositions().getPositions();
		for (OrderPosition p : positions)
		{
			List<int[]> items = new ArrayList<>();
			items.add(new int[]{p.getArtId(), p.getQuantity()});
			if (p.getParts() != null && p.getParts().getParts() != null)
			{
				for (OrderPositionPart part : p.getParts().getParts())
				{
					items.add(new int[]{part.getArtId(), part.getQuantity()});
				}
			}
			for (int[] item : items)
			{
				Article a = articles.get(item[0]);
				if (a == null)
				{
					return error(new CartCalculationResponse(), UNKNOWN_ARTICLE, "unknown article " + item[0]);
				}
				Integer unit = unitPrice(a, item[1], deliveryType, inputSource);
				if (unit == null)
				{
					return error(new CartCalculationResponse(), NO_PRICE, "no price for article " + a.getId() + " delivered as " + deliveryType);
				}
				articleSum += unit * item[1];
				groups.add(a.getGroup());
			}
		}
		int shipping = 0;
		for (ShippingEntry e : read("shipping.xml", ShippingList.class).getShippings())
		{
			if (e.getDeliveryType() == deliveryType && groups.contains(e.getGroup()))
			{
				shipping += e.getPrice();
			}
		}
		int percent = 0;
		for (String code : values(request, "coupon"))
		{
			boolean known = false;
			for (CouponEntry c : read("coupons.xml", CouponList.class).getCoupons())
			{
				if (c.getCode().equalsIgnoreCase(code))
				{
					percent += c.getPercent();
					known = true;
				}
			}
			if (!known)
			{
				return error(new CartCalculationResponse(), UNKNOWN_COUPON, "unknown coupon " + code);
			}
		}
		int discount = Math.round(articleSum * Math.min(percent, 100) / 100f);
		CartCalculation c = new CartCalculation();
		c.setCurrency("EUR");
		c.setArticles(articleSum);
		c.setShipping(shipping);
		c.setDiscount(discount);
		c.setTotal(articleSum - discount + shipping);
		CartCalculationResponse r = new CartCalculationResponse();
		r.setContent(c);
		return r;
	}

	/**
	 * The unit price of the article for the quantity: the quantity discount price of the highest
	 * step the quantity reaches, else the base price; null without a price for the delivery type
	 * and input source.
	 */
	private static Integer unitPrice(Article a, int quantity, int deliveryType, int inputSource)
	{
		Integer price = null;
		if (a.getBasePrices() != null && a.getBasePrices().getPrices() != null)
		{
			for (Price p : a.getBasePrices().getPrices())
			{
				if (p.getDeliveryType() == deliveryType && p.getInputSource() == inputSource)
				{
					price = p.getPrice();
				}
			}
		}
		int reached = 0;
		if (a.getDiscountPrices() != null && a.getDiscountPrices().getPrices() != null)
		{
			for (Price p : a.getDiscountPrices().getPrices())
			{
				if ("QUANTITY".equals(p.getType()) && p.getDeliveryType() == deliveryType && p.getInputSource() == inputSource
						&& p.getQuantity() <= quantity && p.getQuantity() > reached)
				{
					reached = p.getQuantity();
					price = p.getPrice();
				}
			}
		}
		return price;
	}
}
