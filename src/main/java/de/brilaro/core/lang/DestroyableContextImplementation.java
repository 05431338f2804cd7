/*
 * Tracks Destroyable objects in a weak list created on the first track call. destroy calls destroy
 * on each entry, then clears the list and marks this context destroyed, after which further calls
 * return at once. All methods lock on the instance, and finalize calls destroy as well.
 */
package de.brilaro.core.lang;

import de.brilaro.core.collections.WeakLinkedList;

/**
 * An implementation of a destroyable context which actually does not keep any strong
 * reference
 */
public class DestroyableContextImplementation implements Destroyable{
    private WeakLinkedList<Destroyable> mDestroyables;
    private boolean mDestroyed;

    public synchronized void track(Destroyable r) {
        if (mDestroyables == null) {
            mDestroyables = new WeakLinkedList<Destroyable>();
        }
        mDestroyables.add(r);
    }

    @Override
    public synchronized void destroy() throws Exception {

        if (isDestroyed()) {
            return;
        }

        if (mDestroyables == null) {
            // mDestroyed stays false here, so objects tracked later are still destroyed by a later
            // call.
            return; // nothing was ever tracked
        }

        for (Destroyable r : mDestroyables) {
            System.out.println("destroying "+ r);
            if (r != null) {
                // An exception from an entry leaves the list uncleared and mDestroyed false, so a
                // later call retries every entry.
                r.destroy();
            }
        }

        mDestroyables.clear();
        mDestroyed = true;
    }

    @Override
    public synchronized boolean isDestroyed() {
        return mDestroyed;
    }

    @Override
    public synchronized void finalize() throws Throwable {
        destroy();
        super.finalize();
    }

}
