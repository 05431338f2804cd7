/*
 * Loads each article's construction manual by looking up an XML path in the production_definitions
 * table, reading that XML from the "cw" data source and unmarshalling it into the requested class.
 * Some manual classes are then updated with the article or with its XTCI ProductArticle, and
 * results are kept in in-memory maps. The density getters read poster-category articles from the
 * poster manual; otherwise, or when that manual is not found, they fall back to a lighter
 * density-only parse. ProductArticles come from memory, then from a persisted copy in the
 * resources data source, then from the XTCI service. preloadProducts fills that persisted store in
 * bulk and writes the timestamp that shouldPreloadProducts compares against.
 */
package de.brilaro.cewe.resources.provider.constructionmanualsprovider;

import com.brilaro.wdg.Scalar;
import com.brilaro.wiz.connector.datasource.WIZDataSource;

import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.internal.ImplUtil;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.ConstructionManualJustDensity;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.RequiresUpdateFromArticle;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.RequiresUpdateFromXTCI;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.adventcalendar.ConstructionManualAdventCalendar;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.book.ConstructionManualPhotobook;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.calendar.ConstructionManualCalendar;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.card.ConstructionManualCard;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.cases.ConstructionManualCase;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.directpostcard.ConstructionManualDirectPostcard;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.event_boxes.ConstructionManualEventBox;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.photoscreen.ConstructionManualPhotoscreen;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.poster.ConstructionManualPoster;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.print.ConstructionManualPrint;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.printcreative.ConstructionManualPrintCreative;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.model.Article;
import de.brilaro.cewe.xtci.model.ProductArticle;
import de.brilaro.cewe.xtci.model.ProductsResponse;
import de.brilaro.core.graphics.Density;
import de.brilaro.core.log.Log;
import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import io.Streams;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;

import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

public class ImplConstructionManuals implements ConstructionManualsProvider {

    private final XMLUnmarshaller unmarshaller = new XMLUnmarshaller();
    /**
     * Filled by getGeneric and keyed by article id alone, so the class used for an article's first
     * successful load is the object every later getGeneric call for that id returns. No code in
     * this class removes entries.
     */
    private final Map<Integer, Object> cache = new HashMap<>();
    /**
     * Kept apart from cache because density-only objects are a different class from the typed
     * manuals stored for the same article ids.
     */
    private final Map<Integer, ConstructionManualJustDensity> cache2 = new HashMap<>();
    /**
     * In-memory layer in front of the persisted ProductArticle copies; entries are added by
     * getProductArticle and never removed.
     */
    private final Map<Integer, ProductArticle> productCache = new HashMap<>();
    private final CWResourcesFactory resources;
    /**
     * A single statement is shared by both synchronized loaders; its one parameter is the article
     * id. The instance lock keeps one call from rebinding the parameter while another call still
     * reads its result set.
     */
    private final PreparedStatement query;
    private final DataSourcePool vfsArticles;

    public ImplConstructionManuals(CWResourcesFactory resources, Connection connection, DataSourcePool vfsArticles)
            throws SQLException {
        this.resources = resources;
        // The statement is prepared once here, so the connection has to stay open for as long as
        // this object is used.
        this.query = connection.prepareStatement("SELECT * FROM production_definitions WHERE articleId=?");
        this.vfsArticles = vfsArticles;
    }

    @Override
    public ConstructionManualDirectPostcard getConstructionManualDirectPostcard(int articleId)
            throws EntityNotFoundException {
        return getGeneric(articleId, ConstructionManualDirectPostcard.class);
    }

    /**
     * Returns the cached object if there is one. Otherwise it reads the xmlData column for the
     * article, turns it into a data-source path, unmarshals the XML as clazz, applies the update
     * interfaces and caches the result. Example: xmlData "/a/b.xml" becomes "a/b.xml" and then the
     * path segments ["a", "b.xml"].
     */
    private synchronized <E> E getGeneric(int articleId, Class<E> clazz) throws EntityNotFoundException {
        final Object cachedPDL = cache.get(articleId);
        if (cachedPDL != null) {
            return (E) cachedPDL;
        }
        try {
            query.setInt(1, articleId);
            ResultSet rs = query.executeQuery();

            try {
                // This throw and every other failure in the try block are caught at the end and
                // rewrapped, so callers always get the "entity <id>" message with the cause
                // attached.
                if (!rs.next()) {
                    throw new EntityNotFoundException("entity " + articleId);
                }
                // Dropping the first character keeps a leading "/" from producing an empty first
                // segment when the string is split.
                final String xmlPath = rs.getString("xmlData").substring(1);
                final Path path = Path.create(xmlPath.split("/"));
                Result<E, DSErr> result = DS.read(this.vfsArticles.getDataSource("cw").get(), path, (dis) ->
                {
                    try {
                        Document document = XMLHelper.load(dis);
                        E p = unmarshaller.unmarshal(document.getDocumentElement(), clazz);
                        // The article is fetched from the article provider, and the update runs
                        // while locked on the manual object itself.
                        if (p instanceof RequiresUpdateFromArticle) {
                            final Article a = resources.getArticleProvider().getArticleById(articleId);
                            final RequiresUpdateFromArticle cwp = (RequiresUpdateFromArticle) p;
                            synchronized (cwp) {
                                cwp.updateWith(a);
                            }
                        }

                        // A class that implements both interfaces gets both updates, with the
                        // Article update first. getProductArticle may have to call the XTCI
                        // service here.
                        if (p instanceof RequiresUpdateFromXTCI) {
                            final ProductArticle a = getProductArticle(articleId);
                            synchronized (p) {
                                ((RequiresUpdateFromXTCI) p).updateWith(a);
                            }
                        }

                        return Result.ok(p);
                    } catch (Exception e) {
                        return Result.err(DSErr.auto(e));
                    }

                });

                if (!result.isOk()) {
                    throw new EntityNotFoundException(result.getErr().asException());
                }

                final E p = result.get();
                // The object is cached only after a successful read and update, so a failed
                // article is queried again on the next call.
                cache.put(articleId, p);
                return p;
            } finally {
                // Runs on both success and failure, so the result set of the shared statement is
                // always closed before the lock is released.
                rs.close();
            }
        } catch (Exception e) {
            throw new EntityNotFoundException("entity " + articleId, e);
        }
    }

    /**
     * Uses the same query and path logic as getGeneric, but unmarshals only
     * ConstructionManualJustDensity and applies no update interfaces. The density getters use it
     * as their fallback. It holds the same instance lock as getGeneric because the two share the
     * statement.
     */
    private synchronized ConstructionManualJustDensity getConstructionManualJustDensity(int articleId) throws EntityNotFoundException {
        final ConstructionManualJustDensity cachedPDL = cache2.get(articleId);
        if (cachedPDL != null) {
            return cachedPDL;
        }
        try {
            query.setInt(1, articleId);
            ResultSet rs = query.executeQuery();

            try {
                if (!rs.next()) {
                    throw new EntityNotFoundException("entity " + articleId);
                }
                final String xmlPath = rs.getString("xmlData").substring(1);
                final Path path = Path.create(xmlPath.split("/"));
                Result<ConstructionManualJustDensity, DSErr> result = DS.read(this.vfsArticles.getDataSource("cw").get(), path, (dis) ->
                {
                    try {
                        Document document = XMLHelper.load(dis);
                        ConstructionManualJustDensity p = unmarshaller.unmarshal(document.getDocumentElement(), ConstructionManualJustDensity.class);

                        return Result.ok(p);
                    } catch (Exception e) {
                        return Result.err(DSErr.auto(e));
                    }

                });

                if (!result.isOk()) {
                    throw new EntityNotFoundException(result.getErr().asException());
                }

                final ConstructionManualJustDensity p = result.get();
                cache2.put(articleId, p);
                return p;
            } finally {
                rs.close();
            }
        } catch (Exception e) {
            throw new EntityNotFoundException("entity " + articleId, e);
        }
    }

    @Override
    public ConstructionManualPrint getConstructionManualPrint(int articleId) throws EntityNotFoundException {
        return getGeneric(articleId, ConstructionManualPrint.class);
    }

    /**
     * Returns the production resolution of that article. If the article does not contain a production resolution an
     * EntityNotFoundException will be thrown.
     */
    @Override
    @Deprecated
    public Density getProductionResolution(int articleId) throws EntityNotFoundException {
        // Poster-category articles read the print density from the poster manual, converted to
        // dots per inch. A missing poster manual falls through silently; any other Throwable is
        // logged and also falls through to the density-only definition.
        if (usesXTCIProductionData(articleId)) {
            try {
                final ConstructionManualPoster cm = getConstructionManualPoster(articleId);
                return new Density(cm.getProduction().getPrintDensity().getAs(Scalar.UnitDensity.DotsPerInch)
                        .doubleValue(), Density.UnitDensity.DotsPerInch);
            } catch (EntityNotFoundException e) {
                // fallthrough
            } catch (Throwable t) {
                Log.e(ImplConstructionManuals.class, t);
            }
        }
        // usesXTCIProductionData is outside the try, so an EntityNotFoundException from the
        // category lookup reaches the caller, as does one from this fallback.
        return getConstructionManualJustDensity(articleId).getProductionDensity();
    }

    @Override
    public Scalar<Scalar.UnitDensity> getProductionDensity(int articleId) throws EntityNotFoundException {
        // Uses the same poster-first choice as getProductionResolution, but both branches return
        // dots per millimetre. Example: 300 dpi becomes about 11.81 (300 / 25.4).
        if (usesXTCIProductionData(articleId)) {
            try {
                final ConstructionManualPoster cm = getConstructionManualPoster(articleId);
                return cm.getProduction().getPrintDensity().getAs(Scalar.UnitDensity.DotsPerMillimeter);
            } catch (EntityNotFoundException e) {
                // fallthrough
            } catch (Throwable t) {
                Log.e(ImplConstructionManuals.class, t);

            }
        }
        // Rewraps the Density value as a Scalar in the same unit, so both branches return the same
        // type and unit.
        return Scalar.UnitDensity.density(getConstructionManualJustDensity(articleId).getProductionDensity().getAs(Density.UnitDensity.DotsPerMillimeter), Scalar.UnitDensity.DotsPerMillimeter);
    }

    @Override
    public Scalar<Scalar.UnitDensity> getYellowDensity(int articleId) throws EntityNotFoundException {
        // The poster branch uses the manual's yellow DPI value; the fallback reads the
        // yellow-above density from the density-only definition. Both branches are given in dots
        // per inch.
        if (usesXTCIProductionData(articleId)) {
            try {
                final ConstructionManualPoster cm = getConstructionManualPoster(articleId);
                return cm.getYellowDpi().getAs(Scalar.UnitDensity.DotsPerInch);
            } catch (EntityNotFoundException e) {
                // fallthrough
            } catch (Throwable t) {
                Log.e(ImplConstructionManuals.class, t);
            }
        }
        return Scalar.UnitDensity.density(getConstructionManualJustDensity(articleId).getYellowAboveDensity().getAs(Density.UnitDensity.DotsPerInch), Scalar.UnitDensity.DotsPerInch);
    }

    @Override
    public Scalar<Scalar.UnitDensity> getGreenDensity(int articleId) throws EntityNotFoundException {
        // Follows the same fallback pattern as getYellowDensity, using the green values and dots
        // per inch.
        if (usesXTCIProductionData(articleId)) {
            try {
                final ConstructionManualPoster cm = getConstructionManualPoster(articleId);
                return cm.getGreenDpi().getAs(Scalar.UnitDensity.DotsPerInch);
            } catch (EntityNotFoundException e) {
                // fallthrough
            } catch (Throwable t) {
                Log.e(ImplConstructionManuals.class, t);
            }
        }
        return Scalar.UnitDensity.density(getConstructionManualJustDensity(articleId).getGreenDensity().getAs(Density.UnitDensity.DotsPerInch), Scalar.UnitDensity.DotsPerInch);
    }

    @Override
    public ConstructionManualCalendar getConstructionManualCalendar(int articleId) throws EntityNotFoundException {
        return getGeneric(articleId, ConstructionManualCalendar.class);
    }

    @Override
    public ConstructionManualPhotobook getConstructionManualPhotobook(int articleId) throws EntityNotFoundException {
        return getGeneric(articleId, ConstructionManualPhotobook.class);
    }

    @Override
    public ConstructionManualPoster getConstructionManualPoster(int articleId) throws EntityNotFoundException {
        return getGeneric(articleId, ConstructionManualPoster.class);
    }

    @Override
    public ConstructionManualAdventCalendar getConstructionManualAdventCalendar(int articleId) throws EntityNotFoundException {
        return getGeneric(articleId, ConstructionManualAdventCalendar.class);
    }

    @Override
    public ConstructionManualPrintCreative getConstructionManualsPrintCreative(int articleId) throws EntityNotFoundException {
        return getGeneric(articleId, ConstructionManualPrintCreative.class);
    }

    @Override
    public ConstructionManualPhotoscreen getConstructionManualsPhotoscreen(int articleId) throws EntityNotFoundException {
        return getGeneric(articleId, ConstructionManualPhotoscreen.class);
    }

    @Override
    public ConstructionManualCard getConstructionManualCard(int articleId) throws EntityNotFoundException {
        return getGeneric(articleId, ConstructionManualCard.class);
    }

    @Override
    public ConstructionManualCase getConstructionManualCase(int articleId) throws EntityNotFoundException {
        return getGeneric(articleId, ConstructionManualCase.class);
    }

    @Override
    public ConstructionManualEventBox getConstructionManualEventBox(int articleId) throws EntityNotFoundException {
        return getGeneric(articleId, ConstructionManualEventBox.class);
    }

    /**
     * Returns true as soon as any category of the article is a poster category; an article with no
     * categories returns false. Exceptions from the category lookup propagate to the caller.
     */
    private boolean usesXTCIProductionData(int articleId) throws EntityNotFoundException {
        for (ArticleCategory c : resources.getArticleProvider().getArticleCategories(articleId)) {
            if (ArticleCategory.isPoster(c)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lives under the same key-account namespace as the persisted ProductArticles, so each key
     * account has its own preload timestamp.
     */
    private Id lastModProductArticleId() {
        return createId(resources.getResources(),
                resources.getXtciService().getClientData().getKeyaccountId(), "LAST_UPDATED");
    }

    @Override
    public boolean shouldPreloadProducts(long maxAgeMS) {
        // Returns true if the stored millisecond timestamp is at least maxAgeMS old. Example:
        // stored 1000, now 61000 and maxAgeMS 60000 give a diff of 60000, so the result is true.
        // If the entry is missing or cannot be parsed, the method also returns true, and a parse
        // failure is logged.
        Result<String, DSErr> result = DS.readUTF8(this.resources.getResources(), lastModProductArticleId().toPath());
        if (result.isOk()) {
            try {
                long time = Long.parseLong(result.get());
                long diff = System.currentTimeMillis() - time;
                return diff >= maxAgeMS;
            } catch (Throwable t) {
                Log.e(ImplConstructionManuals.class, t);
                return true;
            }
        } else {
            return true;
        }
    }

    @Override
    public void preloadProducts(List<Integer> articleIds) {
        try {
            final int articleIdsCount = articleIds.size();
            Log.d(ImplConstructionManuals.class, "Trying to preload ProductArticles for " + articleIdsCount + " articles.");
            final ProductsResponse pr = this.resources.getXtciService().getProducts(articleIds);
            final int keyAccountId = this.resources.getXtciService().getClientData().getKeyaccountId();
            // A missing or empty article list counts as an invalid response. In that case no
            // timestamp is written, so shouldPreloadProducts keeps returning true.
            if (pr.getContent() != null &&
                    pr.getContent().getArticles() != null &&
                    pr.getContent().getArticles().getArticles() != null &&
                    !pr.getContent().getArticles().getArticles().isEmpty()) {

                final List<ProductArticle> productArticles = pr.getContent().getArticles().getArticles();
                final int productArticlesCount = productArticles.size();
                final int articleIdsCount2 = articleIds.size();
                Log.d(ImplConstructionManuals.class, "Received " + productArticlesCount + " ProductArticles for " + articleIdsCount2 + " articles.");
                WIZDataSource source = this.resources.getResources();
                for (ProductArticle productArticle : productArticles) {
                    // Entries are keyed by productArticle.getId(), while getProductArticle looks
                    // them up by the decimal article id. Only entries whose id matches that form
                    // are found there.
                    final Id id = createId(source, keyAccountId, productArticle.getId());
                    toCache(source, id, productArticle);
                }

                // The timestamp is taken after every article has been written and is stored as
                // decimal milliseconds, the form shouldPreloadProducts parses with Long.parseLong.
                final long now = System.currentTimeMillis();
                DS.write(this.resources.getResources(), lastModProductArticleId(), (dos) ->
                {
                    PrintWriter writer = new PrintWriter(dos);
                    writer.print(now);
                    // The flush pushes the buffered characters into dos before the lambda returns.
                    writer.flush();
                    return Result.none();
                });
                Log.d(ImplConstructionManuals.class, "Preload done.");
            } else {
                Log.d(ImplConstructionManuals.class, "Received invalid response for ProductArticles. aborted.");
            }
        } catch (XTCIException e) {
            Log.e(ImplConstructionManuals.class, e);
        }
    }

    /**
     * Checks three sources in order: the in-memory map, the persisted copy, and finally a
     * single-article XTCI request whose result is persisted. The persisted copy is used whatever
     * its age.
     */
    private ProductArticle getProductArticle(int articleId) throws EntityNotFoundException {
        final ProductArticle cached = productCache.get(articleId);
        if (cached != null) {
            return cached;
        }

        final WIZDataSource source = this.resources.getResources();

        ProductArticle productArticle = null;
        final int keyaccountId = this.resources.getXtciService().getClientData().getKeyaccountId();
        final Id id = createId(source, keyaccountId, "" + articleId);
        try {
            // Any failure to read the persisted copy, including a missing entry, is logged and
            // treated as a miss.
            productArticle = fromCache(source, id);
        } catch (Throwable t) {
            Log.e(ImplConstructionManuals.class, t);
        }

        if (productArticle == null) {
            try {
                final ProductsResponse pr = this.resources.getXtciService().getProducts(Collections.singletonList(articleId));
                if (pr.getContent() != null &&
                        pr.getContent().getArticles() != null &&
                        pr.getContent().getArticles().getArticles() != null &&
                        !pr.getContent().getArticles().getArticles().isEmpty()) {
                    // One id was requested, so only the first returned article is used.
                    productArticle = pr.getContent().getArticles().getArticles().get(0);
                }
            } catch (XTCIException e) {
                Log.e(ImplConstructionManuals.class, e);
            }

            if (productArticle == null) {
                // Both an empty response and an XTCI error reach this point; inside getGeneric the
                // exception becomes an error Result.
                throw new EntityNotFoundException();
            }

            toCache(source, id, productArticle);
        }
        // Reached both after a persisted hit and after a fetch, so later calls skip the data
        // source entirely.
        productCache.put(articleId, productArticle);
        return productArticle;
    }

    private static Id createId(DataSource src, int keyaccountId, String productArticleId) {
        // Path segments are the source id, "ImplConstructionManuals", the key account id,
        // "ProductArticle" and the entry name (an article id or "LAST_UPDATED").
        return Id.create(src.getId(), "ImplConstructionManuals", keyaccountId + "", "ProductArticle", productArticleId);
    }

    /**
     * Writes the article as XML with the root element "article", the same format fromCache reads
     * back.
     */
    private static void toCache(DataSource source, Id id, ProductArticle article) {
        DS.write(source, id, (OutputStream os) -> {
            final InputStream xml = ImplUtil.marshall(article, "article");
            Streams.transfer(xml, os);
            return Result.none();
        });
    }

    /**
     * Declares Throwable, so callers have to catch broadly; getProductArticle treats any Throwable
     * from here as a cache miss.
     */
    private static ProductArticle fromCache(DataSource source, Id id) throws Throwable {
        Result<ProductArticle, DSErr> readResult = DS.read(source, id.toPath(), (InputStream is) -> {
            ProductArticle a = ImplUtil.unmarshall(is, ProductArticle.class);
            return Result.ok(a);
        });
        readResult.assertOk();
        return readResult.get();
    }
}
