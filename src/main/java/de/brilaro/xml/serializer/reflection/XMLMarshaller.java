package de.brilaro.xml.serializer.reflection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Writes objects as elements by their field annotations: attributes as attributes, elements as
 * child elements (objects with their fields, simple values as text), lists as an element holding
 * one entry element per item. Null fields are left out. An object whose class differs from the
 * declared type gets a "class" attribute.
 */
public class XMLMarshaller {

    /**
     * A new document whose root element holds the object; the root is named by the class's
     * {@link Root} annotation, else by its simple name.
     */
    public Document marshal(Object o) throws Exception {
        Root root = o.getClass().getAnnotation(Root.class);
        String name = root != null && !root.name().isEmpty() ? root.name() : o.getClass().getSimpleName();
        Document d = XMLHelper.createDocument(name);
        write(d.getDocumentElement(), o, o.getClass());
        return d;
    }

    private void write(Element e, Object o, Class<?> declared) throws Exception {
        if (o instanceof MarshalledObject) {
            ((MarshalledObject) o).beforeMarshal();
        }
        if (o.getClass() != declared) {
            e.setAttribute(XMLUnmarshaller.CLASS_ATTRIBUTE, o.getClass().getName());
        }
        Document d = e.getOwnerDocument();
        for (AnnotationScanProvider.FieldMapping m : ReflectionCache.getInstance().scan(o.getClass())) {
            Object v = m.field.get(o);
            if (v == null) {
                continue;
            }
            switch (m.kind) {
                case ATTRIBUTE:
                    e.setAttribute(m.name, XMLHelper.toText(v));
                    break;
                case ELEMENT: {
                    Element child = d.createElement(m.name);
                    value(child, v, m.field.getType());
                    e.appendChild(child);
                    break;
                }
                default: {
                    Element wrapper = d.createElement(m.name);
                    Class<?> itemType = XMLUnmarshaller.itemType(m.field);
                    for (Object item : items(v)) {
                        if (item == null) {
                            continue;
                        }
                        Element entry = d.createElement(m.entry);
                        if (m.kind == AnnotationScanProvider.Kind.ELEMENT_LIST) {
                            value(entry, item, itemType);
                        } else if (m.kind == AnnotationScanProvider.Kind.CDATA_LIST) {
                            entry.appendChild(d.createCDATASection(XMLHelper.toText(item)));
                        } else {
                            entry.setTextContent(XMLHelper.toText(item));
                        }
                        wrapper.appendChild(entry);
                    }
                    e.appendChild(wrapper);
                }
            }
        }
    }

    private void value(Element e, Object v, Class<?> declared) throws Exception {
        if (XMLHelper.isSimple(v.getClass())) {
            e.setTextContent(XMLHelper.toText(v));
        } else {
            write(e, v, declared);
        }
    }

    private static List<Object> items(Object v) {
        List<Object> out = new ArrayList<>();
        if (v.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(v); i++) {
                out.add(Array.get(v, i));
            }
        } else {
            out.addAll((Collection<?>) v);
        }
        return out;
    }
}
