/*
 * Builds an object from an element, choosing its class from the declared type or, when the type
 * maps no attribute of that name, from a "class" attribute naming a subclass. It creates the
 * instance with the no-arg constructor and fills each mapped field by its kind, recursing for
 * nested objects and list entries. List fields are rebuilt as an array or a collection that fits
 * the field's type. The unmarshalComplete hook runs once all fields are set.
 */
package de.brilaro.xml.serializer.reflection;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Makes objects from elements by the field annotations (see {@link XMLMarshaller} for the form).
 * Missing attributes and elements leave the field's initial value.
 */
public class XMLUnmarshaller {
    /** attribute naming the class of an object whose class differs from the declared one */
    static final String CLASS_ATTRIBUTE = "class";

    @SuppressWarnings("unchecked")
    public <T> T unmarshal(Element element, Class<T> type) throws Exception {
        Class<?> actual = type;
        // When the type maps an attribute named "class" itself, that attribute is field data and
        // not a class name, so it never picks the class; forName with false only loads the named
        // class and leaves its initialization to the first instance.
        if (element.hasAttribute(CLASS_ATTRIBUTE) && !hasAttributeField(type)) {
            Class<?> named = Class.forName(element.getAttribute(CLASS_ATTRIBUTE), false, XMLUnmarshaller.class.getClassLoader());
            // A named class that is not the declared type or a subtype of it is refused before any
            // instance is made.
            if (!type.isAssignableFrom(named)) {
                throw new IllegalArgumentException("class " + named.getName() + " is not a " + type.getName());
            }
            actual = named;
        }
        // Uses the declared no-arg constructor even when it is private; fields the element lacks
        // keep what that constructor set.
        Object o = newInstance(actual);
        for (AnnotationScanProvider.FieldMapping m : ReflectionCache.getInstance().scan(actual)) {
            Field f = m.field;
            switch (m.kind) {
                case ATTRIBUTE:
                    if (element.hasAttribute(m.name)) {
                        f.set(o, XMLHelper.fromText(element.getAttribute(m.name), f.getType()));
                    }
                    break;
                case ELEMENT: {
                    // Only direct children are searched, so an element of the same name deeper in
                    // a nested object never fills this field.
                    Element child = XMLHelper.getFirstImmediateChild(element, m.name);
                    if (child != null) {
                        f.set(o, value(child, f.getType()));
                    }
                    break;
                }
                default: {
                    Element wrapper = XMLHelper.getFirstImmediateChild(element, m.name);
                    // A missing wrapper leaves the field as constructed, while a wrapper with no
                    // entries sets an empty array or collection.
                    if (wrapper != null) {
                        f.set(o, list(wrapper, m, f));
                    }
                }
            }
        }
        if (o instanceof UnmarshalledObject) {
            ((UnmarshalledObject) o).unmarshalComplete();
        }
        return (T) o;
    }

    /**
     * True only when the type maps an attribute, not an element, named "class".
     */
    private static boolean hasAttributeField(Class<?> type) {
        for (AnnotationScanProvider.FieldMapping m : ReflectionCache.getInstance().scan(type)) {
            if (m.kind == AnnotationScanProvider.Kind.ATTRIBUTE && m.name.equals(CLASS_ATTRIBUTE)) {
                return true;
            }
        }
        return false;
    }

    private Object value(Element e, Class<?> type) throws Exception {
        // A class attribute marks a nested object even where the declared type counts as simple,
        // so the element goes through unmarshal and not through text conversion.
        if (XMLHelper.isSimple(type) && !e.hasAttribute(CLASS_ATTRIBUTE)) {
            return XMLHelper.fromText(e.getTextContent(), type);
        }
        return unmarshal(e, type);
    }

    private Object list(Element wrapper, AnnotationScanProvider.FieldMapping m, Field f) throws Exception {
        Class<?> itemType = itemType(f);
        List<Object> items = new ArrayList<>();
        NodeList nodes = wrapper.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            // Entries match by node name or by local name; text, whitespace and elements of other
            // names between them are skipped.
            if (n.getNodeType() != Node.ELEMENT_NODE || !(m.entry.equals(n.getNodeName()) || m.entry.equals(n.getLocalName()))) {
                continue;
            }
            Element e = (Element) n;
            // Only element lists may hold whole objects; the other list kinds read each entry's
            // text content, which also covers a CDATA section.
            if (m.kind == AnnotationScanProvider.Kind.ELEMENT_LIST) {
                items.add(value(e, itemType));
            } else {
                items.add(XMLHelper.fromText(e.getTextContent(), itemType));
            }
        }
        Class<?> ft = f.getType();
        // The array length equals the number of matched entries, and Array.set unwraps boxed
        // values for primitive component types.
        if (ft.isArray()) {
            Object array = Array.newInstance(ft.getComponentType(), items.size());
            for (int i = 0; i < items.size(); i++) {
                Array.set(array, i, items.get(i));
            }
            return array;
        }
        Collection<Object> c;
        // A concrete collection type is built with its own constructor; an abstract Set field gets
        // a LinkedHashSet when the field type accepts one, keeping document order, and List or
        // Collection fields get an ArrayList.
        if (!ft.isInterface() && !java.lang.reflect.Modifier.isAbstract(ft.getModifiers())) {
            //noinspection unchecked
            c = (Collection<Object>) newInstance(ft);
        } else if (Set.class.isAssignableFrom(ft)) {
            c = ft.isAssignableFrom(LinkedHashSet.class) ? new LinkedHashSet<>() : new HashSet<>();
        } else {
            c = new ArrayList<>();
        }
        c.addAll(items);
        return c;
    }

    /**
     * Gives an array's component type, else the first type argument, taking the raw class for a
     * nested one (List<List<String>> gives List); raw fields, wildcards and type variables fall
     * back to String.
     */
    static Class<?> itemType(Field f) {
        if (f.getType().isArray()) {
            return f.getType().getComponentType();
        }
        Type t = f.getGenericType();
        if (t instanceof ParameterizedType) {
            Type a = ((ParameterizedType) t).getActualTypeArguments()[0];
            if (a instanceof Class) {
                return (Class<?>) a;
            }
            if (a instanceof ParameterizedType) {
                return (Class<?>) ((ParameterizedType) a).getRawType();
            }
        }
        return String.class;
    }

    private static Object newInstance(Class<?> type) throws Exception {
        Constructor<?> k = type.getDeclaredConstructor();
        k.setAccessible(true);
        return k.newInstance();
    }
}
