package de.brilaro.cewe.applib.core.utils.push;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIServiceException;
import de.brilaro.core.concurrent.ConditionalBoolean;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.log.Log;

/**
 * Offers access to the cached flag telling whether this trading partner permits push notifications.
 */
public class TradingPartnerPushConfig {

    /**
     * Waiting time between failed queries, here 30 s.
     */
    private static long errorUpdateInterval = 30 * 1000L;
    private static volatile Thread hpPushUpdater;
    private static final List<OnFinishedQuery> hpPushQueries = new ArrayList<>();
    private static ConditionalBoolean hpPushEnabled = new ConditionalBoolean();

    private static boolean queryPushNotificationsUpdate(Context ctx) throws InterruptedException, XTCIException, XTCIServiceException {
        AbsApplicationCewe.getMSetup(ctx);
        boolean forcePush = AbsApplicationCewe.getMConfiguration(ctx).getPhotoworldConfiguration().getForcePush();
        // The forcePush configuration overrides whatever the server reports.
        return forcePush || AbsApplicationCewe.getXtciService(ctx).getOrderingDetails().getContent().getPushNotifications();
    }

    /**
     * Clears the internally cached flag
     */
    public static void clearHpPushCache() {
        hpPushEnabled.reset();
    }

    /**
     * Starts a thread to query, if we are allowed to send and ultimately receive push updates by this trading partner.
     */
    private synchronized static void updateHpPushCache(Context ctx, OnFinishedQuery query) {
        // At most one updater runs at a time. A second caller returns at once, and its callback is
        // queued for the running updater.
        if (query != null) {
            hpPushQueries.add(query);
        }
        if (hpPushUpdater != null) {
            return;
        }
        hpPushUpdater = Forked.fork(() -> {
                    try {
                        List<OnFinishedQuery> queries;
                        while (true) {
                            try { //check for push notifications
                                hpPushEnabled.set(queryPushNotificationsUpdate(ctx));
                                // The field is cleared only after a successful query, so while
                                // retries go on, tryGetHpPushEnabled starts no new updater.
                                synchronized (TradingPartnerPushConfig.class) {
                                    hpPushUpdater = null;
                                    queries = new ArrayList<>(hpPushQueries);
                                    hpPushQueries.clear();
                                }
                                break;
                            } catch (Throwable t) {
                                Log.e(TradingPartnerPushConfig.class, t);
                                // Readers see false while the query keeps failing, and it is
                                // retried every errorUpdateInterval.
                                hpPushEnabled.set(false);
                                Thread.sleep(errorUpdateInterval);
                            }
                        }
                        for (OnFinishedQuery q : queries) {
                            // The callbacks run only after a successful query, on the updater
                            // thread.
                            q.onFinishedQuery(hpPushEnabled.get());
                        }
                    } catch (InterruptedException e) {
                        // interrupted while waiting, stop querying
                    }
                }
        );
    }

    private static boolean tryGetHpPushEnabled(Context ctx) throws InterruptedException {
        synchronized (hpPushEnabled) {
            // The update is started only when no value is cached and no updater is running.
            if (!hpPushEnabled.isSet() && hpPushUpdater == null) {
                updateHpPushCache(ctx, null);
            }
            return hpPushEnabled.get();
        }
    }

    /**
     * Returns if this core push manager wants to send and wants to receive push updates.
     */
    public static boolean isPushEnabled(Context ctx) throws InterruptedException {
        return tryGetHpPushEnabled(ctx);
    }

    public static void initPush(Context ctx) {
        // The query result decides whether the device push service is switched on or off.
        updateHpPushCache(ctx, (push) -> {
            FirebasePushManager.initPushService(ctx, push, null);
        });
    }

    public interface OnFinishedQuery {
        void onFinishedQuery(boolean push);
    }
}
