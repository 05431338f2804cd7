/*
 * Migrates an old XML configuration file into the new CWConfigAbstraction. Each element under the
 * first "entries" element is read for its name, type and value attributes. These are staged in a
 * DummyConfig seeded from the new config, so a half-parsed file never touches the real one. Only
 * after the whole file parses is every staged key copied into the new config, committed, and the
 * old file deleted. On a parse failure the old file is deleted and nothing is copied.
 */
package de.brilaro.cewe.applib.core.modules;

import android.util.Log;

import de.brilaro.cewe.app.CWConfigAbstraction;
import de.brilaro.core.collections.IEntry;
import de.brilaro.xml.serializer.reflection.XMLHelper;

import java.io.File;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

class ConfigConverter {

    private File mOldConfig;

    private CWConfigAbstraction mNewConfig;

    ConfigConverter(File oldConfig, CWConfigAbstraction newConfig) {
        mOldConfig = oldConfig;
        mNewConfig = newConfig;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    void convertFromOldConfig() {
        //make sure that noone is working on the old configuration stuff
        //also don't convert twice
        synchronized (this) {
            // The old file is deleted on both success and failure, so a second call finds nothing
            // to do. The lock is held on this instance only.
            if (mOldConfig.exists()) {
                Log.i(ConfigConverter.class.getName(), "Starting import of old config");
                CWConfigAbstraction theDummyConfig = new DummyConfig(mNewConfig);

                try {
                    Document doc = XMLHelper.load(mOldConfig);
                    // If the file has no entries element, item(0) returns null and the
                    // NullPointerException falls into the Throwable handler below.
                    Node entries = doc.getElementsByTagName("entries").item(0);
                    NodeList nodes = entries.getChildNodes();
                    for (int i = 0; i < nodes.getLength(); i++) {
                        Node item = nodes.item(i);
                        // Whitespace between elements arrives as Text nodes. Other non-element
                        // nodes return null from getAttributes and also end in the handler below.
                        if (item instanceof Text) {
                            //nothing to convert
                        } else {
                            NamedNodeMap attrs = item.getAttributes();
                            Node name = attrs.getNamedItem("name");
                            Node value = attrs.getNamedItem("value");
                            Node type = attrs.getNamedItem("type");
                            if (name == null) {
                                throw new RuntimeException("failed to convert config. Entry without name");
                            }

                            String valueNodeValue = null;
                            if (value != null) {
                                valueNodeValue = value.getNodeValue();
                            }

                            // An entry without a type attribute is imported as a String; one
                            // without a value attribute gets a null value.
                            Class typeClazz = String.class;
                            if (type != null) {
                                // For example, "int" maps to Integer.class, while "java.util.Date"
                                // is loaded by name; an unknown name aborts the whole import.
                                typeClazz = mapClazz(type.getNodeValue());
                            }

                            //consume data
                            IEntry ientry = theDummyConfig.getEntry(name.getNodeValue());
                            ientry.setType(typeClazz);
                            ientry.setValue(valueNodeValue);
                        }
                    }

                } catch (Throwable t) {
                    Log.e(ConfigConverter.class.getName(), "Failed to convert from old config. Will use a fresh config", t);
                    mOldConfig.delete();
                    return; //in this case don't copy to the new configuration
                }

                //now copy to the new configuration
                Iterator<String> keys = theDummyConfig.getKeys().iterator();
                while (keys.hasNext()) {
                    String key = keys.next();
                    IEntry oldValue = theDummyConfig.getEntry(key);
                    IEntry newValue = mNewConfig.getEntry(key);
                    try {
                        newValue.setType(oldValue.getType());
                    } catch (ClassNotFoundException e) {
                        Log.e(ConfigConverter.class.getName(), "failed to convert config", e);
                        continue;
                    }
                    newValue.setValue(oldValue.getValue());
                }

                // The commit runs before the delete, so if commit throws, the old file is still
                // there for the next call.
                mNewConfig.commit();
                mOldConfig.delete();
                Log.i(ConfigConverter.class.getName(), "Finished import of old config");
            }
        }
    }

    private Class<?> mapClazz(String clazz) {
        if ("byte".equals(clazz)) {
            return Byte.class;
        }

        if ("char".equals(clazz)) {
            return Character.class;
        }

        if ("short".equals(clazz)) {
            return Short.class;
        }

        if ("int".equals(clazz)) {
            return Integer.class;
        }

        if ("long".equals(clazz)) {
            return Long.class;
        }

        if ("float".equals(clazz)) {
            return Float.class;
        }

        if ("double".equals(clazz)) {
            return Double.class;
        }

        if ("boolean".equals(clazz)) {
            return Boolean.class;
        }

        try {
            return Class.forName(clazz);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("failed to map class", e);
        }
    }
}
