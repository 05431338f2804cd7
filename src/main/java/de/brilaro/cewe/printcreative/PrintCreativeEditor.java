package de.brilaro.cewe.printcreative;

import de.brilaro.cewe.poster.PosterEditor;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.core.math.Fraction;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Edits a creative print's document: a page of the article's height whose width may lie between
 * the smallest and largest format (as a ratio of width to height).
 */
public class PrintCreativeEditor extends PosterEditor {

	/**
	 * The formats of a creative print, ascending: 1:2 up to 2:1.
	 */
	private static final List<Fraction> FORMATS = Collections.unmodifiableList(Arrays.asList(new Fraction(1, 2), new Fraction(2, 3), new Fraction(1, 1),
			new Fraction(3, 2), new Fraction(2, 1)));

	protected PrintCreativeEditor(CWResourcesFactory resources, ProjectDocumentCreativePrint doc) {
		super(resources, doc);
	}

	public static PrintCreativeEditor edit(CWResourcesFactory resources, ProjectDocumentCreativePrint doc) {
		return new PrintCreativeEditor(resources, doc);
	}

	@Override
	public ProjectDocumentCreativePrint getDocument() {
		return (ProjectDocumentCreativePrint) super.getDocument();
	}

	/**
	 * The ratios of width to height the group's page may have, ascending.
	 */
	public List<Fraction> getFractions(GroupId group) {
		return FORMATS;
	}

	public int getGroupCount() {
		return getDocument().getGroupCount();
	}

	/**
	 * Gives the page the width (1/10 mm), kept within the formats for its height.
	 */
	public void setWidth(GroupId group, float width) {
		synchronized (getDocument()) {
			float h = getBottom(group);
			float w = Math.max(FORMATS.get(0).floatValue() * h, Math.min(FORMATS.get(FORMATS.size() - 1).floatValue() * h, width));
			setPageSize(w, h);
		}
	}
}
