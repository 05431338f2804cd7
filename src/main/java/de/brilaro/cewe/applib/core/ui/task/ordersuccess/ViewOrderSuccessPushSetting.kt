/*
 * Shows a switch on the order-success screen that turns order-status and commercial push
 * notifications on together, and reflects whether the system notification channels allow them.
 * setModel must run first: it picks which push kinds the switch acts on, stores the current flags,
 * calls refresh and registers a lifecycle observer so refresh runs again on resume. refresh syncs
 * the switch with the stored flags and locks it when a system channel is off, turning the whole
 * view into a shortcut to the system settings. A user toggle goes through setPushStatus, which
 * writes the chosen settings, reads them back and refreshes on the main thread.
 */
package de.brilaro.cewe.applib.core.ui.task.ordersuccess

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.CompoundButton
import android.widget.FrameLayout
import androidx.annotation.StringRes
import de.brilaro.android.core.ui.dialogs.WaitingDialog
import de.brilaro.cewe.applib.core.AbsApplicationCewe
import de.brilaro.cewe.applib.core.R
import de.brilaro.cewe.applib.core.analytics.actions.PushStateAction
import de.brilaro.cewe.applib.core.analytics.firebaseremote.FirebaseNewsletterTopic
import de.brilaro.cewe.applib.core.analytics.firebaseremote.FirebaseNewsletterUtil
import de.brilaro.cewe.applib.core.databinding.ViewOrderSuccessPushSettingBinding
import de.brilaro.cewe.applib.core.ui.task.appsettings.ViewResumeObserver
import de.brilaro.cewe.applib.core.ui.task.appsettings.ViewResumeObserver.OnResumeListener
import de.brilaro.cewe.applib.core.utils.ViewThreads
import de.brilaro.cewe.applib.core.utils.findLifecycle
import de.brilaro.cewe.applib.core.utils.push.FirebasePushManager
import de.brilaro.cewe.applib.core.utils.push.NotificationUtil
import de.brilaro.core.concurrent.Forked
import java.lang.ref.WeakReference

class ViewOrderSuccessPushSetting @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Set only by setModel; because it is lateinit, reading it in setPushStatus before setModel
     * has run throws.
     */
    private lateinit var pushMessage: PushMessage

    private val threads: ViewThreads = ViewThreads(this)

    private val viewWeakReference = WeakReference(this)

    /**
     * Cached states written by setModel and by setPushStatus on the main thread; refresh reads
     * both.
     */
    private var mIsOrderPushEnabled: Boolean = false
    private var mIsCommercialPushEnabled: Boolean = false


    private val binding: ViewOrderSuccessPushSettingBinding
    private val onResumeAction: OnResumeListener

    init {
        val inflater = LayoutInflater.from(context)
        binding = ViewOrderSuccessPushSettingBinding.inflate(inflater, this, true)
        setBackgroundColor(Color.TRANSPARENT)

        /* track clicks on the push switch */
        binding.pushEnabledSwitch.setOnClickListener {
            Forked.forkRunIgnoreInterrupt {
                AbsApplicationCewe.getAnalytics(context).eventPushState(
                    PushStateAction.ORDER_CLICK)
            }
        }

        // Held as a field so the same listener instance is handed to each ViewResumeObserver.
        onResumeAction = object : OnResumeListener {
            override fun refresh() {
                this@ViewOrderSuccessPushSetting.refresh()
            }
        }
    }

    fun setModel(
        isOrderPushEnabled: Boolean,
        isCommercialPushEnabled: Boolean,
    ) {
        // Chooses the kinds the switch acts on: if only order push is on, it targets products
        // (commercial); if only commercial is on, it targets order; if both or neither are on, it
        // targets both. Example: (true, false) gives PRODUCTS.
        val pushMessagePerMailSetting: PushMessage = if (isOrderPushEnabled && !isCommercialPushEnabled) {
            PushMessage.PRODUCTS
        } else if (!isOrderPushEnabled && isCommercialPushEnabled) {
            PushMessage.ORDER
        } else {
            PushMessage.BOTH
        }

        pushMessage = pushMessagePerMailSetting
        binding.orderSuccessPushDescription.setText(pushMessagePerMailSetting.resId)

        mIsOrderPushEnabled = isOrderPushEnabled
        mIsCommercialPushEnabled = isCommercialPushEnabled

        refresh()

        // Registers an observer so refresh reruns on each resume, for example after the user
        // returns from the system notification settings.
        val lifecycle = context.findLifecycle()
        lifecycle.addObserver(ViewResumeObserver(onResumeAction))
    }

    fun refresh() {
        // Detach the listener before setting isChecked, so a programmatic change does not call
        // setPushStatus and write settings again.
        binding.pushEnabledSwitch.setOnCheckedChangeListener(null)
        // The switch is checked only when both flags are true; for example, order on and
        // commercial off shows it unchecked.
        val isPushEnabled = mIsOrderPushEnabled && mIsCommercialPushEnabled
        if (isPushEnabled != binding.pushEnabledSwitch.isChecked) {
            binding.pushEnabledSwitch.isChecked = isPushEnabled
        }

        binding.pushEnabledSwitch.setOnCheckedChangeListener { _: CompoundButton?, isChecked: Boolean ->
            setPushStatus(isChecked)
        }

        // Channel IDs checked against the system; if either is disabled, the switch could not
        // reflect real delivery.
        val channels = listOf<String>("order_status", "commercial")

        /* collect the channels that are disabled in the system settings */
        val disabledChannels: MutableList<String> = ArrayList<String>()
        for (channel in channels) {
            if (!NotificationUtil.isChannelEnabled(context, channel)) {
                disabledChannels.add(channel)
            }
        }

        // With any channel off, the switch is disabled and a click on the whole view opens
        // settings; otherwise the view click listener is cleared.
        if (disabledChannels.isNotEmpty()) {
            binding.pushEnabledSwitch.isClickable = false
            binding.pushEnabledSwitch.isEnabled = false
            binding.settingsDeactivatedNote.visibility = VISIBLE

            setOnClickListener { // navigate to the channel setting
                if (disabledChannels.size == 1) { // only one channel is disabled: open its settings
                    NotificationUtil.openEditableAndroidChannelOrAppNotificationSettings(context, disabledChannels[0])
                } else { // show the app's complete push setting list
                    NotificationUtil.openAndroidAppNotificationSettings(context)
                }
            }
        } else {
            binding.pushEnabledSwitch.isClickable = true
            binding.pushEnabledSwitch.isEnabled = true
            binding.settingsDeactivatedNote.visibility = INVISIBLE

            setOnClickListener(null)
        }
    }

    /**
     * Runs inside a WaitingDialog. Each targeted setting is written and then read back, and the
     * read value rather than the requested one is stored, so refresh shows what actually took
     * effect.
     */
    private fun setPushStatus(isPushEnabled: Boolean) {
        WaitingDialog.forRunnable(
            context, false, null
        ) {
            try {

                if (pushMessage == PushMessage.BOTH || pushMessage == PushMessage.ORDER) {
                    FirebasePushManager.setOrderPushEnabled(context, isPushEnabled)

                    val isOrderPushEnabled = FirebasePushManager.isOrderPushEnabled(context)
                    // ORDER_ON is logged only when enabling was requested and the read-back
                    // confirms it.
                    if (isPushEnabled && isOrderPushEnabled) {
                        AbsApplicationCewe.getAnalytics(context).eventPushState(
                            PushStateAction.ORDER_ON)
                    }

                    // Field updates are posted to the main thread, where refresh also reads them.
                    threads.main {
                        mIsOrderPushEnabled = isOrderPushEnabled
                    }
                }

                if (pushMessage == PushMessage.BOTH || pushMessage == PushMessage.PRODUCTS) {
                    val topic: FirebaseNewsletterTopic = FirebaseNewsletterTopic.COMMERCIAL
                    FirebaseNewsletterUtil.setSubscribed(
                        context, topic, isPushEnabled
                    )

                    val isCommercialPushEnabled = FirebaseNewsletterUtil.isSubscribed(context, topic)
                    threads.main {
                        mIsCommercialPushEnabled = isCommercialPushEnabled
                    }
                }

                // Posted after the field updates, so refresh sees the new values.
                threads.main {
                    refresh()
                }

            } catch (ignored: InterruptedException) {
            }
        }
    }

    /**
     * Each constant carries the description text that setModel shows under the switch.
     */
    enum class PushMessage(@StringRes val resId: Int) {
        ORDER(R.string.push_notification_info_only_order), PRODUCTS(R.string.push_notification_info_only_informations), BOTH(R.string.push_notification_info_all)
    }
}
