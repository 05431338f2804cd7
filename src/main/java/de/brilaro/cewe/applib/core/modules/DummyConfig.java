/*
 * An in-memory view over a delegate config that works as a staging area. The constructor wraps
 * every delegate entry in a DummyEntry, and getEntry wraps unknown keys on first use. save and
 * commit do nothing. Every entry the delegate returns must be a SharedPrefsEntry, or the cast
 * throws ClassCastException.
 */
package de.brilaro.cewe.applib.core.modules;

import de.brilaro.cewe.app.AbsCWConfigAbstraction;
import de.brilaro.cewe.app.CWConfigAbstraction;
import de.brilaro.core.collections.IEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DummyConfig implements CWConfigAbstraction {

    private CWConfigAbstraction mDelegate;

    private Map<String, DummyEntry> mEntries;

    public DummyConfig(CWConfigAbstraction delegate) {
        mDelegate = delegate;
        mEntries = new HashMap<String, DummyEntry>();
        Iterator<String> keys = delegate.getKeys().iterator();
        while (keys.hasNext()) {
            String key = keys.next();
            SharedPrefsEntry e = (SharedPrefsEntry) delegate.getEntry(key);
            mEntries.put(key, new DummyEntry(e));
        }
    }

    @Override
    public IEntry getEntry(String key) {
        // Once wrapped, a key is cached, so repeated calls return the same DummyEntry and keep
        // earlier writes.
        if (!mEntries.containsKey(key)) {
            // take a copy of the delegate's entry
            SharedPrefsEntry e = (SharedPrefsEntry) mDelegate.getEntry(key);
            mEntries.put(key, new DummyEntry(e));
        }

        return mEntries.get(key);
    }


    @Override
    public List<String> getKeys() {
        // Returns a new list, so changing it leaves the entry map untouched.
        return new ArrayList<String>(mEntries.keySet());
    }

    @Override
    public void remove(String key) {
        // Only the staged entry is dropped; the delegate is not called.
        mEntries.remove(key);
    }

    @Override
    public void save(File file) {
        // nothing
    }

    @Override
    public void commit() {
        // nothing
    }

    @Override
    public String getAbstractionName() {
        return "DUMMY";
    }

    @Override
    public void registerFields(AbsCWConfigAbstraction.Field[] fields) {
        //nothing
    }
}
