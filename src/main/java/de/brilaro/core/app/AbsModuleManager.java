package de.brilaro.core.app;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of module managers: keeps the modules, tells listeners when a module starts and completes
 * its initialization, and runs calls on its handler (the main looper's unless one is given).
 *
 * @param <T> the kind of owner the subclass works for
 */
public abstract class AbsModuleManager<T> {
    /**
     * Told about module initialization; calls come on the thread that initializes the module.
     */
    public interface ModuleListener {
        void onModuleInitStarted(AbsModuleManager<?> manager, IModule module);

        void onModuleInitComplete(AbsModuleManager<?> manager, IModule module);
    }

    protected final Handler mHandler;
    private final List<IModule> mModules = new ArrayList<>();
    private final List<IModule> mInitialized = new ArrayList<>();
    private final List<ModuleListener> mListeners = new ArrayList<>();

    protected AbsModuleManager(Handler handler) {
        mHandler = handler != null ? handler : new Handler(Looper.getMainLooper());
    }

    protected synchronized void addModule(IModule module) {
        mModules.add(module);
    }

    protected synchronized List<IModule> getModules() {
        return new ArrayList<>(mModules);
    }

    /**
     * The first module that is an instance of the class, or null.
     */
    @SuppressWarnings("unchecked")
    public synchronized <M> M getModule(Class<M> moduleClass) {
        for (IModule m : mModules) {
            if (moduleClass.isInstance(m)) {
                return (M) m;
            }
        }
        return null;
    }

    public synchronized IModule getModule(String id) {
        for (IModule m : mModules) {
            if (id.equals(m.getId())) {
                return m;
            }
        }
        return null;
    }

    public synchronized boolean isInitialized(IModule module) {
        return mInitialized.contains(module);
    }

    public void registerModuleListener(ModuleListener listener) {
        registerModuleListener(listener, false);
    }

    /**
     * @param notifyInitialized also tell the listener now about every module that has already
     *                          completed its initialization
     */
    public void registerModuleListener(ModuleListener listener, boolean notifyInitialized) {
        List<IModule> done;
        synchronized (this) {
            mListeners.add(listener);
            done = notifyInitialized ? new ArrayList<>(mInitialized) : new ArrayList<>();
        }
        for (IModule m : done) {
            listener.onModuleInitComplete(this, m);
        }
    }

    public synchronized void unregisterModuleListener(ModuleListener listener) {
        mListeners.remove(listener);
    }

    protected void fireModuleInitStarted(IModule module) {
        for (ModuleListener l : listeners()) {
            l.onModuleInitStarted(this, module);
        }
    }

    protected void fireModuleInitComplete(IModule module) {
        synchronized (this) {
            if (!mInitialized.contains(module)) {
                mInitialized.add(module);
            }
        }
        for (ModuleListener l : listeners()) {
            l.onModuleInitComplete(this, module);
        }
    }

    /**
     * Forgets which modules completed their initialization, e.g. before they start again.
     */
    protected synchronized void clearInitialized() {
        mInitialized.clear();
    }

    private synchronized List<ModuleListener> listeners() {
        return new ArrayList<>(mListeners);
    }

    public boolean post(Runnable r) {
        return mHandler.post(r);
    }

    public boolean postDelayed(Runnable r, long delayMillis) {
        return mHandler.postDelayed(r, delayMillis);
    }

    public void removeCallbacks(Runnable r) {
        mHandler.removeCallbacks(r);
    }
}
