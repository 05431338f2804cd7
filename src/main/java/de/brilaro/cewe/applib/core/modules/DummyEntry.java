/*
 * An IEntry that holds the result of SharedPrefsEntry.copy(e) instead of e and forwards every call
 * to it except setTypeName. ConfigConverter writes imported types and values through these
 * wrappers while staging. Reads made later through the same DummyEntry return whatever was written
 * through it.
 */
package de.brilaro.cewe.applib.core.modules;

import de.brilaro.core.collections.IEntry;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class DummyEntry implements IEntry {

    private SharedPrefsEntry mEntry;

    public DummyEntry(SharedPrefsEntry e) {
        // Set only here; no method replaces the wrapped entry afterwards.
        mEntry = SharedPrefsEntry.copy(e);
    }

    public List<Integer> getIntegers() {
        return mEntry.getIntegers();
    }

    public void setIntegers(List<Integer> values) {
        mEntry.setIntegers(values);
    }

    public List<String> getStrings() {
        return mEntry.getStrings();
    }

    public void setStrings(List<String> strings) {
        mEntry.setStrings(strings);
    }

    @Override
    public Boolean getBoolean() {
        return mEntry.getBoolean();
    }

    @Override
    public void setBoolean(boolean b) {
        mEntry.setBoolean(b);
    }

    @Override
    public boolean getBoolean(boolean defaultValue) {
        return mEntry.getBoolean(defaultValue);
    }

    @Override
    public int getInteger(int defaultValue) {
        return mEntry.getInteger(defaultValue);
    }

    @Override
    public Integer getInteger() {
        return mEntry.getInteger();
    }

    @Override
    public void setInteger(int i) {
        mEntry.setInteger(i);
    }

    public void clearValue() {
        mEntry.clearValue();
    }

    @Override
    public String getString(String defaultValue) {
        return mEntry.getString(defaultValue);
    }

    @Override
    public String getString() {
        return mEntry.getString();
    }

    @Override
    public void setString(String s) {
        mEntry.setString(s);
    }

    /**
     * Ignored, so the type name changes only through setType.
     */
    public void setTypeName(java.lang.String s) {
        //nothing to do
    }

    public long getLong(long defaultValue) {
        return mEntry.getLong(defaultValue);
    }

    public double getDouble(double defaultValue) {
        return mEntry.getDouble(defaultValue);
    }

    public java.lang.Long getLong() {
        return mEntry.getLong();
    }

    public void setLong(long longValue) {
        mEntry.setLong(longValue);
    }

    public void setDouble(double doubleValue) {
        mEntry.setDouble(doubleValue);
    }

    @Override
    public Serializable getSerializable()
            throws IOException, java.lang.ClassNotFoundException {
        // IOException and ClassNotFoundException from the wrapped entry reach the caller
        // unchanged.
        return mEntry.getSerializable();
    }

    @Override
    public void setSerializable(Serializable serializable) {
        mEntry.setSerializable(serializable);
    }

    @Override
    public Date getDate() {
        return mEntry.getDate();
    }

    @Override
    public void setDate(Date d) {
        mEntry.setDate(d);
    }

    public Date getDate(Date defaultValue) {
        return mEntry.getDate(defaultValue);
    }

    @Override
    public String getDerivedValue() {
        return mEntry.getDerivedValue();
    }

    @Override
    public String getValue() {
        return mEntry.getValue();
    }

    @Override
    public void setValue(String s) {
        // ConfigConverter passes null here when an old entry had no value attribute.
        mEntry.setValue(s);
    }

    @Override
    public java.lang.String getTypeName() {
        return mEntry.getTypeName();
    }

    @Override
    public Class<?> getType() throws ClassNotFoundException {
        // ConfigConverter catches this ClassNotFoundException per key and skips only that key
        // during its copy.
        return mEntry.getType();
    }


    @Override
    public void setType(Class<?> type) {
        // ConfigConverter sets the type before the value, both while staging and when copying.
        mEntry.setType(type);
    }

    @Override
    public String getDescription() {
        return mEntry.getDescription();
    }

    @Override
    public void setDescription(String description) {
        mEntry.setDescription(description);
    }

    @Override
    public String getDefaultValue() {
        return mEntry.getDefaultValue();
    }

    @Override
    public void setDefaultValue(String defaultValue) {
        mEntry.setDefaultValue(defaultValue);
    }

    @Override
    public String getName() {
        return mEntry.getName();
    }

    @Override
    public String toString() {
        // Log output shows the wrapped entry's text.
        return mEntry.toString();
    }
}
