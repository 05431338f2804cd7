package de.torviria.xsvg.xml;

/**
 * An XML element name; toString() gives the local name.
 */
public interface TagName {
    /**
     * The namespace URI, or null to match elements of any namespace.
     */
    String namespace();
}
