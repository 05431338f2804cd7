package de.brilaro.cewe.applib.core.utils;

import android.app.Application;
import android.graphics.Typeface;

import com.brilaro.wdg.FontManager;
import com.brilaro.wdg.FontStyle;

import de.brilaro.wdg.android.AndroidGraphics;
import de.brilaro.wdg.android.AndroidTypeface;

/**
 * The device's own font families (sans-serif, serif, monospace) for the app's graphics, so text
 * can be drawn before, and apart from, the fonts of the CEWE resources.
 */
public class MFont {

	private static final String[] FAMILIES = {"sans-serif", "serif", "monospace"};
	private static boolean sInitialized;

	public static synchronized void init(Application app) {
		if (sInitialized) {
			return;
		}
		FontManager fonts = AndroidGraphics.getInstance().getFontManager();
		for (String family : FAMILIES) {
			Typeface base = Typeface.create(family, Typeface.NORMAL);
			for (int style : new int[]{Typeface.NORMAL, Typeface.BOLD, Typeface.ITALIC, Typeface.BOLD_ITALIC}) {
				FontStyle fs = new FontStyle((style & Typeface.BOLD) != 0 ? FontStyle.Weight.BOLD_WEIGHT : FontStyle.Weight.NORMAL_WEIGHT,
						FontStyle.Width.NORMAL_WIDTH,
						(style & Typeface.ITALIC) != 0 ? FontStyle.Slant.ITALIC_SLANT : FontStyle.Slant.UPRIGHT_SLANT);
				fonts.addTypeface(new AndroidTypeface(Typeface.create(base, style), family, fs, null));
			}
		}
		sInitialized = true;
	}
}
