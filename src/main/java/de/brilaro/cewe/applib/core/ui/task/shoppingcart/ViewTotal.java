/*
 * Shows the cart subtotal as a bold label with a price disclaimer on the left and the formatted
 * price on the right. The disclaimer's link calls the registered Callbacks, which are read only at
 * click time. The price is either set directly with setPrice or derived by setModel, which uses
 * the two static helpers to take the selected delivery fee and the cart's shipping costs out of
 * the total, with the cheapest allowed shipment method as reference.
 */
package de.brilaro.cewe.applib.core.ui.task.shoppingcart;

import android.graphics.Typeface;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.model.PriceDisclaimer;
import de.brilaro.cewe.applib.core.utils.UtilSpanned;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.model.ShipmentMethod;
import de.brilaro.core.i18n.Money;
import de.brilaro.core.lang.InterruptedRuntimeException;
import de.brilaro.shoppingcart.CostType;

import java.util.Set;

public class ViewTotal extends LinearLayout {

    public interface Callbacks {
        void onClickShippingCosts(ViewTotal shippingView);
    }

    private Callbacks mCallbacks;

    private TextView mTvPrice;


    /**
     * Callbacks are assigned after the main constructor builds the views; this works because the
     * disclaimer link reads mCallbacks only when it is clicked.
     */
    public ViewTotal(UIController context, Callbacks callbacks, float spacingDp, float spacingDp1) {
        this(context,spacingDp,spacingDp1);
        mCallbacks = callbacks;
    }
    /**
     * Builds the row with fixed paddings of 12 dip at the sides and 24 dip at top and bottom.
     */
    public ViewTotal(UIController context, float spacingDp, float spacingDp1) {
        super(context.getContext());
        setOrientation(LinearLayout.VERTICAL);
        int paddingHorizontal = UIProperties.dipToPix(12);
        int paddingVertical = UIProperties.dipToPix(24);

        RelativeLayout container = new RelativeLayout(context.getContext());
        container.setBackgroundColor(getContext().getResources().getColor(R.color.light_background));
        addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        container.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);

        // price on the right side
        mTvPrice = new AppCompatTextView(getContext());
        mTvPrice.setGravity(Gravity.RIGHT);
        int textAppearance = R.style.TextAppearance_SmallerMedium;
        mTvPrice.setTextAppearance(getContext(), textAppearance);
        mTvPrice.setId(555);
        RelativeLayout.LayoutParams priceParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        priceParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        container.addView(mTvPrice, priceParams);

        // subtotal label and disclaimer on the left side
        LinearLayout labels = new LinearLayout(getContext());
        labels.setOrientation(LinearLayout.VERTICAL);

        TextView tvSubtotal = new AppCompatTextView(getContext());
        tvSubtotal.setTextAppearance(getContext(), textAppearance);
        tvSubtotal.setTypeface(null, Typeface.BOLD);
        tvSubtotal.setGravity(Gravity.LEFT);
        tvSubtotal.setText(getContext().getResources().getString(R.string.cart_compact_subtotal));
        LinearLayout.LayoutParams subtotalParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        subtotalParams.setMargins(0, 0, 0, UIProperties.dipToPix(20));
        labels.addView(tvSubtotal, subtotalParams);

        TextView tvDisclaimer = new AppCompatTextView(getContext());
        tvDisclaimer.setTextAppearance(getContext(), R.style.TextAppearance_Small);
        // LinkMovementMethod makes the clickable span in the disclaimer respond to taps, and the
        // link color is set to match the normal text color.
        tvDisclaimer.setMovementMethod(LinkMovementMethod.getInstance());
        tvDisclaimer.setLinkTextColor(tvDisclaimer.getCurrentTextColor());
        tvDisclaimer.setGravity(Gravity.LEFT);
        labels.addView(tvDisclaimer);

        RelativeLayout.LayoutParams labelsParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        labelsParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        labelsParams.addRule(RelativeLayout.CENTER_VERTICAL);
        container.addView(labels, labelsParams);

        try {
            // The disclaimer and the checkout note are joined with an HTML line break, and the
            // combined text becomes a clickable link whose action is the shipping costs callback.
            String disclaimer = PriceDisclaimer.getPriceDisclaimer(getContext(), PriceDisclaimer.DisclaimerType.CART, false) + "<br/>";
            tvDisclaimer.setText(UtilSpanned.asClickableLinkText(disclaimer + getContext().getResources().getString(R.string.ec_total_price_at_checkout), () -> {
                Callbacks callbacks = mCallbacks;
                if (callbacks != null) {
                    callbacks.onClickShippingCosts(this);
                }
            }, null));
        } catch (InterruptedException e) {
            // An interruption while loading the disclaimer is rethrown as an unchecked
            // InterruptedRuntimeException.
            throw new InterruptedRuntimeException(e);
        }
    }

    public void setCallbacks(Callbacks callbacks) {
        mCallbacks = callbacks;
    }

    /**
     * Shows the cart total minus the extra delivery fee and minus the cheapest-method shipping
     * cost. Example with one shipping group: total 50, cart shipping 5, selected delivery fee 5
     * and cheapest allowed fee 3. The delivery difference of 2 gives 48, the cheapest shipping is
     * 5 + 3 − 5 = 3, so 45 is shown.
     */
    public void setModel(CWResources res, ModelCart model) {

        Money price = model.getTotal();
        // A missing total clears the price text instead of failing on subtract.
        if (price == null) {
            mTvPrice.setText("");
            return;
        }

        //can't subtract things from a null price
        Money deliveryTypeCost = getDeliveryTypeCostsToSubtract(res, model);
        if (price != null && deliveryTypeCost != null)
            price = price.subtract(deliveryTypeCost);
        //show the price without the cheapest shipment fees
        Money priceCartWithoutLowestShippingCosts = price.subtract
                (getLowestShippingCostOfCart(res, model));
        mTvPrice.setText("" + Formatter.formatMoney(getContext(),
                priceCartWithoutLowestShippingCosts));
    }

    public void setPrice(Money money) {
        // Shows a precomputed total as given; ViewShoppingCartNew sets the total this way.
        mTvPrice.setText(String.format("%s", Formatter.formatMoney(getContext(), money)));
    }

    /**
     * Returns the fees of the selected delivery type minus the fees of the cheapest allowed
     * shipment method, or null if either of them can't be determined.
     */

    public static Money getDeliveryTypeCostsToSubtract(CWResources res, ModelCart price) {
        Set<ShipmentMethod> shipmentMethods = price.getAllowedShippingMethods();
        if (shipmentMethods == null || shipmentMethods.isEmpty()) {
            //if there is no allowed shiping type, we can't subtract anything from the price
            return null;
        }
        Money deliveryTypeCost = null;
        try {
            // A failed fee lookup is printed and leaves deliveryTypeCost null, which makes the
            // result null.
            deliveryTypeCost = res.getArticleProvider().getShipmentFees(price.getDeliveryType(),
                    res.getArticleProvider().getInputSource().getId());
        }
        catch (EntityNotFoundException | NullPointerException e) {
            e.printStackTrace();
        }

        int nbrShippingGroups = price.getNumberOfShippingGroups();
        // the delivery fees are counted once per shipping group
        if (deliveryTypeCost != null) {
            // Example: a selected fee of 4.99 with two shipping groups gives 9.98; a cheapest
            // allowed fee of 2.99 times two gives 5.98, so 4.00 is returned.
            deliveryTypeCost = deliveryTypeCost.mul(nbrShippingGroups);
        }


        // find the cheapest allowed shipping, taking the number of shipping groups into account
        Money lowestCost = null;
        // Each allowed method id is converted to the enum by fromId. Methods whose fee lookup
        // throws are skipped, and amounts are compared by longValue().
        for (ShipmentMethod t : shipmentMethods) {
            try {
                Money actualCost = res.getArticleProvider().getShipmentFees(
                        de.brilaro.cewe.xtci.enums.ShipmentMethod.fromId(Integer.valueOf(t.getId())),
                        price.getDeliveryType(),
                        res.getArticleProvider().getInputSource().getId()).mul(nbrShippingGroups);
                if (       lowestCost == null
                        || lowestCost.longValue() > actualCost.longValue()) {
                    lowestCost = actualCost;
                }
            }
            catch (EntityNotFoundException | NullPointerException e) {
                // don't care
            }
        }
        if (lowestCost != null && deliveryTypeCost != null)
            return deliveryTypeCost.subtract(lowestCost);
        else
            return null;

    }

    /**
     * Returns the shipping costs of the cart, with the fees of the selected delivery type
     * replaced by those of the cheapest allowed shipment method.
     */
    public static Money getLowestShippingCostOfCart(CWResources res, ModelCart price) {
        Set<ShipmentMethod> shipmentMethods = price.getAllowedShippingMethods();
        // Starts from the gross shipping cost of the calculated cart, which is returned unchanged
        // when no shipment methods are allowed.
        Money fullCartCostValue = price.getCalculatedCart().getCost(CostType.SHIPPING).getGross();
        if (shipmentMethods == null || shipmentMethods.isEmpty()) {
            //if there is no allowed shiping type, we can't subtract anything from the price
            return fullCartCostValue;
        }
        Money deliveryTypeCost = null;
        try {
            deliveryTypeCost = res.getArticleProvider().getShipmentFees(price.getDeliveryType(),
                    res.getArticleProvider().getInputSource().getId());
        }
        catch (EntityNotFoundException | NullPointerException e) {
            e.printStackTrace();
        }

        int nbrShippingGroups = price.getNumberOfShippingGroups();
        // the delivery fees are counted once per shipping group
        if (deliveryTypeCost != null) {
            deliveryTypeCost = deliveryTypeCost.mul(nbrShippingGroups);
        }


        // find the cheapest allowed shipping, taking the number of shipping groups into account
        Money lowestCost = null;
        // Same cheapest-method search as in getDeliveryTypeCostsToSubtract, with fees multiplied
        // by the number of shipping groups.
        for (ShipmentMethod t : shipmentMethods) {
            try {
                Money actualCost = res.getArticleProvider().getShipmentFees(
                        de.brilaro.cewe.xtci.enums.ShipmentMethod.fromId(Integer.valueOf(t.getId())),
                        price.getDeliveryType(),
                        res.getArticleProvider().getInputSource().getId()).mul(nbrShippingGroups);
                if (       lowestCost == null
                        || lowestCost.longValue() > actualCost.longValue()) {
                    lowestCost = actualCost;
                }
            }
            catch (EntityNotFoundException | NullPointerException e) {
                // don't care
            }
        }
        // now we know the shipping costs value of the cheapest shipping option
        if (lowestCost != null) {
            // Example: cart shipping 9.98, selected fee 4.99 for two groups (9.98), and cheapest
            // 2.99 for two groups (5.98) give 9.98 + 5.98 − 9.98 = 5.98. If the selected fee is
            // unknown, only the cheapest is added; if no cheapest fee is found, the cart value
            // stays as it is.
            fullCartCostValue = fullCartCostValue.add(lowestCost);
            if (deliveryTypeCost != null)
                fullCartCostValue = fullCartCostValue.subtract(deliveryTypeCost);
        }

        return fullCartCostValue;
    }
}
