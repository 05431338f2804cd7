/*
 * Connects to the Play install referrer service when constructed and, on success, reads the
 * referrer string. If that string contains "utm_term=", it is parsed into a CREF and stored
 * through CREFStore under the preferences file "cref". CREFStore keeps one key, "cref", in a
 * private SharedPreferences file named by its tag. Reading parses the stored string back and
 * yields null when it is absent or fails to parse. hasCREF and clearCREF build on that key.
 */
package de.brilaro.cewe.applib.core;

import android.content.Context;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse;
import com.android.installreferrer.api.InstallReferrerStateListener;

import de.brilaro.cewe.xtci.CREF;

import org.slf4j.LoggerFactory;

/**
 * Reads the referrer from the Install Referrer Service and stores a contained CREF.
 */
public class ReferralReceiver {
    /**
     * Static, so each new ReferralReceiver replaces the client the callback below reads and ends.
     */
    public static InstallReferrerClient referrerClient;

    public static final String PLAYSTORE_TAG = "cref";

    /**
     * Хранилище строки c кодом рекомендации в SharedPreferences
     */
    public static class CREFStore {

        private Context context;
        private String tag;

        public CREFStore(Context context, String tag) {
            // Stores the application context taken from AbsApplicationCewe rather than the passed
            // context.
            this.context = AbsApplicationCewe.getInstance(context).getApplicationContext();
            this.tag = tag;
        }

        public void setCREF(CREF cref) {
            // Rejects null and any CREF whose string form is empty before anything is written.
            if (cref == null || cref.toString().equals("")) {
                throw new IllegalArgumentException("invalid cref");
            }
            // clear() wipes every key in this preferences file, not only "cref". commit() writes
            // synchronously and reports failure as false.
            boolean success = context.getSharedPreferences(tag, Context.MODE_PRIVATE).edit().clear().putString("cref", cref.toString()).commit();
            if (!success) {
                throw new RuntimeException("failed to write cref");
            }
            // Reads the value back so that a write which reported success but left no value still
            // raises.
            String check = context.getSharedPreferences(tag, Context.MODE_PRIVATE).getString("cref", null);
            if (check == null || check.equals("")) {
                throw new RuntimeException("failed to save cref");
            }
        }

        public CREF getCREF() {
            String crefStr = context.getSharedPreferences(tag, Context.MODE_PRIVATE).getString("cref", null);
            if (crefStr != null) {
                try {
                    // A parse failure is logged and falls through to null, so callers cannot tell
                    // a corrupt value from a missing one.
                    return CREF.fromString(crefStr);
                } catch (Exception e) {
                    LoggerFactory.getLogger(ReferralReceiver.class).error("failed to parse cref", e);
                }
            }
            return null;
        }

        /**
         * Проверяет возможность доступа к полученной строке рекомендации
         *
         * @return true - если строка получена и получен доступ, иначе false
         */
        public boolean hasCREF() {
            return getCREF() != null;
        }

        /**
         * Очистка данных рекомендации
         */
        public void clearCREF() {
            context.getSharedPreferences(tag, Context.MODE_PRIVATE).edit().remove("cref").commit();
        }
    }


    public ReferralReceiver(final Context context) {
        // The callback below runs asynchronously after startConnection, so the constructor returns
        // before anything is stored.
        referrerClient = InstallReferrerClient.newBuilder(context).build();
        referrerClient.startConnection(new InstallReferrerStateListener() {

            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {

                // Response codes other than the three below are not handled.
                switch (responseCode) {
                    case InstallReferrerResponse.OK:
                        // Connection established
                        try {
                            String referrerUrl = referrerClient.getInstallReferrer().getInstallReferrer();
                            LoggerFactory.getLogger(getClass()).debug("referrerUrl: {}", referrerUrl);
                            // Only referrers carrying a utm_term parameter are parsed; others are
                            // logged and dropped.
                            if (referrerUrl.contains("utm_term=")) {
                                CREF cref = CREF.fromString(referrerUrl);
                                LoggerFactory.getLogger(getClass()).debug("got broadcast {}", cref);
                                // Exceptions from parsing or from setCREF's checks are caught by
                                // the handler below and only logged.
                                new CREFStore(context, PLAYSTORE_TAG).setCREF(cref);
                            }
                        } catch (Exception e) {
                            LoggerFactory.getLogger(ReferralReceiver.class).error("failed to parse cref", e);
                        }
                        // Runs even after a caught exception, but only in the OK case; the other
                        // cases leave the connection as it is.
                        referrerClient.endConnection();
                        break;
                    case InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                        // API not available on the current Play Store app
                        Log.d("referrer:", "receive install broadcast not supported");
                        break;
                    case InstallReferrerResponse.SERVICE_UNAVAILABLE:
                        // Connection couldn't be established
                        Log.d("referrer:", "failed to receive install broadcast");
                        break;
                }
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
            }
        });
    }
}
