package de.brilaro.cewe.cart;

import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.project.DTOrderInformation;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.enums.InputSource;
import de.brilaro.cewe.xtci.enums.PaymentMethod;
import de.brilaro.cewe.xtci.model.CartCalculation;
import de.brilaro.cewe.xtci.model.OrderPlacement;
import de.brilaro.cewe.xtci.model.OrderPosition;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.i18n.CurrencyCode;
import de.brilaro.core.i18n.Money;
import de.brilaro.core.mbus.MessageBusFactory;
import de.brilaro.shoppingcart.CartOrderpartsCalculations;
import de.brilaro.shoppingcart.Order;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.slf4j.LoggerFactory;

/**
 * Fulfills a cart at XTCI: each project of the cart is converted into its positions and placed
 * as an order of its own (a declaration), then each order is paid through the frontend's payment
 * form when its payment method is paid online. A purchase runs on a thread of its own and tells
 * the frontend (found on the message bus under {@link #MBUS_FULFILLMENT_FRONTEND_SERVICE}) how far
 * it is. Its state is kept in a folder below the fulfillment folder, so a purchase that the
 * app's end interrupted can be resumed or removed; the folder goes when the purchase ends, unless
 * purchases are kept. Holds what a purchase reports back (its results, its progress, its
 * failures).
 */
public class XTCIFulfillmentProcessor {

	/**
	 * The message bus name the frontend of the purchases is registered under.
	 */
	public static final String MBUS_FULFILLMENT_FRONTEND_SERVICE = "de.brilaro.cewe.cart.XTCIFulfillmentFrontendService";

	private static final String STATE_FILE = "purchase.ser";

	/**
	 * The payment methods paid by the customer later (bill, at delivery, at the store, by debit);
	 * all others are paid online through the payment form.
	 */
	private static final Set<PaymentMethod> PAID_LATER = EnumSet.of(PaymentMethod.BILL, PaymentMethod.CASH_ON_DELIVERY,
			PaymentMethod.PAYMENT_AT_STORE, PaymentMethod.DEBIT_NOTE);

	private final File        mFolder;
	private final CWWorkspace mWorkspace;
	private final boolean     mKeepPurchases;

	private final Map<String, Purchase> mActive = new HashMap<>();
	private XTCIService mLastXTCI;
	private boolean     mDestroyed;

	public XTCIFulfillmentProcessor(File folder, CWWorkspace workspace, CWResources resources, boolean keepPurchases)
			throws FulfillmentException {
		if (!folder.isDirectory() && !folder.mkdirs()) {
			throw new FulfillmentException("the fulfillment folder cannot be created: " + folder);
		}
		mFolder = folder;
		mWorkspace = workspace;
		mKeepPurchases = keepPurchases;
	}

	/**
	 * Starts the purchase of the calculated cart at XTCI; answers its id at once. Whether a
	 * duplicate check was asked for is kept with the purchase (the XTCI protocol here places
	 * orders without one).
	 */
	public String purchase(CartOrderpartsCalculations calculations, XTCIService xtci, boolean checkDuplicates, PaymentUrlParameter urls)
			throws FulfillmentException {
		PurchaseState state = new PurchaseState(UUID.randomUUID().toString(), calculations, checkDuplicates, urls);
		synchronized (this) {
			mLastXTCI = xtci;
		}
		save(state);
		start(state, xtci);
		return state.id;
	}

	/**
	 * Continues an interrupted purchase where it stopped (orders placed before are not placed
	 * again), with the XTCI connection the processor was last given.
	 */
	public void resumeInterruptedPurchase(String purchaseId) throws FulfillmentException {
		XTCIService xtci;
		synchronized (this) {
			if (mActive.containsKey(purchaseId)) {
				return;
			}
			xtci = mLastXTCI;
		}
		PurchaseState state = load(purchaseId);
		if (xtci == null) {
			throw new FulfillmentException("no XTCI connection to resume purchase " + purchaseId + " with");
		}
		start(state, xtci);
	}

	/**
	 * The purchases running now.
	 */
	public synchronized Set<String> getActivePurchases() {
		return new LinkedHashSet<>(mActive.keySet());
	}

	/**
	 * The purchases whose state is kept but which do not run (the app ended while they ran).
	 */
	public List<String> getInterruptedPurchases() {
		List<String> res = new ArrayList<>();
		File[] dirs = mFolder.listFiles();
		if (dirs != null) {
			for (File dir : dirs) {
				if (new File(dir, STATE_FILE).isFile()) {
					synchronized (this) {
						if (!mActive.containsKey(dir.getName())) {
							res.add(dir.getName());
						}
					}
				}
			}
		}
		Collections.sort(res);
		return res;
	}

	public ListenableFuture<Void> removeAllInterruptedPurchases() {
		return GCD.submit("remove interrupted purchases", () -> {
			for (String id : getInterruptedPurchases()) {
				delete(new File(mFolder, id));
			}
			return null;
		});
	}

	/**
	 * Cancels the purchase before its next step; an order already placed stays placed. Confirmed
	 * tells the frontend whether the user asked for it.
	 */
	public void cancel(String purchaseId, boolean confirmed) {
		Purchase p;
		synchronized (this) {
			p = mActive.get(purchaseId);
		}
		if (p != null) {
			synchronized (p) {
				p.cancelled = true;
				p.cancelConfirmed = confirmed;
				p.notifyAll();
			}
		}
	}

	/**
	 * While set, the purchase waits before it places its next order (e.g. while the user is
	 * asked whether to cancel).
	 */
	public void setDelayOrderFinishOf(String purchaseId, boolean delay) {
		Purchase p;
		synchronized (this) {
			p = mActive.get(purchaseId);
		}
		if (p != null) {
			synchronized (p) {
				p.delayed = delay;
				p.notifyAll();
			}
		}
	}

	/**
	 * Cancels all running purchases; no new ones start.
	 */
	public void destroy() {
		Set<String> ids;
		synchronized (this) {
			mDestroyed = true;
			ids = new HashSet<>(mActive.keySet());
		}
		for (String id : ids) {
			cancel(id, false);
		}
	}

	private void start(PurchaseState state, XTCIService xtci) throws FulfillmentException {
		Purchase p = new Purchase(state, xtci);
		synchronized (this) {
			if (mDestroyed) {
				throw new FulfillmentException("the fulfillment processor was destroyed");
			}
			mActive.put(state.id, p);
		}
		Thread t = new Thread(() -> run(p), "purchase-" + state.id);
		t.start();
	}

	private static XTCIFulfillmentFrontendService frontend() {
		return MessageBusFactory.getStandardBus().getService(MBUS_FULFILLMENT_FRONTEND_SERVICE, XTCIFulfillmentFrontendService.class);
	}

	private void run(Purchase p) {
		XTCIFulfillmentFrontendService frontend = frontend();
		PurchaseState state = p.state;
		try {
			CEWECartProperties properties = new CEWECartProperties(state.calculations.getOriginalCart().getProperties());
			// the cart's input source, else the catalogue's (as the cart is priced)
			InputSource inputSource = properties.getInputSource() != null ? properties.getInputSource() : mWorkspace.getCWResources().getArticleProvider().getInputSource();
			List<Order> orders = state.calculations.getOriginalCart().getOrders();
			int n = orders.size();
			frontend.onProgress(new FulfillmentProgress().setProgress(0f));
			for (int i = 0; i < n; i++) {
				Order order = orders.get(i);
				if (state.placedFor(order.getContentId()) != null) {
					continue;
				}
				p.checkCancelled();
				List<OrderPosition> positions = new ArrayList<>();
				Integer articleId = null;
				CWProject<?> project = retrying(p, frontend, () -> mWorkspace.load(order.getContentId()).getOrThrowCause(IOException::new));
				try {
					positions.addAll(project.createXTCIConverter().convert(project, order.getCount()));
					if (!project.getArticleIds().isEmpty()) {
						articleId = project.getArticleIds().get(0);
					}
				} finally {
					project.destroy();
				}
				frontend.notifyProduced(new ProducerProgress(order.getContentId(), i, n));
				final List<OrderPosition> request = new XTCIConverter().postProcessPositions(positions, state.calculations.getOriginalCart());
				CartCalculation calc = retrying(p, frontend, () -> p.xtci.calculateCart(request, properties.getDeliveryType(),
						inputSource, properties.getCouponCodes()));
				p.awaitNotDelayed();
				p.checkCancelled();
				if (state.placed.isEmpty()) {
					frontend.signalCancellationNoLongerPossible();
				}
				OrderPlacement placement = retrying(p, frontend, () -> p.xtci.placeOrder(request, properties.getDeliveryType(),
						inputSource, properties.getCouponCodes(), properties.getPaymentMethod()));
				CurrencyCode currency = CurrencyCode.getByCode(calc.getCurrency());
				state.placed.add(new PlacedOrder(order.getContentId(), placement.getOrderId(), articleId,
						Money.moneyOf(currency, calc.getTotal()), placement.isPaid(), System.currentTimeMillis(), p.xtci.getSession(), placement.getAccessCode()));
				save(state);
				List<String> orderIds = new ArrayList<>();
				for (PlacedOrder o : state.placed) {
					orderIds.add(o.orderId);
				}
				frontend.notifyOrders(orderIds);
				frontend.onProgress(new FulfillmentProgress().setProgress((i + 1f) / (n + 1f)));
			}
			pay(p, frontend, properties.getPaymentMethod());
			finish(p, frontend, properties.getPaymentMethod());
		} catch (Throwable t) {
			cancelled(p, frontend, t);
		}
	}

	/**
	 * Pays each order not paid yet through the payment form, when its method is paid online; a
	 * refused payment is offered again until the frontend gives up. Then the orders stay placed,
	 * their payment open (a late payment).
	 */
	private void pay(Purchase p, XTCIFulfillmentFrontendService frontend, PaymentMethod method) throws Exception {
		if (method == null || PAID_LATER.contains(method)) {
			return;
		}
		PurchaseState state = p.state;
		for (int k = 0; k < state.placed.size(); k++) {
			PlacedOrder o = state.placed.get(k);
			while (!o.paid) {
				p.checkCancelled();
				String server = p.xtci.getServerData().getUrl().toString();
				FormData form = new FormData(server.replaceAll("/+$", "") + "/payment?orderId=" + encode(o.orderId)
						+ "&success=" + encode(state.urls.getSuccessURL()) + "&failure=" + encode(state.urls.getFailureURL()),
						state.urls.getSuccessURL(), state.urls.getFailureURL());
				ProviderResponse response = frontend.executeFormbasedPayment(new PurchaseFormPaymentContext(o.orderId,
						Collections.singletonList(o.projectId), o.billSum, k, state.placed.size(), form));
				if (response != null && response.isSuccess()) {
					o.paid = true;
					save(state);
				} else if (!frontend.retryAgain(new PaymentFailedException("the payment of order " + o.orderId + " failed"
						+ (response != null && response.getMessage() != null ? ": " + response.getMessage() : "")))) {
					return;
				}
			}
		}
	}

	/**
	 * Tells the frontend what was placed: a late payment where an online payment was left open
	 * (orders paid later, e.g. by invoice or at the store, are placed as they are).
	 */
	private void finish(Purchase p, XTCIFulfillmentFrontendService frontend, PaymentMethod method) {
		PurchaseState state = p.state;
		List<XTCIPurchase> purchases = new ArrayList<>();
		List<XTCIArticleOrder> articleOrders = new ArrayList<>();
		HashMap<DTOrderInformation.CWOrderInfomation, Set<String>> orderIdMap = new HashMap<>();
		boolean latePayment = false;
		for (PlacedOrder o : state.placed) {
			purchases.add(new XTCIPurchase(o.orderId, o.articleId == null ? null : o.articleId.toString(), o.billSum));
			if (o.articleId != null) {
				articleOrders.add(new XTCIArticleOrder(o.articleId.toString()));
			}
			latePayment |= !o.paid && !PAID_LATER.contains(method);
			DTOrderInformation.CWOrderInfomation info = new DTOrderInformation.CWOrderInfomation(o.orderId, o.placedAt,
					Collections.singletonList(new DTOrderInformation.CWOrderInfomation.ProjectData(o.projectId, o.session, o.orderId)), o.accessCode, o.paid);
			Set<String> projects = orderIdMap.get(info);
			if (projects == null) {
				projects = new HashSet<>();
				orderIdMap.put(info, projects);
			}
			projects.add(o.projectId);
		}
		ended(p);
		frontend.onProgress(new FulfillmentProgress().setProgress(1f));
		frontend.onPurchaseComplete(new PurchaseResult(purchases, articleOrders, latePayment), orderIdMap,
				state.placed.isEmpty() ? null : state.placed.get(0).session);
	}

	private void cancelled(Purchase p, XTCIFulfillmentFrontendService frontend, Throwable error) {
		LoggerFactory.getLogger(XTCIFulfillmentProcessor.class).info("purchase {} cancelled", p.state.id, error);
		boolean confirmed;
		synchronized (p) {
			confirmed = p.cancelConfirmed;
		}
		ended(p);
		frontend.onPurchaseCanceled(p.state.id, confirmed, error instanceof FulfillmentCancellationException ? null : error);
	}

	private void ended(Purchase p) {
		synchronized (this) {
			mActive.remove(p.state.id);
		}
		if (!mKeepPurchases) {
			delete(new File(mFolder, p.state.id));
		}
	}

	private interface Step<T> {
		T run() throws Exception;
	}

	/**
	 * Runs the step until it succeeds; a failure is offered to the frontend, which answers
	 * whether to try again.
	 */
	private static <T> T retrying(Purchase p, XTCIFulfillmentFrontendService frontend, Step<T> step) throws Exception {
		while (true) {
			p.checkCancelled();
			try {
				return step.run();
			} catch (Exception e) {
				if (!frontend.retryAgain(e)) {
					throw e;
				}
			}
		}
	}

	private void save(PurchaseState state) throws FulfillmentException {
		File dir = new File(mFolder, state.id);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new FulfillmentException("cannot create the purchase folder " + dir);
		}
		File tmp = new File(dir, STATE_FILE + ".tmp");
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp))) {
			out.writeObject(state);
		} catch (IOException e) {
			throw new FulfillmentException("cannot save purchase " + state.id, e);
		}
		if (!tmp.renameTo(new File(dir, STATE_FILE))) {
			throw new FulfillmentException("cannot save purchase " + state.id);
		}
	}

	private PurchaseState load(String purchaseId) throws FulfillmentException {
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(new File(mFolder, purchaseId), STATE_FILE)))) {
			return (PurchaseState) in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new FulfillmentException("cannot load purchase " + purchaseId, e);
		}
	}

	private static void delete(File f) {
		File[] files = f.listFiles();
		if (files != null) {
			for (File c : files) {
				delete(c);
			}
		}
		f.delete();
	}

	private static String encode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	/**
	 * A running purchase and what its thread is told from outside.
	 */
	private static final class Purchase {
		final PurchaseState state;
		final XTCIService   xtci;
		boolean cancelled;
		boolean cancelConfirmed;
		boolean delayed;

		Purchase(PurchaseState state, XTCIService xtci) {
			this.state = state;
			this.xtci = xtci;
		}

		synchronized void checkCancelled() throws FulfillmentCancellationException {
			if (cancelled) {
				throw new FulfillmentCancellationException("purchase " + state.id + " was cancelled");
			}
		}

		synchronized void awaitNotDelayed() throws InterruptedException {
			while (delayed && !cancelled) {
				wait();
			}
		}
	}

	/**
	 * What is kept of a purchase: the calculated cart, how it is paid and the orders placed.
	 */
	private static final class PurchaseState implements Serializable {
		final String                     id;
		final CartOrderpartsCalculations calculations;
		final boolean                    checkDuplicates;
		final PaymentUrlParameter        urls;
		final List<PlacedOrder>          placed = new ArrayList<>();

		PurchaseState(String id, CartOrderpartsCalculations calculations, boolean checkDuplicates, PaymentUrlParameter urls) {
			this.id = id;
			this.calculations = calculations;
			this.checkDuplicates = checkDuplicates;
			this.urls = urls;
		}

		PlacedOrder placedFor(String projectId) {
			for (PlacedOrder o : placed) {
				if (o.projectId.equals(projectId)) {
					return o;
				}
			}
			return null;
		}
	}

	private static final class PlacedOrder implements Serializable {
		final String  projectId;
		final String  orderId;
		final Integer articleId;
		final Money   billSum;
		final long    placedAt;
		final String  session;
		final String  accessCode;
		boolean paid;

		PlacedOrder(String projectId, String orderId, Integer articleId, Money billSum, boolean paid, long placedAt, String session, String accessCode) {
			this.projectId = projectId;
			this.orderId = orderId;
			this.articleId = articleId;
			this.billSum = billSum;
			this.paid = paid;
			this.placedAt = placedAt;
			this.session = session;
			this.accessCode = accessCode;
		}
	}

	/**
	 * One project of a purchase was converted into its order: the project, its place and the
	 * number of projects.
	 */
	public static class ProducerProgress {
		private final String mPrjId;
		private final int    mIndex;
		private final int    mCount;

		public ProducerProgress(String prjId, int index, int count) {
			mPrjId = prjId;
			mIndex = index;
			mCount = count;
		}

		public String getPrjId() {
			return mPrjId;
		}

		public int getIndex() {
			return mIndex;
		}

		public int getCount() {
			return mCount;
		}
	}

	/**
	 * One area (page) of a project was produced.
	 */
	public static class AreaProducerProgress extends ProducerProgress {

		public AreaProducerProgress(String prjId, int index, int count) {
			super(prjId, index, count);
		}
	}

	/**
	 * The payment form of one order: where it is, and the addresses it returns to on success and
	 * on failure.
	 */
	public static class FormData implements Serializable {
		private final String mFormBasedPaymentURL;
		private final String mUrlSuccess;
		private final String mUrlFailure;

		public FormData(String formBasedPaymentURL, String urlSuccess, String urlFailure) {
			mFormBasedPaymentURL = formBasedPaymentURL;
			mUrlSuccess = urlSuccess;
			mUrlFailure = urlFailure;
		}

		public String getFormBasedPaymentURL() {
			return mFormBasedPaymentURL;
		}

		public String getUrlSuccess() {
			return mUrlSuccess;
		}

		public String getUrlFailure() {
			return mUrlFailure;
		}
	}

	/**
	 * What the payment of one order (declaration number of max) needs: the order, its projects,
	 * the sum and the form.
	 */
	public static class PurchaseFormPaymentContext implements Serializable {
		private final String       mOrderId;
		private final List<String> mProjectIds;
		private final Money        mMoney;
		private final int          mDeclarationNo;
		private final int          mMaxDeclarations;
		private final FormData     mFormData;

		public PurchaseFormPaymentContext(String orderId, List<String> projectIds, Money money, int declarationNo, int maxDeclarations,
										  FormData formData) {
			mOrderId = orderId;
			mProjectIds = projectIds;
			mMoney = money;
			mDeclarationNo = declarationNo;
			mMaxDeclarations = maxDeclarations;
			mFormData = formData;
		}

		public String getOrderId() {
			return mOrderId;
		}

		public List<String> getProjectIds() {
			return mProjectIds;
		}

		public Money getMoney() {
			return mMoney;
		}

		public int getDeclarationNo() {
			return mDeclarationNo;
		}

		public int getMaxDeclarations() {
			return mMaxDeclarations;
		}

		public FormData getFormData() {
			return mFormData;
		}
	}

	/**
	 * One order placed at XTCI: its id, the product it was for and what it was billed.
	 */
	public static class XTCIPurchase implements Serializable {

		private final String mOrderId;
		private final String mProductId;
		private final Money  mBillSum;

		public XTCIPurchase(String orderId, String productId, Money billSum) {
			mOrderId = orderId;
			mProductId = productId;
			mBillSum = billSum;
		}

		public String getOrderId() {
			return mOrderId;
		}

		public String getProductId() {
			return mProductId;
		}

		public Money getBillSum() {
			return mBillSum;
		}
	}

	/**
	 * One article of a purchase, by its XTCI article id.
	 */
	public static class XTCIArticleOrder implements Serializable {

		private final String mId;

		public XTCIArticleOrder(String id) {
			mId = id;
		}

		public String getId() {
			return mId;
		}
	}

	/**
	 * What a finished purchase placed. A late payment is one whose orders were taken before they
	 * were paid (the payment follows), so the order was only received, not yet confirmed.
	 */
	public static class PurchaseResult implements Serializable {

		private final List<XTCIPurchase>     mPurchases;
		private final List<XTCIArticleOrder> mArticleOrders;
		private final boolean                mLatePayment;

		public PurchaseResult(List<XTCIPurchase> purchases, List<XTCIArticleOrder> articleOrders, boolean latePayment) {
			mPurchases = Collections.unmodifiableList(new ArrayList<>(purchases));
			mArticleOrders = Collections.unmodifiableList(new ArrayList<>(articleOrders));
			mLatePayment = latePayment;
		}

		public List<XTCIPurchase> getPurchases() {
			return mPurchases;
		}

		public List<XTCIArticleOrder> getArticleOrders() {
			return mArticleOrders;
		}

		public boolean isLatePayment() {
			return mLatePayment;
		}
	}

	/**
	 * The addresses a payment site returns to when the payment succeeded or failed.
	 */
	public static class PaymentUrlParameter implements Serializable {

		private final String mSuccessUrl;
		private final String mFailureUrl;

		public PaymentUrlParameter(String successUrl, String failureUrl) {
			mSuccessUrl = successUrl;
			mFailureUrl = failureUrl;
		}

		public String getSuccessURL() {
			return mSuccessUrl;
		}

		public String getFailureURL() {
			return mFailureUrl;
		}
	}

	/**
	 * How far a purchase is, from 0 to 1.
	 */
	public static class FulfillmentProgress {

		private float mProgress;

		public FulfillmentProgress setProgress(float progress) {
			mProgress = progress;
			return this;
		}

		public float getProgress() {
			return mProgress;
		}
	}

	/**
	 * A purchase failed; the cause tells why.
	 */
	public static class FulfillmentException extends Exception {

		public FulfillmentException(String message) {
			super(message);
		}

		public FulfillmentException(String message, Throwable cause) {
			super(message, cause);
		}

		/**
		 * Whether this failure or one of its causes is of the given kind.
		 */
		public boolean isException(Class<? extends Throwable> kind) {
			for (Throwable t = this; t != null; t = t.getCause()) {
				if (kind.isInstance(t)) {
					return true;
				}
				if (t.getCause() == t) {
					break;
				}
			}
			return false;
		}
	}

	/**
	 * The user or the app cancelled the purchase.
	 */
	public static class FulfillmentCancellationException extends FulfillmentException {

		public FulfillmentCancellationException(String message) {
			super(message);
		}
	}

	/**
	 * The payment of a purchase was refused or not made.
	 */
	public static class PaymentFailedException extends FulfillmentException {

		public PaymentFailedException(String message) {
			super(message);
		}
	}

	/**
	 * The orders were taken, but the payment that follows them failed.
	 */
	public static class LatePaymentFailedException extends PaymentFailedException {

		public LatePaymentFailedException(String message) {
			super(message);
		}
	}
}
