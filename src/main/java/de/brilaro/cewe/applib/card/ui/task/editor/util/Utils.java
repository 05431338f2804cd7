/*
 * Collects the font families named in the HTML markup of a card's text areas and has the DLC
 * manager make each one available. getFonts reads the document under its lock.
 * downloadRequirements then waits for each font in turn.
 */
package de.brilaro.cewe.applib.card.ui.task.editor.util;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.card.ProjectDocumentCard;
import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.Group;

import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import std.Err;

public class Utils {
	/**
	 * Captures the text after "font-family:" up to a semicolon, a double quote or a closing brace,
	 * e.g. "'Open Sans', Arial" from "font-family: 'Open Sans', Arial;".
	 */
	private static final Pattern FONT_FAMILY = Pattern.compile("font-family\\s*:\\s*([^;\"}]+)");

	/**
	 * Fetches what the card needs to be shown and edited: the fonts its texts are set in.
	 */
	public static void downloadRequirements(UIController<?> controller, ProjectDocumentCard document) throws InterruptedException, Err.ErrException {
		DLCManager dlcManager = controller.getCEWE().getModule(CWMResources.class).getFactory().getDlcManager();
		for (String font : getFonts(document)) {
			// Each font is awaited before the next one is asked for, and the first failure throws,
			// so the fonts after it are not fetched.
			dlcManager.ensureFont(font).await().getOrThrow(Err::asException);
		}
	}

	/**
	 * The font families named in the markup of the card's text areas.
	 */
	static Set<String> getFonts(ProjectDocumentCard document) {
		// A TreeSet means a family used in several areas is fetched only once, and the fonts come
		// in alphabetical order.
		Set<String> fonts = new TreeSet<>();
		synchronized (document) {
			for (Group g : document.getGroups()) {
				for (Area a : g.getSortedAreas()) {
					AreaHtml html = a.getAbstractionOrNull(AreaHtml.class);
					if (html == null || html.getMarkup() == null) {
						continue;
					}
					Matcher m = FONT_FAMILY.matcher(html.getMarkup());
					while (m.find()) {
						for (String family : m.group(1).split(",")) {
							// HTML-escaped and literal quotes are removed, e.g. "&quot;Open
							// Sans&quot;" becomes "Open Sans" and " 'Arial' " becomes "Arial".
							String f = family.replace("&quot;", "").replace("&#39;", "").trim().replaceAll("^['\"]|['\"]$", "").trim();
							// Empty pieces, such as the one after the trailing comma in "Arial,",
							// are skipped.
							if (!f.isEmpty()) {
								fonts.add(f);
							}
						}
					}
				}
			}
		}
		return fonts;
	}
}
