package de.brilaro.cewe.resources.internal;

import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLMarshaller;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.w3c.dom.Document;

/**
 * XML copies of the objects the providers keep in the resource store.
 */
public class ImplUtil {

	/**
	 * The object as an XML document whose root element is named rootName.
	 */
	public static InputStream marshall(Object o, String rootName) throws IOException {
		try {
			Document d = new XMLMarshaller().marshal(o);
			d.renameNode(d.getDocumentElement(), null, rootName);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			XMLHelper.transform(d, out);
			return new ByteArrayInputStream(out.toByteArray());
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	public static <T> T unmarshall(InputStream in, Class<T> type) throws IOException {
		try {
			return new XMLUnmarshaller().unmarshal(XMLHelper.load(in).getDocumentElement(), type);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}
}
