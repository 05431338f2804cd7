/*
 * Hosts a ViewOrderInfoQuery where an order number is entered, optionally preset from the starting
 * intent. The number typed so far is saved across recreation and handed back to the view together
 * with the intent. This is skipped when the saved state marks the intent as already handled. The
 * start overloads put the id under INTENT_ORDER_ID_EXTRA and the back-press flag under
 * EXTRA_EXIT_ON_BACKPRESS.
 */
package de.brilaro.cewe.applib.core.ui.task.order_status

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import de.brilaro.cewe.applib.core.R

class OrderInfoQueryActivity : AppCompatActivity() {

    private var exit_instead: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.orderinfoquery_activity)

        setSupportActionBar(findViewById(R.id.toolbar))

        findViewById<Toolbar>(R.id.toolbar).apply { setNavigationOnClickListener { onBackPressed() } }

        exit_instead = this.intent.getBooleanExtra(EXTRA_EXIT_ON_BACKPRESS, false)

        // Null on first creation, so the preset below runs. On recreation it is the "handled" flag
        // copied from the intent in onSaveInstanceState.
        val alreadyHandled = savedInstanceState?.getBoolean("HANDLED", false)

        // Example: a first launch gives null, which is not true, so the view gets the intent and a
        // null saved number. A recreation after an intent carrying handled=true skips the preset.
        if (alreadyHandled != true) {
            findViewById<LinearLayout>(R.id.orderinfoquery_activity_layout).findViewById<ViewOrderInfoQuery>(R.id.query_view)
                    .setPresetOrderId(this.intent, savedInstanceState?.getString("ORDER_NR"))
        }
    }

    override fun onBackPressed() {
        finish()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("ORDER_NR", findViewById<LinearLayout>(R.id.orderinfoquery_activity_layout).findViewById<ViewOrderInfoQuery>(R.id.query_view).getcurrentOrderId())
        // Copies the intent's "handled" extra, false when absent, which decides on recreation
        // whether the preset is skipped.
        outState.putBoolean("HANDLED", this.intent.getBooleanExtra("handled", false))
    }


    companion object {
        /**
         * Key under which start stores the order id.
         */
        const val INTENT_ORDER_ID_EXTRA = "value"
        const val EXTRA_EXIT_ON_BACKPRESS = "exit_on_back"
        @Suppress("unused")
        @JvmStatic
        fun start(context: Context) {
            context.startActivity(Intent(context.applicationContext, OrderInfoQueryActivity::class.java))
        }

        @Suppress("unused")
        @JvmStatic
        fun start(context: Context, orderId: String?, exitOnBack: Boolean) {
            // Without an id the plain start is used, so EXTRA_EXIT_ON_BACKPRESS is not set and
            // exit_instead reads false.
            if (orderId != null) {
                val intent = Intent(context.applicationContext, OrderInfoQueryActivity::class.java)
                intent.putExtra(INTENT_ORDER_ID_EXTRA, orderId)
                intent.putExtra(EXTRA_EXIT_ON_BACKPRESS, exitOnBack)
                context.startActivity(intent)
            } else {
                start(context)
            }
        }
    }
}
