package de.brilaro.cewe.svg_designs;

import android.graphics.RectF;

import de.brilaro.cewe.applib.core.utils.UtilArtworkResourceKt;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.svg_designs.collection.DesignVariant;
import de.brilaro.cewe.svg_designs.collection.Stylesheet;
import de.brilaro.cewe.svg_designs.collection.SvgParser;
import de.brilaro.cewe.svg_designs.elements.DesignDocument;
import de.brilaro.cewe.svg_designs.elements.impl.Document;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaSVG;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import std.Err;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

/**
 * An SVG design: the folder designs/elements/&lt;design element id&gt; in the resources with one SVG
 * per page kind, named after the design id (see {@link DesignVariant}), and the style sheets they
 * name. {@link #applyToPPM} puts a design on pages of a project document.
 */
public class Design {
	protected final DataSource mResources;
	protected final Path mDesignPath;
	protected final String mDesignId;
	protected final FileResolver mFileResolver;
	protected final DesignDocument[] mDesignDocs;

	public Design(DataSource resources, Path designPath, String designId) throws LoadException {
		this(resources, designPath, designId, null);
	}

	/**
	 * @param files the design's SVG files, or null to find them in its folder
	 */
	protected Design(DataSource resources, Path designPath, String designId, List<Path> files) throws LoadException {
		mResources = resources;
		mDesignPath = designPath;
		mDesignId = designId;
		mFileResolver = new FileResolver.DefaultFileResolver(resources);
		List<Path> paths = files != null ? files : findDesignFiles(resources, designPath, designId);
		if (paths.isEmpty()) {
			throw new LoadException("design " + designId + " has no SVG in " + designPath);
		}
		mDesignDocs = new DesignDocument[paths.size()];
		for (int i = 0; i < mDesignDocs.length; i++) {
			mDesignDocs[i] = new Document(this, mFileResolver, designPath, paths.get(i));
		}
	}

	private static List<Path> findDesignFiles(DataSource resources, Path designPath, String designId) throws LoadException {
		Result<List<DTO>, DSErr> list = DS.list(resources, designPath);
		if (list.hasErr()) {
			throw new LoadException("failed to list design " + designPath, list.asException());
		}
		List<Path> ret = new ArrayList<>();
		for (DTO dto : list.get()) {
			String name = DS.getReadableName(dto);
			if (name != null && name.startsWith(designId) && name.toLowerCase().endsWith(".svg")) {
				ret.add(Path.createChild(designPath, name));
			}
		}
		Collections.sort(ret, (a, b) -> a.getName().compareTo(b.getName()));
		return ret;
	}

	public String getDesignId() {
		return mDesignId;
	}

	public Path getDesignPath() {
		return mDesignPath;
	}

	/**
	 * The folder that the relative references of the design's SVGs (style sheets, images) start
	 * from: the design's folder.
	 */
	public Path getDesignsBasePath() {
		return mDesignPath;
	}

	/**
	 * The name of the design's folder.
	 */
	public String getDesignElementId() {
		return mDesignPath.getName();
	}

	public FileResolver getFileResolver() {
		return mFileResolver;
	}

	public DesignDocument[] getDesignDocs() {
		return mDesignDocs;
	}

	/**
	 * The font families the design's SVGs and style sheets name; they must be present before a
	 * project is made from the design.
	 */
	public String[] getRequiredFonts() throws DesignException {
		Set<String> fonts = new LinkedHashSet<>();
		Set<String> sheets = new LinkedHashSet<>();
		for (DesignDocument doc : mDesignDocs) {
			Path p = doc.getFilePath();
			DataSource ds = mFileResolver.getDataSourceBehindPath(p);
			fonts.addAll(Arrays.asList(read(ds, p, in -> SvgParser.get().getPotentiallyUsedFontsOfSvg(in))));
			for (Stylesheet s : read(ds, p, in -> SvgParser.get().getStylesheets(in))) {
				sheets.add(s.getFileName());
			}
		}
		for (String sheet : sheets) {
			Path p = getDesignsBasePath().concate(Path.create(sheet.split("/")));
			DataSource ds = mFileResolver.getDataSourceBehindPath(p);
			if (DS.exists(ds, p).getOrDefault(false)) {
				fonts.addAll(Arrays.asList(read(ds, p, in -> SvgParser.get().getPotentiallyUsedFontsOfCss(in))));
			}
		}
		return fonts.toArray(new String[0]);
	}

	/**
	 * The document that goes on the group's page: the cover variant, else the first.
	 */
	protected DesignDocument getDesignDocument(GroupId group) {
		return getDesignDocument(DesignVariant.COVER);
	}

	/**
	 * The document of the variant, else the first.
	 */
	protected DesignDocument getDesignDocument(DesignVariant variant) {
		for (DesignDocument doc : mDesignDocs) {
			String name = doc.getFilePath().getName().replace(mDesignId, "");
			if (name.startsWith(String.valueOf(variant.getRepresentation()))) {
				return doc;
			}
		}
		return mDesignDocs[0];
	}

	/**
	 * Puts the design on the groups' pages: per group its SVG (copied into the project's data) as
	 * the page's background with the default style sheet, a photo area per image placeholder and a
	 * text area per text placeholder, placed by their share of the SVG's size on the page's bleed.
	 *
	 * @return the ids of the areas added, photo areas first
	 */
	public String[] applyToPPM(CWResources resources, ProjectDocument doc, GroupId[] groups, DataSource data) throws DesignException {
		List<String> imageIds = new ArrayList<>();
		List<String> otherIds = new ArrayList<>();
		for (GroupId group : groups) {
			DesignDocument designDoc = getDesignDocument(group);
			Path file = designDoc.getFilePath();
			DataSource ds = mFileResolver.getDataSourceBehindPath(file);
			byte[] svg = DS.readBytes(ds, file).getOrThrowCause(t -> new LoadException("failed to read " + file, t));
			SvgParser.Placeholders placeholders = read(svg, in -> SvgParser.get().getPlaceholders(in));
			List<Stylesheet> stylesheets = read(svg, in -> SvgParser.get().getStylesheets(in));

			Id svgId = UtilArtworkResourceKt.addArtworkResource(data, new ByteArrayInputStream(svg), "svg");
			if (svgId == null) {
				throw new DesignException("failed to copy " + file + " into the project");
			}
			// the page's bleed, or its cut where it has no bleed
			PlaneType plane = doc.getGroup(group).hasPlane(PlaneType.SinglePageBleed) ? PlaneType.SinglePageBleed : PlaneType.SinglePageCut;
			RectF page = doc.getPlaneBounds(group, plane);
			synchronized (doc) {
				Area background = doc.addArea(group, SubGroupId.NOUSER_1, AreaType.SVG);
				background.set(page);
				AreaSVG areaSVG = background.getAbstraction(AreaSVG.class);
				areaSVG.setSVG(svgId);
				// the text areas are set in the first font the style sheet names
				String font = null;
				for (Stylesheet s : stylesheets) {
					if (!s.isAlternate()) {
						Path css = getDesignsBasePath().concate(Path.create(s.getFileName().split("/")));
						areaSVG.setStyleSheet(Id.create(resources.getResources().getId(), css));
						DataSource cssDs = mFileResolver.getDataSourceBehindPath(css);
						Result<String[], DSErr> fonts = DS.read(cssDs, css, in -> Result.ok(SvgParser.get().getPotentiallyUsedFontsOfCss(in)));
						font = fonts.isOk() && fonts.get().length > 0 ? fonts.get()[0] : null;
						break;
					}
				}
				otherIds.add(background.getId());

				for (SvgParser.Placeholder p : placeholders.images) {
					Area a = doc.addArea(group, SubGroupId.USER_5, AreaType.Image);
					a.set(place(page, placeholders, p));
					imageIds.add(a.getId());
				}
				for (SvgParser.Placeholder p : placeholders.texts) {
					Area a = doc.addArea(group, SubGroupId.USER_6, AreaType.Html);
					a.set(place(page, placeholders, p));
					if (!p.text.isEmpty()) {
						a.getAbstraction(AreaHtml.class).setDefaultText(p.text);
					}
					if (font != null) {
						a.getAbstraction(AreaHtml.class).setMarkup("<html><body><p><span style=\"font-family:'" + font + "'\"></span></p></body></html>");
					}
					otherIds.add(a.getId());
				}
			}
		}
		imageIds.addAll(otherIds);
		return imageIds.toArray(new String[0]);
	}

	// a placeholder's rect in SVG units, scaled onto the page
	private static RectF place(RectF page, SvgParser.Placeholders svg, SvgParser.Placeholder p) {
		float sx = svg.width > 0 ? page.width() / svg.width : 1;
		float sy = svg.height > 0 ? page.height() / svg.height : 1;
		return new RectF(page.left + p.x * sx, page.top + p.y * sy, page.left + (p.x + p.width) * sx, page.top + (p.y + p.height) * sy);
	}

	private interface Reader<T> {
		T read(java.io.InputStream in) throws java.io.IOException;
	}

	private static <T> T read(DataSource ds, Path path, Reader<T> reader) throws LoadException {
		Result<T, DSErr> r = DS.read(ds, path, in -> Result.ok(reader.read(in)));
		if (r.hasErr()) {
			throw new LoadException("failed to read " + path, r.asException());
		}
		return r.get();
	}

	private static <T> T read(byte[] bytes, Reader<T> reader) throws LoadException {
		try {
			return reader.read(new ByteArrayInputStream(bytes));
		} catch (java.io.IOException e) {
			throw new LoadException("invalid design SVG", e);
		}
	}

	public static class DesignException extends Exception {
		public DesignException(String message) {
			super(message);
		}

		public DesignException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	public static class LoadException extends DesignException {
		public LoadException(String message) {
			super(message);
		}

		public LoadException(String message, Throwable cause) {
			super(message, cause);
		}
	}
}
