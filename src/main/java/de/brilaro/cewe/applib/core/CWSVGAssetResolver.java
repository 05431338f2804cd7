package de.brilaro.cewe.applib.core;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;

import com.caverock.androidsvg.SVGExternalFileResolver;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.LoggerFactory;

/**
 * Resolves the files an SVG refers to (images, fonts) from the app's assets. A file that is not
 * there resolves to null, so the SVG draws without it.
 */
public class CWSVGAssetResolver extends SVGExternalFileResolver {

	private final AssetManager mAssets;

	public CWSVGAssetResolver(AssetManager assets) {
		mAssets = assets;
	}

	private static String assetPath(String filename) {
		return filename.startsWith("/") ? filename.substring(1) : filename;
	}

	@Override
	public Bitmap resolveImage(String filename) {
		try (InputStream in = mAssets.open(assetPath(filename))) {
			return BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			LoggerFactory.getLogger(CWSVGAssetResolver.class).warn("no asset {}", filename);
			return null;
		}
	}

	/**
	 * Looks for fonts/FAMILY.ttf or fonts/FAMILY.otf.
	 */
	@Override
	public Typeface resolveFont(String fontFamily, int fontWeight, String fontStyle) {
		for (String ext : new String[]{".ttf", ".otf"}) {
			String path = "fonts/" + fontFamily + ext;
			try {
				mAssets.open(path).close();
			} catch (IOException e) {
				continue;
			}
			Typeface tf = Typeface.createFromAsset(mAssets, path);
			int style = (fontWeight >= 600 ? Typeface.BOLD : 0) | ("italic".equals(fontStyle) ? Typeface.ITALIC : 0);
			return style == 0 ? tf : Typeface.create(tf, style);
		}
		return null;
	}

	@Override
	public boolean isFormatSupported(String mimeType) {
		return mimeType.startsWith("image/") && !mimeType.equals("image/svg+xml");
	}
}
