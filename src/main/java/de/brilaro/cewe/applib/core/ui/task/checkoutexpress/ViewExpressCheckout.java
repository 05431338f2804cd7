/*
 * Drives an express checkout screen that shows an order overview and a cart panel above a buy bar,
 * and walks the user through whatever steps the cart state still asks for. Each setModel call
 * rebuilds the layout. It then checks the model's recommendation types in a fixed order and acts
 * on the first one that applies: it either writes a value into the CWMCart properties and calls
 * mExpressCheckout.update(), or opens a login, address, delivery, payment, customer-card or
 * loyalty dialog whose callbacks end in update() or a step back. The dialog fields and the
 * per-session edit flags stop the same dialog or prompt from opening again. Shipping addresses are
 * fetched on a worker thread with an error-dialog retry loop, and the dialog is then shown on the
 * main thread.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress;

import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.androidstandard.progress.ViewProgressTaskList;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.actions.OrderAction;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.modules.CWMCustomization;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.modules.CWMWorkspace;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.appsetup.UtilPartnerSelection;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.address.DialogAddress;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.CouponRecommendation;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.OrderCalculationRecommendation;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.OrderRecommendation;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.Payment;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.Recommendation;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.RecommendationType;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.cart.ViewExpressCheckoutShoppingCart;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.cart.ViewTotalNTerms;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.customercard.DialogCustomerCard;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login.LoginController;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.loyalty.DialogLoyalty;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.overview.ViewExpressOverview;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.payment.DialogPayment;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.ModelProject;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.checkout_steps.CartChanges;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.checkout_steps.DialogDelivery;
import de.brilaro.cewe.applib.core.ui.views.ObservableScrollView;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.applib.core.ui.views.raisedbuttonbottombar.ViewButtonNavigationBottomBar;
import de.brilaro.cewe.applib.core.utils.Compat;
import de.brilaro.cewe.cart.CEWECartProperties;
import de.brilaro.cewe.project.DTStoreLocation;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.enums.PaymentMethod;
import de.brilaro.cewe.xtci.enums.ShipmentMethod;
import de.brilaro.cewe.xtci.enums.ShippingGroup;
import de.brilaro.cewe.xtci.model.Address;
import de.brilaro.cewe.xtci.model.CouponData;
import de.brilaro.cewe.xtci.model.LoyaltyPartnerData;
import de.brilaro.cewe.xtci.model.StoreLocation;
import de.brilaro.core.concurrent.ConditionalBoolean;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.concurrent.ThreadUtils;
import de.brilaro.core.log.Log;
import de.brilaro.shoppingcart.Cart;
import de.brilaro.shoppingcart.CartOrderpartsCalculations;
import de.brilaro.shoppingcart.CostType;
import de.brilaro.shoppingcart.Order;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import std.Optional;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.Id;

public class ViewExpressCheckout extends RelativeLayout implements ViewTotalNTerms.TermsAndBuyListener {


    /**
     * Compared with DisplayMetrics.widthPixels in setModel. For example, 1280x800 is landscape and
     * at least 800 wide, so it gets the side-by-side layout. A landscape 700x600 screen falls back
     * to the vertical layout.
     */
    public static final int MIN_SCREEN_WIDTH_FOR_HORIZONTAL_LAYOUT = 800;
    private ViewExpressOverview mViewOverview;
    private LinearLayout mContentView;
    private ObservableScrollView mCartScrollView;
    private ViewExpressCheckoutShoppingCart mViewCheckoutCart;
    /**
     * Set when the view is built for a fresh entry. setModel clears it after the first pass that
     * prefills last-used values, and also clears it for Dfm carts whose pay-at-store choice shows
     * that the first run already happened.
     */
    private boolean mFirstStart = true;
    private boolean mIsDfmCart;
    private boolean mIsDfmCartPayAtStore;

    /**
     * Both flags start true on a non-first start (see the constructor). That suppresses the
     * one-time prompts for unverified, untrusted billing and shipping addresses. A successful
     * address edit also sets them.
     */
    private boolean mBillingAlreadyEditedPerSession = false;
    private boolean mShippingAlreadyEditedPerSession = false;
    private BuyListener mBuyListener;
    private ViewButtonNavigationBottomBar mViewBottomActionBar;
    /**
     * True between scrollDown starting a programmatic scroll to the bottom and either the scroll
     * reaching the bottom or the user touching the list.
     */
    private boolean isAutoScrolling;
    /**
     * Last vertical scroll offset reported by mCartScrollView. addListeners resets it to 0 each
     * time a layout is built.
     */
    private int scrollPositionY;
    private ViewExpressCheckoutListener mListener;
    /**
     * Set after the delivery step finishes with a new location or address. setModel passes it to
     * editPayment as goBackToLastDialog, so cancelling payment reopens the delivery follow-up
     * step, and then clears it.
     */
    private boolean mDeliveryDialogStarted;

    private UIController mController;
    private ExpressCheckout mExpressCheckout;

    private ModelExpressCheckout mModel;
    /**
     * Non-null while a delivery dialog from editDeliveryMethod is open, which blocks a second
     * delivery dialog and any payment dialog. Cleared in the dialog callbacks and in onPause.
     */
    private Dialog mDialogDelivery;
    /**
     * Shared by billing and shipping address dialogs, so only one address dialog is tracked at a
     * time. While it is set, editPayment, showBillingDialog and showShippingDialog open nothing.
     */
    private Dialog mDialogShipping;

    public ViewExpressCheckout(final UIController controller, ExpressCheckout expressCheckout, boolean firstStart) {
        super(controller.getContext());
        mController = controller;
        mExpressCheckout = expressCheckout;
        // On a re-entry (firstStart false) both address prompts count as already handled for this
        // session.
        mBillingAlreadyEditedPerSession = mShippingAlreadyEditedPerSession = !firstStart;
        mFirstStart = firstStart;
    }


    /**
     * Applies a new checkout model. The layout is rebuilt first, so the view shows the model even
     * when a recommendation then opens a dialog. After that, at most one recommendation is acted
     * on: every branch that acts returns, except the coupon check near the end. A branch that
     * writes cart properties calls mExpressCheckout.update() to get the follow-up state.
     */
    public void setModel(final ModelExpressCheckout model) {
        mModel = model;
        if (model != null) {
            LoggerFactory.getLogger(ViewExpressCheckout.class).debug("cartState is {}", mModel.getCartState());
        }
        removeAllViews();
        // Unlike onConfigurationChanged, this path also requires the minimum width, and passes
        // resetViews true so the overview and cart views are rebuilt for the new model.
        if (getResources().getDisplayMetrics().widthPixels > getResources().getDisplayMetrics().heightPixels && getResources().getDisplayMetrics().widthPixels >= MIN_SCREEN_WIDTH_FOR_HORIZONTAL_LAYOUT) {
            setLayoutHorizontal(model, true);
        } else {
            setLayoutVertical(model, true);
        }

        // Snapshot of the current cart choices. The delivery and payment dialogs edit it and write
        // it back through applyChanges.
        CEWECartProperties cartProperties = new CEWECartProperties(mController.getCEWE().getModule(CWMCart.class).getProperties().getProperties());

        CartChanges cartChanges = new CartChanges(mController, cartProperties.getPaymentMethod(), cartProperties.getCreditCardType(), cartProperties.getOnlineTransferMethod(), cartProperties.getShippingAddress(), cartProperties.getDeliveryType(), cartProperties.getPointOfSalesLocationId(), cartProperties.getShipmentMethod(), cartProperties.getShipmentMethodUserId(), cartProperties.getShipmentMethodMobilePhone(), cartProperties.getShipmentMethodPickupPointId());

        mIsDfmCart = UtilCheckout.isDfmCart(mModel.getCartState());

        // For a Dfm cart, a pay-at-store method, either current or last used, counts as proof that
        // the first-run prefill already happened. Clearing mFirstStart here skips the last-used
        // restore below.
        if (mIsDfmCart) {
            PaymentMethod paymentMethod = mController.getCEWE().getModule(CWMCart.class).getProperties().getPaymentMethod();
            if (paymentMethod == PaymentMethod.PAYMENT_AT_STORE) {
                mIsDfmCartPayAtStore = true;
                mFirstStart = false; // first run already done
            } else {
                mIsDfmCartPayAtStore = false;
                if (model.getLastUsed().getPaymentMethod() == PaymentMethod.PAYMENT_AT_STORE) {
                    // first run already done: continue with normal behaviour
                    mFirstStart = false;
                }
            }
        }
        // On the first pass with open recommendations, the last-used checkout values are copied
        // into the cart properties in one go and the state is recalculated. Payment and credit
        // card are restored only if the last method is still offered. The transfer method and
        // shipping address are copied unconditionally.
        if (recommendations() > 0 && mFirstStart) {
            mFirstStart = false; // first run done

            if (model.getLastUsed().getPaymentMethod() != null && mModel.getCartState().hasPaymentMethodAvailable(model.getLastUsed().getPaymentMethod())) {
                mController.getCEWE().getModule(CWMCart.class).getProperties().setPaymentMethod(model.getLastUsed().getPaymentMethod());
                mController.getCEWE().getModule(CWMCart.class).getProperties().setCreditCardType(model.getLastUsed().getCreditCard());
            }
            mController.getCEWE().getModule(CWMCart.class).getProperties().setOnlineTransferMethod(model.getLastUsed().getOnlineTransferMethod());
            mController.getCEWE().getModule(CWMCart.class).getProperties().setShippingAddress(model.getLastUsed().getShippingAddress());

            // A last-used point of sale is restored only when none is set yet and delivery is not
            // on-site. On-site carts get their location from the projects further below.
            if (mModel.getCartState().getSettings().getPointOfSalesLocationId() == null && mModel.getCartState().getSettings().getDeliveryType() != DeliveryType.ON_SITE) {
                mController.getCEWE().getModule(CWMCart.class).getProperties().setPointOfSalesLocationId(model.getLastUsed().getPointOfSalesLocationId());
            }
            mExpressCheckout.update();
            return;
        }

        // The checks below run in priority order: login, billing address, delivery and shipping
        // method, payment, address cleanup, point of sale, coupons, articles, transfer coupon,
        // customer card and crash dialog. Reordering them changes which dialog the user sees
        // first.
        if (recommends(RecommendationType.LOGIN_USER)) {
            editLogin();
            return;
        }
        if (recommends(RecommendationType.ADD_BILLING_ADDRESS)) {
            editBillingAddress();
            return;
        }
        if (recommends(RecommendationType.SET_BILLING_ADDRESS)) {
            mController.getCEWE().getModule(CWMCart.class).getProperties().setBillingAddress(model.getCartState().getAvailableBillingAddress().getId());
            mExpressCheckout.update();
            return;
        }
        // Without the session flag, each update that still reports the address as unverified would
        // reopen the billing dialog. When the flag is set, the checks fall through to the next
        // recommendation.
        if (recommends(RecommendationType.EDIT_UNVERIFIED_AND_UNTRUSTED_BILLING_ADDRESS)) {
            if (!mBillingAlreadyEditedPerSession) {
                // We only want to trigger this once per Session (no endless loop)
                editBillingAddress();
                return;
            }
        }

        if (recommends(RecommendationType.SET_DELIVERY)) {
            // With the customization's isCustCardiety flag set, mail order is chosen directly
            // instead of asking the user.
            if (mController.getCEWE().getModule(CWMCustomization.class).isCustCardiety()) {
                mController.getCEWE().getModule(CWMCart.class).getProperties().setDeliveryType(DeliveryType.MAIL_ORDER);
                mExpressCheckout.update();
                return;
            }
            editDeliveryMethod(cartChanges);
            return;
        }
        if (recommends(RecommendationType.SET_DELIVERY_TO_MAIL)) {
            mController.getCEWE().getModule(CWMCart.class).getProperties().setDeliveryType(DeliveryType.MAIL_ORDER);
            mExpressCheckout.update();
            return;
        }
        if (recommends(RecommendationType.SET_DELIVERY_TO_POS)) {
            mController.getCEWE().getModule(CWMCart.class).getProperties().setDeliveryType(DeliveryType.POINT_OF_SALES);
            mExpressCheckout.update();
            return;
        }
        // Switching to standard delivery also clears the pickup point, mobile phone and user id
        // that belong to other shipment methods. REMOVE_SHIPPING_METHOD below clears the same
        // three fields.
        if (recommends(RecommendationType.SET_SHIPPING_METHOD_TO_STANDARD_DELIVERY)) {
            mController.getCEWE().getModule(CWMCart.class).getProperties().setShipmentMethod(ShipmentMethod.STANDARD_DELIVERY);
            mController.getCEWE().getModule(CWMCart.class).getProperties().setShipmentMethodPickupPointId(null);
            mController.getCEWE().getModule(CWMCart.class).getProperties().setShipmentMethodMobilePhone(null);
            mController.getCEWE().getModule(CWMCart.class).getProperties().setShipmentMethodUserId(null);
            mExpressCheckout.update();
            return;
        }
        if (recommends(RecommendationType.REMOVE_SHIPPING_METHOD)) {
            mController.getCEWE().getModule(CWMCart.class).getProperties().setShipmentMethod(null);
            mController.getCEWE().getModule(CWMCart.class).getProperties().setShipmentMethodPickupPointId(null);
            mController.getCEWE().getModule(CWMCart.class).getProperties().setShipmentMethodMobilePhone(null);
            mController.getCEWE().getModule(CWMCart.class).getProperties().setShipmentMethodUserId(null);
            mExpressCheckout.update();
            return;
        }
        if (recommends(RecommendationType.SET_SHIPPING_METHOD)) {
            editDeliveryMethod(cartChanges);
            return;
        }
        // Payment is filled automatically where possible, in this order: reuse the last credit
        // card, reuse the last online transfer method, take the only offered payment, or pick a
        // credit card for a zero-total cart. The dialog opens only when none of these apply.
        if (recommends(RecommendationType.SET_PAYMENT) || recommends(RecommendationType.SET_CREDIT_CARD) || recommends(RecommendationType.SET_ONLINE_TRANSFER_METHOD)) {
            // Reuse the last used payment where it is still available.
            if (recommends(RecommendationType.SET_CREDIT_CARD)) {
                if (model.getLastUsed().getPaymentMethod() != null && mModel.getCartState().hasPaymentMethodAvailable(model.getLastUsed().getPaymentMethod())) {
                    if (model.getLastUsed().getCreditCard() != null && mModel.getCartState().hasCreditCardAvailable(model.getLastUsed().getCreditCard())) {
                        mController.getCEWE().getModule(CWMCart.class).getProperties().setPaymentMethod(model.getLastUsed().getPaymentMethod());
                        mController.getCEWE().getModule(CWMCart.class).getProperties().setCreditCardType(model.getLastUsed().getCreditCard());
                        mController.getCEWE().getModule(CWMCart.class).getProperties().setOnlineTransferMethod(null);
                        mExpressCheckout.update();
                        return;
                    }
                }
            }
            if (recommends(RecommendationType.SET_ONLINE_TRANSFER_METHOD)) {
                if (model.getLastUsed().getPaymentMethod() != null && mModel.getCartState().hasPaymentMethodAvailable(model.getLastUsed().getPaymentMethod())) {
                    if (model.getLastUsed().getOnlineTransferMethod() != null && mModel.getCartState().hasOnlineTransferMethodAvailable(model.getLastUsed().getOnlineTransferMethod())) {
                        mController.getCEWE().getModule(CWMCart.class).getProperties().setPaymentMethod(model.getLastUsed().getPaymentMethod());
                        mController.getCEWE().getModule(CWMCart.class).getProperties().setCreditCardType(null);
                        mController.getCEWE().getModule(CWMCart.class).getProperties().setOnlineTransferMethod(model.getLastUsed().getOnlineTransferMethod());
                        mExpressCheckout.update();
                        return;
                    }
                }
            }
            // With exactly one offered payment, that payment's method, card type and transfer
            // method are copied as they are. Any of them may be null.
            if (mModel.getCartState().getAvailablePayments().size() == 1) {
                // Any failure while reading the user, and the exception raised when the single
                // option is BILL for a defaulting user, leaves here as a RuntimeException. In
                // those cases the auto-selection below is not reached.
                try {
                    // A defaulting user must not get bill as the only payment
                    if (mModel.getCartState().getAvailablePayments().iterator().next().getMethod() == PaymentMethod.BILL && mController.getCEWE().<CWMXTCIService>getModule(CWMXTCIService.class).getXTCI().getUser().getContent().getDefaultingUser().isValue()) {
                        throw new RuntimeException();
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }

                mController.getCEWE().getModule(CWMCart.class).getProperties().setPaymentMethod(mModel.getCartState().getAvailablePayments().iterator().next().getMethod());
                mController.getCEWE().getModule(CWMCart.class).getProperties().setCreditCardType(mModel.getCartState().getAvailablePayments().iterator().next().getCreditCard());
                mController.getCEWE().getModule(CWMCart.class).getProperties().setOnlineTransferMethod(mModel.getCartState().getAvailablePayments().iterator().next().getOnlineTransferMethod());
                mExpressCheckout.update();
                return;
            }
            // Free Items
            if (mModel.getModelCart() != null) {
                // A cart whose gross total equals zero still needs a payment method. Credit card
                // is set, and the first offered payment that carries a card type supplies it. If
                // no payment has a card type, the method stays set and the payment dialog opens
                // below.
                if (mModel.getModelCart().getCalculatedCart().getCost(CostType.TOTAL).getGross().getValue() == 0 && mModel.getCartState().hasPaymentMethodAvailable(PaymentMethod.CREDIT_CARD)) {
                    mController.getCEWE().getModule(CWMCart.class).getProperties().setPaymentMethod(PaymentMethod.CREDIT_CARD);
                    for (Payment payment : mModel.getCartState().getAvailablePayments()) {
                        if (payment.getCreditCard() != null) {
                            mController.getCEWE().getModule(CWMCart.class).getProperties().setCreditCardType(payment.getCreditCard());
                            mExpressCheckout.update();
                            return;
                        }
                    }
                }
            }
            // Cancelling this dialog goes back to the delivery follow-up when a delivery step just
            // finished. The flag is consumed here so a later cancel behaves normally.
            editPayment(false, mDeliveryDialogStarted, cartChanges);
            mDeliveryDialogStarted = false;
            return;
        }
        if (recommends(RecommendationType.REMOVE_CREDIT_CARD)) {
            mController.getCEWE().getModule(CWMCart.class).getProperties().setCreditCardType(null);
            mExpressCheckout.update();
            return;
        }
        if (recommends(RecommendationType.REMOVE_ONLINE_TRANSFER_METHOD)) {
            mController.getCEWE().getModule(CWMCart.class).getProperties().setOnlineTransferMethod(null);
            mExpressCheckout.update();
            return;
        }


        if (recommends(RecommendationType.REMOVE_SHIPPING_ADDRESS)) {
            mController.getCEWE().getModule(CWMCart.class).getProperties().setShippingAddress(null);
            mExpressCheckout.update();
            return;
        }
        if (recommends(RecommendationType.EDIT_UNVERIFIED_AND_UNTRUSTED_SHIPPING_ADDRESS)) {
            if (!mShippingAlreadyEditedPerSession) {
                // We only want to trigger this once per Session (no endless loop)
                editShipping(false, cartChanges);
                return;
            }
        }
        if (recommends(RecommendationType.SET_POINT_OF_SALES_LOCATION)) {

            // For on-site delivery, the location comes from the workspace projects instead of a
            // dialog. Every project must be in the on-site shipping group and carry the same store
            // location id. For example, ids 42 and 42 give posid 42, while 42 and 17 throw.
            if (cartProperties.getDeliveryType() == DeliveryType.ON_SITE) {
                DataSource _ws = mController.getCEWE().getModule(CWMWorkspace.class).getWorkspace().getIndex().get();
                // 0 marks that no project has supplied an id yet.
                long posid = 0;
                for (ModelProject proj : mModel.getModelCart().getProjects()) {
                    // The shipping group is compared as the decimal string of
                    // ShippingGroup.ON_SITE's id.
                    if (!(ShippingGroup.ON_SITE.getId() + "").equals(proj.getShippingGroup()))
                        throw new RuntimeException("bad shipping group for delivery 'on-site'");

                    final Id id = Id.create(_ws.getId(), proj.getProjectId());
                    final DTO dto = DS.get(_ws, id).get();
                    final Result<StoreLocation, DSErr> dt = dto.get(DTStoreLocation.class);

                    // When the DTO has no usable store location, a fresh StoreLocation is used
                    // instead. A null locId then ends in the exception below.
                    final StoreLocation val = dt.get(new StoreLocation());
                    if (val.getLocId() == null)
                        throw new RuntimeException("no locid set in project");
                    if (posid == 0) {
                        posid = val.getLocId().getValue();
                    } else {
                        if (posid != val.getLocId().getValue())
                            throw new RuntimeException("found differing StoreLocations in projects");
                    }
                }
                cartChanges.setPosId(posid);

                cartChanges.applyChanges();
                mExpressCheckout.update();
                if (mListener != null) mListener.onActionBarNeedsReset();
            } else {
                // For other delivery types, DialogDelivery.goToNextStep chooses the follow-up.
                // Editing the address drops the pickup point and opens the shipping dialog without
                // returning to delivery on cancel. A chosen location and pickup point are applied
                // and the checkout recalculated. The third callback steps back out of the
                // checkout.
                DialogDelivery.goToNextStep(mController, new DialogDelivery.ListenerDeliveryNextStep() {
                    @Override
                    public void onEditAdress() {
                        if (cartChanges != null) {
                            cartChanges.setShipmentMethodPickupPointId(null);
                        }
                        editShipping(false, null);
                        if (mListener != null) mListener.onActionBarNeedsReset();
                    }

                    @Override
                    public void onUpdateCheckout(long posId, String pickupPointId) {
                        if (cartChanges != null) {
                            cartChanges.setPosId(posId);
                            cartChanges.setShipmentMethodPickupPointId(pickupPointId);
                            cartChanges.applyChanges();
                        }
                        mExpressCheckout.update();
                        if (mListener != null) mListener.onActionBarNeedsReset();
                    }

                }, (optOfflinePrompt, isFirstDfmDialog) -> {
                    mController.switchToPriorState(UIStates.UIDirection.Backward);
                }, cartChanges, mModel.getCartState().getAvailableShipmentMethods(), mModel.getAddressBilling().getAddress());
            }
            return;
        }
        if (recommends(RecommendationType.REMOVE_POINT_OF_SALES_LOCATION)) {
            mController.getCEWE().getModule(CWMCart.class).getProperties().setPointOfSalesLocationId(null);
            mExpressCheckout.update();
            return;
        }

        // Unlike the checks above, this call does not return. After a coupon is removed and
        // update() is called, the article, transfer-coupon, customer-card and crash checks below
        // still run in the same pass.
        handleCouponRecommendation(() -> mExpressCheckout.update());

        if (recommends(RecommendationType.REMOVE_ARTICLE)) {
            // Collects the order ids of all REMOVE_ARTICLE recommendations, casting each to
            // OrderRecommendation to read its id.
            List<Long> remove = new ArrayList();
            for (Recommendation rec : mModel.getCartState().getRecommendations()) {
                if (rec.getRecommendationType() == RecommendationType.REMOVE_ARTICLE) {
                    OrderRecommendation or = (OrderRecommendation) rec;
                    remove.add(or.getOrderId());
                }
            }
            Cart cart = mController.getCEWE().<CWMCart>getModule(CWMCart.class).getCartmanager().getCart();
            // The orders are iterated over a copy so that removing from cart.getOrders() does not
            // disturb the loop. The cart is committed after each removal, and an IOException is
            // only logged, so later removals still go ahead.
            for (Order order : new ArrayList<>(cart.getOrders())) {
                if (remove.contains(order.getId())) {
                    cart.getOrders().remove(order);
                    try {
                        cart.commit();
                    } catch (IOException e) {
                        Log.d(getClass(), e.getMessage());
                    }
                }
            }
            mExpressCheckout.update();
            return;
        }

        // Uses the hashes of the first OrderCalculationRecommendation found. If none exists,
        // nothing returns here and the checks continue.
        if (recommends(RecommendationType.SET_TRANSFER_COUPON)) {
            for (Recommendation rec : mModel.getCartState().getRecommendations()) {
                if (rec instanceof OrderCalculationRecommendation) {
                    OrderCalculationRecommendation or = (OrderCalculationRecommendation) rec;
                    mController.getCEWE().getModule(CWMCart.class).getProperties().setOrdersApplicableForTransferCoupon(or.getOrderCalculationHashes());

                    mExpressCheckout.update();
                    return;
                }
            }
        }
        if (recommends(RecommendationType.REMOVE_TRANSFER_COUPON)) {
            mController.getCEWE().getModule(CWMCart.class).getProperties().setOrdersApplicableForTransferCoupon(null);
            mExpressCheckout.update();
            return;
        }
        if (recommends(RecommendationType.SET_CUSTOMER_CARD)) {
            editCustomerCard(false);
            return;
        }
        // Shows the description of the first MisconfigurationRecommendation as an exception
        // dialog. Closing it steps back out of the checkout.
        if (recommends(RecommendationType.SHOW_CRASH_DIALOG)) {
            for (Recommendation rec : mModel.getCartState().getRecommendations()) {
                if (rec instanceof MisconfigurationRecommendation) {
                    final MisconfigurationRecommendation cr = (MisconfigurationRecommendation) rec;
                    DefaultFutureManager.showExceptionDialog(getContext(), new RuntimeException(cr.getDescription()), null, null, (crashDialog, flag) -> {
                        mController.switchToPriorState(UIStates.UIDirection.Backward);
                    });
                    return;
                }
            }
        }
        // Without a cart model there is nothing to show, so the controller steps back. This is
        // reached only when no earlier check returned.
        if (mModel.getModelCart() == null) {
            mController.switchToPriorState(UIStates.UIDirection.Backward);
        }
        mDeliveryDialogStarted = false;
    }

    /**
     * Acts when any recommendation type name starts with REMOVE_COUPON, ignoring case. It shows
     * one message chosen by the first matching type in the chain below, removes the coupon from
     * the cart properties, and then runs onOk.
     */
    private void handleCouponRecommendation(final Runnable onOk) {
        if (recommendsStartsWith("REMOVE_COUPON")) {
            CEWECartProperties cartProps = mController.getCEWE().<CWMCart>getModule(CWMCart.class).getProperties();
            String couponCode = null;
            Integer maxAllowedDiscountCoupon = null;
            // Only the first coupon recommendation found supplies the code and the allowed coupon
            // count. Each REMOVE_COUPON type is assumed to be a CouponRecommendation for the cast.
            for (Recommendation recommendation : mModel.getCartState().getRecommendations()) {
                if (recommendation.getRecommendationType().name().toLowerCase().startsWith("REMOVE_COUPON".toLowerCase())) {
                    CouponRecommendation couponRecommend = (CouponRecommendation) recommendation;
                    couponCode = couponRecommend.getCouponCode();
                    maxAllowedDiscountCoupon = couponRecommend.getMaxAllowedDiscountCoupons();
                    break;
                }
            }

            TextRes dialogMessage = null;

            if (recommends(RecommendationType.REMOVE_COUPON_BECAUSE_ONLY_VALID_FOR_CUSTOMERS_WITH_CARD))
                dialogMessage = TextRes.from(R.string.libcewe_error_xtci_66);
            else if (recommends(RecommendationType.REMOVE_COUPON_BECAUSE_NOT_VALID_FOR_CURRENT_CLIENT))
                dialogMessage = TextRes.from(R.string.libcewe_error_xtci_67);
            else if (recommends(RecommendationType.REMOVE_COUPON_BECAUSE_NOT_AVAILABLE)) {
                // When the partner name and country can be read, they fill the placeholders of the
                // detailed message. Otherwise the generic message is used.
                Result nameAndCountry = UtilPartnerSelection.getPartnerNameAndCountry(getContext());
                if (nameAndCountry.isOk()) {
                    dialogMessage = TextRes.from(getResources().getString(R.string.libcewe_error_xtci_70_new, ((Pair) nameAndCountry.get()).first, ((Pair) nameAndCountry.get()).second));
                } else {
                    dialogMessage = TextRes.from(R.string.libcewe_error_xtci_70);
                }
            } else if (recommends(RecommendationType.REMOVE_COUPON_BECAUSE_NEEDS_MINIMUM_QUANTITY))
                dialogMessage = TextRes.from(R.string.libcewe_error_xtci_71);
            else if (recommends(RecommendationType.REMOVE_COUPON_BECAUSE_ALREADY_EXPIRED))
                dialogMessage = TextRes.from(R.string.libcewe_error_xtci_72);
            else if (recommends(RecommendationType.REMOVE_COUPON_BECAUSE_NEEDS_MINIMUM_VALUE))
                dialogMessage = TextRes.from(R.string.libcewe_error_xtci_73);
            else if (recommends(RecommendationType.REMOVE_COUPON_BECAUSE_NOT_VALID_FOR_CURRENT_ARTICLES))
                dialogMessage = TextRes.from(R.string.libcewe_error_xtci_74);
            else if (recommends(RecommendationType.REMOVE_COUPON_BECAUSE_ONLY_VALID_FOR_NEW_CUSTOMERS))
                dialogMessage = TextRes.from(R.string.libcewe_error_xtci_73);
            else if (recommends(RecommendationType.REMOVE_COUPON_BECAUSE_NOT_VALID_FOR_CURRENT_DELIVERY_TYPE))
                dialogMessage = TextRes.from(R.string.libcewe_error_xtci_77);
            else if (recommends(RecommendationType.REMOVE_COUPON_BECAUSE_ONLY_VALID_FOR_EXISTING_CUSTOMERS))
                dialogMessage = TextRes.from(R.string.libcewe_error_xtci_78);
                // REMOVE_COUPON_BECAUSE_ALREADY_CASHED: You may only cash this kind of voucher once.
            else if (recommends(RecommendationType.REMOVE_COUPON_BECAUSE_ALREADY_CASHED))
                dialogMessage = TextRes.from(R.string.libcewe_error_xtci_79);
            else if (recommends(RecommendationType.REMOVE_COUPON_BECAUSE_COUPONS_CANNOT_BE_COMBINED)) {
                // The count picks the plural form and fills the placeholder. Without a value from
                // the recommendation it defaults to 1, so the text reads for a single coupon.
                int couponCount = (maxAllowedDiscountCoupon != null) ? maxAllowedDiscountCoupon : 1;

                dialogMessage = TextRes.from(getContext().getResources().getQuantityString(R.plurals.libcewe_error_xtci_65, couponCount, couponCount));
            } else if (recommends(RecommendationType.REMOVE_COUPON_BECAUSE_ALREADY_ENTERED))
                dialogMessage = TextRes.from(R.string.libcewe_error_xtci_79);
            else if (recommends(RecommendationType.REMOVE_COUPON_BECAUSE_THESE_COUPONS_CANNOT_BE_COMBINED))
                dialogMessage = TextRes.from(R.string.libcewe_error_xtci_63);

            DialogBuilderFactory.showMessageDialog(getContext(), null, dialogMessage).show();

            // A recommendation without a coupon code clears all coupon data. Otherwise only the
            // first entry whose campaign code equals the code is removed. The break right after
            // the removal ends the loop before the changed list is iterated again.
            if (couponCode == null) {
                cartProps.setCouponData(null);
            } else if (cartProps.getCouponData() != null) {
                for (CouponData couponData : cartProps.getCouponData()) {
                    if (couponData.getCampaign().getCode().equals(couponCode)) {
                        ArrayList<CouponData> couponDatas = cartProps.getCouponData();
                        couponDatas.remove(couponData);
                        cartProps.setCouponData(couponDatas);
                        break;
                    }
                }
            }
            if (onOk != null) {
                onOk.run();
            }
        }
    }

    /**
     * Membership test on the recommendation types of the current model's cart state. It needs
     * mModel to be set.
     */
    private boolean recommends(RecommendationType type) {
        return mModel.getCartState().getRecommendationTypes().contains(type);
    }

    /**
     * Case-insensitive prefix test over the type names. For example, "REMOVE_COUPON" matches
     * REMOVE_COUPON_BECAUSE_ALREADY_EXPIRED.
     */
    private boolean recommendsStartsWith(String start) {
        for (RecommendationType rec : mModel.getCartState().getRecommendationTypes()) {
            if (rec.name().toLowerCase().startsWith(start.toLowerCase()))
                return true;
        }
        return false;
    }

    /**
     * Counts distinct recommendation types, not recommendations. Several REMOVE_ARTICLE entries
     * count once.
     */
    private int recommendations() {
        return mModel.getCartState().getRecommendationTypes().size();
    }

    /**
     * Re-lays out for the new orientation but keeps the existing overview and cart views
     * (resetViews false). getViewCart and getViewOverview detach them from the old layout before
     * they are added again. Here any landscape width picks the horizontal layout.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mModel == null) {
            // View not loaded yet.
            return;
        }
        removeAllViews();

        if (getResources().getDisplayMetrics().widthPixels > getResources().getDisplayMetrics().heightPixels) {
            setLayoutHorizontal(mModel, false);
        } else {
            setLayoutVertical(mModel, false);
        }
    }

    /**
     * Creates the cart view once per reset. On later layouts it removes the view from its current
     * parent first, because an Android View can have only one parent and adding it again would
     * throw.
     */
    @NonNull
    private ViewExpressCheckoutShoppingCart getViewCart(ModelExpressCheckout model) {
        if (mViewCheckoutCart == null) {
            mViewCheckoutCart = new ViewExpressCheckoutShoppingCart(mController, mExpressCheckout, model.isOrderAtHomeBinding());
            mViewCheckoutCart.setModel(model.getModelCart(), this);
        } else {
            ((ViewGroup) mViewCheckoutCart.getParent()).removeView(mViewCheckoutCart);
        }
        return mViewCheckoutCart;
    }

    /**
     * Same reuse and detach rule as getViewCart. Each call installs a fresh listener, whose
     * payment and delivery clicks share a CartChanges snapshot taken at this moment.
     */
    private View getViewOverview(ModelExpressCheckout model) {
        if (mViewOverview == null) {
            mViewOverview = new ViewExpressOverview(mController);
            mViewOverview.setModel(model, mController.getCEWE().<CWMResources>getModule(CWMResources.class).getFactory(), mController.getCEWE().<CWMCustomization>getModule(CWMCustomization.class).isSingleCustomer());
        } else {
            ((ViewGroup) mViewOverview.getParent()).removeView(mViewOverview);
        }

        CEWECartProperties cartProperties = new CEWECartProperties(mController.getCEWE().getModule(CWMCart.class).getProperties().getProperties());

        final CartChanges cartChanges = new CartChanges(mController, cartProperties.getPaymentMethod(), cartProperties.getCreditCardType(), cartProperties.getOnlineTransferMethod(), cartProperties.getShippingAddress(), cartProperties.getDeliveryType(), cartProperties.getPointOfSalesLocationId(), cartProperties.getShipmentMethod(), cartProperties.getShipmentMethodUserId(), cartProperties.getShipmentMethodMobilePhone(), cartProperties.getShipmentMethodPickupPointId());

        mViewOverview.setListener(new ViewExpressOverview.OverviewListener() {
            @Override
            public void onClickPerson() {
                editLogin();
            }

            @Override
            public void onClickAddressBilling() {
                editBillingAddress();
            }

            @Override
            public void onClickPayment() {
                editPayment(true, false, cartChanges);
            }

            @Override
            public void onClickAddressShipping() {
                editDeliveryMethod(cartChanges);
            }

            // Drops the pickup point through a CEWECartProperties built over the cart module's
            // properties, then recalculates.
            @Override
            public void onInvalidPickupLocation() {
                CEWECartProperties props = new CEWECartProperties(mController.getCEWE().getModule(CWMCart.class).getProperties().getProperties());
                props.setShipmentMethodPickupPointId(null);
                mExpressCheckout.update();
            }

            @Override
            public void onClickPayback() {
                editLoyaltyData();
            }

            @Override
            public void onClickCustomerCard() {
                editCustomerCard(true);
            }
        });


        return mViewOverview;
    }

    /**
     * Opens the loyalty selection. A chosen program is sent to the user account on a background
     * thread, but only when its type is set. The checkout is recalculated on the main thread
     * whether the update succeeded or failed, while a non-cancelable progress dialog tracks the
     * task. Dismissing the selection does nothing.
     */
    private void editLoyaltyData() {
        DialogLoyalty.showLoyaltySelection(mController, mModel.getModelLoyaltyProgram(), (LoyaltyPartnerData data) -> {
            final Task prom = Task.create(Exec.inBackground(), () -> {
                try {
                    if (data.getType() != null) {
                        mController.getCEWE().<CWMXTCIService>getModule(CWMXTCIService.class).getXTCI().updateUser(data);
                    }
                } catch (final Exception e) {
                    Logger log = LoggerFactory.getLogger(getClass());
                    log.error("Error loyalty data", e);
                    return std.concurrent.AsyncErr.failed(new std.Err<Throwable>(Throwable.class, e));
                }
                return Result.none();
            }).whenDone(Exec.inMain(), taskRes -> {
                mExpressCheckout.update();
                return Result.none();
            });

            // Shows the task's progress. The NOT_CANCELABLE type keeps the user from leaving while
            // the user update is running.
            Dlg.showTask(getContext(), Optional.none(), ViewProgressTaskList.TaskType.NOT_CANCELABLE, prom);
        }, () -> {
        });
    }

    /**
     * Sends an entered card number to the user account on a background thread. On success, the
     * entry dialog is dismissed through postIn(10, ...) and the checkout recalculated. On failure
     * nothing is recalculated, and XTCI error code 87 additionally shows the loyaltyID_invalid
     * message on the main thread. Cancelling steps back out of the checkout unless the dialog was
     * opened from the overview.
     */
    private void editCustomerCard(boolean showInOverview) {
        DialogCustomerCard.showCustomerCardOptions(mController, mModel.getModelCustomerCard(), (final String customerCard, final Dialog dialog) -> {
            // The user entered a cardnumber
            final Task prom = Task.create(Exec.inBackground(), () -> {
                try {
                    mController.getCEWE().<CWMXTCIService>getModule(CWMXTCIService.class).getXTCI().updateUser(customerCard);
                    mController.postIn(10, () -> dialog.dismiss());
                } catch (Exception e) {
                    if (e instanceof XTCIException) {
                        XTCIException xtciException = (XTCIException) e;
                        if (xtciException.getErrorcode() == 87) {
                            main.runNow(() -> Dlg.buildMessage(getContext()).setMessage(R.string.loyaltyID_invalid).addButtonOk(d -> {
                                d.dismiss();
                            }).create().show());
                        }
                    }
                    Logger log = LoggerFactory.getLogger(getClass());
                    log.error("Error updating customer card", e);
                    return std.concurrent.AsyncErr.failed(new std.Err<Throwable>(Throwable.class, e));
                }
                return Result.none();
            }).whenDone(Exec.inMain(), taskRes -> {
                if (taskRes.isOk()) {
                    mExpressCheckout.update();
                }
                return Result.none();
            });

            Dlg.showTask(getContext(), Optional.none(), ViewProgressTaskList.TaskType.NOT_CANCELABLE, prom);
        }, () -> {
            if (!showInOverview) {
                mController.switchToPriorState(UIStates.UIDirection.Backward);
            }
        });
    }


    /**
     * Opens the payment dialog unless a delivery or address dialog is tracked, in which case the
     * call does nothing. Cancelling first returns to the delivery follow-up when
     * goBackToLastDialog is set. Otherwise a non-cancelable dialog (one forced by setModel) steps
     * back out of the checkout. A valid payment is logged and recalculated.
     */
    private void editPayment(final boolean cancelable, final boolean goBackToLastDialog, final CartChanges cartChanges) {

        if (mDialogDelivery == null && mDialogShipping == null) {
            Payment payment = null;
            // Passes the current payment, or null when the model has none, as the dialog's
            // preselection.
            if (mModel.getPayment() != null && mModel.getPayment().getPayment() != null) {
                payment = mModel.getPayment().getPayment();
            }

            // Analytics
            mController.getCEWE().<CWMAnalytics>getModule(CWMAnalytics.class).getAnalytics().eventOrder(OrderAction.PAYMETHOD_STARTED);

            DialogPayment.show(getContext(), mModel.getCartState(), payment, new DialogPayment.ListenerPayment() {
                @Override
                public void onCancel() {
                    if (goBackToLastDialog) {
                        DialogDelivery.goToNextStep(mController, new DialogDelivery.ListenerDeliveryNextStep() {
                            @Override
                            public void onEditAdress() {
                                if (ViewExpressOverview.onlyPostcards(mModel)) {
                                    onShippingAddressChanged(null, cartChanges);
                                } else {
                                    editShipping(true, cartChanges);
                                }
                                if (mListener != null) mListener.onActionBarNeedsReset();
                            }

                            @Override
                            public void onUpdateCheckout(long posId, String pickupPointId) {
                                if (cartChanges != null) {
                                    cartChanges.setPosId(posId);
                                    cartChanges.setShipmentMethodPickupPointId(pickupPointId);
                                    cartChanges.applyChanges();
                                }
                                mExpressCheckout.update();
                                if (mListener != null) mListener.onActionBarNeedsReset();
                            }
                        }, (optOfflinePrompt, isFirstDfmDialog) -> {
                            if (!optOfflinePrompt.isPresent()) {
                                editDeliveryMethod(cartChanges);
                                if (mListener != null) mListener.onActionBarNeedsReset();
                            }
                        }, cartChanges, mModel.getCartState().getAvailableShipmentMethods(), mModel.getAddressBilling().getAddress());
                    } else {
                        if (!cancelable) {
                            mController.switchToPriorState(UIStates.UIDirection.Backward);
                        }

                    }
                }

                @Override
                public void onValid() {
                    // Analytics
                    mController.getCEWE().<CWMAnalytics>getModule(CWMAnalytics.class).getAnalytics().eventOrder(OrderAction.PAYMETHOD_SUCCESSFUL);
                    mExpressCheckout.update();
                }

            }, mExpressCheckout);
        }
    }

    /**
     * Maps the login result. A cancel while logged out, and an explicit logout, both end the
     * checkout through onCancelLogin. A fresh login recalculates, and a registration re-enters the
     * checkout. mListener must be set before a result that uses it arrives.
     */
    private void editLogin() {
        LoginController.launchOrAttachListener(getContext(), false, resultState -> {
            switch (resultState) {
                case Canceled:
                    if (mExpressCheckout.isLoggedOut()) {
                        LoggerFactory.getLogger(getClass().getSimpleName()).info("Cancel: User is not logged in!");
                        mListener.onCancelLogin();
                    } else {
                        LoggerFactory.getLogger(getClass().getSimpleName()).info("Cancel: User is still logged in!");
                    }
                    break;
                case LoggedIn:
                    mExpressCheckout.update();
                    break;
                case RegisteredAndLoggedIn:
                    mListener.reenterExpressCheckout();
                    break;
                case LoggedOut:
                    mListener.onCancelLogin();
                    break;
                default:
                    break;
            }
            return Unit.INSTANCE;
        });
    }

    /**
     * True unless the cart state asks for a billing address to be added.
     */
    private boolean hasUserBillingAddress() {
        return !recommends(RecommendationType.ADD_BILLING_ADDRESS);
    }

    /**
     * Opens the delivery dialog unless one is already tracked, so repeated recommendations do not
     * stack dialogs. Every callback clears mDialogDelivery and dismisses the dialog through
     * postIn(10, ...).
     */
    private void editDeliveryMethod(final CartChanges cartChanges) {
        if (mDialogDelivery == null) {
            mDialogDelivery = DialogDelivery.showDelivery(mController, mController.getServicePermissions(), cartChanges, new DialogDelivery.ListenerDeliveryDialog() {
                @Override
                public void onError(Dialog dialog, CartChanges orderChanges) {
                    mDialogDelivery = null;
                    if (dialog != null) {
                        mController.postIn(10, () -> dialog.dismiss());
                    }
                    mExpressCheckout.update();
                }

                @Override
                public void onCancel(Dialog dialog, CartChanges orderChanges) {
                    // If delivery or shipping method is still required, there is nothing to go
                    // back to in the checkout, so the controller steps back. Otherwise the
                    // checkout is just recalculated.
                    if (!recommends(RecommendationType.SET_DELIVERY) && !recommends(RecommendationType.SET_SHIPPING_METHOD)) {
                        mDialogDelivery = null;
                        if (dialog != null) {
                            mController.postIn(10, () -> dialog.dismiss());
                        }
                        mExpressCheckout.update();

                    } else {
                        mDialogDelivery = null;
                        if (dialog != null) {
                            mController.postIn(10, () -> dialog.dismiss());
                        }
                        mController.switchToPriorState(UIStates.UIDirection.Backward);
                    }
                }

                @Override
                public void onOk(Dialog dialog, CartChanges changes) {
                    mDialogDelivery = null;
                    if (dialog != null) {
                        mController.postIn(10, () -> dialog.dismiss());
                    }
                    // After OK, goToNextStep decides whether an address or a location is needed. A
                    // postcard-only cart skips the address dialog and records a null address.
                    DialogDelivery.goToNextStep(mController, new DialogDelivery.ListenerDeliveryNextStep() {
                        @Override
                        public void onEditAdress() {
                            if (changes != null) {
                                changes.setShipmentMethodPickupPointId(null);
                            }
                            if (ViewExpressOverview.onlyPostcards(mModel)) {
                                onShippingAddressChanged(null, changes);
                            } else {
                                editShipping(true, changes);
                            }
                            if (mListener != null) mListener.onActionBarNeedsReset();
                        }

                        @Override
                        public void onUpdateCheckout(long posId, String pickupPointId) {
                            // Makes the next setModel pass reopen this delivery step if the
                            // payment dialog it triggers is cancelled.
                            mDeliveryDialogStarted = true;
                            if (changes != null) {
                                changes.setPosId(posId);
                                changes.setShipmentMethodPickupPointId(pickupPointId);
                                changes.applyChanges();
                            }
                            mExpressCheckout.update();
                            if (mListener != null) mListener.onActionBarNeedsReset();
                        }
                    }, (optOfflinePrompt, isFirstDfmDialog) -> {
                        if (!optOfflinePrompt.isPresent()) {
                            editDeliveryMethod(changes);
                            if (mListener != null) mListener.onActionBarNeedsReset();
                        }
                    }, changes, mModel.getCartState().getAvailableShipmentMethods(), mModel.getAddressBilling().getAddress());
                }


            });
        }
    }


    /**
     * Decides which billing dialog to show. If no billing address must be added and no
     * unverified-address edit is due for this session, the current billing address is loaded
     * asynchronously and edited with updateCheckout false, and a load failure only recalculates.
     * Otherwise the cart state's available billing address, possibly null, is shown with
     * updateCheckout true.
     */
    private void editBillingAddress() {
        Set<RecommendationType> recommends = mModel.getCartState().getRecommendationTypes();
        boolean hasVetoBillingAddress = recommends.contains(RecommendationType.ADD_BILLING_ADDRESS);
        boolean editBillingUnverifiedUntrusted = recommends.contains(RecommendationType.EDIT_UNVERIFIED_AND_UNTRUSTED_BILLING_ADDRESS);
        if (!hasVetoBillingAddress && (!editBillingUnverifiedUntrusted || mBillingAlreadyEditedPerSession)) {
            mController.getCEWE().<CWMXTCIService>getModule(CWMXTCIService.class).getXTCI().getBillingAddressAsync().addCallback(new PostFutureCallback<Address>() {
                @Override
                protected void onCompleted(Address result) {
                    showBillingDialog(result, false);
                }

                @Override
                protected void onFailed(Throwable t) {
                    mExpressCheckout.update();
                }
            });
        } else {
            showBillingDialog(mModel.getCartState().getAvailableBillingAddress() != null ? mModel.getCartState().getAvailableBillingAddress() : null, true);
        }
    }

    /**
     * Opens the billing dialog unless an address dialog is tracked. With updateCheckout true,
     * cancelling ends the checkout through onCancelLogin, because the billing address is still
     * required. A saved address marks billing as edited for this session, so the unverified prompt
     * does not return.
     */
    private void showBillingDialog(Address address, final boolean updateCheckout) {
        if (mDialogShipping == null) {
            // Analytics
            mController.getCEWE().<CWMAnalytics>getModule(CWMAnalytics.class).getAnalytics().eventOrder(OrderAction.BILLING_STARTED);
            mDialogShipping = DialogAddress.showBilling(getContext(), address, new DialogAddress.ListenerAddress() {
                @Override
                public void onCancel(Dialog dialog) {
                    if (updateCheckout) {
                        mListener.onCancelLogin();
                    }
                    mDialogShipping = null;
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }

                @Override
                public void onAddressChanged(Long addressId) {
                    // Analytics
                    mController.getCEWE().<CWMAnalytics>getModule(CWMAnalytics.class).getAnalytics().eventOrder(OrderAction.BILLING_SUCCESSFULL);

                    mExpressCheckout.update();
                    mDialogShipping = null;
                    mBillingAlreadyEditedPerSession = true;
                }

                @Override
                public void onDelete(Address address, Dialog dialog) {
                }
            });
        }
    }

    interface Retryable {
        void run() throws Exception;
    }

    /**
     * Runs the action until it completes. An InterruptedException retries at once. Any other
     * exception shows an error dialog on the main thread, and the caller's thread then reads the
     * outcome from lock.get(). If the error dialog's first callback set true, the loop retries. A
     * false outcome reports the error through onCritFail on the main thread and stops. An
     * interrupt while waiting dismisses the dialog and stops.
     */
    private void doWithRetry(final Retryable log) {
        for (; ; ) {
            try {
                log.run();
                return;
            } catch (InterruptedException e) {
                // interrupted while running: try again
            } catch (Exception e) {
                final de.brilaro.core.concurrent.ConditionalBoolean lock = new ConditionalBoolean();
                final AtomicReference<Dialog> ref = new AtomicReference<>();
                main.run(() -> {
                    final Dialog dialog = Dlg.fixShowError(getContext(), DSErr.auto(e), () -> {
                        lock.set(true);
                    }, b -> {
                        if (!lock.isSet()) {
                            lock.set(false);

                        }
                    }, Optional.none());
                    ref.set(dialog);
                });
                try {
                    boolean status = lock.get();
                    if (!status) {
                        main.run(() -> mExpressCheckout.onCritFail(e));
                        return;
                    }
                } catch (InterruptedException e0) {
                    if (ref.get() != null) {
                        ref.get().dismiss();
                    }
                    return;
                }
            }
        }
    }

    /**
     * Worker thread that fetches the shipping address. editShipping checks isAlive() so a second
     * fetch does not start while one runs.
     */
    Thread mEditShipping;

    /**
     * synchronized so two callers cannot both see no live thread and start two fetches. Calls made
     * while a fetch is running are dropped. The blocking get() runs on the worker, and the dialog
     * is opened through main.run.
     */
    private synchronized void editShipping(final boolean clickDelLater, final CartChanges cartChanges) {
        if (mEditShipping == null || !mEditShipping.isAlive()) {
            mEditShipping = ThreadUtils.switchThread(mEditShipping, () -> {
                doWithRetry(() -> {
                    final Address address = mController.getCEWE().<CWMXTCIService>getModule(CWMXTCIService.class).getXTCI().getShippingAddressAsync().get();
                    main.run(() -> {
                        showShippingDialog(address, clickDelLater, cartChanges);
                    });
                });
            });
        }
    }

    /**
     * Opens the shipping dialog unless an address dialog is tracked. Deleting clears the cart's
     * shipping address and recalculates. Cancelling reopens the delivery method dialog when
     * clickDelLater is set.
     */
    private void showShippingDialog(Address address, final boolean clickDelLater, final CartChanges cartChanges) {
        if (mDialogShipping == null) {
            // Analytics
            mController.getCEWE().<CWMAnalytics>getModule(CWMAnalytics.class).getAnalytics().eventOrder(OrderAction.SHIPPING_STARTED);

            mDialogShipping = DialogAddress.showShipping(getContext(), address, new DialogAddress.ListenerAddress() {
                @Override
                public void onDelete(Address address, final Dialog dialog) {
                    mDialogShipping = null;
                    dialog.dismiss();

                    mController.getCEWE().getModule(CWMCart.class).getProperties().setShippingAddress(null);
                    mExpressCheckout.update();
                }

                @Override
                public void onCancel(Dialog dialog) {
                    mDialogShipping = null;
                    if (clickDelLater) {
                        editDeliveryMethod(cartChanges);
                    }
                    dialog.dismiss();
                }

                @Override
                public void onAddressChanged(Long addressId) {
                    onShippingAddressChanged(addressId, cartChanges);
                }
            });
        }
    }

    /**
     * Records a new shipping address, which may be null as on the postcard-only path. It is
     * applied through cartChanges when given and the checkout is recalculated. It sets
     * mDeliveryDialogStarted so that a cancelled payment dialog returns to delivery, and marks
     * shipping as edited for this session.
     */
    private void onShippingAddressChanged(Long addressId, CartChanges cartChanges) {
        mDialogShipping = null;
        mDeliveryDialogStarted = true;
        // Analytics
        mController.getCEWE().<CWMAnalytics>getModule(CWMAnalytics.class).getAnalytics().eventOrder(OrderAction.SHIPPING_SUCCESSFULL);
        if (cartChanges != null) {
            cartChanges.setAddress(addressId);
            cartChanges.applyChanges();
        }
        mExpressCheckout.update();
        mShippingAlreadyEditedPerSession = true;
    }

    /**
     * Stacks the overview and the cart in one scrolling column. mCartScrollView is the scroll view
     * here, so getMaxCartScroll measures the whole column. With resetViews true, new overview and
     * cart views are created for the model.
     */
    private void setLayoutVertical(@NonNull final ModelExpressCheckout model, boolean resetViews) {
        makeContentView(LinearLayout.VERTICAL);

        if (resetViews) {
            mViewOverview = null;
            mViewCheckoutCart = null;
        }
        mCartScrollView = new ObservableScrollView(getContext());
        LinearLayout llv = new LinearLayout(getContext());
        llv.setOrientation(LinearLayout.VERTICAL);
        mCartScrollView.addView(llv);
        final ViewExpressCheckoutShoppingCart viewCart = getViewCart(model);

        final View novListOverview = getViewOverview(model);

        // RelativeLayout params are passed to a LinearLayout here. LinearLayout converts params it
        // does not recognise, so both children wrap their content.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);


        llv.addView(novListOverview, layoutParams);
        llv.addView(viewCart, layoutParams);

        mContentView.addView(mCartScrollView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addListeners();
    }

    /**
     * Puts the overview in its own scroll view on the left and the cart in mCartScrollView on the
     * right, separated by a 1dp divider. Width weights are 0.66 and 0.33 on tablets, and 0.5 each
     * otherwise, with 0 width so the weights alone share the space.
     */
    private void setLayoutHorizontal(@NonNull final ModelExpressCheckout model, boolean resetViews) {
        makeContentView(LinearLayout.HORIZONTAL);

        if (resetViews) {
            mViewOverview = null;
            mViewCheckoutCart = null;
        }

        LinearLayout.LayoutParams sv1lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout llv = new LinearLayout(getContext());
        llv.setOrientation(LinearLayout.VERTICAL);
        final View viewOverview = getViewOverview(model);
        llv.addView(viewOverview, sv1lp);
        sv1lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (UIProperties.IsScreenTablet()) {
            sv1lp.weight = 0.66f;
        } else {
            sv1lp.weight = 0.5f;
        }
        ScrollView sv1 = new ScrollView(getContext());
        sv1.addView(llv);
        mContentView.addView(sv1, sv1lp);

        View divider = new View(getContext());
        divider.setBackgroundColor(0xaaaaaaaa);

        LinearLayout.LayoutParams dividerLayoutParams = new LinearLayout.LayoutParams(UIProperties.dipToPix(1f), ViewGroup.LayoutParams.MATCH_PARENT);
        mContentView.addView(divider, dividerLayoutParams);
        sv1lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (UIProperties.IsScreenTablet()) {
            sv1lp.weight = 0.33f;
        } else {
            sv1lp.weight = 0.5f;
        }

        mCartScrollView = new ObservableScrollView(getContext());
        final ViewExpressCheckoutShoppingCart viewCart = getViewCart(model);
        mCartScrollView.addView(viewCart);
        mContentView.addView(mCartScrollView, sv1lp);
        addListeners();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Builds the content container and the buy bar and adds both to this RelativeLayout. Both get
     * generated ids because the content is laid out ABOVE the bar by id. The bar is handed to the
     * cart's total view in a posted runnable, because mViewCheckoutCart is assigned only after
     * this method returns, inside setLayoutVertical or setLayoutHorizontal.
     */
    private void makeContentView(int orientation) {
        mContentView = new LinearLayout(getContext());
        mContentView.setOrientation(orientation);
        mContentView.setId(Compat.generateViewId());
        mViewBottomActionBar = new ViewButtonNavigationBottomBar(getContext());
        mViewBottomActionBar.setNextButtonText(getContext().getString(R.string.button_buy));
        mViewBottomActionBar.setId(Compat.generateViewId());
        post(() -> {
            if (mViewCheckoutCart.getViewTotal() != null) {
                mViewCheckoutCart.getViewTotal().setBottomActionBar(mViewBottomActionBar);
            }
        });

        RelativeLayout.LayoutParams llvParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        llvParams.addRule(RelativeLayout.ABOVE, mViewBottomActionBar.getId());
        addView(mContentView, llvParams);

        llvParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        llvParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        addView(mViewBottomActionBar, llvParams);
    }

    /**
     * Tracks the scroll position for scrollDown. When an auto-scroll reaches the end, the terms
     * checkboxes shake once. Any touch cancels the auto-scroll state, and the listener returns
     * false so the touch still scrolls normally.
     */
    private void addListeners() {
        mCartScrollView.setScrollListener((scrollView, x, y, oldx, oldy) -> {
            scrollPositionY = y;

            if (y >= getMaxCartScroll() && isAutoScrolling) {
                mViewCheckoutCart.getViewTotal().shakeCheckBoxes();
                isAutoScrolling = false;
            }
        });

        mCartScrollView.setOnTouchListener((view, motionEvent) -> {
            isAutoScrolling = false;
            return false;
        });
        scrollPositionY = 0;
        isAutoScrolling = false;
    }

    /**
     * Ready when there are no recommendations, or when the only ones left are the unverified
     * billing and/or shipping address prompts, and a calculated cart exists.
     */
    @Override
    public boolean readyToOrder() {
        return mModel != null && (mModel.getCartState().getRecommendations().size() == 0 || addressesAreNotVerifiedAndNotTrustedButRestIsOk()) && mModel.getModelCart() != null && mModel.getModelCart().getCalculatedCart() != null;
    }

    /**
     * True for exactly one recommendation that is either unverified-address type, or for exactly
     * two recommendations that are both of them. For example, billing plus shipping prompts pass,
     * while a billing prompt plus SET_PAYMENT fails.
     */
    public boolean addressesAreNotVerifiedAndNotTrustedButRestIsOk() {
        return mModel != null && ((mModel.getCartState().getRecommendations().size() == 1 && (mModel.getCartState().getRecommendationTypes().contains(RecommendationType.EDIT_UNVERIFIED_AND_UNTRUSTED_BILLING_ADDRESS) || mModel.getCartState().getRecommendationTypes().contains(RecommendationType.EDIT_UNVERIFIED_AND_UNTRUSTED_SHIPPING_ADDRESS))) || (mModel.getCartState().getRecommendations().size() == 2 && mModel.getCartState().getRecommendationTypes().contains(RecommendationType.EDIT_UNVERIFIED_AND_UNTRUSTED_BILLING_ADDRESS) && mModel.getCartState().getRecommendationTypes().contains(RecommendationType.EDIT_UNVERIFIED_AND_UNTRUSTED_SHIPPING_ADDRESS)));
    }

    /**
     * Hands the calculated cart to the buy listener, if one is set. It assumes a cart model
     * exists, which readyToOrder checks.
     */
    @Override
    public void onBuy() {
        if (mBuyListener != null) {
            mBuyListener.onBuyNow(mModel.getModelCart().getCalculatedCart());
        }
    }

    public void setOnBuyNowClickListener(BuyListener listener) {
        mBuyListener = listener;
    }

    /**
     * Reacts to the buy bar when ordering is not yet allowed. At the bottom of the cart, the terms
     * checkboxes shake. Otherwise one full scroll down starts, and the scroll listener shakes them
     * on arrival. Calls during a running auto-scroll are ignored.
     */
    @Override
    public void scrollDown() {

        if (scrollPositionY >= getMaxCartScroll()) {
            mViewCheckoutCart.getViewTotal().shakeCheckBoxes();
        } else {
            if (mCartScrollView != null && !isAutoScrolling) {
                mCartScrollView.fullScroll(View.FOCUS_DOWN);
                isAutoScrolling = true;
            }
        }
    }

    /**
     * Largest scroll offset, the content height minus the viewport height. For example, 2400 px of
     * content in a 1600 px view gives 800. A result of zero or below means the cart already fits.
     */
    private int getMaxCartScroll() {
        return mCartScrollView.getChildAt(0).getHeight() - mCartScrollView.getHeight();
    }

    public void setListener(ViewExpressCheckoutListener listener) {
        this.mListener = listener;
    }


    public interface BuyListener {
        void onBuyNow(CartOrderpartsCalculations calculatedCart);
    }

    public interface ViewExpressCheckoutListener {
        void onUpdate();

        void onCancelLogin();

        void onActionBarNeedsReset();
        void reenterExpressCheckout();

    }

    /**
     * The wait indicator may be hidden once no billing address needs to be added.
     */
    public boolean canHideWait() {
        return hasUserBillingAddress();
    }

    public void enableBtnBuy() {
        mViewCheckoutCart.enableBtnBuy();
    }

    /**
     * Forgets the tracked dialogs so the guards in editDeliveryMethod, editPayment and the address
     * dialogs let new dialogs open after a pause.
     */
    void onPause() {
        mDialogDelivery = null;
        mDialogShipping = null;
    }
}
