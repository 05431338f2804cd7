package de.torviria.xsvg.xml;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * utils for the standard java xml dom library
 */
public final class DOMUtil
{
    static final Pattern FLOAT_PATTERN;

    static
    {
        // Group 1 is the leading run of digits and dots, so "100px" and "100%" both become "100".
        // A value starting with anything else, e.g. "-5", does not match and is parsed whole.
        FLOAT_PATTERN = Pattern.compile("((\\d|\\.)+).*");
        System.getProperty("file.encoding");
    }

    public static String getAttributeString(Element e, Attribute attr)
    {
        return e.getAttributeNS(attr.namespace(), attr.toString());
    }

    public static float getAttributeFloat(Element e, Attribute attr)
    {
        final String value = getAttributeString(e, attr).trim();

        // handle browser stupitude: 100px, 150, 100%
        Matcher matcher = FLOAT_PATTERN.matcher(value);
        // Float.parseFloat throws NumberFormatException when the remaining text is not a float.
        return Float.parseFloat(matcher.matches() ? matcher.group(1) : value);
    }

    public static void setAttributeString(Element e, Attribute attr, String value)
    {
        if (attr.namespace() != null)
        {
            // The prefix comes from the xmlns declarations on the document root. If no declaration
            // binds the namespace, the qualified name has no prefix.
            final String prefixName = getNamespacePrefix(e.getOwnerDocument(), attr.namespace()) + attr.toString();
            e.setAttributeNS(attr.namespace(), prefixName, value);
        }
        else
        {
            e.setAttribute(attr.toString(), value);
        }
    }

    public static boolean hasAttribute(Element e, Attribute attr)
    {
        if (attr.namespace() != null)
        {
            return e.hasAttributeNS(attr.namespace(), attr.toString());
        }
        else
        {
            return e.hasAttribute(attr.toString());
        }
    }

    public static List<Element> getDescendentElementsByName(Element element, TagName name)
    {
        return addDescendentsRecursive(new ArrayList<>(), element, name);
    }

    private static List<Element> addDescendentsRecursive(List<Element> list, Element element, TagName name)
    {
        NodeList nodeList = element.getChildNodes();
        for (int i = 0; i < nodeList.getLength(); ++i)
        {
            Node child = nodeList.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE)
            {
                Element borderElement = (Element) child;
                if (hasTagName(borderElement, name))
                {
                    list.add(borderElement);
                }
                // Recursion also enters matching elements, so nested matches are collected too, in
                // depth-first document order.
                addDescendentsRecursive(list, borderElement, name);
            }
        }
        return list;
    }

    public static boolean hasTagName(Element element, TagName name)
    {
        // A TagName without a namespace matches elements in any namespace.
        if (name.namespace() != null && !name.namespace().equals(element.getNamespaceURI()))
        {
            return false;
        }
        // Both the qualified and the local name are compared, so an element "svg:g" matches the
        // name "g".
        return name.toString().equals(element.getNodeName()) || name.toString().equals(element.getLocalName());
    }

    public static Element createElement(Document document, TagName name)
    {
        return document.createElementNS(name.namespace(), getNamespacePrefix(document, name.namespace()) + name.toString());
    }

    /**
     * returns the namespace declaration of a namespace string e.g.
     * "http://www.w3.org/2000/svg" is bounds to svg and the returned
     * declaration string oncatenated with a ':' is "svg" so if you need that
     * namespace as prefix for a tag or an attribut of that tag you need to
     * concatenate that string like 'svg:g' will denote the 'g'-tag in the
     * namespace.
     *
     */
    private static String getNamespacePrefix(Document document, String namespace)
    {
        if (namespace == null)
        {
            return "";
        }

        // Only the root element's declarations are searched, and the first match wins. A default
        // declaration (xmlns="...") has no "xmlns" prefix, so it is never returned and yields "".
        NamedNodeMap attributes = document.getDocumentElement().getAttributes();
        for (int i = 0; i < attributes.getLength(); ++i)
        {
            Attr attribute = (Attr) attributes.item(i);

            if ("xmlns".equals(attribute.getPrefix())
                    && attribute.getValue() != null
                    && attribute.getValue().equals(namespace))
            {
                return attribute.getLocalName() + ":";
            }
        }
        return "";
    }

    public static Node moveNodeToDocument(Node oldNode, Element targetParentNode, boolean deep)
    {
        // The parent is read before anything changes, because removal must act on the original
        // node's own parent.
        Node oldParent = oldNode.getParentNode();
        // import the node into the target document
        Node movedNode = targetParentNode.getOwnerDocument().importNode(oldNode, deep);
        // add it to the target
        targetParentNode.appendChild(movedNode);
        // remove it from the old parent node
        if (oldParent != null)
        {
            oldParent.removeChild(oldNode);
        }
        return movedNode;
    }
}
