/*
 * Builds a DOM "fotobook" document from a project's ProjectDocument and writes it to the given
 * file. Each group becomes a page element, numbered from 0. Each of its areas, in sorted order,
 * becomes an area element with at most one child: an image named by its cloud id, or a text built
 * by the text callback. The three static callbacks must be set before export, and all public
 * methods synchronize on the class, so a setter cannot run in the middle of an export. cloudIdOf
 * copies each photo to a temp file while hashing it, then asks the id provider, uploads on a miss
 * and asks again.
 */
package de.brilaro.ppmconverter;

import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.xml.serializer.reflection.XMLHelper;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.function.Function;

import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;

/**
 * Exports a project document as an MCF file (the desktop software's project format) for the
 * cloud: each page with its areas (position in 1/10 mm, rotation, z order); photos are named by
 * their id in the photo cloud (looked up by MD5, uploaded first when the cloud lacks them), texts
 * are written in the form the text callback gives.
 */
public final class PPMConverter {

	/**
	 * While null, text areas are written without a text child.
	 */
	private static Function<AreaHtml, AreaHtmlExportData> sAreaHtmlCallback;
	/**
	 * Its return value is ignored; only the call's effect on what the id provider then answers
	 * counts.
	 */
	private static Function<File, ?> sCmpUploader;
	private static Function<String, String> sCmpPhotoIdProvider;

	private PPMConverter() {
	}

	public static synchronized void setAreaHtmlCallback(Function<AreaHtml, AreaHtmlExportData> callback) {
		sAreaHtmlCallback = callback;
	}

	public static synchronized void setCmpUploader(Function<File, ?> uploader) {
		sCmpUploader = uploader;
	}

	public static synchronized void setCmpPhotoIdProvider(Function<String, String> provider) {
		sCmpPhotoIdProvider = provider;
	}

	/**
	 * Writes the project's document as MCF into the file.
	 *
	 * @return the file written
	 */
	public static synchronized File exportToMCF(File mcf, CWProject<?> project, CWResourcesFactory resources, int clientId, String versionName) throws Exception {
		if (!project.getModel().isPresent() || !(project.getModel().get() instanceof ProjectDocument)) {
			throw new IOException("the project has no document");
		}
		ProjectDocument doc = (ProjectDocument) project.getModel().get();
		Document xml = XMLHelper.createDocument("fotobook");
		Element root = xml.getDocumentElement();
		root.setAttribute("productname", doc.getArticleId());
		root.setAttribute("programversion", versionName);
		root.setAttribute("clientid", Integer.toString(clientId));
		root.setAttribute("title", project.getDisplayName());
		int pageNr = 0;
		for (Group g : doc.getGroups()) {
			Element page = xml.createElement("page");
			// Post-increment, so the first group is page 0, the second page 1.
			page.setAttribute("pagenr", Integer.toString(pageNr++));
			page.setAttribute("type", g.getId().name());
			root.appendChild(page);
			for (Area a : g.getSortedAreas()) {
				Element area = xml.createElement("area");
				area.setAttribute("left", Float.toString(a.getLeft()));
				area.setAttribute("top", Float.toString(a.getTop()));
				area.setAttribute("width", Float.toString(a.getWidth()));
				area.setAttribute("height", Float.toString(a.getHeight()));
				area.setAttribute("rotation", Integer.toString(a.getRotation()));
				area.setAttribute("zposition", Integer.toString(a.getZ()));
				area.setAttribute("areatype", a.getType().name());
				// An image with a non-null source wins: an area with both abstractions gets only
				// the image child, while an image abstraction without a source falls through to
				// the text check.
				if (a.hasAbstraction(AreaImage.class) && a.getAbstraction(AreaImage.class).getImage() != null) {
					Element image = xml.createElement("image");
					image.setAttribute("filename", cloudIdOf(project, a.getAbstraction(AreaImage.class)));
					area.appendChild(image);
				} else if (a.hasAbstraction(AreaHtml.class) && sAreaHtmlCallback != null && !a.isEmpty()) {
					AreaHtmlExportData data = sAreaHtmlCallback.apply(a.getAbstraction(AreaHtml.class));
					Element text = xml.createElement("text");
					text.setAttribute("flags", data.getFlags());
					text.setAttribute("font", data.getFontFamily());
					text.setAttribute("size", data.getFontSize());
					text.setAttribute("color", data.getDefaultColor());
					text.setTextContent(data.getHtml());
					area.appendChild(text);
				}
				page.appendChild(area);
			}
		}
		// The parent is created so FileOutputStream can open the file; a bare file name has no
		// parent, so nothing is created.
		File parent = mcf.getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		try (OutputStream out = new FileOutputStream(mcf)) {
			XMLHelper.transform(xml, out);
		}
		return mcf;
	}

	/**
	 * The photo's id in the cloud: found by its MD5, else uploaded (the uploader makes the id
	 * known) and looked up again.
	 */
	private static String cloudIdOf(CWProject<?> project, AreaImage image) throws Exception {
		// The copy only exists for the uploader; the finally deletes it whether the id is found or
		// an exception is thrown.
		File tmp = File.createTempFile("mcf-photo", ".bin");
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			Result<Long, DSErr> copied = DS.read(project.getDSPool(), image.getImage(), in -> {
				try (OutputStream out = new FileOutputStream(tmp)) {
					return Result.ok(copy(in, out, md5));
				}
			});
			if (copied.hasErr()) {
				throw new IOException("cannot read photo " + image.getImage(), copied.getErr().asException());
			}
			// BigInteger(1, ...) reads the 16 digest bytes as a positive number, and %032x pads
			// leading zeros, so a digest starting with byte 0x0a still yields 32 hex digits
			// starting "0a".
			String hash = String.format("%032x", new BigInteger(1, md5.digest()));
			String id = sCmpPhotoIdProvider == null ? null : sCmpPhotoIdProvider.apply(hash);
			// The upload happens only on a first miss, and the second lookup uses the same hash.
			if (id == null && sCmpUploader != null) {
				sCmpUploader.apply(tmp);
				id = sCmpPhotoIdProvider == null ? null : sCmpPhotoIdProvider.apply(hash);
			}
			// Neither callback alone suffices: without a provider, id stays null and the export
			// fails here.
			if (id == null) {
				throw new IOException("photo " + image.getImage() + " is not in the cloud");
			}
			return id;
		} finally {
			tmp.delete();
		}
	}

	private static long copy(InputStream in, OutputStream out, MessageDigest md5) throws IOException {
		byte[] buf = new byte[64 * 1024];
		long n = 0;
		int r;
		// Stops when read returns -1 at end of stream. The same bytes go to the digest and the
		// file, so the hash matches the uploaded copy.
		while ((r = in.read(buf)) > 0) {
			md5.update(buf, 0, r);
			out.write(buf, 0, r);
			n += r;
		}
		return n;
	}
}
