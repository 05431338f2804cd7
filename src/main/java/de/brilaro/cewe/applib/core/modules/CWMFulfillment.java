/*
 * Owns the order fulfillment processor and the event queue that wraps it. Creation reads the
 * fulfillment settings through CWCFulfillment and fetches the workspace and resources modules. It
 * tears down any processor and queue left from an earlier create, then builds a new processor from
 * the fulfillment folder, workspace, resource factory and keep-purchases flag. The getters and the
 * interrupted-purchase methods all work on that processor, so they need a completed create.
 * CWCFulfillment declares the two settings with their defaults and resolves the folder on disk,
 * creating it when needed.
 */
package de.brilaro.cewe.applib.core.modules;

import android.content.Context;

import de.brilaro.cewe.app.AbsCWConfigAbstraction;
import de.brilaro.cewe.app.CWConfigAbstraction;
import de.brilaro.cewe.app.CWModule;
import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.app.CriticalModuleException;
import de.brilaro.cewe.applib.core.ui.task.fulfillment.FulfillmentEventQueue;
import de.brilaro.cewe.cart.XTCIFulfillmentProcessor;
import de.brilaro.core.app.ModuleDependency;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableFuture;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CWMFulfillment extends CWModule {
    public static final String ID = CWMFulfillment.class.getName();
    private XTCIFulfillmentProcessor mFulfillmentProcessor;
    private FulfillmentEventQueue mEventQueue;
    private CWCFulfillment mConfig;
    private Context mContext;


    public CWMFulfillment(Context context, ModuleDependency...depends) {
        // The configuration, workspace and resources dependencies are added to any passed in, so
        // those modules are available when cwModuleCreate looks them up.
        super(ID, ModuleDependency.mergeVar(depends,
                new ModuleDependency(de.brilaro.cewe.app.modules.CWMConfiguration.ID),
                new ModuleDependency(AbsCWMWorkspace.ID),
                new ModuleDependency(CWMResources.ID)));
        mContext = context;
    }


    /**
     * mConfig is assigned only in cwModuleCreate, so call this after creation.
     */
    public File getFulfillmentFolder(){
        return mConfig.getFulfillmentFolder();
    }


    @Override
    protected void cwModuleCreate(CWModuleManager mgr) throws CriticalModuleException {
        CWMConfiguration cfgMgr = mgr.getModule(CWMConfiguration.class);
        mConfig = new CWCFulfillment(mContext, cfgMgr.getConfigDelegate());


        ICWMWorkspace workspaceMgr = mgr.getModule(AbsCWMWorkspace.class);
        de.brilaro.cewe.resources.module.CWMResources resMgr = mgr.getModule(de.brilaro.cewe.resources.module.CWMResources.class);





        // On a repeated create, the old queue is closed before the processor it wraps is
        // destroyed.
        if (mFulfillmentProcessor != null) {
            mEventQueue.close();
            mEventQueue = null;
            mFulfillmentProcessor.destroy();
            mFulfillmentProcessor = null;
        }

        // Only FulfillmentException becomes a CriticalModuleException; a RuntimeException from
        // getFulfillmentFolder propagates unchanged.
        try {
            mFulfillmentProcessor = new XTCIFulfillmentProcessor(mConfig.getFulfillmentFolder(),
                    workspaceMgr.getWorkspace(), resMgr.getFactory(), mConfig.keepPurchases());
            mEventQueue = new FulfillmentEventQueue(mFulfillmentProcessor, null);
        } catch (XTCIFulfillmentProcessor.FulfillmentException e) {
            throw new CriticalModuleException(e);
        }
    }

    public ListenableFuture<Void> removeAllInterrupted() {
        return mFulfillmentProcessor.removeAllInterruptedPurchases();
    }

    public FulfillmentEventQueue getEventQueue() {
        return mEventQueue;
    }

    public XTCIFulfillmentProcessor getFulfillmentProcessor() {
        return mFulfillmentProcessor;
    }

    @Override
    protected void cwModuleDestroy(CWModuleManager app) {
        mEventQueue.close();
    }

    public ListenableFuture<List<String>> getInterruptedPurchases() {
        // The processor query runs through GCD under this label, so the caller gets a future
        // instead of blocking on it.
        return GCD.submit("collect interrupted purchases", new Callable<List<String>>() {
            @Override
            public List<String> call() throws Exception {
                return mFulfillmentProcessor.getInterruptedPurchases();
            }
        });
    }

    /**
     * Typed view over the delegated configuration for fulfillment settings. mContext is set before
     * init() so that getDeclaredFields, which needs it for the default folder, has a context if
     * init reaches it.
     */
    public static class CWCFulfillment extends AbsCWConfigAbstraction {


        /**
         * the fulfillment folder field
         */
        public static final String FULFILLMENT_FOLDER = "PHOTOWORLD_FULFILLMENT_FOLDER";
        public static final String KEEP_PURCHASES = "KEEP_PURCHASES";

        private Context mContext;

        public CWCFulfillment(Context ctx, CWConfigAbstraction delegate) {
            super(delegate);
            mContext = ctx;
            init();
        }

        public File getFulfillmentFolder() {
            // The entry's derived value is taken as a path. The mkdirs result is ignored, and
            // existence is checked again, so a folder that cannot be created surfaces as a
            // RuntimeException naming the path.
            File f = new File(getEntry(FULFILLMENT_FOLDER).getDerivedValue());
            if (!f.exists()) {
                f.mkdirs();
            }
            if (!f.exists()) {
                throw new RuntimeException("the fulfillment folder does not exist and cannot be created: " + f);
            }
            return f;
        }

        public boolean keepPurchases() {
            // An absent or unset entry reads as false.
            return getEntry(KEEP_PURCHASES).getBoolean(false);
        }

        @Override
        protected Field[] getDeclaredFields() {
            // The folder default is computed each time the fields are declared, which can create
            // directories as a side effect.
            return new Field[]{
                    new Field(KEEP_PURCHASES, Boolean.toString(false), boolean.class, "If set to true, the fulfillment order processor will keep all orders (failed and completed guys)"),
                    new Field(FULFILLMENT_FOLDER, getDefaultFulfillmentFolder().getAbsolutePath(), File.class, "The directory where temporary stuff of orderings are saved.")
            };
        }

        private File getDefaultFulfillmentFolder() {
            // getExternalFilesDir returns null when shared storage is unavailable; in that case,
            // or when the directory cannot be created, the code falls back to an "order" folder
            // under the internal files dir.
            File folder = mContext.getExternalFilesDir("order");
            if (folder != null && !folder.exists()) {
                folder.mkdirs();
            }
            if (folder == null || !folder.exists()) {
                Logger log = LoggerFactory.getLogger(getClass());
                log.warn("a-oh: my fulfillment order folder {} is not accessible", folder);
                folder = new File(mContext.getFilesDir(), "order");
                if (!folder.exists()) {
                    folder.mkdirs();
                }
                // This last failure is only logged, so the returned folder may not exist;
                // getFulfillmentFolder's check then throws if that path ends up configured.
                if (!folder.exists()) {
                    log.error("a-oh2: my fulfillment order fallback-folder {} is also not accessible", folder);
                }
            }
            return folder;
        }

        @Override
        public String getAbstractionName() {
            return "basicConfig";
        }
    }
}
