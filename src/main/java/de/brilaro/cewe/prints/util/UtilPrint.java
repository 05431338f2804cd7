package de.brilaro.cewe.prints.util;

import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.Scalar;

import de.brilaro.cewe.prints.model.Print;
import de.brilaro.cewe.prints.model.PrintAspectRatio;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.print.ConstructionManualPrint;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.model.Article;
import de.brilaro.core.math.Vec2f;

import java.util.Arrays;

/**
 * A print's article, size and placement matrix.
 */
public class UtilPrint {

	/**
	 * The article number of the print; a prefixed id ("x:123") counts by its last part, an instant
	 * print's format ("DFM_InstantPrint:10x15ip", a category) by the one article of the category.
	 */
	public static int getArticleId(CWResources resources, String id) {
		ArticleCategory format = ArticleCategory.fromStringId(id);
		if (format != null) {
			return resources.getArticleProvider().getArticles(format).get(0);
		}
		int colon = id.lastIndexOf(':');
		return Integer.parseInt(colon < 0 ? id : id.substring(colon + 1));
	}

	public static Article getArticle(CWResources resources, Print print) {
		return resources.getArticleProvider().getArticleById(getArticleId(resources, print.articleId().get()));
	}

	/**
	 * The size (mm) the photo is printed at: the format of the article's construction manual,
	 * turned like the photo (a landscape photo gets a landscape print). A print of the original
	 * aspect ratio keeps the format's short side and the photo's proportions.
	 */
	public static Vec2f getPrintSizeByConstructionManual(CWResources resources, Print print, Vec2f resourceSize) {
		ConstructionManualPrint manual;
		try {
			manual = resources.getConstructionManualsProvider().getConstructionManualPrint(getArticleId(resources, print.articleId().get()));
		} catch (EntityNotFoundException e) {
			throw new IllegalStateException("no construction manual for print article " + print.articleId().get(), e);
		}
		float w = (float) manual.getWidth().getAs(Scalar.UnitLength.Millimeter).getValue();
		float h = (float) manual.getHeight().getAs(Scalar.UnitLength.Millimeter).getValue();
		float shortSide = Math.min(w, h);
		float longSide = Math.max(w, h);
		boolean landscape = resourceSize.getX() > resourceSize.getY();
		if (print.aspectRatio().isPresent() && print.aspectRatio().get() == PrintAspectRatio.ORIGINAL) {
			float ratio = Math.max(resourceSize.getX(), resourceSize.getY()) / Math.min(resourceSize.getX(), resourceSize.getY());
			longSide = shortSide * ratio;
		}
		return landscape ? new Vec2f(longSide, shortSide) : new Vec2f(shortSide, longSide);
	}

	/**
	 * The placement set in the print editor, identity if none is set.
	 */
	public static IMatrix getPrintMatrix(IGraphics graphics, Print print) {
		IMatrix m = graphics.createMatrix();
		if (print.matrix().isPresent()) {
			m.setValues(print.matrix().get());
		}
		return m;
	}

	public static void setPrintMatrix(Print print, IMatrix matrix) {
		float[] values = new float[9];
		matrix.getValues(values);
		print.matrix().set(values);
	}

	/**
	 * Everything the produced image of the print depends on: photo, article, aspect ratio and
	 * placement.
	 */
	public static String getPrintImageDescriptor(Print print) {
		return print.resource().get().toJson() + "|" + print.articleId().get() + "|"
				+ (print.aspectRatio().isPresent() ? print.aspectRatio().get() : "") + "|"
				+ (print.matrix().isPresent() ? Arrays.toString(print.matrix().get()) : "");
	}
}
