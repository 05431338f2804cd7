/*
 * Builds, by reflection, the list of annotated instance fields that the XML serializer maps for a
 * class, with each field's storage kind and names. The scan recurses up to Object, so inherited
 * fields come before a class's own; each call scans again.
 */
package de.brilaro.xml.serializer.reflection;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the mapped fields of a class from its annotations, superclass fields first.
 */
public class AnnotationScanProvider {

    /**
     * One value per mapping annotation; the list kinds also carry an entry name.
     */
    public enum Kind {
        ATTRIBUTE, ELEMENT, ELEMENT_LIST, TEXT_LIST, CDATA_LIST
    }

    /**
     * One mapped field: how it is stored and under which names.
     */
    public static final class FieldMapping {
        public final Field field;
        public final Kind kind;
        public final String name;
        /** the element name of list items, null for other kinds */
        public final String entry;

        FieldMapping(Field field, Kind kind, String name, String entry) {
            this.field = field;
            this.kind = kind;
            // An empty annotation name, the default, falls back to the field name: @Attribute int
            // width maps to width.
            this.name = name.isEmpty() ? field.getName() : name;
            this.entry = entry;
        }
    }

    public List<FieldMapping> scan(Class<?> type) {
        List<FieldMapping> out = new ArrayList<>();
        if (type == null || type == Object.class) {
            return out;
        }
        out.addAll(scan(type.getSuperclass()));
        for (Field f : type.getDeclaredFields()) {
            // Static fields are never mapped, even when annotated.
            if (Modifier.isStatic(f.getModifiers())) {
                continue;
            }
            FieldMapping m = null;
            // A field with several mapping annotations takes the first in this order: Attribute,
            // Element, ElementList, TextList, CDATAList.
            if (f.isAnnotationPresent(Attribute.class)) {
                m = new FieldMapping(f, Kind.ATTRIBUTE, f.getAnnotation(Attribute.class).name(), null);
            } else if (f.isAnnotationPresent(Element.class)) {
                m = new FieldMapping(f, Kind.ELEMENT, f.getAnnotation(Element.class).name(), null);
            } else if (f.isAnnotationPresent(ElementList.class)) {
                ElementList a = f.getAnnotation(ElementList.class);
                m = new FieldMapping(f, Kind.ELEMENT_LIST, a.name(), a.entry());
            } else if (f.isAnnotationPresent(TextList.class)) {
                TextList a = f.getAnnotation(TextList.class);
                m = new FieldMapping(f, Kind.TEXT_LIST, a.name(), a.entry());
            } else if (f.isAnnotationPresent(CDATAList.class)) {
                CDATAList a = f.getAnnotation(CDATAList.class);
                m = new FieldMapping(f, Kind.CDATA_LIST, a.name(), a.entry());
            }
            if (m != null) {
                // Opened so that private fields can be read and set later.
                f.setAccessible(true);
                out.add(m);
            }
        }
        return out;
    }
}
