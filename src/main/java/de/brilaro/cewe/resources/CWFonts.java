package de.brilaro.cewe.resources;

import android.graphics.Typeface;

import com.brilaro.wdg.FontStyle;
import com.brilaro.wdg.IGraphics;

import de.brilaro.cewe.resources.provider.fontsprovider.FontsProvider;
import de.brilaro.wdg.android.AndroidGraphics;
import de.brilaro.wdg.android.AndroidTypeface;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.slf4j.LoggerFactory;

import std.Result;
import std.concurrent.AsyncErr;

/**
 * Makes the fonts of the downloadable content known to the graphics: each file of a family's
 * folder ("Family-Style.ttf", the style e.g. Regular, Bold, Italic, BoldItalic) becomes a typeface
 * of the family.
 */
public final class CWFonts {

	private CWFonts() {
	}

	/**
	 * Registers every font family present locally.
	 */
	public static void setupFonts(CWResourcesFactory resources, AndroidGraphics graphics) throws IOException {
		// at the start the DLC manager comes after the fonts module; it registers its fonts itself
		if (resources.getDlcManager() == null) {
			return;
		}
		for (String family : resources.getDlcManager().getLocallyPresentFonts()) {
			addFontFamily(resources, family, graphics);
		}
	}

	/**
	 * Registers the family with each graphics, downloading it first when it is not present.
	 */
	public static void addFontFamily(CWResources resources, String family, IGraphics... graphics) throws IOException {
		Result<File, AsyncErr> folder = resources.getDlcManager().ensureFont(family).await();
		if (folder.hasErr()) {
			throw new IOException("font " + family + " is not available: " + folder.getErr());
		}
		File[] files = folder.get().listFiles();
		if (files == null) {
			throw new IOException("font " + family + " has no files");
		}
		for (File f : files) {
			for (IGraphics g : graphics) {
				add(g, family, styleOf(f), f);
			}
		}
	}

	/**
	 * Registers one style of a family whose files are present; does nothing for one that is not.
	 */
	public static void addFont(FontsProvider.FontDefinition font, CWResources resources, AndroidGraphics graphics) {
		Result<File, AsyncErr> folder = resources.getDlcManager().ensureFont(font.getFamily()).await();
		File[] files = folder.isOk() ? folder.get().listFiles() : null;
		if (files != null) {
			for (File f : files) {
				if (styleName(f).equalsIgnoreCase(font.getStyle())) {
					add(graphics, font.getFamily(), styleOf(f), f);
					return;
				}
			}
		}
		LoggerFactory.getLogger(CWFonts.class).warn("font {} {} is not present", font.getFamily(), font.getStyle());
	}

	private static void add(IGraphics graphics, String family, FontStyle style, File file) {
		graphics.getFontManager().addTypeface(new AndroidTypeface(Typeface.createFromFile(file), family, style, file));
	}

	/**
	 * The style part of "Family-Style.ttf"; "Regular" without one.
	 */
	private static String styleName(File f) {
		String name = f.getName();
		int dot = name.lastIndexOf('.');
		if (dot > 0) {
			name = name.substring(0, dot);
		}
		int dash = name.lastIndexOf('-');
		return dash >= 0 ? name.substring(dash + 1) : "Regular";
	}

	private static FontStyle styleOf(File f) {
		String style = styleName(f).toLowerCase(Locale.ROOT);
		FontStyle.Weight weight = style.contains("bold") ? FontStyle.Weight.BOLD_WEIGHT : FontStyle.Weight.NORMAL_WEIGHT;
		FontStyle.Slant slant = style.contains("italic") ? FontStyle.Slant.ITALIC_SLANT : FontStyle.Slant.UPRIGHT_SLANT;
		return new FontStyle(weight, FontStyle.Width.NORMAL_WIDTH, slant);
	}
}
