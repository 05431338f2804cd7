/*
 * Builds the download-content manager and the online-assets client it uses, from the application's
 * module manager and client configuration. createCWClient gathers client id, a packed version
 * number, language and key account, then either pins an explicit server or asks the client to look
 * up an alternate API link. createDLCManager combines that client with the cache directory, the
 * resource factory and the fonts module. Both public methods must run off the main thread.
 */
package de.brilaro.cewe.applib.core.dlc;

import android.content.Context;
import android.content.SharedPreferences;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.modules.CWMFonts;
import de.brilaro.cewe.cmp2.CWVersion;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.cewe.resources.dlp.DLCManagerImpl;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.xtci.XTCIClientData;
import de.brilaro.core.app.AbsModuleManager;
import de.brilaro.core.log.Log;
import de.brilaro.ds.onlineassets.CWClient;

import java.io.File;

public class DLCManagerFactory {

    /**
     * The client is built first, then handed to the private overload, so the main-thread check
     * covers both steps.
     */
    public static DLCManager createDLCManager(Context context) {
        main.assertNotInMain();

        return createDLCManager(context, createCWClient(context));
    }

    private static DLCManager createDLCManager(Context context, CWClient client) {
        AbsModuleManager manager = AbsApplicationCewe.getInstance(context).getCEWEModuleManager();

        CWMConfiguration configuration = (CWMConfiguration) manager.getModule(CWMConfiguration.class);
        File cacheDir = configuration.getPhotoworldConfiguration().getCacheDir();

        CWMResources cwmResources = (CWMResources) manager.getModule(CWMResources.class);
        CWResourcesFactory resfactory = cwmResources.getFactory();

        // The fonts module is cast to the manager's font binding interface; a module that does not
        // implement it fails here with ClassCastException.
        DLCManagerImpl.FontManagerBindings modFonts = (DLCManagerImpl.FontManagerBindings) manager.getModule(CWMFonts.class);

        return new DLCManagerImpl(cacheDir, resfactory, modFonts, client);
    }

    public static CWClient createCWClient(Context context) {
        main.assertNotInMain();
        try {
            XTCIClientData clientData = AbsApplicationCewe.getMXtciService(context).getConfigurationAbstraction().getXTCIClientData();

            int clientId = clientData.getClientId();

            CWVersion.VersionNumber versionNumber = CWVersion.parse(clientData.getClientVersion()).getNumber();

            // Packs the version into one int, three decimal digits per part after the major. For
            // example, 6.3.2 gives 6*1000000 + 3*1000 + 2 = 6003002. Minor and micro values of
            // 1000 or more would spill into the next part.
            int version = versionNumber.getMajor() * 1000000 + versionNumber.getMinor() * 1000 + versionNumber.getMicro();


            String locale = clientData.getLocale().getLanguage().toLowerCase();
            int keyaccountId = clientData.getKeyaccountId();

            AbsModuleManager manager = AbsApplicationCewe.getInstance(context).getCEWEModuleManager();

            CWMConfiguration configuration = (CWMConfiguration) manager.getModule(CWMConfiguration.class);
            String dlpServer = configuration.getPhotoworldConfiguration().getDlpServer();

            // A shared-preferences cache is supplied only when no server is configured. A blank
            // but non-null server also takes the lookup path below, but with a null cache.
            CWClient.Cache cache = null;
            if (dlpServer == null) {
                final Context appContext = context.getApplicationContext();
                cache = new CWClient.Cache() {
                    // Preferences are fetched on every read and write, from a private file named
                    // after this factory class, and they use the application context captured
                    // above.
                    SharedPreferences getPrefs() {
                        return appContext.getSharedPreferences(DLCManagerFactory.class.getSimpleName(), Context.MODE_PRIVATE);
                    }

                    @Override
                    public String read(String key) {
                        return getPrefs().getString(key, null);
                    }

                    @Override
                    public void write(String key, String data) {
                        // apply() stores the value asynchronously, so a write is not guaranteed to
                        // be on disk when this returns.
                        getPrefs().edit().putString(key, data).apply();
                    }
                };

            }

            CWClient client = new CWClient(clientId, version, locale, keyaccountId, cache);

            // A failed alternate-link lookup is only logged, and the client is still returned with
            // whatever link it has.
            if (dlpServer == null || dlpServer.trim().isEmpty()) {
                try {
                    client.getAlternateApiLink();
                } catch (Throwable t) {
                    Log.e(DLCManagerFactory.class,t);
                }



            } else {
                client.setAlternateAPILink(dlpServer);
            }

            return client;

        } catch (InterruptedException e) {
            // Restores the interrupt flag for callers and returns a client with zero ids, an empty
            // locale and no cache instead of propagating the exception.
            Thread.currentThread().interrupt();
            return new CWClient(0,0,"", 0,null);

        }
    }
}
