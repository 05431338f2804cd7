/*
 * Static entry points that convert between DOM documents and XMLDocument wrappers: new empty
 * documents, parsing from a stream, and writing to a stream or a string. All parsing goes through
 * a namespace-aware builder made fresh per call. Both output paths share one identity transform
 * that declares UTF-8.
 */
package de.brilaro.core.xml.dom;

import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Creating, parsing and writing DOM documents.
 */
public final class XML {
    private XML() {
    }

    private static DocumentBuilder builder() throws ParserConfigurationException {
        // A new factory and builder per call means no builder is shared between callers.
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        return f.newDocumentBuilder();
    }

    public static XMLDocument newDocument() {
        try {
            return new XMLDocument(builder().newDocument());
        } catch (ParserConfigurationException e) {
            // The checked configuration error is rethrown unchecked so that callers need not
            // declare it.
            throw new IllegalStateException(e);
        }
    }

    public static XMLDocument load(InputStream in) throws IOException, SAXException, ParserConfigurationException {
        return new XMLDocument(builder().parse(in));
    }

    /**
     * Writes the document as UTF-8 XML.
     */
    public static void write(XMLDocument doc, OutputStream out) throws IOException {
        transform(doc, new StreamResult(out));
        // Flushes but does not close; the caller keeps ownership of the stream.
        out.flush();
    }

    public static String asString(XMLDocument doc) {
        StringWriter w = new StringWriter();
        try {
            transform(doc, new StreamResult(w));
        } catch (IOException e) {
            // The transform's failures arrive wrapped in IOException and are rethrown unchecked
            // here.
            throw new IllegalStateException(e);
        }
        return w.toString();
    }

    private static void transform(XMLDocument doc, StreamResult result) throws IOException {
        try {
            // A transformer without a stylesheet copies the DOM unchanged.
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            t.transform(new DOMSource(doc.getDocument()), result);
        } catch (TransformerException e) {
            throw new IOException(e);
        }
    }
}
