/*
 * Keeps a persisted list of active cheats as class names under one config key and turns them back
 * into instances. Adding writes straight through to the config. Removal has two phases:
 * markActiveCheatForRemoval only records a class name with a runnable in memory, and finish runs
 * those runnables, drops the matching entries and saves the list. Every public method is
 * synchronized on the single instance, and each call re-reads the stored list instead of caching
 * it.
 */
package de.brilaro.cewe.applib.core.cheats;

import de.brilaro.cewe.app.CWConfigAbstraction;
import de.brilaro.cewe.applib.core.modules.SharedPreferencesConfig;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.collections.CollectionsKt;

import std.Collections;

/**
 * Greift auf den persistenten Speicher zu, um aktive Cheats zu speichern oder zu lesen
 */
public class ActiveCheatCodeStorage {


    /**
     * Key of the config entry that holds the serialized list of CheatHolder objects.
     */
    private static final String ACTIVE_CHEAT_CODE = "ACTIVE_CHEAT_CODE";

    private static ActiveCheatCodeStorage sInstance;
    private static final Object sInstanceLock = new Object();
    private CWConfigAbstraction mConfig;
    /**
     * Class names marked for removal, each mapped to the runnable that finish runs for it; this is
     * kept in memory only, so marks that have not been finished are never persisted.
     */
    private Map<String, Runnable> mRemoveMap;

    private ActiveCheatCodeStorage() {
        this.mConfig = SharedPreferencesConfig.getInstance();
        mRemoveMap = new HashMap<>();
    }

    /**
     * Double checked locking.
     *
     * @return the one and only instance
     */
    public static ActiveCheatCodeStorage getInstance() {
        ActiveCheatCodeStorage one = sInstance;

        if (one != null) { //no need to spend additional lock time
            return one;
        }
        synchronized (sInstanceLock) //slow only until we have an instance
        {
            // Re-read under the lock because another thread may have created the instance between
            // the first check and acquiring the lock.
            one = sInstance;
            if (one != null) {
                return one;
            }
            sInstance = new ActiveCheatCodeStorage();
            return sInstance;
        }
    }


    /**
     * Re-creates each stored cheat through its class's public no-argument constructor; a class
     * that is gone or lacks such a constructor aborts the whole load with a RuntimeException, and
     * nothing stored yields an empty list.
     */
    public synchronized List<Cheat> loadActiveCheatCodes() {
        List<CheatHolder> load = loadIntern();

        if (load == null) {
            return Collections.emptyList();
        }

        return CollectionsKt.map(load, cheatCheatHolder -> {
            try {
                return (Cheat) Class.forName(cheatCheatHolder.getClazz())
                        .getConstructor().newInstance();
            } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
                    | InstantiationException | InvocationTargetException e) {
                throw new RuntimeException("failed to load cheat", e);
            }
        });
    }


    public synchronized void addActiveCheat(Cheat toAdd) {
        List<CheatHolder> load = loadIntern();

        if (load == null) {
            load = new ArrayList<>();
        }
        String name = toAdd.getClass().getName();
        // Adding cancels a pending removal: after markActiveCheatForRemoval(A, r) followed by
        // addActiveCheat(A), finish neither runs r nor removes A.
        mRemoveMap.remove(name); // no longer marked for removal
        // Entries are compared by class name, so a second instance of the same cheat class is not
        // stored twice.
        boolean alreadyActive = CollectionsKt.any(load,
                cheatHolder -> cheatHolder.getClazz().equals(name));
        if (alreadyActive) {
            return;
        }

        load.add(new CheatHolder(toAdd.getClass()));
        saveIntern(load);
    }

    /**
     * Merkt den Cheat zum Entfernen vor; das Runnable wird in {@link #finish()} ausgeführt.
     */
    public synchronized void markActiveCheatForRemoval(Cheat c, Runnable codeToRunAfterDismiss) {
        // A later mark for the same class replaces the earlier runnable.
        mRemoveMap.put(c.getClass().getName(), codeToRunAfterDismiss);
    }


    public synchronized boolean hasAnyActiveCheats() {
        List<CheatHolder> load = loadIntern();
        if (load == null) {
            return false;
        }
        return !load.isEmpty();
    }


    /**
     * Runs the runnables of all cheats marked for removal, removes those cheats from the active
     * list and stores the result.
     */
    public synchronized void finish() {
        List<CheatHolder> load = loadIntern();
        // With nothing stored, it returns before running any runnable and keeps the marks for a
        // later call.
        if (load == null) {
            return;
        }

        for (Map.Entry<String, Runnable> removeEntry : mRemoveMap.entrySet()) {
            String name = removeEntry.getKey();

            // The runnable runs before the entry is removed, and also when no stored entry matches
            // the name.
            removeEntry.getValue().run();
            CollectionsKt.removeAll(load, cheatCheatHolder -> cheatCheatHolder.getClazz().equals(name));
        }


        saveIntern(load);
        // Marks are cleared only after the save, so an exception from a runnable or from the save
        // leaves them in place.
        mRemoveMap.clear();

    }

    private void saveIntern(List<CheatHolder> load) {
        // Overwrites the whole entry and commits at once, so each add or finish is persisted
        // immediately.
        mConfig.getEntry(ACTIVE_CHEAT_CODE).setSerializable((Serializable) load);
        mConfig.commit();
    }

    private List<CheatHolder> loadIntern() {
        try {
            // Returns whatever the entry deserializes to, and callers treat null as no cheats
            // stored; deserialization errors become a RuntimeException.
            return (List<CheatHolder>) mConfig.getEntry(ACTIVE_CHEAT_CODE).getSerializable();
        } catch (IOException | ClassNotFoundException e) {
            throw new RuntimeException("failed to load cheats", e);
        }
    }


    /**
     * Persisted form of an active cheat: only its fully qualified class name, which
     * loadActiveCheatCodes hands to Class.forName.
     */
    private static class CheatHolder implements Serializable {
        private String clazz;

        public CheatHolder() {
        }

        public CheatHolder(Class<? extends Cheat> clazz) {
            setClazz(clazz);
        }

        public String getClazz() {
            return clazz;
        }

        public void setClazz(Class<? extends Cheat> clazz) {
            this.clazz = clazz.getName();
        }
    }
}
