package de.brilaro.cewe.applib.core.utils;

import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.xtci.enums.DeliveryType;

import java.util.ArrayList;
import java.util.List;

/**
 * The delivery type an article is priced for.
 */
public final class UtilDelivery {

	private UtilDelivery() {
	}

	/**
	 * Mail order when the article has a price for it, else the first delivery type it has; null when
	 * it has none.
	 */
	public static DeliveryType getMailOrderOrFirstAvailableDeliveryType(ArticleProvider provider, int articleId) {
		return mailOrderOrFirst(provider.getDeliveryTypes(articleId));
	}

	/**
	 * The same over all articles of the category.
	 */
	public static DeliveryType getMailOrderOrFirstAvailableDeliveryType(ArticleProvider provider, ArticleCategory category) {
		List<DeliveryType> types = new ArrayList<>();
		for (int articleId : provider.getArticles(category)) {
			for (DeliveryType t : provider.getDeliveryTypes(articleId)) {
				if (!types.contains(t)) {
					types.add(t);
				}
			}
		}
		return mailOrderOrFirst(types);
	}

	private static DeliveryType mailOrderOrFirst(List<DeliveryType> types) {
		if (types.contains(DeliveryType.MAIL_ORDER)) {
			return DeliveryType.MAIL_ORDER;
		}
		return types.isEmpty() ? null : types.get(0);
	}
}
