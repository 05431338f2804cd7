package de.brilaro.cewe.custom_copyrights;

import de.brilaro.xml.serializer.reflection.XMLHelper;

import java.io.InputStream;
import java.io.OutputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import std.None;
import std.Optional;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DSHandleLocal;
import std.datasource.abstractions.dao.Path;

/**
 * Gestion von benutzerdefinierten Lizenzhinweisen.
 */
public class CustomCopyright {

    /**
     * Every project-level operation in this class reads, writes, checks or deletes this one path.
     */
    public static final String CUSTOM_COPYRIGHT_FILE = "custom_copyright.svg";
    private static final String OLD_COPYRIGHT_REFERENCE = "copyright.svg";
    private static final String XREF_ATTRIB = "xlink:href";

    private static String X_ATTRIB = "x";
    private static String Y_ATTRIB = "y";
    private static String WIDTH_ATTRIB = "width";
    private static String HEIGHT_ATTRIB = "height";
    private static String FILL_ATTRIB = "fill";
    private static String BACKGROUND_FILL_ATTRIB = "background_fill";
    private static String TRANSFORM_ATTRIB = "transform";
    private static String LOGO_ELEM_TAG_NAME = "logo";


    /**
     * Fügt einen benutzerdefinierten Copyright zum Projekt hinzu
     *
     * @param handle Das Projekt
     * @param svg    Logo Document
     * @return none or an error.
     */
    public static final Result<None, DSErr> addCustomCopyrightToProject(DSHandleLocal handle, Document svg) {
        // TODO(Custom Copyright): Was passiert mit einem Copyright im Projekt, das auch manuell hinzugefügt wurde?
        return DS.write(handle, Path.create(CUSTOM_COPYRIGHT_FILE), (OutputStream os) -> {
            // Any exception during serialization is returned as a DSErr instead of being thrown
            // out of the write callback.
            try {
                XMLHelper.transform(svg, os);
            } catch (Exception e) {
                return Result.err(DSErr.auto(e));
            }
            return Result.none();
        });
    }

    /**
     * Prüft ob das Projekt einen Copyright besitzt oder nicht.
     *
     * @param handle Das Projekt
     * @return True, wenn ein Copyright im Projekt ist, oder False sonst.
     */
    public static final Result<Boolean, DSErr> hasCustomCopyright(DSHandleLocal handle) {
        return DS.exists(handle, Path.create(CUSTOM_COPYRIGHT_FILE));
    }

    /**
     * Entfernt den benutzerdefinierten Copyright vom Projekt,
     * wenn einer hinzugefügt wurde.
     *
     * @param handle Das Projekt
     * @return none or an error.
     */
    public static final Result<None, DSErr> removeCustomCopyright(DSHandleLocal handle) {
        return DS.delete(handle, Path.create(CUSTOM_COPYRIGHT_FILE));
    }


    /**
     * Lädt ein benutzerdefinierten Copyright
     *
     * @param handle Das Projekt
     * @return den geladenen Document
     */
    public static final Result<Document, DSErr> getCustomCopyright(DSHandleLocal handle) {
        return DS.read(handle, Path.create(CUSTOM_COPYRIGHT_FILE), (InputStream in) -> {
            try {
                Document logo = XMLHelper.load(in);
                return Result.ok(logo);
            } catch (Throwable t) {
                return Result.err(DSErr.auto(t));
            }
        });
    }

    /**
     * Ersetzt das alte Copyright <image> Element im SVG Dokument durch das benutzerdefinierte Copyright.
     * <p>
     * Gibt es kein altes Copyright, wird ein neues <svg> Element mit den Attributen des cewe:logo Elements
     * erstellt und an das übergebene Element angehängt.
     *
     * @param handle          Das Projekt
     * @param customCeweLogos Das Element, in das das Copyright eingefügt wird.
     * @return none or an error.
     */
    public static final Result<None, DSErr> insertCustomCopyrightIntoSVG(DSHandleLocal handle, Element customCeweLogos) {
        // Parse cewe namespace.
        String cewe_ns = customCeweLogos.getOwnerDocument().lookupNamespaceURI("cewe");

        // The logo element is looked up in the whole owner document, not just under
        // customCeweLogos, and only the first match is used. If no "cewe" prefix is declared, the
        // namespace is null and only un-namespaced logo elements match.
        Optional<CustomCopyrightAttributes> ccAttr = CustomCopyrightAttributes.parseFromDocument(cewe_ns, customCeweLogos);
        if (ccAttr.isEmpty()) {
            return Result.err(DSErr.auto(new IllegalStateException("provided document does not contain a 'cewe:logo' attribute'")));
        }

        CustomCopyrightAttributes attr = ccAttr.get();

        // Lade das benutzerdefinierte Copyright und konvertiere ins Document.
        Result<Document, DSErr> customCopyright = getCustomCopyright(handle);
        if (customCopyright.hasErr()) {
            return Result.err(customCopyright.getErr());
        }
        Document copyrightDoc = customCopyright.get();
        Element ccElement = copyrightDoc.getDocumentElement();

        // Entferne das alte Copyright <image> Element.
        Optional<Element> oldCopyright = removeOldCopyrightAndReturnParent(customCeweLogos);
        Element parentCopyright = null;

        if (oldCopyright.isPresent()) {
            parentCopyright = oldCopyright.get();
        } else {
            parentCopyright = customCeweLogos.getOwnerDocument().createElement("svg");
            parentCopyright.setAttributeNS(cewe_ns, "layertype", "render");
            // Attribute des cewe:logo Elements auf das neue <svg> Element schreiben
            attr.writeToElement(cewe_ns, parentCopyright);
            // Setze eine Rect die der Größe des Hintergrundes einstellt.
            createBackgroundFillRect(parentCopyright, attr);
            customCeweLogos.appendChild(parentCopyright);
        }
        // Das Benutzerdefinierte Copyright wird dann als <svg> element in dem Parent geschrieben werden.
        Node temp = parentCopyright.getOwnerDocument().adoptNode(ccElement);
        parentCopyright.appendChild(temp);

        return Result.none();
    }

    private static Optional<Element> removeOldCopyrightAndReturnParent(Element svgOriginalDocumentCeweLogos) {
        NodeList list = svgOriginalDocumentCeweLogos.getOwnerDocument().getElementsByTagName("image");

        for (int i = 0; i < list.getLength(); i++) {
            Node copyrightImgNode = list.item(i);
            if (copyrightImgNode.getNodeType() == Node.ELEMENT_NODE) {
                Element copyrightImgElement = (Element) copyrightImgNode;
                if (copyrightImgElement.getTagName().equals("image")
                        && copyrightImgElement.hasAttribute(XREF_ATTRIB) &&
                        copyrightImgElement.getAttribute(XREF_ATTRIB).equals(OLD_COPYRIGHT_REFERENCE)) {

                    Node parent = copyrightImgElement.getParentNode();
                    // Only the first match is removed. Returning right away also avoids walking
                    // the live NodeList after it shrank.
                    copyrightImgElement.getParentNode().removeChild(copyrightImgElement);

                    return Optional.some((Element) parent);
                }
            }
        }
        return Optional.none();
    }

    private static Node createBackgroundFillRect(Node cewe_logo_group, CustomCopyrightAttributes attributes) {
        Element ceweLogoRect = cewe_logo_group.getOwnerDocument().createElement("rect");
        ceweLogoRect.setAttribute(WIDTH_ATTRIB, "100%");
        ceweLogoRect.setAttribute(HEIGHT_ATTRIB, "100%");
        // Without a background_fill, the rect has no fill attribute, and SVG then uses its default
        // fill.
        if (attributes.backgroundFill != null) {
            ceweLogoRect.setAttribute(FILL_ATTRIB, attributes.backgroundFill);
        }
        cewe_logo_group.appendChild(ceweLogoRect);
        return ceweLogoRect;
    }

    private static class CustomCopyrightAttributes {
        private int x, y;
        private float width, height;
        private String backgroundFill;
        private String transform;
        private String fill;


        private static Optional<CustomCopyrightAttributes> parseFromDocument(String namespaceURI, Element original) {
            NodeList cewe_logos = original.getOwnerDocument().getElementsByTagNameNS(namespaceURI, LOGO_ELEM_TAG_NAME);
            if (cewe_logos.getLength() == 0) {
                return Optional.none();
            }

            return Optional.some(parseFromElement(namespaceURI, (Element) cewe_logos.item(0)));
        }

        /**
         * Missing or unparsable values keep their defaults: 0 for numbers and null for strings.
         * For example, x="12.5" fails parseInt, so x stays 0. background_fill is read in the cewe
         * namespace; the other attributes are read unprefixed.
         */
        private static CustomCopyrightAttributes parseFromElement(String namespaceUri, Element original) {
            CustomCopyrightAttributes attributes = new CustomCopyrightAttributes();
            if (original.hasAttribute(X_ATTRIB)) {
                // map is used only for its side effect of storing the parsed value.
                parseIntSafe(original.getAttribute(X_ATTRIB)).map(i -> attributes.x = i);
            }
            if (original.hasAttribute(Y_ATTRIB)) {
                parseIntSafe(original.getAttribute(Y_ATTRIB)).map(i -> attributes.y = i);
            }

            if (original.hasAttribute(WIDTH_ATTRIB)) {
                parseFloatSafe(original.getAttribute(WIDTH_ATTRIB)).map(w -> attributes.width = w);
            }
            if (original.hasAttribute(HEIGHT_ATTRIB)) {
                parseFloatSafe(original.getAttribute(HEIGHT_ATTRIB)).map(h -> attributes.height = h);
            }

            if (original.hasAttributeNS(namespaceUri, BACKGROUND_FILL_ATTRIB)) {
                attributes.backgroundFill = original.getAttributeNS(namespaceUri, BACKGROUND_FILL_ATTRIB);
            }
            if (original.hasAttribute(FILL_ATTRIB)) {
                attributes.fill = original.getAttribute(FILL_ATTRIB);
            }

            if (original.hasAttribute(TRANSFORM_ATTRIB)) {
                attributes.transform = original.getAttribute(TRANSFORM_ATTRIB);
            }

            return attributes;
        }

        /**
         * Numbers are always written, even when they were never parsed. For example, a width of
         * 120 is written as "120.0", and a missing height as "0.0". Transform is written only when
         * it was present.
         */
        private void writeToElement(String namespaceURI, Element dest) {
            dest.setAttribute(X_ATTRIB, Integer.toString(x));
            dest.setAttribute(Y_ATTRIB, Integer.toString(y));
            dest.setAttribute(WIDTH_ATTRIB, Float.toString(width));
            dest.setAttribute(HEIGHT_ATTRIB, Float.toString(height));
            if (transform != null) {
                dest.setAttribute(TRANSFORM_ATTRIB, transform);
            }
        }

        private static Optional<Float> parseFloatSafe(String str) {
            try {
                return Optional.some(Float.parseFloat(str));
            } catch (NumberFormatException e) {
                return Optional.none();
            }
        }

        private static Optional<Integer> parseIntSafe(String str) {
            try {
                return Optional.some(Integer.parseInt(str));
            } catch (NumberFormatException e) {
                return Optional.none();
            }
        }
    }
}
