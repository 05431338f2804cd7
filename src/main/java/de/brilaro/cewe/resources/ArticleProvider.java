package de.brilaro.cewe.resources;

import de.brilaro.cewe.resources.internal.ImplArticleProvider;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.enums.CreditCard;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.enums.InputSource;
import de.brilaro.cewe.xtci.enums.OnlineTransferMethod;
import de.brilaro.cewe.xtci.enums.PaymentMethod;
import de.brilaro.cewe.xtci.enums.ShipmentMethod;
import de.brilaro.cewe.xtci.model.AddOn;
import de.brilaro.cewe.xtci.model.Article;
import de.brilaro.cewe.xtci.model.Country;
import de.brilaro.cewe.xtci.model.Transfer;
import de.brilaro.core.i18n.CurrencyCode;
import de.brilaro.core.i18n.Money;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The articles the app offers, with their categories, papers, covers, shipping groups and prices.
 */
public interface ArticleProvider {

	/**
	 * The article, null for an unknown id.
	 */
	Article getArticleById(int articleId);

	boolean hasArticle(int articleId);

	/**
	 * All article ids, ascending.
	 */
	List<Integer> getArticles();

	/**
	 * The ids of the articles that belong to all the categories.
	 */
	List<Integer> getArticles(ArticleCategory... categories);

	List<Integer> getArticles(Collection<ArticleCategory> categories);

	/**
	 * The ids of the product's articles that also belong to the preferred category; all of the
	 * product's when none does.
	 */
	default List<Integer> getPreferredArticles(ArticleCategory preferred, ArticleCategory product) {
		List<Integer> both = getArticles(preferred, product);
		return both.isEmpty() ? getArticles(product) : both;
	}

	/**
	 * The ids of the articles that belong to all the categories (a flow's choices so far); none for
	 * no category.
	 */
	List<Integer> getArticlesByCategories(ArticleCategory... categories);

	List<Integer> getArticlesByCategories(Collection<ArticleCategory> categories);

	/**
	 * The article of the category with that cover and paper, null for none.
	 */
	Article getArticle(ArticleCategory category, ArticleCover cover, ArticlePaper paper);

	/**
	 * All categories some article belongs to.
	 */
	List<ArticleCategory> getArticleCategories();

	List<ArticleCategory> getArticleCategories(int articleId);

	boolean hasCategory(ArticleCategory category);

	/**
	 * Whether some article belongs to all the categories.
	 */
	default boolean hasArticleWithCategories(ArticleCategory... categories) {
		return !getArticles(categories).isEmpty();
	}

	ArticlePaper getPaper(int articleId);

	ArticleCover getCover(int articleId);

	/**
	 * The papers of the category's articles, each with the ids of its articles (of any cover).
	 */
	Map<ArticlePaper, List<Integer>> getPapers(ArticleCategory category);

	/**
	 * The papers of the category's articles of the cover, each with the id of its article.
	 */
	Map<ArticlePaper, Integer> getPapers(ArticleCategory category, ArticleCover cover);

	/**
	 * The covers of the category's articles, each with the id of its article.
	 */
	Map<ArticleCover, Integer> getCovers(ArticleCategory category);

	Map<ArticleCover, Integer> getCovers(ArticleCategory category, ArticlePaper paper);

	int getShippingGroupOfArticle(int articleId);

	/**
	 * The lowest base price of one piece; EntityNotFoundException where the article has none.
	 */
	Money getArticleBasePrice(int articleId);

	CurrencyCode getCurrency();

	List<Integer> getSupportedArticleIds();

	/**
	 * The XTCI service the article data is refreshed from.
	 */
	void setXTCI(CWMXTCIService xtci);

	/**
	 * The delivery types some article has a price for.
	 */
	List<DeliveryType> getDeliveryTypes();

	List<DeliveryType> getDeliveryTypes(int articleId);

	/**
	 * The delivery types the article has a price for from the input source.
	 */
	List<DeliveryType> getDeliveryTypes(int articleId, int inputSource);

	/**
	 * The lowest price per piece the quantity of the article reaches (its base price or a quantity
	 * discount) when delivered so from the input source.
	 */
	Money getCheapestPossibleArticlePrice(int articleId, int quantity, DeliveryType deliveryType, InputSource inputSource) throws EntityNotFoundException;

	/**
	 * The lowest base price of the articles belonging to all the categories.
	 */
	Money getCheapestArticleBasePrice(ArticleCategory... categories) throws EntityNotFoundException;

	/**
	 * The add-on with its base price, null if there is none of the id.
	 */
	AddOn getAddOnById(Integer addonId);

	/**
	 * The input source the app's orders come from.
	 */
	InputSource getInputSource();

	/**
	 * The shipping fee of one shipping group, delivered so (by standard delivery).
	 */
	Money getShipmentFees(DeliveryType deliveryType, int inputSource) throws EntityNotFoundException;

	Money getShipmentFees(ShipmentMethod shipmentMethod, DeliveryType deliveryType, int inputSource) throws EntityNotFoundException;

	/**
	 * The shipment methods offered, with their names.
	 */
	Iterable<de.brilaro.cewe.xtci.model.ShipmentMethod> getShipmentMethods();

	String getNameForShipmentMethod(ShipmentMethod shipmentMethod) throws EntityNotFoundException;

	/**
	 * The countries the shop delivers to (id: ISO code), from the ordering details kept.
	 */
	List<Country> getCountries() throws EntityNotFoundException;

	String getPaymentName(PaymentMethod method);

	String getCreditCardName(CreditCard card);

	String getOnlineTransferMethodName(OnlineTransferMethod method);

	/**
	 * The prices the quantity of the article is charged at when delivered so: the unit price of the
	 * highest quantity discount the quantity reaches, else the base price. Only prices of the app's
	 * input source count unless others are allowed.
	 */
	List<ImplArticleProvider.PriceWithQuantity> getArticlePricesWithQuantity(int articleId, int quantity, DeliveryType deliveryType,
																			 Boolean allowNonDefaultInputSource) throws EntityNotFoundException;

	/**
	 * What the quantity of the article costs when delivered so.
	 */
	Money getArticlePriceMultipliedByQuantity(int articleId, int quantity, DeliveryType deliveryType, Boolean allowNonDefaultInputSource)
			throws EntityNotFoundException;

	/**
	 * Per paper the cheapest article (by base price) belonging to all the categories.
	 */
	Map<ArticlePaper, Integer> getCheapestPapers(ArticleCategory... categories) throws EntityNotFoundException;

	/**
	 * Per paper the cheapest article of the category that also belongs to all the other categories.
	 */
	Map<ArticlePaper, Integer> getCheapestPapers(ArticleCategory category, Collection<ArticleCategory> alsoOf) throws EntityNotFoundException;

	/**
	 * Whether the id is that of an add-on.
	 */
	boolean hasAddon(int addonId);

	/**
	 * The ids of the add-ons of the category that go with the article.
	 */
	List<Integer> getAddons(int articleId, AddonCategory category);

	String getAddonName(int addonId) throws EntityNotFoundException;

	/**
	 * The add-on categories of the add-on with the id, or of the add-ons that go with the article
	 * with the id; only those of the given categories when some are given.
	 */
	Set<AddonCategory> getAddonCategories(int id, AddonCategory... only) throws EntityNotFoundException;

	/**
	 * The add-ons that go with the article, each with its base price.
	 */
	List<AddOn> getAddOnByArticle(int articleId);

	/**
	 * The add-ons of the category that go with the article, each with its base price.
	 */
	List<AddOn> getAddOnsByArticle(int articleId, AddonCategory category);

	/**
	 * What the add-on costs for the quantity of the article: its price per piece times the add-on
	 * quantity (per article piece) times the article quantity.
	 */
	Money getAddonPrice(int articleId, int articleQuantity, int addonId, int addonQuantity, DeliveryType deliveryType) throws EntityNotFoundException;

	/**
	 * What the quantity of the add-on costs for one piece of the article.
	 */
	default Money getAddonPrice(int articleId, int addonId, int addonQuantity, DeliveryType deliveryType) throws EntityNotFoundException {
		return getAddonPrice(articleId, 1, addonId, addonQuantity, deliveryType);
	}

	/**
	 * The article's name (e.g. its print size).
	 */
	String getName(int articleId) throws EntityNotFoundException;

	/**
	 * The transfers (prices of handing over an order) of the last price list.
	 */
	List<Transfer> getTransfers() throws EntityNotFoundException;

	/**
	 * When the prices were last updated from a price list.
	 */
	Date getLastUpdated() throws EntityNotFoundException;

	/**
	 * The key account (partner) the articles are offered for; 0 before the setup chose one.
	 */
	int getKeyaccount();
}
