/*
 * Parses and writes W3C DOM documents and converts simple values to and from text for the
 * reflection serializer. Parsing always goes through a namespace-aware builder with external DTD
 * and entity loading switched off where the parser supports it; writing uses a UTF-8 transformer
 * in XML mode. Text conversion tries registered TypeConverters first, then built-in rules for
 * strings, primitives, wrappers and enums, then a public static factory or String constructor
 * found by reflection.
 */
package de.brilaro.xml.serializer.reflection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Loading and writing DOM documents, and the text form of simple values.
 */
public final class XMLHelper {
    /**
     * Converts values of one type to and from their text form.
     */
    public interface TypeConverter<T> {
        T fromString(String s);

        String toString(T object);
    }

    /**
     * Registration order matters, because converterFor falls back to the first registered
     * supertype. The map is guarded by the class lock, as are both methods that use it.
     */
    private static final Map<Class<?>, TypeConverter<?>> sConverters = new LinkedHashMap<>();

    private XMLHelper() {
    }

    public static synchronized <T> void addTypeConverter(Class<T> type, TypeConverter<T> converter) {
        // Registering a type again replaces its converter but keeps its first position in the
        // lookup order.
        sConverters.put(type, converter);
    }

    @SuppressWarnings("unchecked")
    static synchronized TypeConverter<Object> converterFor(Class<?> type) {
        // An exact class match wins; otherwise the first registered type that the class extends or
        // implements is used, so a converter for Number serves Integer when Integer has none. null
        // when nothing matches.
        TypeConverter<?> c = sConverters.get(type);
        if (c == null) {
            for (Map.Entry<Class<?>, TypeConverter<?>> e : sConverters.entrySet()) {
                if (e.getKey().isAssignableFrom(type)) {
                    return (TypeConverter<Object>) e.getValue();
                }
            }
        }
        return (TypeConverter<Object>) c;
    }

    private static DocumentBuilder builder() throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Namespace awareness gives parsed elements the local names that getFirstImmediateChild
        // compares.
        f.setNamespaceAware(true);
        // never fetch a DTD or external entities
        for (String feature : new String[]{"http://apache.org/xml/features/nonvalidating/load-external-dtd",
                "http://xml.org/sax/features/external-general-entities",
                "http://xml.org/sax/features/external-parameter-entities"}) {
            // A feature name unknown to the platform's parser throws and is skipped, so parsing
            // still works there.
            try {
                f.setFeature(feature, false);
            } catch (Exception e) {
                // the parser has no such feature
            }
        }
        return f.newDocumentBuilder();
    }

    public static Document load(InputStream in) throws Exception {
        return builder().parse(in);
    }

    /**
     * Parses XML text.
     */
    public static Document load(String xml) throws Exception {
        return builder().parse(new InputSource(new StringReader(xml)));
    }

    public static Document load(File file) throws Exception {
        // The stream is closed after parsing, also when parsing fails.
        try (InputStream in = new FileInputStream(file)) {
            return load(in);
        }
    }

    /**
     * A new document with a root element of that name.
     */
    public static Document createDocument(String rootName) throws Exception {
        Document d = builder().newDocument();
        // createElement gives a node without a namespace, whose local name is null;
        // getFirstImmediateChild therefore also compares node names.
        d.appendChild(d.createElement(rootName));
        return d;
    }

    public static String transform(Node node) throws Exception {
        StringWriter w = new StringWriter();
        // Each call builds its own Transformer, so calls on different threads share none.
        transformer().transform(new DOMSource(node), new StreamResult(w));
        return w.toString();
    }

    /**
     * Writes the node as UTF-8 XML.
     */
    public static void transform(Node node, OutputStream out) throws Exception {
        transformer().transform(new DOMSource(node), new StreamResult(out));
        // Flushed but not closed; the caller keeps the stream.
        out.flush();
    }

    private static Transformer transformer() throws Exception {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        // XML also for a root <html> (the JDK would write HTML: entities like &uuml; no XML parser reads)
        t.setOutputProperty(OutputKeys.METHOD, "xml");
        return t;
    }

    /**
     * The first child element (not deeper) with that name, or null.
     */
    public static Element getFirstImmediateChild(Element parent, String name) {
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            // Matches either the qualified name or the local name, so 'item' finds both <item> and
            // <x:item> in a namespace-aware document.
            if (n.getNodeType() == Node.ELEMENT_NODE && (name.equals(n.getNodeName()) || name.equals(n.getLocalName()))) {
                return (Element) n;
            }
        }
        return null;
    }

    /**
     * True for types stored as text: strings, primitives and their wrappers, enums, and types
     * with a converter, a static valueOf/fromString/parse(String) or a String constructor.
     */
    static boolean isSimple(Class<?> type) {
        // Number.class admits every subclass; those other than the listed wrappers are read by
        // fromText only through a converter, a factory or a String constructor.
        if (type.isPrimitive() || type == String.class || Number.class.isAssignableFrom(type) || type == Boolean.class
                || type == Character.class || type.isEnum() || converterFor(type) != null) {
            return true;
        }
        // Both lookups use reflection on each call, and only public members count.
        return factory(type) != null || stringConstructor(type) != null;
    }

    static String toText(Object value) {
        if (value == null) {
            return null;
        }
        // Looked up by the value's runtime class, so a subclass gets its supertype's converter.
        TypeConverter<Object> c = converterFor(value.getClass());
        if (c != null) {
            return c.toString(value);
        }
        // Enums write name(), not toString(), matching what fromText parses.
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        return value.toString();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object fromText(String s, Class<?> type) throws Exception {
        TypeConverter<Object> c = converterFor(type);
        if (c != null) {
            return c.fromString(s);
        }
        if (type == String.class) {
            return s;
        }
        if (type == int.class || type == Integer.class) {
            // Numeric and boolean text is trimmed first, so ' 42 ' reads as 42; Boolean.valueOf
            // gives false for anything but true in any letter case.
            return Integer.valueOf(s.trim());
        }
        if (type == long.class || type == Long.class) {
            return Long.valueOf(s.trim());
        }
        if (type == float.class || type == Float.class) {
            return Float.valueOf(s.trim());
        }
        if (type == double.class || type == Double.class) {
            return Double.valueOf(s.trim());
        }
        if (type == boolean.class || type == Boolean.class) {
            return Boolean.valueOf(s.trim());
        }
        if (type == short.class || type == Short.class) {
            return Short.valueOf(s.trim());
        }
        if (type == byte.class || type == Byte.class) {
            return Byte.valueOf(s.trim());
        }
        if (type == char.class || type == Character.class) {
            // Takes the first character only; empty text throws StringIndexOutOfBoundsException.
            return s.charAt(0);
        }
        if (type.isEnum()) {
            try {
                return Enum.valueOf((Class) type, s.trim());
            } catch (IllegalArgumentException e) {
                // After an exact-name miss, a case-insensitive match is tried, so 'red' reads as
                // RED; if none matches, the first exception is rethrown.
                for (Object constant : type.getEnumConstants()) {
                    if (((Enum<?>) constant).name().equalsIgnoreCase(s.trim())) {
                        return constant;
                    }
                }
                throw e;
            }
        }
        java.lang.reflect.Method m = factory(type);
        if (m != null) {
            // Static, so it is invoked with no target; exceptions it throws arrive wrapped in
            // InvocationTargetException.
            return m.invoke(null, s);
        }
        Constructor<?> k = stringConstructor(type);
        if (k != null) {
            return k.newInstance(s);
        }
        throw new IllegalArgumentException("no text form for " + type.getName());
    }

    private static java.lang.reflect.Method factory(Class<?> type) {
        // Names are tried in this order; a method counts only if it is public and static, takes
        // one String, and returns the type or a subtype.
        for (String name : new String[]{"valueOf", "fromString", "parse"}) {
            try {
                java.lang.reflect.Method m = type.getMethod(name, String.class);
                if (Modifier.isStatic(m.getModifiers()) && type.isAssignableFrom(m.getReturnType())) {
                    return m;
                }
            } catch (NoSuchMethodException e) {
                // try the next name
            }
        }
        return null;
    }

    private static Constructor<?> stringConstructor(Class<?> type) {
        try {
            return type.getConstructor(String.class);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }
}
