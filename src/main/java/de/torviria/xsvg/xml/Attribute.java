package de.torviria.xsvg.xml;

/**
 * An XML attribute name; toString() gives the local name.
 */
public interface Attribute {
    /**
     * The namespace URI, or null for an attribute without namespace.
     */
    String namespace();
}
