/*
 * Describes a print product, with its id, name, article id and size category read from XML
 * attributes, plus an instant-print flag and a physical size. The static factories build one from
 * an article id using the construction manual and article provider. A string id is either a
 * numeric article id or a category string id that must map to exactly one article.
 */
package de.brilaro.cewe.applib.print.model;

import android.content.Context;

import com.brilaro.wdg.Scalar;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.utils.UtilArticles;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.print.ConstructionManualPrint;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.collections.Collections;
import de.brilaro.core.math.Vec2f;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.util.Collection;
import java.util.List;

import org.slf4j.LoggerFactory;

@Root(name = "type")
public class PrintType {

	@Attribute(name = "id")
	private String id;

	@Attribute(name = "desc")
	private String name;

	@Attribute
	private int articleId;

	@Attribute
	private ArticleCategory sizeCategory;

	/**
	 * Not mapped to XML; set only by fromArticleId, as are the other unmapped fields.
	 */
	private boolean isInstantPrint;

	/**
	 * Width and height in tenths of a millimetre.
	 */
	private Vec2f size;

	public int getArticleId() {
		return articleId;
	}

	public void setArticleId(int articleId) {
		this.articleId = articleId;
	}

	public String getName() {
		return name;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ArticleCategory getSizeCategory() {
		return sizeCategory;
	}

	public void setSizeCategory(ArticleCategory sizeCategory) {
		this.sizeCategory = sizeCategory;
	}

	public boolean isInstantPrint() {
		return isInstantPrint;
	}

	public void setInstantPrint(boolean isInstantPrint) {
		this.isInstantPrint = isInstantPrint;
	}

	@Override
	public String toString() {
		return getName();
	}

	/**
	 * Two categories match when their ids share the upper 16 bits, as with 0x00050001 and
	 * 0x00050000, which both shift to 5. InstantPrint itself is excluded, so only its
	 * subcategories count.
	 */
	private static boolean isInstantPrintCategory(ArticleCategory candidate) {
		return ((ArticleCategory.InstantPrint.getId() >> 16) == (candidate.getId() >> 16))
				&& candidate != ArticleCategory.InstantPrint;
	}

	/**
	 * Returns the string id of the first instant-print subcategory if there is one. Otherwise it
	 * returns the decimal article id, so article 123 becomes "123".
	 */
	private static String getIdFromArticleId(Collection<ArticleCategory> categories, int articleId) {
		ArticleCategory first = Collections.first(categories, catgory -> isInstantPrintCategory(catgory));
		if (first != null) {
			return first.getStringId();
		}
		return Integer.toString(articleId);
	}

	/**
	 * Reverses getIdFromArticleId. A numeric id is parsed directly; any other id is read as a
	 * category string id, which must map to exactly one article, and zero or several articles
	 * throw.
	 */
	private static int getArticleIdFromId(Context context, String id) throws EntityNotFoundException {
		try {
			return Integer.parseInt(id);
		} catch (NumberFormatException ex) {
			ArticleCategory category = ArticleCategory.fromStringId(id);
			List<Integer> articles = UtilArticles.getArticles(context, category);
			if (articles.size() != 1) {
				throw new EntityNotFoundException("Unknown article category: " + category);
			}
			return articles.get(0);
		}
	}

	/**
	 * Any EntityNotFoundException from the lookup is rethrown as is when the flag is true and
	 * wrapped in a RuntimeException when it is false.
	 */
	public static PrintType fromArticleId(Context context, int articleId, boolean throwOnNoSizeCategoryFound)
			throws EntityNotFoundException {

		try {
			final CWResources cwResources = AbsApplicationCewe.getCeweResourcesInMain(context);

			ConstructionManualPrint cmPrint = cwResources.getConstructionManualsProvider()
					.getConstructionManualPrint(articleId);

			ArticleProvider provider = cwResources.getArticleProvider();

			// Physical size from the construction manual, converted to tenths of a millimetre.
			float width = cmPrint.getWidth().getAs(Scalar.UnitLength.TenthsOfAMillimeter).floatValue();
			float height = cmPrint.getHeight().getAs(Scalar.UnitLength.TenthsOfAMillimeter).floatValue();

			Collection<ArticleCategory> allCategories = provider.getArticleCategories(articleId);
			// The first category that is a print-height or size category becomes the size
			// category; if there is none, the lookup fails.
			ArticleCategory sizeCategory = Collections.first(allCategories,
					candidate -> ArticleCategory.isPrintHeight(candidate) || ArticleCategory.isSizeCategory(candidate));
			if (sizeCategory == null) {
				throw new EntityNotFoundException("no size-category for article: " + articleId);
			}

			PrintType retVal = new PrintType();
			retVal.setId(getIdFromArticleId(allCategories, articleId));
			retVal.setArticleId(articleId);
			retVal.setSizeCategory(sizeCategory);
			retVal.setName(provider.getArticleById(articleId).getName());
			retVal.setSize(new Vec2f(width, height));
			retVal.setInstantPrint(Collections.any(allCategories, candidate -> isInstantPrintCategory(candidate)));
			return retVal;
		} catch (EntityNotFoundException e) {
			if (throwOnNoSizeCategoryFound) {
				throw e;
			}
			throw new RuntimeException(e);
		}
	}

	/**
	 * Passes false, so lookup failures come out of the call as RuntimeException.
	 */
	public static PrintType fromArticleId(Context context, int articleId) {
		try {
			return fromArticleId(context, articleId, false);
		} catch (EntityNotFoundException e) {
			LoggerFactory.getLogger(PrintType.class).error("THIS SHOULD NOT HAPPEN", e);
			return null;
		}
	}

	/**
	 * Failures in resolving a string id are wrapped in a RuntimeException.
	 */
	public static PrintType fromId(Context context, String id) {
		try {
			return fromArticleId(context, getArticleIdFromId(context, id));
		} catch (EntityNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * With the flag false this delegates to fromId, which wraps every failure. With it true, both
	 * id resolution and article lookup throw the checked exception.
	 */
	public static PrintType fromId(Context context, String id, boolean throwOnNoSizeCategoryFound)
			throws EntityNotFoundException {
		if (!throwOnNoSizeCategoryFound) {
			return fromId(context, id);
		}
		return fromArticleId(context, getArticleIdFromId(context, id), true);
	}

	public Vec2f getSize() {
		return size;
	}

	public void setSize(Vec2f size) {
		this.size = size;
	}

}
