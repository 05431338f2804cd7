package de.brilaro.cewe.xtci;

import de.brilaro.cewe.app.CWModule;
import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.app.modules.CWMConfiguration;
import de.brilaro.cewe.xtci.internal.XTCIImpl;
import de.brilaro.core.app.ModuleDependency;

import java.io.File;
import java.io.IOException;

/**
 * The module offering the connection to XTCI, configured by the XTCI part of the configuration.
 */
public class CWMXTCIService extends CWModule {

	public static final String ID = CWMXTCIService.class.getName();

	private final File mCacheFile;
	private boolean mDebug;
	private CWCXTCIService mConfig;
	private XTCIResourceCache mCache;
	private XTCIImpl mXTCI;
	private XTCIService mService;

	public CWMXTCIService(File reloadableResourceCache, ModuleDependency... deps) {
		super(ID, deps);
		mCacheFile = reloadableResourceCache;
	}

	/**
	 * Logs every request and answer when on; may be set before the module is created.
	 */
	public synchronized void setDebug(boolean debug) {
		mDebug = debug;
		if (mXTCI != null) {
			applyDebug();
		}
	}

	private void applyDebug() {
		XTCI.Callback log = mDebug ? new XTCIImpl.DEBUG_Log() : null;
		mXTCI.setRequestCallback(log);
		mXTCI.setResponseCallback(log);
	}

	@Override
	protected synchronized void cwModuleCreate(CWModuleManager manager) {
		mConfig = new CWCXTCIService(manager.getModule(CWMConfiguration.class).getConfiguration());
		mCache = new XTCIResourceCache(mCacheFile);
		mXTCI = new XTCIImpl();
		applyDebug();
		mService = new XTCIService(mXTCI, mConfig::getXTCIServerData, mConfig::getXTCIClientData, mCache);
		final XTCIService service = mService;
		de.brilaro.core.concurrent.Forked.fork(() -> {
			String token = getInitialPushToken();
			if (token != null) {
				try {
					service.updatePushToken(token);
				} catch (XTCIException | XTCIServiceException e) {
					org.slf4j.LoggerFactory.getLogger(CWMXTCIService.class).warn("cannot register the push token", e);
				}
			}
		});
	}

	/**
	 * The push token registered with XTCI when the service is created; none (null) here, apps
	 * with push messages give theirs.
	 */
	public String getInitialPushToken() {
		return null;
	}

	@Override
	protected void cwModuleDestroy(CWModuleManager manager) {
		XTCIResourceCache cache = getReloadableResourceCache();
		if (cache != null) {
			try {
				cache.commit();
			} catch (IOException e) {
				org.slf4j.LoggerFactory.getLogger(CWMXTCIService.class).warn("cannot save the XTCI cache", e);
			}
		}
	}

	public synchronized XTCIService getXTCI() {
		return mService;
	}

	public synchronized CWCXTCIService getConfigurationAbstraction() {
		return mConfig;
	}

	public synchronized XTCIResourceCache getReloadableResourceCache() {
		return mCache;
	}

	/**
	 * Lets the next XTCI call open a session with the client data now configured (e.g. a new
	 * partner).
	 */
	public synchronized void updateXTCIClientData() {
		if (mService != null) {
			mService.disconnect();
		}
	}
}
