/*
 * Turns prices, durations, delivery types and shipment methods into display strings, using Android
 * string resources for text, the decimal mark and the footnote asterisk marks. All money
 * formatting runs through one internal path. It splits the price into a whole part and a two-digit
 * part, optionally adds a plus sign and bold tags, then puts it into a template resource with the
 * currency symbol and asterisk. The public money variants differ only in the template they pick
 * and in capitalization. The short explicit overloads chain toward the all-argument versions,
 * which gives Java callers the shorter forms. Delivery and shipment formatting log any failure and
 * return an empty string.
 */
package de.brilaro.cewe.applib.core.ui

import android.content.Context
import de.brilaro.cewe.applib.core.AbsApplicationCewe
import de.brilaro.cewe.applib.core.R
import de.brilaro.cewe.applib.core.modules.CWMConfiguration
import de.brilaro.cewe.resources.CWResources
import de.brilaro.cewe.xtci.enums.DeliveryType
import de.brilaro.cewe.xtci.enums.ShipmentMethod
import de.brilaro.core.i18n.Money
import de.brilaro.core.lang.NotYetImplementedException
import de.brilaro.core.log.Log
import java.util.concurrent.TimeUnit

object Formatter {

    @JvmStatic
    fun formatString(context: Context, s: String, asterix: Asterisks): String {
        val prefix = getAsterisk(context, asterix)
        if (prefix.isEmpty()) {
            return s
        } else {
            return "$prefix $s"
        }
    }

    @JvmStatic
    fun formatString(context: Context, stringRes: Int, asterix: Asterisks): String {
        return formatString(context, context.getString(stringRes), asterix)
    }

    /**
     * The when has no else branch, so it must cover every Asterisks constant; a new constant fails
     * to compile until it is mapped to a resource.
     */
    private fun getAsterisk(context: Context, asterisks: Asterisks): String {
        return when (asterisks) {
            Asterisks.LEVEL_NONE -> ""
            Asterisks.LEVEL_ONE -> context.getString(R.string.c_price_asterisk_1)
            Asterisks.LEVEL_TWO -> context.getString(R.string.c_price_asterisk_2)
            Asterisks.LEVEL_THREE -> context.getString(R.string.c_price_asterisk_3)
            Asterisks.LEVEL_FOUR -> context.getString(R.string.c_price_asterisk_4)
        }
    }

    private fun formatMoneyInternal(context: Context, money: Money, asterisks: Asterisks, showPlusSign: Boolean, boldPrice: Boolean, priceStringRes: Int): String {
        val app = AbsApplicationCewe.getInstance(context)
        // When the configuration hides prices, every money formatter returns an empty string, the
        // capitalized variant included.
        if (app.ceweModuleManager.getModule(CWMConfiguration::class.java).photoworldConfiguration.arePricesHidden()) {
            return ""
        }

        var priceString = preFormatMoney(context, money)
        if (showPlusSign) {
            priceString = "+$priceString"
        }
        // A missing currency and a null symbol both fall back to a question mark.
        var curencyString = "?"
        val currency = money.currency
        if (currency != null) {
            curencyString = currency.symbol ?: "?"
        }

        val asterisk = getAsterisk(context, asterisks)

        // Bold wraps price and symbol in HTML tags, so the result has to be rendered as HTML or
        // the tags show as text.
        if (boldPrice) {
            priceString = "<b>$priceString</b>"
            curencyString = "<b>$curencyString</b>"
        }

        // The template receives price, currency symbol and asterisk as its first, second and third
        // format arguments, in that order.
        return context.getString(priceStringRes, priceString, curencyString, asterisk)
    }


    /**
     * Kotlin callers can omit trailing arguments here; Java sees only this five-argument form,
     * since the function has no JvmOverloads.
     */
    @JvmStatic
    fun formatMoney(context: Context,
        money: Money,
        asterix: Asterisks = Asterisks.LEVEL_NONE,
        showPlusSign: Boolean = false,
        boldPrice: Boolean = false): String {
        return formatMoneyInternal(context, money, asterix, showPlusSign, boldPrice, R.string.c_price_string)
    }


    @JvmStatic
    fun formatMoneyOf(context: Context, money: Money, asterix: Asterisks = Asterisks.LEVEL_NONE, showPlusSign: Boolean = false, boldPrice: Boolean = false): String {
        return formatMoneyInternal(context, money, asterix, showPlusSign, boldPrice, R.string.c_price_of_string)
    }


    @JvmStatic
    fun formatMoneyCapitalizedOf(context: Context, money: Money, asterix: Asterisks = Asterisks.LEVEL_NONE, showPlusSign: Boolean = false, boldPrice: Boolean = false): String {
        // Capitalizes the first character of the finished of-template string, after the plus sign
        // and asterisk are already in place.
        return formatMoneyOf(context, money, asterix, showPlusSign, boldPrice).capitalize()
    }


    @Suppress("CascadeIf")
    private fun preFormatMoney(context: Context, money: Money): String {
        // The value is split into whole and minor units: 1205 gives 12 and 5, shown as 12, the
        // decimal mark and 05. Integer division truncates toward zero, so -150 gives -1 and 50.
        val euro = money.value / 100
        var euroCent = Math.abs(money.value % 100)

        val euroCentStr = if (euroCent < 10) {
            "0" + euroCent
        } else {
            euroCent.toString() + ""
        }

        // amounts between -1 and 0 lose their sign in the integer part
        val sign = if (money.value < 0 && euro == 0L) "-" else ""

        return sign + euro.toString() + context.getString(R.string.c_price_decimalmark) + euroCentStr
    }

    /**
     * Formats milliseconds to a readable time format.
     *
     * @param milliseconds the time to format in milliseconds
     * @return readable string as mm:ss or hh:mm:ss.
     */
    @JvmStatic
    fun formatMilliSecondsToReadableTime(milliseconds: Long): String {
        // Example: 3,725,000 ms is 1 hour, 62 minus 60 = 2 minutes and 3725 minus 3720 = 5
        // seconds, giving 01:02:05.
        val hoursTime = String.format("%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(milliseconds),
                TimeUnit.MILLISECONDS.toMinutes(milliseconds) -
                        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(milliseconds)),
                TimeUnit.MILLISECONDS.toSeconds(milliseconds) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliseconds))
        )

        // Minutes here are not reduced modulo an hour, but this form is returned only when the
        // hour count is zero, so 65,000 ms gives 01:05.
        val minutesTime = String.format("%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(milliseconds),
                TimeUnit.MILLISECONDS.toSeconds(milliseconds) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliseconds)))

        return if (TimeUnit.MILLISECONDS.toHours(milliseconds) > 0) {
            hoursTime
        } else {
            minutesTime
        }
    }


    @JvmStatic
    fun formatDeliveryType(context: Context, resources: CWResources, deliveryType: DeliveryType): String {
        try {
            return when (deliveryType) {
                DeliveryType.MAIL_ORDER -> context.getString(R.string.delivery_format_mail_oder)
                // Both texts are filled with the key account name.
                DeliveryType.POINT_OF_SALES -> {
                    String.format(context.getString(R.string.delivery_format_point_of_sales), resources.serviceProvider.keyaccountName)
                }
                DeliveryType.ON_SITE -> String.format(context.getString(R.string.delivery_format_on_site), resources.serviceProvider.keyaccountName)
                else -> {
                    // Unsupported delivery types throw, and the catch below turns that, like any
                    // other failure, into a logged error and an empty string.
                    throw NotYetImplementedException("NOT )IMPLEMENTED(")
                }
            }
        } catch (e: Exception) {
            Log.e(Formatter::class.java, e)
            return ""
        }
    }


    @JvmStatic
    fun formatShipmentMethod(context: Context, resources: CWResources, shipmentMethod: ShipmentMethod): String {
        try {
            return when (shipmentMethod) {
                // Standard delivery reuses the mail-order delivery text; every other method takes
                // its name from the article provider, and exceptions from it yield an empty
                // string.
                ShipmentMethod.STANDARD_DELIVERY -> context.getString(R.string.delivery_format_mail_oder)
                else -> resources.articleProvider.getNameForShipmentMethod(shipmentMethod)
            }
        } catch (e: Exception) {
            Log.e(Formatter::class.java, e)
            return ""
        }
    }

    /**
     * Each of these explicit overloads fills one more argument with its default and calls the
     * next, ending at the all-argument formatMoney.
     */
    @JvmStatic
    fun formatMoney(context: Context, money: Money): String {
        return formatMoney(context, money, Asterisks.LEVEL_NONE)
    }

    @JvmStatic
    fun formatMoney(context: Context, money: Money, asterisks: Asterisks): String {
        return formatMoney(context, money, asterisks, false)
    }

    @JvmStatic
    fun formatMoney(context: Context, money: Money, asterisks: Asterisks, showPlusSign: Boolean): String {
        return formatMoney(context, money, asterisks, showPlusSign, false)
    }

    @JvmStatic
    fun formatMoneyCapitalizedOf(context: Context, money: Money): String {
        return formatMoneyCapitalizedOf(context, money, Asterisks.LEVEL_NONE)
    }

    @JvmStatic
    fun formatMoneyCapitalizedOf(context: Context, money: Money, asterisks: Asterisks): String {
        return formatMoneyCapitalizedOf(context, money, asterisks, false)
    }

    @JvmStatic
    fun formatMoneyCapitalizedOf(context: Context, money: Money, asterisks: Asterisks, showPlusSign: Boolean): String {
        return formatMoneyCapitalizedOf(context, money, asterisks, showPlusSign, false)
    }

    /**
     * The same chain for the of-template variant, ending at formatMoneyOf with all five arguments.
     */
    @JvmStatic
    fun formatMoneyOf(context: Context, money: Money): String {
        return formatMoneyOf(context, money, Asterisks.LEVEL_NONE)
    }

    @JvmStatic
    fun formatMoneyOf(context: Context, money: Money, asterisks: Asterisks): String {
        return formatMoneyOf(context, money, asterisks, false)
    }

    @JvmStatic
    fun formatMoneyOf(context: Context, money: Money, asterisks: Asterisks, showPlusSign: Boolean): String {
        return formatMoneyOf(context, money, asterisks, showPlusSign, false)
    }
}
