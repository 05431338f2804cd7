/*
 * Shows the status of one order inside a loading frame that first inflates its layout in the
 * background and wraps it in a ViewHolder. Callers pass either a ready order to applyOrder or an
 * id to applyOrderId, which fetches the order off the main thread and then fills the holder.
 * mBinding hands the holder to each update, so updates go through it rather than through the raw
 * layout. Pull-to-refresh reuses the stored id to fetch again, and the action button opens the
 * order's tracking link.
 */
package de.brilaro.cewe.applib.core.ui.task.order_status

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TableLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView

import de.brilaro.android.core.concurrent.main
import de.brilaro.cewe.applib.core.R
import de.brilaro.cewe.applib.core.ui.task.order_status.util.LastOrderFile
import de.brilaro.cewe.applib.core.ui.task.order_status.util.combinedOrderId
import de.brilaro.cewe.applib.core.ui.task.order_status.util.getDescription
import de.brilaro.cewe.applib.core.ui.task.order_status.util.getFormattedDate
import de.brilaro.cewe.applib.core.ui.task.order_status.util.getStatusImageRes
import de.brilaro.cewe.applib.core.ui.task.order_status.util.getStatusTextRes
import de.brilaro.cewe.applib.core.ui.task.order_status.util.getXtciOrder
import de.brilaro.cewe.applib.core.ui.views.LoadingFrame
import de.brilaro.cewe.applib.core.utils.asyncInflate
import de.brilaro.cewe.applib.core.utils.viewThreads
import de.brilaro.cewe.applib.core.utils.thenApply
import de.brilaro.cewe.xtci.model.order_info.OrderInfoList
import de.brilaro.core.concurrent.TriggerValue

class ViewXtciOrderStatus @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LoadingFrame(context,attrs,defStyleAttr) {


    /**
     * The id of the order on screen, reused by pull-to-refresh; applyOrder replaces it with the
     * combined id of the order it shows.
     */
    private var mOrderId: String? = null
    /**
     * Holds the ViewHolder once asyncInflate has built it; blocks passed to thenApply receive that
     * holder, with main::runNow given as its runner.
     */
    private var mBinding = TriggerValue<ViewHolder>(main::runNow)

    init {
        asyncInflate(R.layout.xtciorderstatus) {
            mBinding.set(ViewHolder(it))
        }
    }

    /**
     * Stores the order's combined id and fills the layout before switching the frame to the
     * content view at full width and height (-1 is MATCH_PARENT).
     */
    fun applyOrder(order: OrderInfoList.Order) {
        mBinding.thenApply { binding ->
            mOrderId = order.combinedOrderId
            binding.setOrderInfoContent(order)
            switchToView(binding.containerView, FrameLayout.LayoutParams(-1, -1))
        }
    }

    /**
     * Fetches the order on the thread picked by viewThreads, so the call itself does not wait for
     * the fetch.
     */
    fun applyOrderId(orderId: String?, onError: (Throwable) -> Unit = {}) {
        mOrderId = orderId
        viewThreads.switchThread(Runnable {
            try {
                // A null id throws MissingOrderIdException, so it ends up in the same error path
                // as a failed fetch.
                val order: OrderInfoList.Order = getXtciOrder(context, orderId ?: throw MissingOrderIdException())
                applyOrder(order)
                // The id is recorded only after the fetch and display call did not throw.
                LastOrderFile.writeSuccessfulOrderToFile(context, mOrderId!!)
            } catch (t: Throwable) {
                // onError runs on the main thread, then the holder shows the error state.
                main.runNow {
                    onError(t)
                }
                mBinding.thenApply { binding ->
                    binding.setError(t)
                }
            }
        })
    }

    /**
     * Binds the inflated layout's views and keeps the tracking link of the order shown last.
     */
    inner class ViewHolder(val containerView: View) {
        private var mTrackingLink: String? = null

        init {
            containerView.findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.xos_swipe_refresh)
                .setOnRefreshListener {
                    applyOrderId(mOrderId)
                }

            containerView.findViewById<AppCompatTextView>(R.id.xos_action_button).setOnClickListener { _ ->
                onClick_trackOrder()
            }
        }

        /**
         * Always stops the refresh spinner; an InterruptedException leaves the current content as
         * it is. Any other error resets the header to the unknown status, clears the position rows
         * and hides the tracking button.
         */
        fun setError(t: Throwable? = null) {
            containerView.findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.xos_swipe_refresh).isRefreshing = false
            if (t is InterruptedException) return
            containerView.findViewById<AppCompatImageView>(R.id.xos_header_image).setImageResource(R.drawable.ic_orderstatus_query)
            containerView.findViewById<AppCompatTextView>(R.id.xos_header_title).text = context.getString(R.string.order_status_unknown)
            containerView.findViewById<TableLayout>(R.id.xos_body_positions).removeAllViewsInLayout()
            mTrackingLink = null
            containerView.findViewById<AppCompatTextView>(R.id.xos_action_button).visibility = View.GONE
        }

        /**
         * Rebuilds the position table from scratch, so an order with two positions shows exactly
         * two rows after each refresh.
         */
        fun setOrderInfoContent(order: OrderInfoList.Order) {
            mTrackingLink = order.tracking_link
            containerView.findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.xos_swipe_refresh).isRefreshing = false
            containerView.findViewById<AppCompatImageView>(R.id.xos_header_image).setImageResource(order.getStatusImageRes())
            containerView.findViewById<AppCompatTextView>(R.id.xos_header_title).text = context.getString(order.getStatusTextRes())
            containerView.findViewById<AppCompatTextView>(R.id.xos_body_title).text = context.getString(R.string.order_status_your_order, order.getFormattedDate())
            containerView.findViewById<AppCompatTextView>(R.id.xos_body_subtitle).text = context.getString(R.string.order_status_order_number) + ": ${order.combinedOrderId}"

            containerView.findViewById<TableLayout>(R.id.xos_body_positions).removeAllViewsInLayout()

            val tabelLayout = containerView.findViewById<TableLayout>(R.id.xos_body_positions)

            for (position in order.positions) {

                // Inflated with attachToRoot false so the row takes the table's layout params,
                // then added by hand below.
                val posItem = LayoutInflater.from(context).inflate(R.layout.xtciorderstatus_position, tabelLayout, false)

                posItem.findViewById<AppCompatTextView>(R.id.xos_position_number).text = "${position.quantity}"
                posItem.findViewById<AppCompatTextView>(R.id.xos_position_description).text = position.getDescription(context)

                tabelLayout.addView(posItem)
            }
            containerView.findViewById<AppCompatTextView>(R.id.xos_action_button).visibility =
                if (mTrackingLink != null) View.VISIBLE else View.GONE
        }

        /**
         * Opens the tracking link in whatever app handles ACTION_VIEW; the button is hidden
         * whenever the link is null.
         */
        fun onClick_trackOrder() {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(mTrackingLink))
            context.startActivity(intent)
        }
    }

}
