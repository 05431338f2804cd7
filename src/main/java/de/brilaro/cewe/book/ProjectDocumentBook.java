package de.brilaro.cewe.book;

import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.PropertiesRefinement;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.RefinementType;
import de.brilaro.cewe.wdyppm.v1.previews.PreviewElement;
import de.brilaro.cewe.wdyppm.v1.previews.ProductPreview;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.util.ArrayList;
import java.util.List;

/**
 * The document of a photobook: cover and double pages, plus the id of the refinement add-on its
 * cover is made with (0 for none) and the design style its pages are laid out with.
 */
@Root(name = "document")
public class ProjectDocumentBook extends ProjectDocument implements ProductPreview {

	@Attribute
	private int refinementAddon;

	@Attribute
	private String designStyle;

	public synchronized int getRefinementAddon() {
		return refinementAddon;
	}

	public synchronized void setRefinementAddon(int refinementAddon) {
		this.refinementAddon = refinementAddon;
	}

	/**
	 * The design element id of the design style, null for none.
	 */
	public synchronized String getDesignStyle() {
		return designStyle;
	}

	public synchronized void setDesignStyle(String designStyle) {
		this.designStyle = designStyle;
	}

	/**
	 * The refinement of the cover: that of the document's refinement properties, NONE without.
	 */
	public synchronized RefinementType getRefinementType() {
		List<PropertiesRefinement> r = getProperties(PropertiesRefinement.class);
		return r.isEmpty() || r.get(0).getRefinementType() == null ? RefinementType.NONE : r.get(0).getRefinementType();
	}

	/**
	 * The front cover, then the left and right page of each double page in page order.
	 */
	@Override
	public synchronized List<PreviewElement> getProductPreviewElements() {
		List<GroupId> pages = new ArrayList<>();
		for (Group g : getGroups()) {
			if (g.getId().name().startsWith("DoublePage")) {
				pages.add(g.getId());
			}
		}
		pages.sort((a, b) -> a.getLogicalPageNumber() - b.getLogicalPageNumber());
		List<PreviewElement> res = new ArrayList<>();
		res.add(new PreviewElement(GroupId.Cover, PlaneType.RightPageCut));
		for (GroupId page : pages) {
			res.add(new PreviewElement(page, PlaneType.LeftPageCut));
			res.add(new PreviewElement(page, PlaneType.RightPageCut));
		}
		return res;
	}

	/** A deep copy, as the single-page editor looks it up for the document's own class. */
	public static ProjectDocumentBook createCopy(ProjectDocumentBook doc) {
		return ProjectDocument.createCopy(doc);
	}
}
