/*
 * Stores configuration entries in the app's default SharedPreferences, one XML string per key,
 * behind the CWConfigAbstraction interface. A single instance is created by init, which also
 * converts a legacy cewe.cfg file from the files directory; getInstance throws until then. Entries
 * returned by getEntry are kept in an open-entry map and handed out again until commit writes back
 * the dirty ones and empties the map, so later reads parse the stored XML afresh. Keys with
 * nothing stored fall back to the registered field's default or to an empty entry.
 */
package de.brilaro.cewe.applib.core.modules;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.brilaro.cewe.app.AbsCWConfigAbstraction;
import de.brilaro.cewe.app.CWConfigAbstraction;
import de.brilaro.core.collections.IEntry;
import de.brilaro.core.xml.dom.XMLElement;
import de.brilaro.xml.serializer.reflection.XMLHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

public class SharedPreferencesConfig implements CWConfigAbstraction {
    /**
     * Registered field definitions by name; they supply defaults and are the only source for
     * getKeys.
     */
    private Map<String, AbsCWConfigAbstraction.Field> mFields;
    private Context mApplicationContext;
    /**
     * Entries handed out since the last commit; returning the same object keeps its changes and
     * dirty state until commit.
     */
    private Map<String, SharedPrefsEntry> openEntries;
    private static Logger sLogger = LoggerFactory.getLogger(SharedPreferencesConfig.class);
    private static SharedPreferencesConfig sInstance;


    private SharedPreferencesConfig(Context context) {
        mApplicationContext = context;
        mFields = new HashMap<>();
        openEntries = new HashMap<>();

    }

    public static SharedPreferencesConfig getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("not initialized! call init() first!");
        }
        return sInstance;
    }

    /**
     * Only the first call has any effect, including the legacy conversion; contexts passed later
     * are ignored.
     */
    public static void init(Context context) {
        if (sInstance != null) {
            // already initialized, further calls are ignored
            return;
        }
        sInstance = new SharedPreferencesConfig(context);

        // The converter receives the freshly assigned instance to write the converted values into.
        new ConfigConverter(new File(context.getFilesDir(), "cewe.cfg"), sInstance).convertFromOldConfig();
    }

    public void dump() {
        Logger logger = LoggerFactory.getLogger(getClass().getName() + "-DEBUG");
        for (String key : getKeys()) {
            logger.debug(key);
            logger.debug(getEntry(key).toString());
        }
    }


    @Override
    public synchronized IEntry getEntry(String key) {
        if (openEntries.containsKey(key)) {
            return openEntries.get(key);
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
        // A null default tells a missing key apart from any stored string.
        String xml = prefs.getString(key, null);
        if (xml == null) {
            // if there is something in the registered fields, return the new one
            if (mFields.containsKey(key)) {
                AbsCWConfigAbstraction.Field field = mFields.get(key);
                // create entry
                SharedPrefsEntry entry = new SharedPrefsEntry(SharedPrefsEntryDTO.fromField(field));
                openEntries.put(key, entry);
                return entry;
            }
            // else return the empty one
            sLogger.warn("did not find key {}, returning default empty one",key);
            SharedPrefsEntry entry = new SharedPrefsEntry(new SharedPrefsEntryDTO(key));
            openEntries.put(key, entry);
            return entry;
        }

        try {
            Document d = XMLHelper.load(xml);
            // The stored document's root must hold an "entry" child. Any parse error becomes a
            // RuntimeException rather than a default entry.
            SharedPrefsEntryDTO dto = SharedPrefsEntryDTO.fromXML(new XMLElement(d.getDocumentElement()).getChildElement("entry"));
            SharedPrefsEntry entry = new SharedPrefsEntry(dto);
            openEntries.put(key, entry);
            return entry;
        } catch (Exception e) {
            throw new RuntimeException("failed to load entry", e);
        }
    }

    @Override
    public List<String> getKeys() {
        // Only registered field names are listed; keys present only in SharedPreferences are not.
        Set<String> keys = mFields.keySet();
        return new ArrayList<String>(keys);
    }

    @Override
    public synchronized void remove(String key) {
        openEntries.remove(key);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
        // commit() writes synchronously and reports success as a boolean; false is turned into an
        // exception.
        if (!prefs.edit().remove(key).commit()) {
            throw new RuntimeException("failed to remove key " + key);
        }
    }

    /**
     * Saves all dirty open entries and then forgets the open entries.
     */
    @Override
    public void commit() {
        sLogger.debug("called commit()");
        synchronized (this) {
            for (SharedPrefsEntry entry : openEntries.values()) {
                // Clean entries are simply dropped; after the clear, the next getEntry for a key
                // reloads it from storage.
                if (entry.isDirty()) {
                    saveEntry(entry);
                }
            }
            openEntries.clear();
        }
        sLogger.debug("finished commit()");
    }

    @Override
    public void save(File file) {
        sLogger.debug("started saving to disk");
        commit();
        sLogger.debug("finished saving to disk");
    }

    @Override
    public void registerFields(AbsCWConfigAbstraction.Field[] fields) {
        for (AbsCWConfigAbstraction.Field f : fields) {
            mFields.put(f.getName(), f);
        }
    }


    private void saveEntry(SharedPrefsEntry entry) {
        Objects.requireNonNull(entry, "can't save a null dto");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
        try {
            // The entry is written inside a "document" root element and stored under
            // entry.getName(); a failed commit surfaces as a RuntimeException.
            Document d = XMLHelper.createDocument("document");
            entry.toXml(new XMLElement(d.getDocumentElement()));
            String text = XMLHelper.transform(d);
            if (!prefs.edit().putString(entry.getName(), text).commit()) {
                throw new IOException("failed to save entry");
            }
        } catch (Exception e) {
            throw new RuntimeException("failed to save entry", e);
        }
    }

    @Override
    public String getAbstractionName() {
        return "Shared preferences";
    }
}
