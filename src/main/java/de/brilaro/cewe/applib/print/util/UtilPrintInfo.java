package de.brilaro.cewe.applib.print.util;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.Button;

import com.brilaro.wdg.skia.SkiaGraphics;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.print.R;
import de.brilaro.cewe.applib.print.model.PrintType;
import de.brilaro.cewe.prints.model.Print;
import de.brilaro.cewe.prints.model.PrintAspectRatio;
import de.brilaro.cewe.prints.util.UtilPrint;
import de.brilaro.cewe.prints.util.UtilPrintProduction;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.core.math.Vec2f;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.slf4j.LoggerFactory;

import std.datasource.DataSourcePool;
import de.brilaro.cewe.applib.print.ui.task.prjcheck.issues.PrintLowResolutionIssue;
import de.brilaro.cewe.applib.core.ui.task.prjcheck.issues.base.Issue;

/**
 * Texts and checks shown with a print: its format's name and size, its aspect ratio, whether the
 * photo's resolution is enough for the format.
 */
public class UtilPrintInfo {

	public static String getProductName(Context context, PrintType type) {
		return type == null ? "" : type.getName();
	}

	/**
	 * Square formats (10x10, 30x30 ...).
	 */
	public static boolean isQuadFormat(PrintType type) {
		return Math.abs(type.getSize().getX() - type.getSize().getY()) < 1f;
	}

	/**
	 * The short side of the format (tenths of a mm) in cm, e.g. "10 cm".
	 */
	public static String getSmallSideSizeText(Context context, PrintType type) {
		float cm = Math.min(type.getSize().getX(), type.getSize().getY()) / 100f;
		return context.getString(R.string.print_size_cm, formatCm(cm));
	}

	public static String getAspectRatioText(Context context, Print print) {
		boolean original = print.aspectRatio().isPresent() && print.aspectRatio().get() == PrintAspectRatio.ORIGINAL;
		return context.getString(original ? R.string.print_aspect_ratio_original : R.string.print_aspect_ratio_classic);
	}

	/**
	 * The size the photo is printed at in the format (cm, e.g. "10 x 13.3 cm"); reads the photo.
	 */
	public static String getApproxDecodedPrintSizeText(Context context, DataSourcePool dsp, Print print, PrintType type) {
		try {
			CWResources resources = AbsApplicationCewe.getCeweResourcesInMain(context);
			Vec2f resourceSize = UtilPrintProduction.getPrintResourceSize(SkiaGraphics.getInstance(), dsp, print);
			Vec2f mm = UtilPrint.getPrintSizeByConstructionManual(resources, print, resourceSize);
			return context.getString(R.string.print_size_wxh_cm, formatCm(mm.getX() / 10f), formatCm(mm.getY() / 10f));
		} catch (IOException e) {
			LoggerFactory.getLogger(UtilPrintInfo.class).warn("cannot read the size of {}", print.resource().get(), e);
			return getSmallSideSizeText(context, type);
		}
	}

	/**
	 * The photo has fewer pixels per mm on the print than the article's lower ("yellow") density.
	 */
	public static boolean isPrintDensityTooLow(Context context, DataSourcePool dsp, Print print) throws IOException {
		CWResources resources = AbsApplicationCewe.getCeweResourcesInMain(context);
		float density = UtilPrintProduction.getPrintResourceProductionDensity(SkiaGraphics.getInstance(), resources, dsp, print);
		return density < UtilPrintProduction.getPrintArticleYellowDensity(resources, print);
	}

	/**
	 * Shows a retry button in the parent in place of a print that could not be shown; the error is
	 * logged. onRemove (may be null) is not offered as a button.
	 */
	public static void addPrintErrorButtonToParent(ViewGroup parent, Throwable error, Print print, List<Print> others, Runnable onRemove, Runnable retry) {
		LoggerFactory.getLogger(UtilPrintInfo.class).warn("cannot show print {}", print.resource().get(), error);
		Button button = new Button(parent.getContext());
		button.setText(de.brilaro.android.core.R.string.retry);
		button.setOnClickListener(v -> {
			parent.removeView(button);
			retry.run();
		});
		parent.addView(button);
	}

	private static String formatCm(float cm) {
		return cm == Math.round(cm) ? Integer.toString(Math.round(cm)) : String.format(Locale.getDefault(), "%.1f", cm);
	}

	/**
	 * Whether the check found the print's photo to have too few pixels for its format.
	 */
	public static boolean isPrintResolutionIssue(Issue issue) {
		return issue instanceof PrintLowResolutionIssue;
	}
}
