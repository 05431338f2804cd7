/*
 * Answers article, price, add-on, category, shipping and display-name questions with SQL queries
 * over a pooled database. Each read goes through the query helper on a connection of its own.
 * Prices are integer cents in PRICE: base prices have a NULL discount type and discount prices
 * carry theirs. They are turned into Money with the currency kept in SETTING. update rebuilds
 * those rows from an XTCI price list in one transaction and stores XML (shipping times, order
 * texts, transfers, ordering details) and the update time as SETTING rows, which the getters
 * unmarshal again. The configuration supplies the deactivated articles and the key account.
 */
package de.brilaro.cewe.resources.internal;

import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleCover;
import de.brilaro.cewe.resources.ArticlePaper;
import de.brilaro.cewe.app.CWConfigAbstraction;
import de.brilaro.cewe.resources.AddonCategory;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.resources.module.CWCResources;
import de.brilaro.cewe.xtci.CWCXTCIService;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.XTCIServiceException;
import de.brilaro.cewe.xtci.enums.CreditCard;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.enums.DiscountType;
import de.brilaro.cewe.xtci.enums.InputSource;
import de.brilaro.cewe.xtci.enums.OnlineTransferMethod;
import de.brilaro.cewe.xtci.enums.PaymentMethod;
import de.brilaro.cewe.xtci.enums.ShipmentMethod;
import de.brilaro.cewe.xtci.enums.ShippingGroup;
import de.brilaro.cewe.xtci.enums.TransferModel;
import de.brilaro.cewe.xtci.model.Countries;
import de.brilaro.cewe.xtci.model.Country;
import de.brilaro.cewe.xtci.model.OrderingDetailsResponse;
import de.brilaro.cewe.xtci.model.AddOn;
import de.brilaro.cewe.xtci.model.Article;
import de.brilaro.cewe.xtci.model.ArticleOrderTxtLines;
import de.brilaro.cewe.xtci.model.PricelistResponseContent;
import de.brilaro.cewe.xtci.model.Transfer;
import de.brilaro.cewe.xtci.model.Price;
import de.brilaro.cewe.xtci.model.Prices;
import de.brilaro.cewe.xtci.model.ShippingTimes;
import de.brilaro.cewe.xtci.model.Size;
import de.brilaro.core.i18n.CurrencyCode;
import de.brilaro.core.i18n.Money;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

/**
 * The articles of the resource database (tables ARTICLE, ARTICLE_CATEGORY, PRICE and SETTING).
 */
public class ImplArticleProvider implements ArticleProvider {

	/**
	 * Each read borrows a connection from this pool and closes it when the query ends; update
	 * works on the connection it is given instead.
	 */
	private final DataSource mPool;
	private final CWConfigAbstraction mConfiguration;
	/**
	 * volatile so a service set from one thread is seen by the others.
	 */
	private volatile XTCIService mXTCI;

	public ImplArticleProvider(DataSource pool, CWConfigAbstraction configuration) {
		mPool = pool;
		mConfiguration = configuration;
	}

	/**
	 * The configuration that names the articles not offered.
	 */
	public CWConfigAbstraction getConfiguration() {
		return mConfiguration;
	}

	/**
	 * The ids of the articles the configuration deactivates (not offered), as configured.
	 */
	public static List<String> fetchDeactivatedArticles(CWConfigAbstraction configuration) {
		List<String> ids = new ArrayList<>();
		// The entry holds comma-separated ids; blanks are trimmed and empty parts dropped, so "12,
		// ,34 " gives ["12", "34"].
		String value = configuration == null ? null : configuration.getEntry(CWCResources.DEACTIVATED_ARTICLES).getValue();
		if (value != null) {
			for (String id : value.split(",")) {
				if (!id.trim().isEmpty()) {
					ids.add(id.trim());
				}
			}
		}
		return ids;
	}

	/**
	 * The XTCI service the article data is refreshed from.
	 */
	@Override
	public void setXTCI(CWMXTCIService xtci) {
		mXTCI = xtci.getXTCI();
	}

	public void setXTCI(XTCIService xtci) {
		mXTCI = xtci;
	}

	private interface Rows<T> {
		T read(ResultSet rs) throws SQLException;
	}

	/**
	 * Binds args positionally starting at 1, hands the open ResultSet to rows, and closes
	 * statement and connection afterwards. An SQLException becomes an unchecked
	 * IllegalStateException that names the SQL.
	 */
	private <T> T query(String sql, Rows<T> rows, Object... args) {
		try (Connection c = mPool.getConnection(); PreparedStatement st = c.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				st.setObject(i + 1, args[i]);
			}
			try (ResultSet rs = st.executeQuery()) {
				return rows.read(rs);
			}
		} catch (SQLException e) {
			throw new IllegalStateException("resource database: " + sql, e);
		}
	}

	private List<Integer> ids(String sql, Object... args) {
		return query(sql, rs -> {
			List<Integer> l = new ArrayList<>();
			while (rs.next()) {
				l.add(rs.getInt(1));
			}
			return l;
		}, args);
	}

	@Override
	public Article getArticleById(int articleId) {
		Article a = query("SELECT ID, TYPE, SHIPPING_GROUP, NAME, EDITOR_NAME, WIDTH, HEIGHT, MIN_PAGES, MAX_PAGES, PAGE_STEP, COVER, DOTS_PERMM, DPMM_YELLOW FROM ARTICLE WHERE ID = ?", rs -> {
			// An unknown id makes the whole method return null.
			if (!rs.next()) {
				return null;
			}
			Article r = new Article();
			r.setId(rs.getInt(1));
			r.setType(rs.getString(2));
			r.setGroup(rs.getInt(3));
			r.setName(rs.getString(4));
			r.setEditorName(rs.getString(5));
			Size size = new Size();
			size.setWidth(rs.getInt(6));
			size.setHeight(rs.getInt(7));
			size.setDotsPermm(rs.getInt(12));
			size.setDpmmYellow(rs.getInt(13));
			r.setSize(size);
			r.setMinPages(rs.getInt(8));
			r.setMaxPages(rs.getInt(9));
			int step = rs.getInt(10);
			// getInt returns 0 for SQL NULL, so wasNull is what tells "no page step" (null) apart
			// from a step of 0.
			r.setPageStep(rs.wasNull() ? null : step);
			r.setCover(rs.getString(11));
			return r;
		}, articleId);
		if (a == null) {
			return null;
		}
		List<Price> base = new ArrayList<>();
		List<Price> discount = new ArrayList<>();
		// Rows come ordered by quantity. A row with NULL discount type goes to the base prices,
		// any other to the discount prices.
		query("SELECT DISCOUNT_TYPE, QUANTITY, PRICE, DELIVERY_TYPE, INPUT_SOURCE FROM PRICE WHERE ARTICLE_ID = ? ORDER BY QUANTITY", rs -> {
			while (rs.next()) {
				Price p = new Price();
				p.setType(rs.getString(1));
				p.setQuantity(rs.getInt(2));
				p.setPrice(rs.getInt(3));
				p.setDeliveryType(rs.getInt(4));
				p.setInputSource(rs.getInt(5));
				(p.getType() == null ? base : discount).add(p);
			}
			return null;
		}, articleId);
		Prices bp = new Prices();
		bp.setPrices(base);
		a.setBasePrices(bp);
		// Stored per article under the prefix and id, e.g. "shippingTimes.42"; update writes them.
		String times = query("SELECT VAL FROM SETTING WHERE NAME = ?", rs -> rs.next() ? rs.getString(1) : null, SHIPPING_TIMES + articleId);
		if (times != null) {
			try {
				a.setShippingTimes(ImplUtil.unmarshall(new ByteArrayInputStream(times.getBytes(StandardCharsets.UTF_8)), ShippingTimes.class));
			} catch (IOException e) {
				// kept unreadable: the article shows no shipping time
			}
		}
		String orderTxt = query("SELECT VAL FROM SETTING WHERE NAME = ?", rs -> rs.next() ? rs.getString(1) : null, ORDER_TXT + articleId);
		if (orderTxt != null) {
			try {
				a.setOrderTxtLines(ImplUtil.unmarshall(new ByteArrayInputStream(orderTxt.getBytes(StandardCharsets.UTF_8)), ArticleOrderTxtLines.class));
			} catch (IOException e) {
				// kept unreadable: the article has no order text type
			}
		}
		// Discount prices are set only when there are any, so an article without them keeps
		// whatever Article holds by default.
		if (!discount.isEmpty()) {
			Prices dp = new Prices();
			dp.setPrices(discount);
			a.setDiscountPrices(dp);
		}
		return a;
	}

	@Override
	public boolean hasArticle(int articleId) {
		return !ids("SELECT ID FROM ARTICLE WHERE ID = ?", articleId).isEmpty();
	}

	@Override
	public List<Integer> getArticles() {
		return ids("SELECT ID FROM ARTICLE ORDER BY ID");
	}

	@Override
	public List<Integer> getArticles(ArticleCategory... categories) {
		return getArticles(Arrays.asList(categories));
	}

	@Override
	public List<Integer> getArticles(Collection<ArticleCategory> categories) {
		// Duplicate categories collapse in the set, so the count bound below matches the number of
		// distinct ids.
		Set<Integer> wanted = categoryIds(categories);
		// No categories means no filter: every article is returned.
		if (wanted.isEmpty()) {
			return getArticles();
		}
		List<Object> args = new ArrayList<>(wanted);
		// The count is bound last, for the HAVING placeholder after the IN list. An article must
		// have a row for every wanted category: asked for {3, 7} an article in 3 and 7 counts 2
		// and is kept, while asked for {3, 7, 9} it counts 2, not 3, and is dropped.
		args.add(wanted.size());
		return ids("SELECT ARTICLE_ID FROM ARTICLE_CATEGORY WHERE CATEGORY_ID IN (" + marks(wanted.size()) + ") GROUP BY ARTICLE_ID HAVING COUNT(*) = ? ORDER BY ARTICLE_ID",
				args.toArray());
	}

	@Override
	public List<Integer> getArticlesByCategories(ArticleCategory... categories) {
		return getArticlesByCategories(Arrays.asList(categories));
	}

	@Override
	public List<Integer> getArticlesByCategories(Collection<ArticleCategory> categories) {
		Set<Integer> wanted = categoryIds(categories);
		// Unlike getArticles, an empty category list gives no articles here rather than all of
		// them.
		if (wanted.isEmpty()) {
			return new ArrayList<>();
		}
		return getArticles(categories);
	}

	private static String marks(int n) {
		// Builds n placeholders, e.g. n = 3 gives "?, ?, ?". Callers never pass 0, because they
		// return early on an empty set.
		StringBuilder sb = new StringBuilder("?");
		for (int i = 1; i < n; i++) {
			sb.append(", ?");
		}
		return sb.toString();
	}

	private static Set<Integer> categoryIds(Collection<ArticleCategory> categories) {
		Set<Integer> s = new LinkedHashSet<>();
		for (ArticleCategory c : categories) {
			s.add(c.getId());
		}
		return s;
	}

	@Override
	public Article getArticle(ArticleCategory category, ArticleCover cover, ArticlePaper paper) {
		// The first article in id order with both the cover and the paper wins; each candidate
		// costs two extra queries.
		for (int id : getArticles(category)) {
			if (getCover(id) == cover && getPaper(id) == paper) {
				return getArticleById(id);
			}
		}
		return null;
	}

	@Override
	public List<ArticleCategory> getArticleCategories() {
		return categories(ids("SELECT DISTINCT CATEGORY_ID FROM ARTICLE_CATEGORY ORDER BY CATEGORY_ID"));
	}

	@Override
	public List<ArticleCategory> getArticleCategories(int articleId) {
		return categories(ids("SELECT CATEGORY_ID FROM ARTICLE_CATEGORY WHERE ARTICLE_ID = ? ORDER BY CATEGORY_ID", articleId));
	}

	private static List<ArticleCategory> categories(List<Integer> ids) {
		List<ArticleCategory> l = new ArrayList<>();
		for (int id : ids) {
			// Ids that fromId does not know are dropped.
			ArticleCategory c = ArticleCategory.fromId(id);
			if (c != null) {
				l.add(c);
			}
		}
		return l;
	}

	@Override
	public boolean hasCategory(ArticleCategory category) {
		return !getArticles(category).isEmpty();
	}

	private String text(String column, int articleId) {
		return query("SELECT " + column + " FROM ARTICLE WHERE ID = ?", rs -> rs.next() ? rs.getString(1) : null, articleId);
	}

	@Override
	public ArticlePaper getPaper(int articleId) {
		String paper = text("PAPER", articleId);
		return paper == null ? null : ArticlePaper.fromWdyId(paper);
	}

	@Override
	public ArticleCover getCover(int articleId) {
		String cover = text("COVER", articleId);
		return cover == null ? null : ArticleCover.fromString(cover);
	}

	@Override
	public Map<ArticlePaper, List<Integer>> getPapers(ArticleCategory category) {
		Map<ArticlePaper, List<Integer>> m = new EnumMap<>(ArticlePaper.class);
		for (int id : getArticles(category)) {
			ArticlePaper paper = getPaper(id);
			if (paper != null) {
				m.computeIfAbsent(paper, p -> new ArrayList<>()).add(id);
			}
		}
		return m;
	}

	@Override
	public Map<ArticlePaper, Integer> getPapers(ArticleCategory category, ArticleCover cover) {
		Map<ArticlePaper, Integer> m = new EnumMap<>(ArticlePaper.class);
		for (int id : getArticles(category)) {
			ArticlePaper paper = getPaper(id);
			// Articles come in id order and an existing key is kept, so each paper maps to its
			// lowest matching article id; a null cover accepts any cover.
			if (paper != null && (cover == null || cover == getCover(id)) && !m.containsKey(paper)) {
				m.put(paper, id);
			}
		}
		return m;
	}

	@Override
	public Map<ArticleCover, Integer> getCovers(ArticleCategory category) {
		return getCovers(category, null);
	}

	@Override
	public Map<ArticleCover, Integer> getCovers(ArticleCategory category, ArticlePaper paper) {
		Map<ArticleCover, Integer> m = new EnumMap<>(ArticleCover.class);
		for (int id : getArticles(category)) {
			ArticleCover cover = getCover(id);
			// As in getPapers: the lowest article id per cover wins, and a null paper accepts any
			// paper.
			if (cover != null && (paper == null || paper == getPaper(id)) && !m.containsKey(cover)) {
				m.put(cover, id);
			}
		}
		return m;
	}

	@Override
	public int getShippingGroupOfArticle(int articleId) {
		return query("SELECT SHIPPING_GROUP FROM ARTICLE WHERE ID = ?", rs -> {
			if (!rs.next()) {
				throw new IllegalArgumentException("unknown article " + articleId);
			}
			return rs.getInt(1);
		}, articleId);
	}

	@Override
	public Money getArticleBasePrice(int articleId) {
		// MIN always yields one row, so next() is not checked; the value is NULL only when no
		// quantity-1 base price exists.
		Integer cents = query("SELECT MIN(PRICE) FROM PRICE WHERE ARTICLE_ID = ? AND DISCOUNT_TYPE IS NULL AND QUANTITY = 1", rs -> {
			rs.next();
			int v = rs.getInt(1);
			return rs.wasNull() ? null : v;
		}, articleId);
		if (cents == null) {
			throw new EntityNotFoundException("no base price for article " + articleId);
		}
		return Money.moneyOf(getCurrency(), cents);
	}

	@Override
	public CurrencyCode getCurrency() {
		String code = query("SELECT VAL FROM SETTING WHERE NAME = 'currency'", rs -> rs.next() ? rs.getString(1) : null);
		return CurrencyCode.getByCode(code);
	}

	/**
	 * All articles but those the configuration deactivates.
	 */
	@Override
	public List<Integer> getSupportedArticleIds() {
		// getArticles builds a new list, so removing from it changes nothing else.
		List<Integer> ids = getArticles();
		for (String id : fetchDeactivatedArticles(mConfiguration)) {
			try {
				// Integer.valueOf makes this remove(Object), which removes the id by value;
				// remove(int) would take it as a list index. A non-numeric entry throws and is
				// skipped.
				ids.remove(Integer.valueOf(id));
			} catch (NumberFormatException e) {
				// not an article id: deactivates nothing
			}
		}
		return ids;
	}

	/**
	 * Rebuilds the prices from the XTCI price list (every shipping group and transfer model, the
	 * given discount types), in one transaction, then keeps the ordering details they rest on.
	 */
	public void update(Connection connection, XTCIService xtci, List<DiscountType> discountTypes)
			throws XTCIException, XTCIServiceException, SQLException, IOException {
		// The price list is fetched before the transaction starts, so a failing service call
		// leaves the database untouched.
		PricelistResponseContent content = xtci.getPricelist(Arrays.asList(ShippingGroup.values()), Arrays.asList(TransferModel.values()), discountTypes)
				.getContent();
		List<Article> articles = content.getArticles().getArticles();
		// The caller's auto-commit mode is restored in the finally block, whether the transaction
		// commits or rolls back.
		boolean autoCommit = connection.getAutoCommit();
		connection.setAutoCommit(false);
		try (PreparedStatement del = connection.prepareStatement("DELETE FROM PRICE WHERE ARTICLE_ID = ?");
			 PreparedStatement ins = connection.prepareStatement("INSERT INTO PRICE VALUES(?, ?, ?, ?, ?, ?)")) {
			for (Article a : articles) {
				// prices of articles the database does not hold are left out
				if (!hasArticle(a.getId())) {
					// hasArticle reads through the pool, not through this transaction's
					// connection.
					continue;
				}
				// Old rows are deleted before the inserts, so the new price list replaces the
				// article's prices instead of adding to them.
				del.setInt(1, a.getId());
				del.executeUpdate();
				insertPrices(ins, a.getId(), a.getBasePrices(), false);
				insertPrices(ins, a.getId(), a.getDiscountPrices(), true);
				if (a.getShippingTimes() != null) {
					keep(connection, SHIPPING_TIMES + a.getId(), a.getShippingTimes(), "shippingTimes");
				}
				if (a.getOrderTxtLines() != null) {
					keep(connection, ORDER_TXT + a.getId(), a.getOrderTxtLines(), "ordertxt");
				}
			}
			PricelistResponseContent transfers = new PricelistResponseContent();
			transfers.setTransfers(content.getTransfers());
			// Wrapped in PricelistResponseContent under the root "content", so getTransfers can
			// unmarshal it as that class.
			keep(connection, TRANSFERS, transfers, "content");
			// MERGE ... KEY(NAME) inserts the setting or replaces an existing row with the same
			// name.
			try (PreparedStatement st = connection.prepareStatement("MERGE INTO SETTING KEY(NAME) VALUES(?, ?)")) {
				st.setString(1, LAST_UPDATED);
				st.setString(2, Long.toString(System.currentTimeMillis()));
				st.executeUpdate();
			}
			connection.commit();
		} catch (SQLException | IOException e) {
			// Rolls back every price and setting change of this update, then rethrows.
			connection.rollback();
			throw e;
		} finally {
			connection.setAutoCommit(autoCommit);
		}
		// Runs after the commit and outside the transaction, so if it fails the new prices stay
		// committed.
		update(connection, xtci.getOrderingDetails());
	}

	private static void insertPrices(PreparedStatement ins, int articleId, Prices prices, boolean discount) throws SQLException {
		if (prices == null || prices.getPrices() == null) {
			return;
		}
		for (Price p : prices.getPrices()) {
			// Prices without a value are not stored.
			if (p.getPriceNullable() == null) {
				continue;
			}
			ins.setInt(1, articleId);
			// Base prices get a NULL type, which is how getArticleById and the price queries tell
			// them apart from discounts.
			ins.setString(2, discount ? p.getType() : null);
			ins.setInt(3, p.getQuantity());
			ins.setInt(4, p.getPrice());
			ins.setInt(5, p.getDeliveryType());
			// The INSERT names no columns, so the six values follow the PRICE table's column
			// order.
			ins.setInt(6, p.getInputSource());
			ins.executeUpdate();
		}
	}

	/**
	 * Keeps the ordering details the article data was last checked against.
	 */
	public void update(Connection connection, OrderingDetailsResponse orderingDetails) throws SQLException, IOException {
		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		// Marshalled under the root "response", which getOrderingDetailsResponse reads back as
		// OrderingDetailsResponse.
		try (InputStream in = ImplUtil.marshall(orderingDetails, "response")) {
			in.transferTo(xml);
		}
		try (PreparedStatement st = connection.prepareStatement("MERGE INTO SETTING KEY(NAME) VALUES(?, ?)")) {
			st.setString(1, ORDERING_DETAILS);
			st.setString(2, new String(xml.toByteArray(), StandardCharsets.UTF_8));
			st.executeUpdate();
		}
	}

	/**
	 * The ordering details kept by the last update; EntityNotFoundException when none was kept.
	 */
	public OrderingDetailsResponse getOrderingDetailsResponse() throws EntityNotFoundException {
		String xml = query("SELECT VAL FROM SETTING WHERE NAME = ?", rs -> rs.next() ? rs.getString(1) : null, ORDERING_DETAILS);
		if (xml == null) {
			throw new EntityNotFoundException(ORDERING_DETAILS);
		}
		try {
			// An unreadable stored value is reported the same way as a missing one, with the cause
			// attached.
			return ImplUtil.unmarshall(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), OrderingDetailsResponse.class);
		} catch (IOException e) {
			throw new EntityNotFoundException(ORDERING_DETAILS, e);
		}
	}

	private static final String ORDERING_DETAILS = "orderingDetails";

	/** SETTING names of the transfers and of the time of the last price list. */
	private static final String TRANSFERS = "transfers";
	private static final String LAST_UPDATED = "pricelistUpdated";

	@Override
	public List<Transfer> getTransfers() throws EntityNotFoundException {
		String xml = query("SELECT VAL FROM SETTING WHERE NAME = ?", rs -> rs.next() ? rs.getString(1) : null, TRANSFERS);
		if (xml == null) {
			throw new EntityNotFoundException(TRANSFERS);
		}
		try {
			List<Transfer> l = ImplUtil.unmarshall(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), PricelistResponseContent.class).getTransfers();
			return l == null ? new ArrayList<>() : l;
		} catch (IOException e) {
			throw new EntityNotFoundException(TRANSFERS, e);
		}
	}

	@Override
	public Date getLastUpdated() throws EntityNotFoundException {
		String millis = query("SELECT VAL FROM SETTING WHERE NAME = ?", rs -> rs.next() ? rs.getString(1) : null, LAST_UPDATED);
		if (millis == null) {
			throw new EntityNotFoundException(LAST_UPDATED);
		}
		// The value is the System.currentTimeMillis string written by update.
		return new Date(Long.parseLong(millis));
	}

	/** SETTING name prefix of an article's shipping times (from the last price list). */
	private static final String SHIPPING_TIMES = "shippingTimes.";

	/** SETTING name prefix of an article's order text lines (from the last price list). */
	private static final String ORDER_TXT = "orderTxt.";

	private static void keep(Connection connection, String name, Object o, String rootName) throws SQLException, IOException {
		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		try (InputStream in = ImplUtil.marshall(o, rootName)) {
			in.transferTo(xml);
		}
		try (PreparedStatement st = connection.prepareStatement("MERGE INTO SETTING KEY(NAME) VALUES(?, ?)")) {
			st.setString(1, name);
			st.setString(2, xml.toString(StandardCharsets.UTF_8));
			st.executeUpdate();
		}
	}

	@Override
	public Set<AddonCategory> getAddonCategories(int id, AddonCategory... only) throws EntityNotFoundException {
		List<Integer> cats;
		// The add-on table is checked first, so an id present in both tables is treated as an
		// add-on.
		if (hasAddon(id)) {
			cats = ids("SELECT CATEGORY_ID FROM ADDON_CATEGORY WHERE ADDON_ID = ?", id);
		} else if (hasArticle(id)) {
			// For an article, the categories of all its add-ons, without duplicates.
			cats = ids("SELECT DISTINCT AC.CATEGORY_ID FROM ARTICLE_ADDON AA JOIN ADDON_CATEGORY AC ON AC.ADDON_ID = AA.ADDON_ID WHERE AA.ARTICLE_ID = ?", id);
		} else {
			throw new EntityNotFoundException("article or add-on " + id);
		}
		Set<AddonCategory> res = EnumSet.noneOf(AddonCategory.class);
		// No filter given means every known category is kept.
		List<AddonCategory> wanted = Arrays.asList(only);
		for (int c : cats) {
			AddonCategory cat = AddonCategory.fromId(c);
			if (cat != null && (wanted.isEmpty() || wanted.contains(cat))) {
				res.add(cat);
			}
		}
		return res;
	}

	@Override
	public List<AddOn> getAddOnByArticle(int articleId) {
		// Each add-on's single price becomes a quantity-1 mail-order base price.
		return query("SELECT A.ID, A.NAME, A.EDITOR_NAME, A.PRICE FROM ARTICLE_ADDON AA JOIN ADDON A ON A.ID = AA.ADDON_ID WHERE AA.ARTICLE_ID = ? ORDER BY A.ID", rs -> {
			List<AddOn> l = new ArrayList<>();
			while (rs.next()) {
				AddOn a = new AddOn();
				a.setId(rs.getInt(1));
				a.setName(rs.getString(2));
				a.setEditorName(rs.getString(3));
				Price p = new Price();
				p.setQuantity(1);
				p.setPrice(rs.getInt(4));
				p.setDeliveryType(DeliveryType.MAIL_ORDER.getId());
				Prices prices = new Prices();
				prices.setPrices(new ArrayList<>(Collections.singletonList(p)));
				a.setBasePrices(prices);
				l.add(a);
			}
			return l;
		}, articleId);
	}

	@Override
	public List<AddOn> getAddOnsByArticle(int articleId, AddonCategory category) {
		List<Integer> ids = getAddons(articleId, category);
		List<AddOn> ret = new ArrayList<>();
		for (AddOn a : getAddOnByArticle(articleId)) {
			// Keeps only the article's add-ons in the category; the order of getAddOnByArticle, by
			// add-on id, is kept.
			if (ids.contains(a.getId())) {
				ret.add(a);
			}
		}
		return ret;
	}

	@Override
	public Money getAddonPrice(int articleId, int articleQuantity, int addonId, int addonQuantity, DeliveryType deliveryType) throws EntityNotFoundException {
		Integer cents = query("SELECT A.PRICE FROM ARTICLE_ADDON AA JOIN ADDON A ON A.ID = AA.ADDON_ID WHERE AA.ARTICLE_ID = ? AND A.ID = ?",
				rs -> rs.next() ? rs.getInt(1) : null, articleId, addonId);
		if (cents == null) {
			throw new EntityNotFoundException("add-on " + addonId + " of article " + articleId);
		}
		// Multiplied as long, so large quantities do not overflow int: 250 cents, 2 add-ons and 3
		// articles give 1500 cents.
		return Money.moneyOf(getCurrency(), (long) cents * addonQuantity * articleQuantity);
	}

	@Override
	public String getName(int articleId) throws EntityNotFoundException {
		String name = text("NAME", articleId);
		if (name == null) {
			throw new EntityNotFoundException("article " + articleId);
		}
		return name;
	}

	@Override
	public List<Country> getCountries() throws EntityNotFoundException {
		Countries countries = getOrderingDetailsResponse().getContent().getCountries();
		if (countries == null || countries.getCountries() == null) {
			throw new EntityNotFoundException("countries");
		}
		return countries.getCountries();
	}

	/**
	 * A price a quantity is charged at: the price (its type, delivery type and cents), the
	 * quantity, the currency and the number of pieces a base price covers.
	 */
	public static class PriceWithQuantity {
		private final Price        mPrice;
		private final int          mQuantity;
		private final CurrencyCode mCurrency;
		/**
		 * Pieces one base price covers; at least the value passed, 1 when none is given.
		 */
		private final int          mBasePackageSize;
		private final int          mArticleId;
		private final String       mArticleName;

		public PriceWithQuantity(Price price, int quantity, CurrencyCode currency, int basePackageSize) {
			// A price not tied to a named article: article id 0 and no name.
			this(price, quantity, 0, null, currency, basePackageSize);
		}

		/**
		 * A price of the named article (the store prices of the print flows name theirs); a null
		 * package size stands for single pieces.
		 */
		public PriceWithQuantity(Price price, int quantity, int articleId, String articleName, CurrencyCode currency, Integer basePackageSize) {
			mPrice = price;
			mQuantity = quantity;
			mArticleId = articleId;
			mArticleName = articleName;
			mCurrency = currency;
			mBasePackageSize = basePackageSize == null ? 1 : basePackageSize;
		}

		public int getArticleId() {
			return mArticleId;
		}

		public String getArticleName() {
			return mArticleName;
		}

		public Price getPrice() {
			return mPrice;
		}

		public int getQuantity() {
			return mQuantity;
		}

		public CurrencyCode getCurrency() {
			return mCurrency;
		}

		public int getBasePackageSize() {
			return mBasePackageSize;
		}

		/**
		 * The price times the quantity.
		 */
		public Money getTotal() {
			// Computed as long to avoid int overflow; the base package size does not enter the
			// total.
			return Money.moneyOf(mCurrency, (long) mPrice.getPrice() * mQuantity);
		}
	}

	private static List<DeliveryType> deliveryTypes(List<Integer> ids) {
		List<DeliveryType> l = new ArrayList<>();
		for (int id : ids) {
			DeliveryType t = DeliveryType.fromId(id);
			if (t != null) {
				l.add(t);
			}
		}
		return l;
	}

	@Override
	public List<DeliveryType> getDeliveryTypes() {
		return deliveryTypes(ids("SELECT DISTINCT DELIVERY_TYPE FROM PRICE ORDER BY DELIVERY_TYPE"));
	}

	@Override
	public List<DeliveryType> getDeliveryTypes(int articleId) {
		return deliveryTypes(ids("SELECT DISTINCT DELIVERY_TYPE FROM PRICE WHERE ARTICLE_ID = ? ORDER BY DELIVERY_TYPE", articleId));
	}

	@Override
	public List<DeliveryType> getDeliveryTypes(int articleId, int inputSource) {
		return deliveryTypes(ids("SELECT DISTINCT DELIVERY_TYPE FROM PRICE WHERE ARTICLE_ID = ? AND INPUT_SOURCE = ? ORDER BY DELIVERY_TYPE", articleId, inputSource));
	}

	@Override
	public Money getCheapestPossibleArticlePrice(int articleId, int quantity, DeliveryType deliveryType, InputSource inputSource) throws EntityNotFoundException {
		// The cheapest base or quantity-discount row whose tier is reached. Tiers 1@500, 10@450
		// and 50@400 with quantity 20 give MIN(500, 450) = 450. Math.max(1, quantity) lets a
		// quantity of 0 or less still reach the quantity-1 tier.
		Integer cents = query("SELECT MIN(PRICE) FROM PRICE WHERE ARTICLE_ID = ? AND QUANTITY <= ? AND DELIVERY_TYPE = ? AND INPUT_SOURCE = ?"
				+ " AND (DISCOUNT_TYPE IS NULL OR DISCOUNT_TYPE = ?)", rs -> {
			if (!rs.next()) {
				return null;
			}
			int v = rs.getInt(1);
			return rs.wasNull() ? null : v;
		}, articleId, Math.max(1, quantity), deliveryType.getId(), inputSource.getId(), DiscountType.QUANTITY.getId());
		if (cents == null) {
			throw new EntityNotFoundException("no price of article " + articleId + " for " + deliveryType + " from " + inputSource);
		}
		return Money.moneyOf(getCurrency(), cents);
	}

	@Override
	public Money getCheapestArticleBasePrice(ArticleCategory... categories) throws EntityNotFoundException {
		Money cheapest = null;
		// Every category must match; no categories give no articles and so the exception below.
		for (int id : getArticlesByCategories(categories)) {
			Money price;
			try {
				price = getArticleBasePrice(id);
			} catch (EntityNotFoundException e) {
				// an article without a base price is not a candidate
				continue;
			}
			// Strictly lower wins, so at equal prices the earlier article's price stays.
			if (price != null && (cheapest == null || price.compareTo(cheapest) < 0)) {
				cheapest = price;
			}
		}
		if (cheapest == null) {
			throw new EntityNotFoundException("no priced article of " + java.util.Arrays.toString(categories));
		}
		return cheapest;
	}

	@Override
	public AddOn getAddOnById(Integer addonId) {
		if (addonId == null) {
			return null;
		}
		return query("SELECT ID, NAME, EDITOR_NAME, PRICE FROM ADDON WHERE ID = ?", rs -> {
			if (!rs.next()) {
				return null;
			}
			AddOn a = new AddOn();
			a.setId(rs.getInt(1));
			a.setName(rs.getString(2));
			a.setEditorName(rs.getString(3));
			Price p = new Price();
			p.setQuantity(1);
			p.setPrice(rs.getInt(4));
			p.setDeliveryType(DeliveryType.MAIL_ORDER.getId());
			Prices prices = new Prices();
			prices.setPrices(new ArrayList<>(Collections.singletonList(p)));
			a.setBasePrices(prices);
			return a;
		}, addonId);
	}

	/**
	 * The number of photos the base price of photo prints covers: the quantity of the article's
	 * PHOTO_BASE_PRICE discount for the delivery type and input source.
	 */
	public static int getBasePackageSize(Prices discountPrices, DeliveryType deliveryType, int inputSource) throws EntityNotFoundException {
		if (discountPrices != null && discountPrices.getPrices() != null) {
			for (Price p : discountPrices.getPrices()) {
				// The first matching PHOTO_BASE_PRICE discount gives the size; later matches are
				// not looked at.
				if (DiscountType.PHOTO_BASE_PRICE.getId().equals(p.getType()) && p.getDeliveryType() == deliveryType.getId()
						&& p.getInputSource() == inputSource) {
					return p.getQuantity();
				}
			}
		}
		throw new EntityNotFoundException("no photo base price for " + deliveryType + " from input source " + inputSource);
	}

	@Override
	public InputSource getInputSource() {
		String id = query("SELECT VAL FROM SETTING WHERE NAME = 'inputSource'", rs -> rs.next() ? rs.getString(1) : null);
		// A missing setting or an unknown id falls back to INTERNET; a non-numeric value throws
		// NumberFormatException.
		InputSource source = id == null ? null : InputSource.fromId(Integer.parseInt(id.trim()));
		return source != null ? source : InputSource.INTERNET;
	}

	@Override
	public Money getShipmentFees(DeliveryType deliveryType, int inputSource) throws EntityNotFoundException {
		return getShipmentFees(ShipmentMethod.STANDARD_DELIVERY, deliveryType, inputSource);
	}

	/**
	 * The highest fee a shipping group is charged (the fee counts once per shipping group).
	 */
	@Override
	public Money getShipmentFees(ShipmentMethod shipmentMethod, DeliveryType deliveryType, int inputSource) throws EntityNotFoundException {
		// MAX over the matching rows; MAX always returns one row, and its value is NULL only when
		// none matched.
		Integer cents = query("SELECT MAX(PRICE) FROM SHIPPING WHERE SHIPMENT_METHOD = ? AND DELIVERY_TYPE = ? AND INPUT_SOURCE = ?", rs -> {
			rs.next();
			int v = rs.getInt(1);
			return rs.wasNull() ? null : v;
		}, shipmentMethod.getId(), deliveryType.getId(), inputSource);
		if (cents == null) {
			throw new EntityNotFoundException("no shipping of " + shipmentMethod + " for " + deliveryType + ", input source " + inputSource);
		}
		return Money.moneyOf(getCurrency(), cents);
	}

	@Override
	public Iterable<de.brilaro.cewe.xtci.model.ShipmentMethod> getShipmentMethods() {
		return query("SELECT ID, NAME FROM SHIPMENT_METHOD ORDER BY ID", rs -> {
			List<de.brilaro.cewe.xtci.model.ShipmentMethod> l = new ArrayList<>();
			while (rs.next()) {
				de.brilaro.cewe.xtci.model.ShipmentMethod m = new de.brilaro.cewe.xtci.model.ShipmentMethod();
				m.setId(Integer.toString(rs.getInt(1)));
				m.setName(rs.getString(2));
				l.add(m);
			}
			return l;
		});
	}

	@Override
	public String getNameForShipmentMethod(ShipmentMethod shipmentMethod) throws EntityNotFoundException {
		String name = query("SELECT NAME FROM SHIPMENT_METHOD WHERE ID = ?", rs -> rs.next() ? rs.getString(1) : null, shipmentMethod.getId());
		if (name == null) {
			throw new EntityNotFoundException("shipment method " + shipmentMethod);
		}
		return name;
	}

	/**
	 * The display name of the id of the kind; the id itself when the database names none.
	 */
	private String displayName(String kind, String id) {
		String name = query("SELECT NAME FROM DISPLAY_NAME WHERE KIND = ? AND ID = ?", rs -> rs.next() ? rs.getString(1) : null, kind, id);
		// A display name missing from the database falls back to the raw id, so callers always get
		// text.
		return name != null ? name : id;
	}

	@Override
	public String getPaymentName(PaymentMethod method) {
		return displayName("payment", method.getId());
	}

	@Override
	public String getCreditCardName(CreditCard card) {
		return displayName("creditcard", card.getId());
	}

	@Override
	public String getOnlineTransferMethodName(OnlineTransferMethod method) {
		return displayName("onlinetransfer", method.getId());
	}

	@Override
	public List<PriceWithQuantity> getArticlePricesWithQuantity(int articleId, int quantity, DeliveryType deliveryType,
																Boolean allowNonDefaultInputSource) throws EntityNotFoundException {
		Article article = getArticleById(articleId);
		if (article == null) {
			throw new EntityNotFoundException("article " + articleId);
		}
		// The configured input source; anySource lifts this restriction.
		int inputSource = getInputSource().getId();
		boolean anySource = allowNonDefaultInputSource != null && allowNonDefaultInputSource;
		Price best = null;
		List<Price> candidates = new ArrayList<>();
		if (article.getBasePrices() != null && article.getBasePrices().getPrices() != null) {
			candidates.addAll(article.getBasePrices().getPrices());
		}
		if (article.getDiscountPrices() != null && article.getDiscountPrices().getPrices() != null) {
			for (Price p : article.getDiscountPrices().getPrices()) {
				if (DiscountType.QUANTITY.getId().equals(p.getType())) {
					candidates.add(p);
				}
			}
		}
		for (Price p : candidates) {
			// && binds tighter than ||: a price is skipped when its delivery type differs, when
			// its source differs and other sources are not allowed, or when its tier exceeds the
			// quantity.
			if (p.getDeliveryType() != deliveryType.getId() || !anySource && p.getInputSource() != inputSource || p.getQuantity() > quantity) {
				continue;
			}
			// the highest quantity reached wins; at equal quantity the lower price
			if (best == null || p.getQuantity() > best.getQuantity() || p.getQuantity() == best.getQuantity() && p.getPrice() < best.getPrice()) {
				// Tiers 1@500, 10@450 and 10@440 with quantity 12: 1@500 is taken first, then
				// 10@450 for the higher tier, then 10@440 for the lower price at that tier.
				best = p;
			}
		}
		if (best == null) {
			throw new EntityNotFoundException("no price of article " + articleId + " for " + deliveryType);
		}
		List<PriceWithQuantity> res = new ArrayList<>();
		// Always a single entry with package size 1; the tier's unit price is charged for the
		// whole quantity.
		res.add(new PriceWithQuantity(best, quantity, getCurrency(), 1));
		return res;
	}

	@Override
	public Money getArticlePriceMultipliedByQuantity(int articleId, int quantity, DeliveryType deliveryType, Boolean allowNonDefaultInputSource)
			throws EntityNotFoundException {
		// Sums the entries' price times quantity: one entry at 450 cents for 12 pieces gives 5400
		// cents.
		Money total = Money.moneyOf(getCurrency(), 0);
		for (PriceWithQuantity p : getArticlePricesWithQuantity(articleId, quantity, deliveryType, allowNonDefaultInputSource)) {
			total = total.add(p.getTotal());
		}
		return total;
	}

	@Override
	public Map<ArticlePaper, Integer> getCheapestPapers(ArticleCategory... categories) throws EntityNotFoundException {
		return cheapestPapers(getArticles(categories), Arrays.toString(categories));
	}

	@Override
	public Map<ArticlePaper, Integer> getCheapestPapers(ArticleCategory category, Collection<ArticleCategory> alsoOf) throws EntityNotFoundException {
		// Copied so the caller's collection is not changed; the articles must belong to all of
		// these categories.
		List<ArticleCategory> all = new ArrayList<>(alsoOf);
		all.add(category);
		return cheapestPapers(getArticles(all), all.toString());
	}

	private Map<ArticlePaper, Integer> cheapestPapers(List<Integer> articles, String what) throws EntityNotFoundException {
		if (articles.isEmpty()) {
			throw new EntityNotFoundException("no article of " + what);
		}
		Map<ArticlePaper, Integer> m = new EnumMap<>(ArticlePaper.class);
		Map<ArticlePaper, Long> prices = new EnumMap<>(ArticlePaper.class);
		for (int id : articles) {
			ArticlePaper paper = getPaper(id);
			// getArticleBasePrice throws EntityNotFoundException for an article without a base
			// price, and that exception leaves this method.
			Money price = getArticleBasePrice(id);
			if (paper == null || price == null) {
				continue;
			}
			Long known = prices.get(paper);
			// Strictly lower, so at equal prices each paper keeps the earlier article.
			if (known == null || price.getValue() < known) {
				m.put(paper, id);
				prices.put(paper, price.getValue());
			}
		}
		return m;
	}

	@Override
	public boolean hasAddon(int addonId) {
		return !ids("SELECT ID FROM ADDON WHERE ID = ?", addonId).isEmpty();
	}

	@Override
	public List<Integer> getAddons(int articleId, AddonCategory category) {
		return ids("SELECT AA.ADDON_ID FROM ARTICLE_ADDON AA JOIN ADDON_CATEGORY AC ON AC.ADDON_ID = AA.ADDON_ID WHERE AA.ARTICLE_ID = ? AND AC.CATEGORY_ID = ? ORDER BY AA.ADDON_ID",
				articleId, category.getId());
	}

	@Override
	public String getAddonName(int addonId) throws EntityNotFoundException {
		String name = query("SELECT NAME FROM ADDON WHERE ID = ?", rs -> rs.next() ? rs.getString(1) : null, addonId);
		if (name == null) {
			throw new EntityNotFoundException("add-on " + addonId);
		}
		return name;
	}

	@Override
	public int getKeyaccount() {
		// Without a configuration the key account is 0, and 0 is also the default for a missing
		// entry.
		return mConfiguration == null ? 0 : mConfiguration.getEntry(CWCXTCIService.XTCI_KEYACCOUNT_ID).getInteger(0);
	}
}
