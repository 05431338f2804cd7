package de.brilaro.cewe.applib.core.ui.task.info.licenses.license;

import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The license of a library the app contains. The bundles come from the "licenses.xml" files on the
 * class path: {@code <licenses><bundle name=".." version=".." license=".."/>...</licenses>}.
 */
public class InfoBundle {
	static final String RESOURCE = "licenses.xml";

	private final String mName;
	private final String mVersion;
	private final String mLicense;

	public InfoBundle(String name, String version, String license) {
		mName = name;
		mVersion = version;
		mLicense = license;
	}

	/** All bundles of all licenses.xml files; a file that cannot be read is left out. */
	public static List<InfoBundle> getXMLBundles() {
		final List<InfoBundle> bundles = new ArrayList<>();
		try {
			final Enumeration<URL> files = InfoBundle.class.getClassLoader().getResources(RESOURCE);
			while (files.hasMoreElements()) {
				final URL url = files.nextElement();
				try (InputStream in = url.openStream()) {
					final Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
					final NodeList nodes = doc.getElementsByTagName("bundle");
					for (int i = 0; i < nodes.getLength(); i++) {
						final Element e = (Element) nodes.item(i);
						bundles.add(new InfoBundle(e.getAttribute("name"), e.getAttribute("version"), e.getAttribute("license")));
					}
				} catch (Exception e) {
					LoggerFactory.getLogger(InfoBundle.class).warn("license file {} unreadable", url, e);
				}
			}
		} catch (java.io.IOException e) {
			LoggerFactory.getLogger(InfoBundle.class).warn("license files not found", e);
		}
		return bundles;
	}

	@Override
	public String toString() {
		return mName + " " + mVersion + " (" + mLicense + ")";
	}
}
