/*
 * Wraps TypedMap.Entry and converts it to and from SharedPrefsEntryDTO for copying and XML output.
 * It adds double and date reads that fall back to a given default, and raises the dirty flag in
 * every overridden setter.
 */
package de.brilaro.cewe.applib.core.modules;

import de.brilaro.core.collections.TypedMap;
import de.brilaro.core.xml.dom.XMLElement;

import java.util.Date;
import java.util.List;

/**
 * A configuration entry of {@link SharedPreferencesConfig}. It remembers whether it was changed
 * since it was read, so that commit saves only changed entries.
 */
public class SharedPrefsEntry extends TypedMap.Entry {
    private boolean mDirty;

    public SharedPrefsEntry(SharedPrefsEntryDTO dto) {
        super(dto.name, dto.value, dto.description, dto.defaultValue, dto.type, dto.list, false);
    }

    /**
     * A new entry with the same contents; changes to it do not touch the given one.
     */
    public static SharedPrefsEntry copy(SharedPrefsEntry e) {
        // The copy starts clean, because mDirty is false after construction whatever the source
        // entry's flag is.
        return new SharedPrefsEntry(e.toDTO());
    }

    public boolean isDirty() {
        return mDirty;
    }

    public void toXml(XMLElement parent) {
        toDTO().toXML(parent);
    }

    private SharedPrefsEntryDTO toDTO() {
        SharedPrefsEntryDTO dto = new SharedPrefsEntryDTO(getName());
        dto.value = getValue();
        dto.type = getTypeName();
        dto.defaultValue = getDefaultValue();
        dto.description = getDescription();
        dto.list = getStrings();
        return dto;
    }

    public double getDouble(double defaultValue) {
        // An empty or missing value returns the default, so "" gives defaultValue and "2.5" gives
        // 2.5. Text that is not numeric throws NumberFormatException.
        String v = getDerivedValue();
        return v == null || v.isEmpty() ? defaultValue : Double.parseDouble(v);
    }

    public void setDouble(double value) {
        // Stores the Double.toString text, so 3 is kept as "3.0". It goes through setValue, which
        // marks the entry dirty.
        setValue(Double.toString(value));
        setType(Double.TYPE);
    }

    public Date getDate(Date defaultValue) {
        // Falls back only when the inherited getDate yields null.
        Date d = getDate();
        return d == null ? defaultValue : d;
    }

    @Override
    public void setValue(String v) {
        // Each setter override marks the entry dirty after the parent stores the change, even when
        // the new value equals the old one.
        super.setValue(v);
        mDirty = true;
    }

    @Override
    public void setStrings(List<String> list) {
        super.setStrings(list);
        mDirty = true;
    }

    @Override
    public void setTypeName(String v) {
        super.setTypeName(v);
        mDirty = true;
    }

    @Override
    public void setDescription(String v) {
        super.setDescription(v);
        mDirty = true;
    }

    @Override
    public void setDefaultValue(String v) {
        super.setDefaultValue(v);
        mDirty = true;
    }
}
