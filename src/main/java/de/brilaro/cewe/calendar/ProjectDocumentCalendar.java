package de.brilaro.cewe.calendar;

import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.previews.PreviewElement;
import de.brilaro.cewe.wdyppm.v1.previews.ProductPreview;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The document of a calendar: its pages (cover and months) plus the calendarium settings and the
 * design its pages are made of (the design element and the template file of the design).
 */
@Root(name = "document")
public class ProjectDocumentCalendar extends ProjectDocument implements ProductPreview {

	/**
	 * A design used by the calendar: the design element and its template file.
	 */
	public static class DesignEntry implements Serializable {
		@Attribute
		private String designElementId;
		@Attribute
		private String filePath;

		public DesignEntry() {
		}

		public DesignEntry(String designElementId, String filePath) {
			this.designElementId = designElementId;
			this.filePath = filePath;
		}

		public String getDesignElementId() {
			return designElementId;
		}

		public String getFilePath() {
			return filePath;
		}

		/**
		 * The name of the template file (the last segment of its path).
		 */
		public String getDesignFilename() {
			if (filePath == null) {
				return null;
			}
			String[] parts = filePath.split("/");
			return parts[parts.length - 1];
		}
	}

	@Element
	private CalendariumSettings settings = new CalendariumSettings();

	@ElementList(entry = "design")
	private List<DesignEntry> designs = new ArrayList<>();

	/**
	 * The stylesheet (colour scheme) a page shows its design in.
	 */
	public static class StylesheetEntry implements Serializable {
		@Attribute
		private String group;
		@Attribute
		private String fileName;

		public StylesheetEntry() {
		}

		public StylesheetEntry(GroupId group, String fileName) {
			this.group = group.name();
			this.fileName = fileName;
		}
	}

	@ElementList(entry = "stylesheet")
	private List<StylesheetEntry> stylesheets = new ArrayList<>();

	public synchronized CalendariumSettings getSettings() {
		return settings;
	}

	public synchronized void setSettings(CalendariumSettings settings) {
		this.settings = settings;
	}

	/**
	 * The design at the index, null if there is none.
	 */
	public synchronized DesignEntry getDesign(int index) {
		return index < designs.size() ? designs.get(index) : null;
	}

	/**
	 * The design the group is made of: all pages of a calendar share its first design.
	 */
	public synchronized DesignEntry getDesign(GroupId group) {
		return getDesign(0);
	}

	public synchronized void setDesign(int index, DesignEntry entry) {
		while (designs.size() <= index) {
			designs.add(null);
		}
		designs.set(index, entry);
	}

	/**
	 * The file name of the stylesheet of the page, null if it has none.
	 */
	public synchronized String getStylesheet(GroupId group) {
		if (stylesheets != null) {
			for (StylesheetEntry e : stylesheets) {
				if (group.name().equals(e.group)) {
					return e.fileName;
				}
			}
		}
		return null;
	}

	public synchronized void setStylesheet(GroupId group, String fileName) {
		if (stylesheets == null) {
			stylesheets = new ArrayList<>();
		}
		stylesheets.removeIf(e -> group.name().equals(e.group));
		if (fileName != null) {
			stylesheets.add(new StylesheetEntry(group, fileName));
		}
	}

	/**
	 * The cover, then the months in their order (the calendar overview shows these pages).
	 */
	@Override
	public synchronized List<PreviewElement> getProductPreviewElements() {
		List<PreviewElement> res = new ArrayList<>();
		for (Group g : getGroups()) {
			res.add(new PreviewElement(g.getId(), PlaneType.SinglePageCut));
		}
		return res;
	}
}
