package de.brilaro.cewe.svg_designs.collection;

/**
 * A style sheet (colour scheme) of a design: its file beside the design's SVGs, whether it is an
 * alternate one, and its title.
 */
public class Stylesheet {
	private final String fileName;
	private final boolean alternate;
	private final String title;

	public Stylesheet(String fileName, boolean alternate, String title) {
		this.fileName = fileName;
		this.alternate = alternate;
		this.title = title;
	}

	public String getFileName() {
		return fileName;
	}

	public boolean isAlternate() {
		return alternate;
	}

	public String getTitle() {
		return title;
	}
}
