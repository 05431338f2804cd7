/*
 * Stores string settings keyed by name, each as an Entry that carries a raw value, a default, a
 * description, a type name and an optional string list, and exposes them through the Map interface
 * as raw values. The typed getters on Entry parse the derived value, meaning the raw value or,
 * when that is null, the default. The typed setters store a string form together with a class
 * name. Maps persist as an XML "entries" document of "entry" elements: save writes through
 * exportData, and loadOrCreate and importData rebuild through importInternal. createImmutable
 * copies a map and flags it and every entry, after which setValue and every setter routed through
 * it throw.
 */
package de.brilaro.core.collections;

import de.brilaro.core.codec.binary.Base64;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.core.text.UtilText;
import de.brilaro.core.xml.dom.XML;
import de.brilaro.core.xml.dom.XMLDocument;
import de.brilaro.core.xml.dom.XMLElement;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * a map with type semantics, actually a lightweight "database" to manage chaotic runtime configs
 */
public class TypedMap implements Map<String, String>, Serializable {

    /**
     * Holds one setting whose value and list are alternative payloads: setStrings nulls the value,
     * while the typed setters replace value and type name.
     */
    public static class Entry implements Serializable ,IEntry {
        private final String        name;
        private String              value;
        private String              description;
        private String              defaultValue;
        private String              type;
        /**
         * Non-null when the entry holds a list; it is exported as a "list" child element and shown
         * as "{a,b}" in the map's entry-set view.
         */
        private List<String>        list;
        /**
         * Checked in setValue, which every typed setter, setStrings and clearValue go through, so
         * all of them throw on an immutable entry.
         */
        private boolean             immutable;

        /**
         *
         * @param name the name, i.e. the key, raw value, not escaped
         * @param value a string (XML) value
         * @param description a string (XML) value
         * @param defaultValue a string (XML) value
         * @param type a string (XML) value
         */
        public Entry(String name, String value, String description, String defaultValue, String type, List<String> list, boolean immutable) {
            this.name = name;
            this.value = value;
            this.description = description;
            this.defaultValue = defaultValue;
            this.type = type;
            this.list = list;
            this.immutable = immutable;
        }
        public Entry(Entry entry){
            // The copy takes the same list reference as the source and keeps its immutable flag.
            this(entry.name, entry.value, entry.description, entry.defaultValue, entry.type, entry.list, entry.immutable);
        }

        public void setIntegers(List<Integer> list) {
            if (list == null) {
                setStrings(null);
                return;
            }
            // Null items are skipped, so [1, null, 3] is stored as ["1", "3"]; setStrings then
            // copies this list again and clears the scalar value.
            List<String> list1 = new ArrayList<String>(list.size());
            for (Integer item : list) {
                if (item != null)
                    list1.add(item.toString());
            }


            setStrings(list1);
        }

        public List<Integer> getIntegers() {
            List<String> list = getStrings();
            if (list == null)
                return null;

            List<Integer> list1 = new ArrayList<Integer>(list.size());
            for (int i = 0, size = list.size(); i < size; i++) {
                // Each element must parse as an int; a non-numeric element makes Integer.parseInt
                // throw NumberFormatException rather than being skipped.
                list1.add(Integer.parseInt(list.get(i)));
            }

            return list1;

        }

        public void setStrings(List<String> list) {
            // Clearing the value first makes the list the entry's only payload, and on an
            // immutable entry it throws before the list changes.
            setValue(null);
            if (list == null) {
                this.list = null;
                return;
            }
            // Copied so that later changes to the caller's list do not reach the entry;
            // getStrings, in contrast, returns this internal list itself.
            this.list = new ArrayList<String>(list);
        }

        public List<String> getStrings() {
            return list;
        }

        public Boolean getBoolean(){
            return getDerivedValueAsBool();
        }

        public boolean getBoolean(boolean defaultValue){
            // Null covers both an unset value with no default and text that is not one of the
            // recognised boolean spellings.
            Boolean b = getDerivedValueAsBool();
            if(b == null){
                return defaultValue;
            } else {
                return b;
            }
        }

        public void setBoolean(boolean value){
            setValueAsBool(value);
        }

        // ----------- Integer handling

        /**
         * the derived value, i.e. which is the actual value or - not set or empty - the default value
         */
        public int getInteger(int defaultValue){
            // Example: value "12a" with default "7" yields null, because the raw value wins over
            // the default and then fails to parse, so the caller's defaultValue is returned rather
            // than 7.
            Integer tmp = getDerivedValueAsInt();
            if(tmp == null){
                return defaultValue;
            } else {
                return tmp;
            }
        }

        /**
         * return the derived (i.e. value or default) value as an Integer
         */
        public Integer getInteger(){
            return getDerivedValueAsInt();
        }

        public void setInteger(int value){
            setValueAsInt(value);
        }

        public void clearValue(){
            setStrings(null);
        }

        public String getString(String defaultValue){
            String v = getDerivedValue();
            if(v == null){
                return defaultValue;
            } else {
                return v;
            }
        }

        public void setString(String value){
            setValueAsString(value);
        }

        public String getString(){
            return getDerivedValue();
        }

        // ----------- Long handling

        public long getLong(long defaultValue){
            Long l = getDerivedValueAsLong();
            if(l == null){
                return defaultValue;
            } else {
                return l;
            }
        }

        public Long getLong(){
            return getDerivedValueAsLong();
        }

        public void setLong(long value){
            setValueAsLong(value);
        }

        // ----------- Serializable handling

        public void setSerializable(Serializable serializable) {
            // A null argument clears both value and list instead of storing a serialised null.
            if (serializable == null) {
                clearValue();
                return;
            }
            try {
                ByteArrayOutputStream bout = new de.brilaro.core.io.ByteArrayOutputStream();
                ObjectOutputStream oout = new ObjectOutputStream(bout);
                // Standard Java serialization; the bytes then become URL-safe Base64 without
                // padding or line breaks, so the result fits into an XML attribute.
                oout.writeObject(serializable);
                oout.close();
                setValue(Base64.encodeToString(bout.toByteArray(), Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE));
                // The type name becomes "java.io.Serializable", not the concrete class; the
                // concrete class is recorded inside the serialized bytes.
                setType(Serializable.class);
            } catch (IOException e) {
                throw new RuntimeException("not expected", e);
            }
        }

        /**
         * Get the value from the type Serializable. This will return null if there is no stored value.
         */
        public Serializable getSerializable() throws IOException, ClassNotFoundException {
            // Reads the raw value only, so a default value is never deserialised; the decode flags
            // must match those used in setSerializable.
            String v = getValue();
            if (v == null) {
                return null;
            }
            byte[] bytes = Base64.decode(v, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
            ByteArrayInputStream bin = new ByteArrayInputStream(bytes);
            ObjectInputStream oin = new ObjectInputStream(bin);
            return (Serializable) oin.readObject();
        }

        // ----------- Date handling

       public Date getDate(){
           // Dates are stored as epoch-millisecond text, so a value of "1000" gives a Date one
           // second after the epoch, and a non-numeric value gives null.
           return getDerivedValueAsDate();
       }


        public void setDate(Date date){
            setValueAsDate(date);
        }


    /**
     * Only a null raw value falls back to the default; an empty string is returned as it is.
     */
    public String getDerivedValue(){
        String v = getValue();
        if (v == null) {
            return getDefaultValue();
        } else {
            return v;
        }
    }

    private void setValueAsString(String value){
        setValue(value);
        setType(String.class);
    }

    private void setValueAsDate(Date date){
        // Stored as the millisecond count from Date.getTime, which getDerivedValueAsDate parses
        // back with Long.parseLong.
        setValue(Long.toString(date.getTime()));
        setType(Date.class);
    }

    private void setValueAsInt(int value){
        setValue(Integer.toString(value));
        // Integer.TYPE is the primitive class, so the stored type name is "int" rather than
        // "java.lang.Integer"; the long and boolean setters below follow the same pattern.
        setType(Integer.TYPE);
    }

    private void setValueAsLong(long value){
        setValue(Long.toString(value));
        setType(Long.TYPE);
    }

    private void setValueAsBool(boolean value){
        setValue(Boolean.toString(value));
        setType(Boolean.TYPE);
    }


        // --------------- Plain Getter & Setter of private fields


        public String getValue() {
        return value;
    }

    public void setValue(String v) {
        // Every value-changing path in Entry reaches this check before touching any other field,
        // so a rejected call leaves value, list and type name unchanged.
        if(immutable){
            throw new RuntimeException("This instance is immutable.");
        }
        value = v;
    }

    public String getTypeName() {
        return type;
    }
          public void setTypeName(String v) {
              type = v;
          }

        public Class<?> getType() throws ClassNotFoundException {
            if(getTypeName() == null){
                return null;
            }
            // Resolves the stored name with Class.forName, which throws ClassNotFoundException for
            // a name it cannot load.
            return Class.forName(getTypeName());
        }

        public void setType(Class<?> type){
            if(type == null){
                setTypeName(null);
            } else {
                setTypeName(type.getName());
            }
        }

        public String getDescription() {
        return description;
    }

    public void setDescription(String v) {
        description = v;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String v) {
        defaultValue = v;
    }

    public String getName() {
        return name;
    }

        // --------------- Private helper methods
        private Integer getDerivedValueAsInt(){
            if(getDerivedValue() == null){
                return null;
            }
            try {
                return Integer.parseInt(getDerivedValue());
            } catch(NumberFormatException ex){
                return null;
            }
        }

        private Long getDerivedValueAsLong(){
            if(getDerivedValue() == null){
                return null;
            }
            try {
                return Long.parseLong(getDerivedValue());
            } catch(NumberFormatException ex){
                return null;
            }
        }

        private Date getDerivedValueAsDate(){
            if(getDerivedValue() == null){
                return null;
            }
            Long l = getDerivedValueAsLong();
            if(l == null){
                return null;
            } else {
                return new Date(l);
            }
        }

        private Boolean getDerivedValueAsBool(){
            String v = getDerivedValue();
            if(v == null){
                return null;
            }
            // Trimmed and lower-cased first, so " TRUE " reads as true, while "yes" or "2" fall
            // through to null.
            v = v.toLowerCase().trim();
            if("1".equals(v) || "true".equals(v)){
                return true;
            } else if ("0".equals(v) || "false".equals(v)){
                return false;
            }
            // e.g. for unparseable
            return null;
        }

        // --------------- Generated methods
        @Override
        public int hashCode() {
            // immutable is left out of hashCode and equals, so an immutable copy equals and hashes
            // like its mutable source.
            final int prime = 31;
            int result = 1;
            result = prime * result + ((defaultValue == null) ? 0 : defaultValue.hashCode());
            result = prime * result + ((description == null) ? 0 : description.hashCode());
            result = prime * result + ((list == null) ? 0 : list.hashCode());
            result = prime * result + ((name == null) ? 0 : name.hashCode());
            result = prime * result + ((type == null) ? 0 : type.hashCode());
            result = prime * result + ((value == null) ? 0 : value.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            // Requires an exact class match rather than instanceof, so a subclass instance never
            // equals a plain Entry.
            if (Entry.class != obj.getClass())
                return false;
            Entry other = (Entry) obj;
            if (defaultValue == null) {
                if (other.defaultValue != null)
                    return false;
            } else if (!defaultValue.equals(other.defaultValue))
                return false;
            if (description == null) {
                if (other.description != null)
                    return false;
            } else if (!description.equals(other.description))
                return false;
            if (list == null) {
                if (other.list != null)
                    return false;
            } else if (!list.equals(other.list))
                return false;
            if (name == null) {
                if (other.name != null)
                    return false;
            } else if (!name.equals(other.name))
                return false;
            if (type == null) {
                if (other.type != null) {
                    return false;
                }
            } else if (!type.equals(other.type)) {
                return false;
            }
            if (value == null) {
                if (other.value != null)
                    return false;
            } else if (!value.equals(other.value))
                return false;
            return true;
        }



    }

    // ###############################

    private boolean                 immutable;

    /**
     * Keyed by entry name; the maps built by the static factories here are TreeMaps, so iteration,
     * export and keySet follow sorted name order.
     */
    private Map<String, Entry>      entries;

    @Override
    public String put(String key, String value) {
        // getEntry inserts an empty entry when the key is new, so put on a missing key returns
        // null and leaves an entry holding the given raw value; on an immutable map setValue
        // throws.
        Entry entry = getEntry(key);
        String previous = entry.getValue();
        entry.setValue(value);
        return previous;
    }

    // ------ Constructor of TypedMap

    protected TypedMap(Map<String, Entry> impl) {
        // The given map is used directly as the backing store, not copied.
        entries = impl;
    }

    // ------ IO & Serialisation of TypedMap

    public void save(File file, boolean atomic) throws IOException {
        File out;
        if (atomic) {
            // The temporary file sits in the target's directory so that the final rename stays
            // within one file system; its name comes from System.nanoTime().
            out = new File(file.getParentFile(), System.nanoTime() + ".tmp.xml");
        } else {
            out = file;
        }
        FileOutputStream fout = new FileOutputStream(out);
        boolean saved = false;
        try {
            save(fout);
            saved = true;
        } finally {
            try {
                if (atomic) {
                    // Forces the written bytes to the device before the rename, so the renamed
                    // file holds the complete document; close runs in the inner finally even if
                    // sync throws.
                    fout.getFD().sync();
                }
            } finally {
                fout.close();
            }

            // On success the old file is removed and the temporary file is moved over it; on
            // failure the temporary file is deleted and the old file is left untouched.
            if (atomic && saved) {
                file.delete();
                out.renameTo(file);

            } else if (atomic) {
                out.delete();
            }
        }
    }

    public void save(OutputStream out) throws IOException {
        XMLDocument doc = XML.newDocument();
        // The root element is "entries"; importInternal reads this same layout back.
        exportData(doc.createDocumentElement("entries"));
        XML.write(doc, out);
    }

    public void exportData(XMLElement element) {
        // Iterates a snapshot of the entries, so the export does not walk the live backing
        // collection.
        for (Entry entry_ : new ArrayList<Entry>(entries.values())) {
            XMLElement entry = element.createChildElement("entry");
            entry.setAttribute("name", entry_.getName());
            // The raw value is written, not the derived one; the default goes to its own "default"
            // attribute and the description to "desc".
            entry.setAttribute("value", entry_.getValue());

            entry.setAttribute("type", entry_.getTypeName());
            entry.setAttribute("default", entry_.getDefaultValue());
            entry.setAttribute("desc", entry_.getDescription());
            if (entry_.getStrings() != null) {
                // A list, even an empty one, becomes a "list" element with one "e" child per item,
                // so import can tell an empty list from no list.
                XMLElement xlist = entry.createChildElement("list");
                for (String s : entry_.getStrings()) {
                    xlist.createChildElement("e").setValue(s);
                }
            }
        }
    }

    public static TypedMap importData(XMLElement element) {

        Map<String, Entry> entries = importInternal(element);

        return new TypedMap(entries);

    }

    private static Map<String, Entry> importInternal(XMLElement element) {
        // Each element yielded by iterating element becomes one entry; a repeated name keeps the
        // last one, because TreeMap.put replaces the earlier value.
        Map<String, Entry> entries = new TreeMap<String, TypedMap.Entry>();
        for (XMLElement item : element) {
            String name = item.getAttribute("name");
            String value = item.getAttribute("value");
            String type = item.getAttribute("type");
            String description = item.getAttribute("desc");
            String defaultValue = item.getAttribute("default");
            List<String> list = null;

            XMLElement xlist = item.getChildElement("list");
            if (xlist != null) {
                list = new ArrayList<String>();
                for (XMLElement e : xlist.getChildElements()) {
                    list.add(e.getValue());
                }
            }
            // Imported entries are always mutable.
            entries.put(name, new Entry(name, value, description, defaultValue, type, list, false));
        }
        return entries;
    }

    private static Map<String, Entry> read(File file) throws IOException, SAXException, ParserConfigurationException {
        FileInputStream fin = new FileInputStream(file);
        try {
            return read(fin);
        } finally {
            // Closing in finally releases the file even when parsing throws.
            fin.close();
        }
    }

    private static Map<String, Entry> read(InputStream fin) throws IOException, SAXException, ParserConfigurationException {

        XMLDocument doc = XML.load(fin);
        return importInternal(doc.getDocumentElement());

    }

    // ------ Instantiation and Loading of TypedMap

    public void save(File file) throws IOException {
        save(file, true);
    }

    public static TypedMap loadOrCreate(File file) {
        return loadOrCreate(file, true);
    }

    public static TypedMap loadOrCreate(File file, boolean atomicSave) {
        // A missing or zero-length file gives an empty map without any attempt to parse it.
        if (!file.exists() || file.length() == 0) {
            return createEmpty(file, atomicSave);
        }

        try {
            FileInputStream fin = new FileInputStream(file);
            try {
                Map<String, Entry> impl = read(file);
                return new TypedMap(impl);
            } finally {
                fin.close();
            }
        } catch (Exception e) {
            // Any failure, whether I/O or XML, is logged as a warning and replaced by an empty
            // map, so callers cannot tell from the result that loading failed.
            LoggerFactory.getLogger(TypedMap.class).warn("not able to load cwconfig from " + file, e);
            return createEmpty(file, atomicSave);
        }

    }

    public static TypedMap createEmpty() {
        return new TypedMap(new TreeMap<String, Entry>());
    }

    public static TypedMap createEmpty(final File file, final boolean atomicSave) {
        return new TypedMap(new TreeMap<String, Entry>());
    }

    public static TypedMap createImmutable(TypedMap other){
        TypedMap tmp = copy(other);
        // Flagging the map makes entries later created by getEntry immutable too; flagging each
        // copied entry blocks setValue on the existing ones.
        tmp.immutable = true;
        for (Entry e : tmp.entries.values()) {
            e.immutable = true;
        }
        return tmp;
    }

    public static TypedMap copy(TypedMap other){
        Map<String, Entry> m = new TreeMap<String, TypedMap.Entry>();
        for(Entry e : other.entries.values()){
            // Each entry is duplicated with the copy constructor and keyed by its own name; the
            // copies share list references with the source entries.
            m.put(e.getName(), new Entry(e));
        }
        return new TypedMap(m);
    }

    // ------ Map implementation backed by the entries

    @Override
    public void clear() {
        entries.clear();
    }

    @Override
    public boolean containsKey(Object key) {
        return entries.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        throw new NotYetImplementedException();

    }

    private class MyEntrySet extends AbstractSet<java.util.Map.Entry<String, String>>{

        @Override
        public Iterator<java.util.Map.Entry<String, String>> iterator() {
            return new Iterator<Map.Entry<String, String>>() {
                // The view reads and removes through the backing map's entry iterator, so
                // iterator.remove deletes the entry from the TypedMap.
                Iterator<java.util.Map.Entry<String, Entry>> other = entries.entrySet().iterator();

                @Override
                public void remove() {
                    other.remove();
                }

                @Override
                public java.util.Map.Entry<String, String> next() {
                    return new java.util.Map.Entry<String, String>() {
                        java.util.Map.Entry<String, Entry> next;
                        {
                            // Pulls the backing entry when the wrapper is constructed, so each
                            // next() call advances the backing iterator at once and throws
                            // NoSuchElementException when it is exhausted.
                            next = other.next();
                        }



                        @Override
                        public String setValue(String value) {
                            // Writes and returns the raw value, unlike getValue below, which
                            // prefers the list.
                            String tmp = next.getValue().getValue();
                            next.getValue().setValue(value);
                            return tmp;
                        }

                        @Override
                        public String getValue() {
                            if (next.getValue().getStrings() != null) {
                                // A list-holding entry reads as "{a,b}" for ["a","b"], while
                                // TypedMap.get for the same key returns the raw value, which
                                // setStrings has set to null.
                                return "{" + UtilText.join(next.getValue().getStrings(), ",") + "}";
                            }
                            return next.getValue().getValue();
                        }

                        @Override
                        public String getKey() {
                            return next.getKey();
                        }

                        @Override
                        public String toString() {
                            return next.getKey() + "->" + next.getValue().getValue() + "(" + next.getValue().getStrings() + ")";
                        }
                    };
                }

                @Override
                public boolean hasNext() {
                    return other.hasNext();
                }
            };

        }

        @Override
        public int size() {
            return TypedMap.this.size();
        }
    }

    @Override
    public Set<java.util.Map.Entry<String, String>> entrySet() {
        // Returns a fresh view on each call; it holds no state of its own beyond its link to
        // entries.
        return new MyEntrySet();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (TypedMap.class != obj.getClass())
            return false;
        TypedMap other = (TypedMap) obj;
        // Compares the backing maps, which in turn compare Entry objects field by field.
        if (entries == null) {
            if (other.entries != null)
                return false;
        } else if (!entries.equals(other.entries))
            return false;
        return true;
    }

    @Override
    public String get(Object key) {
        // Returns the raw value only, consulting neither default nor list, so a key whose entry
        // has only a default reads as null.
        Entry entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        return entry.getValue();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((entries == null) ? 0 : entries.hashCode());
        return result;
    }

    @Override
    public boolean isEmpty() {
        return entries.isEmpty();
    }

    @Override
    public Set<String> keySet() {
        // Returns the backing key set itself, so removing a key here removes its entry.
        return entries.keySet();
    }

    @Override
    public void putAll(Map<? extends String, ? extends String> m) {
        for (java.util.Map.Entry<? extends String, ? extends String> e2 : m.entrySet()) {
            // Goes through put for each pair, so new keys get fresh entries created by getEntry.
            this.put(e2.getKey(), e2.getValue());
        }

    }

    @Override
    public String remove(Object key) {
        // Returns the removed entry's raw value, which is null both when the key is absent and
        // when the entry had no value.
        Entry entry = entries.remove(key);
        if (entry == null) {
            return null;
        }
        return entry.getValue();
    }

    @Override
    public int size() {
        return entries.size();
    }

    @Override
    public Collection<String> values() {
        // A snapshot of raw values in backing-map order; changes to the returned list do not reach
        // the map.
        ArrayList<String> list = new ArrayList<String>(entries.size());
        for (Entry entry : entries.values()) {
            list.add(entry.getValue());
        }
        return list;
    }

    // --------------- Miscellaneous Helper Methods in TypedMap

    public Entry getEntry(String key) {
        Entry existing = entries.get(key);
        if (existing == null) {
            // New entries take the map's immutable flag, and the entry is inserted even when the
            // caller only reads it, so afterwards containsKey(key) is true.
            existing = new Entry(key, null, null, null, null, null, immutable);
            entries.put(key, existing);
        }
        return existing;
    }


}
