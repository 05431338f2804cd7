/*
 * Registers a converter for Token, then builds a Doc that holds an int attribute, a list of nested
 * Area elements, an enum array as a text list and Token values as a CDATA list. It marshals the
 * Doc to a DOM, turns the DOM into text, parses the text again and unmarshals it into a new Doc.
 * Each value is compared, and both lifecycle hooks on Area are checked.
 */
package de.brilaro.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.CDATAList;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.MarshalledObject;
import de.brilaro.xml.serializer.reflection.Root;
import de.brilaro.xml.serializer.reflection.TextList;
import de.brilaro.xml.serializer.reflection.UnmarshalledObject;
import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLMarshaller;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import org.junit.Test;
import org.w3c.dom.Document;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Annotated objects go to XML and back.
 */
public class XMLUnmarshallerTest {
    enum Kind { photo, text }

    /**
     * Has no built-in conversion; the converter registered in the test turns it to and from a
     * string.
     */
    static final class Token {
        final String value;

        Token(String value) {
            this.value = value;
        }
    }

    @Root(name = "rect")
    static class Rect {
        @Attribute
        float left;
        @Attribute
        float width;
    }

    /**
     * beforeMarshal counts the marshal passes on the written object; unmarshalComplete flags the
     * object that was read.
     */
    @Root(name = "area")
    static class Area implements UnmarshalledObject, MarshalledObject {
        @Attribute
        String id;
        /**
         * The XML attribute name differs from the field name.
         */
        @Attribute(name = "type")
        Kind kind;
        /**
         * Left unset, it must come back null rather than 0, which the boxed Integer allows.
         */
        @Attribute
        Integer z;
        @Element
        Rect crop;
        /**
         * Neither field is annotated, so neither goes to XML; only the hooks set them.
         */
        boolean completed;
        int marshalled;

        @Override
        public void unmarshalComplete() {
            completed = true;
        }

        @Override
        public void beforeMarshal() {
            marshalled++;
        }
    }

    @Root(name = "document")
    static class Doc {
        @Attribute
        int articleId;
        /**
         * entry names the child element written for each item.
         */
        @ElementList(entry = "area")
        List<Area> areas = new ArrayList<>();
        @TextList(entry = "category")
        Kind[] categories;
        @CDATAList(entry = "photo")
        List<Token> photos;
    }

    @Test
    public void roundTripKeepsAttributesElementsAndLists() throws Exception {
        // Registered before marshalling, because both directions need it for the photos list.
        XMLHelper.addTypeConverter(Token.class, new XMLHelper.TypeConverter<Token>() {
            @Override
            public Token fromString(String s) {
                return new Token(s);
            }

            @Override
            public String toString(Token object) {
                return object.value;
            }
        });
        Doc doc = new Doc();
        doc.articleId = 4711;
        Area a = new Area();
        a.id = "a1";
        a.kind = Kind.photo;
        a.crop = new Rect();
        a.crop.left = 1.5f;
        a.crop.width = 20;
        doc.areas.add(a);
        doc.categories = new Kind[]{Kind.text, Kind.photo};
        // The & in the first value is kept raw inside the CDATA section, which the check after the
        // transform confirms.
        doc.photos = Arrays.asList(new Token("ds:/a&b"), new Token("ds:/c"));

        Document xml = new XMLMarshaller().marshal(doc);
        assertEquals("document", xml.getDocumentElement().getNodeName());
        // beforeMarshal ran exactly once for the one Area.
        assertEquals(1, a.marshalled);
        String text = XMLHelper.transform(xml);
        assertTrue(text, text.contains("<![CDATA[ds:/a&b]]>"));

        // Text goes back to a DOM, and its root element is unmarshalled as a Doc.
        Doc back = new XMLUnmarshaller().unmarshal(XMLHelper.load(text).getDocumentElement(), Doc.class);
        assertEquals(4711, back.articleId);
        Area b = back.areas.get(0);
        assertEquals("a1", b.id);
        assertEquals(Kind.photo, b.kind);
        assertEquals(null, b.z);
        assertEquals(1.5f, b.crop.left, 0);
        assertEquals(20f, b.crop.width, 0);
        assertTrue(b.completed);
        assertEquals(Arrays.asList(Kind.text, Kind.photo), Arrays.asList(back.categories));
        assertEquals("ds:/a&b", back.photos.get(0).value);
    }
}
