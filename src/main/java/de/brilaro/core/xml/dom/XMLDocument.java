/*
 * Wraps a DOM Document and manages its single root element, handing out XMLElement wrappers for
 * it.
 */
package de.brilaro.core.xml.dom;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A DOM document.
 */
public class XMLDocument {
    private final Document mDocument;

    public XMLDocument(Document document) {
        mDocument = document;
    }

    public Document getDocument() {
        return mDocument;
    }

    /**
     * Creates the root element (replacing an existing one).
     */
    public XMLElement createDocumentElement(String name) {
        Element e = mDocument.createElement(name);
        if (mDocument.getDocumentElement() != null) {
            // A document holds one root, so an existing root is swapped out together with its
            // whole subtree rather than appended beside it.
            mDocument.replaceChild(e, mDocument.getDocumentElement());
        } else {
            mDocument.appendChild(e);
        }
        return new XMLElement(e);
    }

    public XMLElement getDocumentElement() {
        Element e = mDocument.getDocumentElement();
        // Each call builds a new wrapper around the same element.
        return e == null ? null : new XMLElement(e);
    }
}
