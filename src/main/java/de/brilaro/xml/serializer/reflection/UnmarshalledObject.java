package de.brilaro.xml.serializer.reflection;

/**
 * Told when the unmarshaller has set all its fields.
 */
public interface UnmarshalledObject {
    void unmarshalComplete();
}
