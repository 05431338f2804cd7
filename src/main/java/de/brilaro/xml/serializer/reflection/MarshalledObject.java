package de.brilaro.xml.serializer.reflection;

/**
 * Told before the marshaller reads its fields, to bring them up to date.
 */
public interface MarshalledObject {
    void beforeMarshal();
}
