package de.brilaro.cewe.applib.core.modules;

import de.brilaro.cewe.app.AbsCWConfigAbstraction;
import de.brilaro.core.xml.dom.XMLElement;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored form of one {@link SharedPrefsEntry}: an "entry" element with the name, value, type,
 * default and description as attributes and an optional list of values, as {@link
 * de.brilaro.core.collections.TypedMap} writes its entries.
 */
public class SharedPrefsEntryDTO {
    String name;
    String value;
    String type;
    String defaultValue;
    String description;
    List<String> list;

    public SharedPrefsEntryDTO(String name) {
        this.name = name;
    }

    /**
     * An entry without value, taking the default, type and description of the field.
     */
    public static SharedPrefsEntryDTO fromField(AbsCWConfigAbstraction.Field field) {
        SharedPrefsEntryDTO dto = new SharedPrefsEntryDTO(field.getName());
        dto.defaultValue = field.getDefaultValue();
        dto.type = field.getType() != null ? field.getType().getName() : null;
        dto.description = field.getDescription();
        return dto;
    }

    public static SharedPrefsEntryDTO fromXML(XMLElement entry) {
        SharedPrefsEntryDTO dto = new SharedPrefsEntryDTO(entry.getAttribute("name"));
        dto.value = entry.getAttribute("value");
        dto.type = entry.getAttribute("type");
        dto.defaultValue = entry.getAttribute("default");
        dto.description = entry.getAttribute("desc");
        XMLElement xlist = entry.getChildElement("list");
        if (xlist != null) {
            dto.list = new ArrayList<>();
            for (XMLElement e : xlist.getChildElements()) {
                dto.list.add(e.getValue());
            }
        }
        return dto;
    }

    /**
     * Writes this entry as an "entry" child of the given element.
     */
    public void toXML(XMLElement parent) {
        XMLElement entry = parent.createChildElement("entry");
        entry.setAttribute("name", name);
        entry.setAttribute("value", value);
        entry.setAttribute("type", type);
        entry.setAttribute("default", defaultValue);
        entry.setAttribute("desc", description);
        if (list != null) {
            XMLElement xlist = entry.createChildElement("list");
            for (String s : list) {
                xlist.createChildElement("e").setValue(s);
            }
        }
    }
}
