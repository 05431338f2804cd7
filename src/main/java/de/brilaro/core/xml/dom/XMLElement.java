/*
 * Wraps a DOM element for building and reading trees. Children are created in the element's own
 * document, a missing attribute reads as null, and child lists hold only element nodes.
 */
package de.brilaro.core.xml.dom;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A DOM element; iterating it gives its child elements.
 */
public class XMLElement implements Iterable<XMLElement> {
    private final Element mElement;

    public XMLElement(Element element) {
        mElement = element;
    }

    public Element getElement() {
        return mElement;
    }

    public XMLElement createChildElement(String name) {
        // The child must come from the same owner document, or appending it fails in DOM.
        Element e = mElement.getOwnerDocument().createElement(name);
        mElement.appendChild(e);
        return new XMLElement(e);
    }

    /**
     * Sets the attribute; a null value removes it.
     */
    public void setAttribute(String name, String value) {
        if (value == null) {
            mElement.removeAttribute(name);
        } else {
            mElement.setAttribute(name, value);
        }
    }

    /**
     * The attribute's value, or null if it is not there.
     */
    public String getAttribute(String name) {
        // DOM getAttribute gives an empty string for a missing attribute, so hasAttribute is what
        // tells an absent attribute from an empty one.
        return mElement.hasAttribute(name) ? mElement.getAttribute(name) : null;
    }

    public List<XMLElement> getChildElements() {
        List<XMLElement> out = new ArrayList<>();
        NodeList nodes = mElement.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            // Text, comment and other non-element nodes are skipped. The result is a new list, so
            // later changes to the element do not show in it.
            if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                out.add(new XMLElement((Element) nodes.item(i)));
            }
        }
        return out;
    }

    /**
     * The first child element of that name, or null.
     */
    public XMLElement getChildElement(String name) {
        for (XMLElement e : getChildElements()) {
            // Matches the full tag name, prefix included.
            if (name.equals(e.mElement.getTagName())) {
                return e;
            }
        }
        return null;
    }

    /**
     * The text content.
     */
    public String getValue() {
        // Gives the text of all descendants joined together, not only the direct text children.
        return mElement.getTextContent();
    }

    public void setValue(String value) {
        // Replaces all existing children with a single text node.
        mElement.setTextContent(value);
    }

    @Override
    public Iterator<XMLElement> iterator() {
        // Iterates a snapshot of the child elements.
        return getChildElements().iterator();
    }
}
