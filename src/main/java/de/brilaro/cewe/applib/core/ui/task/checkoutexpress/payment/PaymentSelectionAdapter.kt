/*
 * Builds and shows a single-choice list of payment options. Companion helpers turn a Payment into
 * a PaymentModel by looking up its label, a description string and an icon drawable, and sort()
 * orders models by a fixed ranking. The adapter takes a list of models and preselects one row when
 * it is constructed. Each bound row selects its own position on click through the selectable base
 * adapter, and viewToSelect hands that adapter the row's root view.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.payment

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import de.brilaro.cewe.applib.core.AbsApplicationCewe
import de.brilaro.cewe.applib.core.R
import de.brilaro.cewe.applib.core.databinding.PaymentSelectionRowBinding
import de.brilaro.cewe.applib.core.maic.views.detail.SelectableRecyclerViewAdapter
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.Payment
import de.brilaro.cewe.xtci.EntityNotFoundException
import de.brilaro.cewe.xtci.enums.CreditCard
import de.brilaro.cewe.xtci.enums.OnlineTransferMethod
import de.brilaro.cewe.xtci.enums.PaymentMethod

class PaymentSelectionAdapter(
    val paymentMethods: List<PaymentModel>,
    selected: PaymentModel?
) : SelectableRecyclerViewAdapter<PaymentSelectionAdapter.ViewHolder>() {
    /**
     * Preselects the row whose payment equals the given model's payment, since indexOf relies on
     * the payment-only equals below. A null or unmatched selection falls back to the first row,
     * and an empty list leaves nothing selected.
     */
    init {
        if (paymentMethods.isNotEmpty()) {
            val pos = selected?.let { paymentMethods.indexOf(it) } ?: -1
            if (pos > -1) {
                select(pos)
            } else {
                select(0)
            }
        }
    }

    /**
     * One rank in the display order. creditCard defaults to null, so an entry without a card
     * matches only payments whose creditCard is also null.
     */
    private data class SortOrder(
        val method: PaymentMethod,
        val creditCard: CreditCard? = null
    )

    /**
     * Pairs a payment with the label, description and drawable resource id used for its row.
     */
    data class PaymentModel(
        val payment: Payment,
        val displayName: String,
        val description: String,
        val resource: Int
    ) {
        // models are equal when they stand for the same payment
        override fun hashCode(): Int {
            return payment.hashCode()
        }

        override fun equals(other: Any?): Boolean {
            return other is PaymentModel && payment == other.payment
        }
    }

    companion object {
        @Throws(
            de.brilaro.cewe.xtci.EntityNotFoundException::class,
            EntityNotFoundException::class,
            InterruptedException::class
        )
        /**
         * Resolves label, description and icon for one payment. name and description declare
         * checked exceptions, so building a model can fail on a lookup or an interrupt.
         */
        fun createPaymentModel(context: Context, payment: Payment) = PaymentModel(
            payment = payment,
            displayName = name(context, payment),
            description = description(context, payment),
            resource = icon(payment)
        )

        /**
         * A method's position in this list is its rank. Methods not listed here, such as
         * PAYMENT_AT_STORE, have no rank and land after all ranked ones.
         */
        private val sortOrder: List<SortOrder> = listOf(
            SortOrder(PaymentMethod.BILL),
            SortOrder(PaymentMethod.CREDIT_CARD, CreditCard.DANKORT),
            SortOrder(PaymentMethod.PAYU),
            SortOrder(PaymentMethod.PAYPAL),
            SortOrder(PaymentMethod.DEBIT_NOTE),
            SortOrder(PaymentMethod.CREDIT_CARD, CreditCard.VISA),
            SortOrder(PaymentMethod.CREDIT_CARD, CreditCard.MASTER_CARD),
            SortOrder(PaymentMethod.CREDIT_CARD, CreditCard.AMERICAN_EXPRESS),
            SortOrder(PaymentMethod.CREDIT_CARD, CreditCard.CARTE_BLUE_NATIONALE),
            SortOrder(PaymentMethod.CREDIT_CARD, CreditCard.MAESTRO),
            SortOrder(PaymentMethod.CASH_ON_DELIVERY),
            SortOrder(PaymentMethod.SOFORTUEBERWEISUNG),
            SortOrder(PaymentMethod.PAYDIREKT),
            SortOrder(PaymentMethod.ONLINE_TRANSFER)
        )

        /**
         * Walks the ranks in order and, for each rank, appends every model whose method and card
         * both match, keeping input order among models of equal rank. For example, input [PAYPAL,
         * CREDIT_CARD with VISA, BILL] gives [BILL, PAYPAL, CREDIT_CARD with VISA].
         */
        fun sort(paymentMethods: List<PaymentModel>): List<PaymentModel> {
            val result = mutableListOf<PaymentModel>()
            sortOrder.forEach { order ->
                paymentMethods.forEach {
                    if (it.payment.method == order.method &&
                        it.payment.creditCard == order.creditCard
                    ) {
                        result.add(it)
                    }
                }
            }
            // add all not specified methods to the end of the list
            paymentMethods.forEach {
                // contains compares by payment only, so an unranked model whose payment equals one
                // already in result is not appended a second time.
                if (!result.contains(it)) {
                    result.add(it)
                }
            }
            return result
        }

        /**
         * A credit card is named by its card type, or by a generic string resource when no card is
         * set. Every other method takes its label from the article provider.
         */
        @JvmStatic
        @Throws(EntityNotFoundException::class, InterruptedException::class)
        fun name(context: Context, payment: Payment): String {
            val articleProvider = AbsApplicationCewe.getCeweResources(context).articleProvider

            return when (payment.method) {
                PaymentMethod.CREDIT_CARD -> {
                    if (payment.creditCard != null) {
                        articleProvider.getCreditCardName(payment.creditCard)
                    } else {
                        context.resources.getString(R.string.libcewe1_paymethod_credit_card)
                    }
                }
                PaymentMethod.ONLINE_TRANSFER -> {
                    // Without a transfer method, the label falls back to the provider's payment name.
                    if (payment.onlineTransferMethod != null) {
                        articleProvider.getOnlineTransferMethodName(payment.onlineTransferMethod)
                    } else {
                        articleProvider.getPaymentName(payment.method)
                    }
                }
                else -> articleProvider.getPaymentName(payment.method)
            }

        }

        /**
         * PAYMENT_AT_STORE fills the store-pickup template with the service provider's key account
         * name. Most online methods share one string resource, and any method not listed gets an
         * empty description.
         */
        @JvmStatic
        @Throws(EntityNotFoundException::class, InterruptedException::class)
        fun description(context: Context, payment: Payment): String {
            return when (payment.method) {
                PaymentMethod.PAYMENT_AT_STORE -> String.format(
                    context.resources.getString(R.string.form_payment_pickup_at_store),
                    AbsApplicationCewe.getCeweResources(context).serviceProvider.keyaccountName
                )
                PaymentMethod.CREDIT_CARD -> context.resources.getString(R.string.form_payment_payementlaststep)
                PaymentMethod.CASH_ON_DELIVERY -> context.resources.getString(R.string.sc_constraint_cashdelivery_for_free)
                PaymentMethod.BILL -> context.resources.getString(R.string.sc_constraint_invoice)
                PaymentMethod.PAYPAL -> context.resources.getString(R.string.form_payment_payementlaststep)
                PaymentMethod.PAYDIREKT -> context.resources.getString(R.string.form_payment_payementlaststep)
                PaymentMethod.DEBIT_NOTE -> context.resources.getString(R.string.form_payment_payementlaststep)
                PaymentMethod.SOFORTUEBERWEISUNG -> context.resources.getString(R.string.form_payment_payementlaststep)
                PaymentMethod.PAYU -> context.resources.getString(R.string.form_payment_payementlaststep)
                PaymentMethod.TRUSTLY -> context.resources.getString(R.string.form_payment_payementlaststep)
                PaymentMethod.BRAZILIANCHECKCARD -> context.resources.getString(R.string.form_payment_payementlaststep)
                PaymentMethod.ONLINE_TRANSFER -> context.resources.getString(R.string.form_payment_payementlaststep)
                else -> ""
            }
        }

        /**
         * Maps the method, and for credit cards the card type, to a drawable id. CARTE_BLUE and
         * CARTE_BLUE_NATIONALE share one image, and online transfer has its own icon only for
         * IDEAL. Anything unmatched, including a card payment with a null card, gets the
         * placeholder drawable.
         */
        @JvmStatic
        fun icon(payment: Payment): Int {
            return when (payment.method) {
                PaymentMethod.PAYMENT_AT_STORE -> R.drawable.ic_payment_in_store_collection
                PaymentMethod.CREDIT_CARD -> {
                    when (payment.creditCard) {
                        CreditCard.AMERICAN_EXPRESS -> R.drawable.ic_payment_american_express
                        CreditCard.CARTE_BLUE, CreditCard.CARTE_BLUE_NATIONALE -> R.drawable.payment_cartes_bancaires
                        CreditCard.DANKORT -> R.drawable.ic_payment_dankort
                        CreditCard.MAESTRO -> R.drawable.ic_payment_maestro
                        CreditCard.MASTER_CARD -> R.drawable.ic_payment_mastercard
                        CreditCard.VISA -> R.drawable.ic_payment_visa
                        else -> R.drawable.placedholder_image
                    }
                }
                PaymentMethod.PAYPAL -> R.drawable.ic_payment_paypal
                PaymentMethod.PAYDIREKT -> R.drawable.ic_payment_paydirekt
                PaymentMethod.DEBIT_NOTE -> R.drawable.ic_payment_direct_debit
                PaymentMethod.SOFORTUEBERWEISUNG -> R.drawable.ic_payment_klarna
                PaymentMethod.PAYU -> R.drawable.ic_payment_payu
                PaymentMethod.ONLINE_TRANSFER -> when (payment.onlineTransferMethod) {
                    OnlineTransferMethod.IDEAL -> R.drawable.ic_payment_ideal
                    else -> R.drawable.placedholder_image
                }
                PaymentMethod.CASH_ON_DELIVERY -> R.drawable.ic_payment_cash_on_delivery
                PaymentMethod.BILL -> R.drawable.ic_payment_invoice
                else -> R.drawable.placedholder_image
            }
        }
    }

    class ViewHolder(val binding: PaymentSelectionRowBinding) : RecyclerView.ViewHolder(binding.root)

    /**
     * Inflates one row without attaching it to the parent, leaving attachment to the RecyclerView.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = PaymentSelectionRowBinding
            .inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding = binding)
    }

    override fun getItemCount(): Int {
        return paymentMethods.size
    }

    /**
     * The click listener captures the position at bind time, so a click selects the index the row
     * had when it was last bound.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val model = paymentMethods[position]
        // Shows the base adapter's selection state through the root view's selected flag.
        holder.binding.root.isSelected = isPositionSelected(position)
        holder.binding.paymentIcon.setImageResource(model.resource)
        holder.binding.paymentName.text = model.displayName
        holder.binding.root.setOnClickListener {
            select(position)
        }
    }

    /**
     * Returns the row's root view for a holder, or null when the holder is null.
     */
    override fun viewToSelect(holder: ViewHolder?): View? {
        return holder?.binding?.root
    }
}
