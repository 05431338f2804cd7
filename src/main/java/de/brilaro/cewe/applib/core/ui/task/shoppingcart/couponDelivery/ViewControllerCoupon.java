/*
 * Shows a cart section of applied coupons, each row with its code and deducted amount, plus a link
 * that opens a dialog for entering a new code. The host supplies the code-to-amount map through
 * setPrice and gets delete and change events through IViewCoupon. Every update discards all child
 * views and rebuilds them, and a background call to the ordering service then decides whether the
 * add link stays enabled. Entered codes are checked against the service (after login if needed),
 * and accepted coupons are appended to the cart module's coupon list.
 */
package de.brilaro.cewe.applib.core.ui.task.shoppingcart.couponDelivery;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.util.Pair;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.android.core.utils.UtilsAndroid;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.appsetup.UtilPartnerSelection;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.CouponRecommendation;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login.LoginController;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login.model.LoginState;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.XTCIServiceException;
import de.brilaro.cewe.xtci.model.Coupon;
import de.brilaro.cewe.xtci.model.CouponCampaign;
import de.brilaro.cewe.xtci.model.CouponCheckResponse;
import de.brilaro.cewe.xtci.model.CouponData;
import de.brilaro.cewe.xtci.model.OrderingDetailsResponse;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.i18n.Money;
import de.brilaro.core.log.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

import org.slf4j.LoggerFactory;

import std.Result;

/**
 * Vertical container whose children are always the add link first, then one ViewCoupon row per map
 * entry.
 */
public class ViewControllerCoupon extends LinearLayout {
    private IViewCoupon mListener;
    private TextView mCouponLink;
    /**
     * Coupon code to gross discount; a null value renders an empty price, and a null or empty map
     * shows only the add link.
     */
    private Map<String, Money> couponCodeToGross = new HashMap<>();
    private UIController mController;
    /**
     * Reassigned on every init call, so it is only usable after the first update.
     */
    private XTCIService mXTCI;
    private Context mContext;

    public ViewControllerCoupon(Context context) {
        super(context);
        mContext = context;
        mController = UIController.getInstance(context);
        setOrientation(LinearLayout.VERTICAL);
        setBackgroundColor(getContext().getResources().getColor(R.color.light_background));
        // Builds the initial views; false keeps the listener from being told of a change, and no
        // listener can be set this early anyway.
        update(false);
    }

    /**
     * Recreates the add link and its click handler; update calls this right after removeAllViews,
     * so the link is always the first child.
     */
    private void init() {
        final int padding = UIProperties.GetPadding(); // layout padding
        setPadding(padding, 0, padding, 0);
        // Re-fetched here rather than in the constructor because init runs again on each update.
        mXTCI = mController.getCEWE().getModule(CWMXTCIService.class).getXTCI();
        mCouponLink =
                new TextView(new ContextThemeWrapper(getContext(), R.style.href_flat_button_style));
        mCouponLink.setText(getResources().getString(R.string.c_voucher_text));
        mCouponLink.setTextColor(getContext().getResources().getColor(R.color.href));
        mCouponLink.setGravity(Gravity.LEFT);

        int buttonPadding = getContext().getResources().getDimensionPixelSize(R.dimen.defaultPadding);
        mCouponLink.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
        addView(mCouponLink, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mCouponLink.setOnClickListener(new OnClickListener() {
            /**
             * Opens a dialog for entering a coupon code.
             */
            @Override
            public void onClick(View v) {

                FrameLayout container = new FrameLayout(getContext());
                FormCoupon layoutDialogCoupon = new FormCoupon(getContext());
                layoutDialogCoupon.setGravity(Gravity.CENTER);

                container.addView(layoutDialogCoupon, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                AlertDialog.Builder builderDialogEnterCode = new AlertDialog.Builder(getContext());
                builderDialogEnterCode.setView(container);

                // The window is only adjusted after show, and the check listener is bound to this
                // dialog so checkCode can dismiss it on success.
                final AlertDialog dialog = builderDialogEnterCode.create();

                dialog.show();
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                layoutDialogCoupon.setListenerSelect(view -> onClickedCheckCouponCode(dialog, layoutDialogCoupon));

                // Requests the keyboard for the code field so the user can type without tapping it
                // first.
                main.run(() -> {
                    InputMethodManager inputManager;
                    inputManager = (InputMethodManager) getContext().getSystemService(
                            Context.INPUT_METHOD_SERVICE
                    );
                    inputManager.showSoftInput(layoutDialogCoupon.getTextInputCouponCode().getEditText()
                            , InputMethodManager.SHOW_FORCED);
                });


            }

        });
    }

    /**
     * Appends one coupon row; a tap anywhere on the row asks the listener to delete that coupon by
     * its raw code, so setListener must have been called before rows are tapped.
     */
    private ViewControllerCoupon.ViewCoupon addViewCoupon(Context context) {
        final ViewControllerCoupon.ViewCoupon view = new ViewControllerCoupon.ViewCoupon(context);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onDeleteCoupon(view.getCode());
            }
        });
        final LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.topMargin = UIProperties.GetMargin();
        params.bottomMargin = UIProperties.GetMargin();
        addView(view, params);
        return view;
    }

    /**
     * Rebuilds the whole section from couponCodeToGross; valueChanged true additionally fires
     * onChangeCoupon after the rebuild.
     */
    public void update(boolean valueChanged) {
        removeAllViews();
        init();

        if (couponCodeToGross != null && couponCodeToGross.size() > 0) {
            for (Map.Entry<String, Money> entry : couponCodeToGross.entrySet()) {
                // Map iteration order decides row order, so a HashMap gives no stable ordering
                // between updates.
                ViewControllerCoupon.ViewCoupon coupon = addViewCoupon(getContext());
                coupon.setCode(entry.getKey());
                // Prefixes the formatted amount with a minus sign, e.g. a 5.00 discount shows as
                // "-" followed by the formatted 5.00.
                coupon.setPrice(entry.getValue() != null ? ("-" + Formatter.formatMoney(getContext(), entry.getValue())) : "");
            }

            // The freshly created link starts enabled and stays so until this background lookup
            // finishes; UI changes are sent back through main.run.
            Forked.forkRun(() -> {

                try {
                    OrderingDetailsResponse orderingDetails = mXTCI.getOrderingDetails();

                    // Disables further entry only when the allowed-entries total is exactly the
                    // string "1"; any other total, or no allowed-entries data, leaves adding
                    // enabled.
                    if (orderingDetails.getContent().getAllowedCouponEntries() != null && "1".equals(orderingDetails.getContent().getAllowedCouponEntries().getTotal())) {
                        main.run(() -> setAddCouponEnabled(false));
                    } else {
                        main.run(() -> setAddCouponEnabled(true));
                    }

                } catch (XTCIException | XTCIServiceException e) {
                    // On a service failure adding stays enabled rather than blocking the user.
                    main.run(() -> setAddCouponEnabled(true));
                    LoggerFactory.getLogger(getClass().getSimpleName()).error("Could not get orderingDetails!", e);
                }
            });


        } else {
            // With no coupons applied the service is not asked and adding is always allowed.
            setAddCouponEnabled(true);

        }

        if (mListener != null && valueChanged) {
            mListener.onChangeCoupon();
        }
    }

    /**
     * Besides enabling or disabling, switches the link colour between the link colour and a dimmed
     * black so the state is visible.
     */
    private void setAddCouponEnabled(boolean status) {
        mCouponLink.setEnabled(status);
        if (status) {
            mCouponLink.setTextColor(getContext().getResources().getColor(R.color.href));
        } else {
            mCouponLink.setTextColor(getContext().getResources().getColor(R.color.black_70percent_opaque));

        }
    }

    /**
     * Stores the caller's map by reference and redraws without notifying the listener, so a host
     * reacting to onChangeCoupon by calling setPrice does not loop.
     */
    public void setPrice(Map<String, Money> couponCodeToGross) {
        this.couponCodeToGross = couponCodeToGross;
        update(false);
    }

    /**
     * Listener for OnClicks on "Check Coupon Code" from Coupon Code Box
     */
    private void onClickedCheckCouponCode(final DialogInterface dialog, FormCoupon layoutDialogCoupon) {


        if (layoutDialogCoupon.formValidates()) {

            if (mXTCI.isLoggedIn()) {
                UtilsAndroid.closeKeyboard(getContext(), layoutDialogCoupon.getWindowToken());
                checkCode(dialog, layoutDialogCoupon);
            } else {
                LoginController.launchOrAttachListener(getContext(), new kotlin.jvm.functions.Function1<LoginState, Unit>() {
                    @Override
                    public Unit invoke(LoginState state) {
                        switch (state) {
                            case RegisteredAndLoggedIn:
                            case LoggedIn:
                                checkCode(dialog, layoutDialogCoupon);
                                return Unit.INSTANCE;

                            default:
                                return Unit.INSTANCE;
                        }
                    }
                });

            }

        }
    }

    /**
     * Checks the entered code asynchronously. Known coupon error codes are turned into a message
     * dialog by the interceptor, while success adds the coupon to the cart module's list unless
     * the same code is already there.
     */
    private void checkCode(DialogInterface dialog, FormCoupon layoutDialogCoupon) {
        final String codeCoupon = layoutDialogCoupon.getCouponCode();

        // The interceptor returns true only after it has shown a message, and false for unmapped
        // coupon codes and for all non-coupon errors.
        DefaultFutureManager.getInstance(mContext).prepare(mXTCI.checkCouponAsync(codeCoupon)).setThrowableInterceptor((future, throwable) -> {


                // Each numeric code below selects its own string resource; codes without a branch
                // leave errmessage null and fall through to return false.
                if (XTCIException.isCouponException(throwable)) {

                    TextRes errmessage = null;
                    if (XTCIException.isException(throwable, 66)) {
                        errmessage = TextRes.from(R.string.libcewe_error_xtci_66);

                    } else if (XTCIException.isException(throwable, 67)) {
                        errmessage = TextRes.from(R.string.libcewe_error_xtci_67);

                    } else if (XTCIException.isException(throwable, 70)) {
                        // Uses the partner name and country as format arguments when they can be
                        // resolved, otherwise a generic message without them.
                        Result partnerNameAndCountry = UtilPartnerSelection.getPartnerNameAndCountry(getContext());
                        if (partnerNameAndCountry.isOk()) {
                            errmessage = TextRes.from(getResources().getString(R.string.libcewe_error_xtci_70_new, ((Pair) partnerNameAndCountry.get()).first, ((Pair) partnerNameAndCountry.get()).second));
                        } else {
                            errmessage = TextRes.from(R.string.libcewe_error_xtci_70);

                        }
                    } else if (XTCIException.isException(throwable, 71)) {
                        errmessage = TextRes.from(R.string.libcewe_error_xtci_71);

                    } else if (XTCIException.isException(throwable, 72)) {
                        errmessage = TextRes.from(R.string.libcewe_error_xtci_72);

                    } else if (XTCIException.isException(throwable, 73)) {
                        errmessage = TextRes.from(R.string.libcewe_error_xtci_73);

                    } else if (XTCIException.isException(throwable, 74)) {
                        errmessage = TextRes.from(R.string.libcewe_error_xtci_74);

                    } else if (XTCIException.isException(throwable, 75)) {
                        errmessage = TextRes.from(R.string.libcewe_error_xtci_75);

                    } else if (XTCIException.isException(throwable, 77)) {
                        errmessage = TextRes.from(R.string.libcewe_error_xtci_77);

                    } else if (XTCIException.isException(throwable, 78)) {
                        errmessage = TextRes.from(R.string.libcewe_error_xtci_78);

                    } else if (XTCIException.isException(throwable, 79)) {
                        errmessage = TextRes.from(R.string.libcewe_error_xtci_79);

                    } else if (XTCIException.isException(throwable, 65)) {
                        // The allowed count is parsed from the exception message and defaults to 1
                        // when absent; it serves both as plural quantity and as format argument,
                        // so a parsed 3 selects the plural form for 3 and inserts "3".
                        Integer maxAllowedDiscountCoupons = CouponRecommendation.getMaxAllowedDiscountCoupons(throwable.getMessage());

                        if (maxAllowedDiscountCoupons == null) {
                            maxAllowedDiscountCoupons = 1;
                        }
                        errmessage = TextRes.from(getContext().getResources().getQuantityString(R.plurals.libcewe_error_xtci_65, maxAllowedDiscountCoupons, maxAllowedDiscountCoupons));


                    } else if (XTCIException.isException(throwable, 64)) {
                        errmessage = TextRes.from(R.string.libcewe_error_xtci_79);

                    } else if (XTCIException.isException(throwable, 63)) {
                        errmessage = TextRes.from(R.string.libcewe_error_xtci_63);
                    }

                    if (errmessage != null) {

                        DialogBuilderFactory.showMessageDialog(getContext(), null, errmessage).show_2();

                        return true;
                    }
                } else {
                    // Any error that is not a coupon error clears the cart's stored coupon data.
                    mController.getCEWE().getModule(CWMCart.class).getProperties().setCouponData(null);

                }

                return false;
        }).attach().addCallback(new PostFutureCallback<CouponCheckResponse>() {

            @Override
            protected void onCompleted(CouponCheckResponse response) {
                // Only the first returned coupon is used, so the response is expected to hold at
                // least one.
                List<Coupon> coupons = response.getContent().getCoupons().getCoupons();
                Coupon coupon = coupons.get(0);

                CouponCampaign couponCampaign = new CouponCampaign(coupon.getCampaignNo(), codeCoupon);
                CouponData couponData = new CouponData(coupon, couponCampaign);

                ArrayList<CouponData> couponDataFromApp = mController.getCEWE().getModule(CWMCart.class).getProperties().getCouponData();

                if (couponDataFromApp == null) {
                    couponDataFromApp = new ArrayList<>();
                }
                boolean coupperInUse = false;

                // Compares lower-cased codes, so "SAVE10" and "save10" count as the same coupon
                // and the second is rejected.
                for (CouponData data : couponDataFromApp) {
                    if (data.getCampaign().getCode().toLowerCase().equals(codeCoupon.toLowerCase())) {
                        coupperInUse = true;
                    }
                }

                if (!coupperInUse) {
                    couponDataFromApp.add(couponData);
                    // Writes the list back because a new list is created when the module held
                    // none.
                    mController.getCEWE().getModule(CWMCart.class).getProperties().setCouponData(couponDataFromApp);

                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    // Notifies the listener; the rows themselves come from couponCodeToGross,
                    // which this method does not change, so the new row appears once the host
                    // calls setPrice.
                    update(true);
                } else {

                    // A duplicate code keeps the dialog open and shows the same message resource
                    // the interceptor uses for code 79.
                    DialogBuilderFactory.showMessageDialog(getContext(), null, TextRes.from(R.string.libcewe_error_xtci_79)).show_2();
                }
            }

            @Override
            protected void onFailed(Throwable error) {
                // Coupon errors were already presented by the interceptor, so they are only logged
                // here; other failures go to the default handling.
                if (XTCIException.isCouponException(error)) {
                    Log.w(getClass(), error, "Coupon Code check failed");

                } else {
                    super.onFailed(error);
                }

            }

        });


    }

    public void setListener(IViewCoupon listener) {
        mListener = listener;
    }

    /**
     * Implemented by the host: onDeleteCoupon receives the raw code of a tapped row,
     * onChangeCoupon follows an update(true).
     */
    public interface IViewCoupon {

        public void onDeleteCoupon(String coupon);

        public void onChangeCoupon();
    }

    /**
     * One coupon row: close icon, code text filling the free width through weight 1, and the price
     * at the right edge with a trailing margin.
     */
    static class ViewCoupon extends LinearLayout {
        private TextView mCode;
        private TextView mPrice;
        private String mRawCouponCode;

        public ViewCoupon(Context context) {
            super(context);
            setGravity(Gravity.CENTER_VERTICAL);

            ImageView delete = new ImageView(context);
            delete.setImageResource(R.drawable.icon_close);
            delete.setAdjustViewBounds(true);
            delete.setScaleType(ImageView.ScaleType.FIT_CENTER);
            delete.setPadding(UIProperties.GetPadding(), UIProperties.GetPadding(), UIProperties.GetPadding(), UIProperties.GetPadding());
            // Fixed 30dp height with adjusted bounds lets the icon scale its width to that height.
            addView(delete, new LayoutParams(LayoutParams.WRAP_CONTENT, UIProperties.dipToPix(30)));

            mCode = new AppCompatTextView(context);
            final LayoutParams codeParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            codeParams.weight = 1;
            addView(mCode, codeParams);
            final LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, UIProperties.GetMargin(), 0);
            mPrice = new AppCompatTextView(context);

            addView(mPrice, params);
        }

        /**
         * Keeps the raw code apart from the displayed text, which is a formatted HTML resource
         * string, so getCode returns exactly what the host supplied.
         */
        public void setCode(String code) {
            mRawCouponCode = code;
            mCode.setText(Html.fromHtml(getResources().getString(R.string.c_voucher_code, code)));
        }

        public void setPrice(String price) {
            mPrice.setText(price);
        }

        public String getCode() {
            return mRawCouponCode;
        }
    }
}
