/*
 * Declares a named configuration entry whose value is stored as text and read or written as
 * boolean, integer, string, serialized object or date, alongside its type, default value and
 * description.
 */
package de.brilaro.core.collections;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;

/**
 * A typed configuration entry: a named string value with a type, a default and a description,
 * readable as several types.
 */
public interface IEntry {
    Boolean getBoolean();

    /**
     * Next to each boxed getter, whose return type allows null, a primitive overload takes a value
     * to fall back on.
     */
    boolean getBoolean(boolean defaultValue);

    void setBoolean(boolean value);

    Integer getInteger();

    int getInteger(int defaultValue);

    void setInteger(int value);

    String getString();

    String getString(String defaultValue);

    void setString(String value);

    Serializable getSerializable() throws IOException, ClassNotFoundException;

    void setSerializable(Serializable serializable);

    Date getDate();

    void setDate(Date date);

    String getDerivedValue();

    String getValue();

    void setValue(String value);

    String getTypeName();

    Class<?> getType() throws ClassNotFoundException;

    void setType(Class<?> type);

    String getDescription();

    void setDescription(String description);

    String getDefaultValue();

    void setDefaultValue(String defaultValue);

    String getName();
}
