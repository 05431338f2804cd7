/*
 * Shows the status of a single order in a ViewXtciOrderStatus. The view is fed either a whole
 * order marshalled into the intent under "order" or an order id under "orderId". The two start
 * overloads build those intents. handleIntent picks the path both on creation and when a new
 * intent reaches a running instance. Errors from the id lookup either show a message and keep the
 * screen open, or close it.
 */
package de.brilaro.cewe.applib.core.ui.task.order_status

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import de.brilaro.android.core.utils.UtilBundle
import de.brilaro.android.core.ui.dialogs.Dlg
import de.brilaro.cewe.applib.core.R
import de.brilaro.cewe.xtci.EntityNotFoundException
import de.brilaro.cewe.xtci.model.order_info.OrderInfoList

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class OrderInfoActivity : AppCompatActivity() {

    private val logger: Logger = LoggerFactory.getLogger(OrderInfoActivity.javaClass)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        logger.info("creating activity")

        setContentView(R.layout.orderinfo_activity)

        logger.info("done inflating")
        setSupportActionBar(findViewById(R.id.toolbar))

        // The toolbar's navigation icon goes through onBackPressed, which here only finishes the
        // activity.
        findViewById<Toolbar>(R.id.toolbar).apply { setNavigationOnClickListener { onBackPressed() } }

        logger.info("Navigation set. Going to intenthandler")
        handleIntent(intent)
    }


    override fun onBackPressed() {
        finish()
    }


    private fun handleIntent(intent: Intent) {
        // The marshalled order takes precedence; the id path is used only when no Bundle is stored
        // under "order".
        if (intent.getBundleExtra("order") != null) {
            logger.info("Unmarchall bundle")
            val order = UtilBundle.unmarshallFrom(intent.extras, "order", OrderInfoList.Order::class.java)
            logger.info("Applying order")
            findViewById<ViewXtciOrderStatus>(R.id.content_xtci_order_status).applyOrder(order)
        } else {
            // orderId is null when the intent carries neither extra.
            val orderId = intent.getStringExtra("orderId")
            logger.info("applying order-id")
            findViewById<ViewXtciOrderStatus>(R.id.content_xtci_order_status).applyOrderId(orderId) { throwable ->
                logger.info("Got an error")
                // The lookup can finish after the activity is gone; showing a dialog or finishing
                // is then skipped.
                if(isDestroyed) {
                    return@applyOrderId
                }
                // An unknown or missing order number shows a message and leaves the screen open;
                // any other error closes it.
                if (throwable is EntityNotFoundException || throwable is MissingOrderIdException) {
                    Dlg.showMessage(this, R.string.order_status_error_unknown_order_number).setOnDismissListener(DialogInterface.OnDismissListener {
                    })
                } else {
                    onBackPressed()
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Reapplies the view with the new order or id, so the content follows the latest intent.
        handleIntent(intent)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

    }

    companion object {
        @JvmStatic
        fun start(appContext: Context, orderId: String) {
            val intent = Intent(appContext, OrderInfoActivity::class.java)
            intent.putExtra("orderId", orderId)
            appContext.startActivity(intent)
        }

        @JvmStatic
        fun start(appContext: Context, order: OrderInfoList.Order) {
            val intent = Intent(appContext, OrderInfoActivity::class.java)
            // a fresh intent has no extras bundle yet
            val extras = Bundle()
            // Stores the order under "order", the key handleIntent checks with getBundleExtra.
            UtilBundle.marshallInto(extras, "order", order)
            intent.putExtras(extras)
            appContext.startActivity(intent)
        }
    }
}
