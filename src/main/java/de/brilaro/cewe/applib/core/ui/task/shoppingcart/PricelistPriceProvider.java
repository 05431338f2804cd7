/*
 * Builds the list of ModelProject rows for a Cart by pricing each order locally from the
 * ArticleProvider price list. Each order's project is loaded from the workspace and converted into
 * order positions. Orders whose project is absent or uses an unknown article are set aside, and
 * the rest get a name from the workspace index, a description, a title and a summed price. After
 * the loop, set-aside orders are reported in a dialog posted to the main thread, and the calling
 * worker thread blocks until the dialog is dismissed. On dismissal those orders are removed from
 * the cart.
 */
package de.brilaro.cewe.applib.core.ui.task.shoppingcart;

import android.content.Context;
import android.graphics.Bitmap;
import androidx.annotation.WorkerThread;

import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.IBitmap;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.project.PhotoworldProjectType;
import de.brilaro.cewe.applib.core.ui.Asterisks;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.model.UtilProductInfo;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.CEWECartManager;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.checkout_steps.ModelHelper;
import de.brilaro.cewe.applib.core.utils.UtilProject;
import de.brilaro.cewe.cart.XTCIConverter;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.model.AddOn;
import de.brilaro.cewe.xtci.model.OrderPosition;
import de.brilaro.cewe.xtci.model.OrderPositionPart;
import de.brilaro.core.collections.Collections;
import de.brilaro.core.concurrent.SettableFuture;
import de.brilaro.core.i18n.Money;
import de.brilaro.core.text.UtilText;
import de.brilaro.projectmanager.meta.DTProjectType;
import de.brilaro.shoppingcart.Cart;
import de.brilaro.shoppingcart.Order;
import de.brilaro.wdg.android.AndroidBitmap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.LoggerFactory;

import std.Result;
import std.concurrent.AsyncErr;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.Id;

/**
 * It doesn't need any backend connection and only delivers projectInfos filled with prices for local usage
 */
public class PricelistPriceProvider {

    private CWWorkspace mProjectWorkspace;

    /**
     * Source of currency, prices, categories, shipping groups and article checks for every order
     * priced by this instance.
     */
    private ArticleProvider mArticleProvider;
    private Context mContext;
    private CWResources mCWResources;

    public PricelistPriceProvider(Context context, CWWorkspace projectWorkspace) {
        super();
        this.mProjectWorkspace = projectWorkspace;
        // The resources and their article provider are fetched once here and reused for every
        // later call.
        this.mCWResources = AbsApplicationCewe.getCeweResourcesInMain(context);
        this.mArticleProvider = mCWResources.getArticleProvider();
        this.mContext = context;
    }

    /**
     * Runs on a worker thread because it loads projects, waits on the workspace index and blocks
     * until the broken-projects dialog is dismissed. The returned list holds one model per order
     * whose project loaded and whose articles all exist, in cart order.
     */
    @WorkerThread
    public List<ModelProject> createProjectModels(Cart cart) throws Exception {
        // PART1 : Create Arraylist of all Projects and include prices
        List<ModelProject> projectModels = new ArrayList<>();
        // Collects orders to drop from the cart: those whose project the workspace does not have
        // or cannot check, and those using an article the provider lacks.
        List<Order> brokenOrders = new ArrayList<>();
        for (Order order : cart.getOrders()) {

            // Reset for every order, so each model's total covers only its own project, in the
            // provider's currency.
            Money totalProjectPriceSummary = Money.moneyOf(mArticleProvider.getCurrency(), 0L); // full price of the project

            ModelProject pModel;
            // Both calls to has() must succeed and report true; an error result is treated the
            // same as a missing project and the order becomes broken.
            if (!mProjectWorkspace.has(order.getContentId()).hasErr() && mProjectWorkspace.has(order.getContentId()).get()) {

                // A failed load ends the whole method with an exception instead of marking the
                // order broken, so no dialog is shown and nothing is removed.
                CWProject project = mProjectWorkspace.load(order.getContentId()).getOrThrowCause(IOException::new);
                XTCIConverter converter = project.createXTCIConverter();
                if (converter == null) {
                    throw new RuntimeException(project.getClass().getName() + " is not allowed to return null in createXTCIConverter");
                }
                List<OrderPosition> positions = converter.convert(project, order.getCount());

                // PART1.5: if a project uses an article which is invalid -> do not load the whole project
                OrderPosition broken = de.brilaro.core.collections.Collections.first(positions,
                        orderPosition -> !mArticleProvider.hasArticle(orderPosition.getArtId()));
                // The check runs before post-processing and before any model exists, so a broken
                // project contributes neither a row nor a price.
                if (broken != null) {
                    LoggerFactory.getLogger(PricelistPriceProvider.class).warn("detected broken project due to missing article: " + broken.getArtId());
                    brokenOrders.add(order);
                    continue;
                }
                positions = converter.postProcessPositions(positions, null);

                pModel = new ModelProject();
                pModel.setProjectId(project.getId());
                // This first type comes from the project's model kind; a project type found in the
                // index DTO below replaces it.
                PhotoworldProjectType projectType = PhotoworldProjectType.fromId(project.getProjectModelKind());
                pModel.setType(projectType);

                String projectName;
                DTO dto = getDTOForProject(mProjectWorkspace, project.getId());
                // A missing index entry, an error reading the display name, or a blank name all
                // fall back to the same unnamed-project string.
                if (dto == null) {
                    projectName = mContext.getString(R.string.as_title_project_unnamed);
                } else {

                    Result displayName = dto.get(DTDisplayName.class);
                    if (displayName.hasErr() || UtilText.isBlank((String) displayName.get())) {
                        projectName = mContext.getString(R.string.as_title_project_unnamed);
                    } else {
                        projectName = (String) displayName.get();
                    }

                    Result projectTypeName = dto.get(DTProjectType.class);
                    if (projectTypeName.isOk()) {
                        projectType = PhotoworldProjectType.fromId((String) projectTypeName.get());
                        pModel.setType(projectType);
                    }
                }
                // Stored even when null, so the summary of a row can be absent.
                pModel.setProjectSummary(dto);

                pModel.setCartOrder(order);
                pModel.setPreview(getProjectPreview(project));
                // Both texts are built with showPrices false, so the per-article lines use the
                // plain base-price text; the title uses the NAME mode and the description the LONG
                // mode.
                pModel.setDescription(createDescription(mContext, project, positions, false, MODEL_DESCRIPTION_TYPE.LONG, projectName, order.getCount()));
                pModel.setTitle(createDescription(mContext, project, positions, false, MODEL_DESCRIPTION_TYPE.NAME, projectName, order.getCount()));
                pModel.setQuantity(order.getCount());

                // The model is added before its prices are computed; later setters act on the same
                // object, so the list entry still ends up complete.
                projectModels.add(pModel);

                // PART2 : Iterate through all columns of the shoppingcart

                Map<Integer, Integer> articleQuantityMap = new HashMap<>();

                for (OrderPosition position : positions) {

                    // Set Shipping_Group
                    String shippingID = "" + mArticleProvider.getShippingGroupOfArticle(position.getArtId());
                    if (pModel.getShippingGroup() == null) {
                        pModel.setShippingGroup(shippingID);
                    }

                    // ArticlePrice Calculation
                    position.setWdyOrderPayload(order); // We save the order for later usage
                    // Create a Map which counts the quantites for every article_id
                    if(articleQuantityMap.get(position.getArtId()) == null){ // Init map with 0 at first
                        articleQuantityMap.put(position.getArtId(), 0);
                    }
                    // Add quantity every time this article appears , later just multiply basePrice by quantity
                    articleQuantityMap.put(position.getArtId(), articleQuantityMap.get(position.getArtId()) + position.getQuantity());

                    // AddonPart Calculation
                    if (position.getParts() != null) {
                        for (OrderPositionPart addonPart : position.getParts().getParts()) {
                            // The delivery type comes from the parent article, not from the add-on
                            // part itself.
                            DeliveryType addonPartDeliveryType = CEWECartManager.getDefaultArticleDeliveryType(mArticleProvider, position.getArtId());
                            Money priceOfAddonPart = mArticleProvider.getAddonPrice(position.getArtId(), position.getQuantity(), addonPart.getArtId(), addonPart.getQuantity(), addonPartDeliveryType);
                            // The add-on price is for one project and is multiplied by the order
                            // count. Example: 1.50 per project with a count of 3 adds 4.50 to the
                            // total.
                            Money multipliedPriceOfAddonPart = priceOfAddonPart.mul(order.getCount());
                            totalProjectPriceSummary = totalProjectPriceSummary.add(multipliedPriceOfAddonPart);
                        }
                    }
                }

                // Each article is priced once on its summed quantity instead of once per position,
                // so a price that depends on quantity sees the full amount.
                for (Map.Entry<Integer, Integer> entry : articleQuantityMap.entrySet()) {

                    int artId = entry.getKey();
                    int quantity = entry.getValue();
                    DeliveryType deliveryType = CEWECartManager.getDefaultArticleDeliveryType(mArticleProvider, artId);

                    //here we just multiply the overall quantity with the basePrice
                    totalProjectPriceSummary = totalProjectPriceSummary.add(mArticleProvider.getArticlePriceMultipliedByQuantity(artId, quantity, deliveryType, true));
                }

                pModel.setArticleQuantityMap(articleQuantityMap);
                pModel.setTotalPriceMoney(totalProjectPriceSummary);

            } else {
                // Covers orders whose project is absent from the workspace or whose presence check
                // failed.
                brokenOrders.add(order);
            }
        }


        if (brokenOrders.size() > 0) {
            final SettableFuture<Boolean> result = SettableFuture.create();
            // The dialog is built on the main thread; this worker thread waits below on the
            // future.
            main.runNow(() -> {
                String msg = mContext.getString(R.string.cart_question_remove_broken_projects_simple);
                Dlg.buildMessage(mContext)
                        .setMessage(TextRes.from(msg))
                        .addButtonOk(Dialog::dismiss_2)
                        .setOnDismissListener((e, cancelled) -> {
                            for (Order order : brokenOrders) {
                                ModelHelper.removeOrder(order, cart);
                            }
                            result.set(Boolean.TRUE);
                        })
                        .create()
                        .show_2();
            });
            // get() blocks the worker until the dismiss listener has set the value.
            if (!result.get()) {
                throw new InterruptedException();
            }
        }

        return projectModels;
    }

    /**
     * Builds two leading newlines and then one content id per line. Example: ids a and b give
     * "\n\na\nb\n".
     */
    private String toMsg(List<Order> brokenOrders) {
        StringBuilder msg = new StringBuilder();
        msg.append("\n\n");
        for (Order o : brokenOrders) {
            msg.append(o.getContentId());
            msg.append("\n");
        }
        return msg.toString();
    }

    /**
     * Loads the project's teaser image and converts it to an Android bitmap. It returns null and
     * logs a warning when the project is null, when the load result is an error, or when any
     * exception occurs, including one from unwrap.
     */
    @androidx.annotation.Nullable
    @WorkerThread
    private Bitmap getProjectPreview(CWProject<?> project) {
        try {
            if (project != null) {
                std.Result<IBitmap, DecErr> preview = project.loadExtraImage(CWProject.EXTRA_IMAGE_TEASER_ID);
                if (preview.isOk()) {
                    return AndroidBitmap.createAndroidBitmap(preview.get()).unwrap();
                }
                LoggerFactory.getLogger(PricelistPriceProvider.class).warn("not able to load preview for " + project.getId());
            } else {
                LoggerFactory.getLogger(PricelistPriceProvider.class).warn("not able to load preview for " + project);
            }
        } catch (Exception e) {
            if (project != null) {
                LoggerFactory.getLogger(PricelistPriceProvider.class).warn("not able to load preview for " + project.getId(), e);
            } else {
                LoggerFactory.getLogger(PricelistPriceProvider.class).warn("not able to load preview for " + project, e);
            }
        }
        return null;
    }

    /**
     * Accumulates one article's quantity for the description. parentId and parentCount are set
     * only for add-on parts, taken from the position that first created the entry.
     */
    private static class ArticleInfo {
        Integer id;
        Integer quantity;
        Integer parentId;
        Integer parentCount;
    }

    /**
     * Uses integer division, which truncates. Example: 10 prints across 2 copies gives 5, and 7
     * across 2 gives 3. A projectsCount of 0 throws ArithmeticException when shouldDivide is true.
     */
    private static int getQuantityPerProject(int quantityFromOrderPosition, int projectsCount, boolean shouldDivide) {
        if (shouldDivide) {
            return quantityFromOrderPosition / projectsCount;
        }
        return quantityFromOrderPosition;
    }

    private String createDescription(Context context, CWProject<?> project, List<OrderPosition> positions,
            boolean showPrices, MODEL_DESCRIPTION_TYPE type, String projectTitle, int projectQuantity) throws EntityNotFoundException {
        // Same as the static overload, using this instance's article provider.
        return createDescription(context, mArticleProvider, project, positions, showPrices, type, projectTitle, projectQuantity);
    }


    /**
     * In NAME mode it returns a product name picked from the first position alone, because every
     * branch there returns. In LONG mode it returns the project title alone for a single plain
     * position. Otherwise it returns the title followed by one line per article, or one
     * photo-copies line, then one line per add-on. An empty position list yields the title and a
     * newline.
     */
    @SuppressWarnings("unused")
    public static String createDescription(Context context, ArticleProvider aProv, CWProject<?> project, List<OrderPosition> positions,
            boolean showPrices, MODEL_DESCRIPTION_TYPE type, String projectTitle, int projectQuantity) throws EntityNotFoundException {
        StringBuilder desc = new StringBuilder();

        boolean divideByProjectCount = false;
        boolean hasPrintCreativePosition = false;
        boolean hasPhotoprintPosition = false;

        Map<Integer, ArticleInfo> articleInfos = new LinkedHashMap<>();
        for (OrderPosition position : positions) {
            List<ArticleCategory> categories = aProv.getArticleCategories(position.getArtId());
            hasPhotoprintPosition = hasPhotoprintPosition || categories.contains(ArticleCategory.Photoprint);
            hasPrintCreativePosition = hasPrintCreativePosition || categories.contains(ArticleCategory.PrintCreative);
            // Once any photo-print or print-creative position has been seen, all later quantities
            // are divided by the project count.
            divideByProjectCount = divideByProjectCount || hasPrintCreativePosition || hasPhotoprintPosition;



            if (type == MODEL_DESCRIPTION_TYPE.NAME) {
                if (hasPhotoprintPosition) {
                    // The premium check looks at the current position's categories only.
                    if (categories.contains(ArticleCategory.QualityPremium)) {
                        return context.getString(R.string.productgroup_premiumphoto);
                    } else {
                        return context.getString(R.string.fotos);
                    }
                } else if (hasPrintCreativePosition) {
                    return context.getString(R.string.pl_product_creative_photos);
                } else {
                    return ProjectSpecifics.getArticleTitle(context, position.getArtId());
                }

            } else  {
                // Aggregation is skipped only for one position with no parts and no print
                // category; in that case the bare project title is the whole description.
                if (divideByProjectCount || positions.size() != 1 || position.getParts() != null) {
                    // getOrPut groups positions by article id, and the LinkedHashMap keeps the
                    // order in which articles first appear, which is the order of the output
                    // lines.
                    ArticleInfo info = de.brilaro.core.collections.Collections.getOrPut(articleInfos, position.getArtId(), () -> {
                        ArticleInfo ai = new ArticleInfo();
                        ai.quantity = 0;
                        ai.id = position.getArtId();
                        return ai;
                    });
                    info.quantity += getQuantityPerProject(position.getQuantity(), projectQuantity, divideByProjectCount);

                    if (position.getParts() != null) {
                        for (OrderPositionPart part : position.getParts().getParts()) {
                            ArticleInfo part_info = de.brilaro.core.collections.Collections.getOrPut(articleInfos, part.getArtId(), () -> {
                                ArticleInfo pai = new ArticleInfo();
                                pai.id = part.getArtId();
                                pai.quantity = 0;
                                pai.parentId = info.id;
                                // The parent count is captured when the part entry is first
                                // created, so it already includes the quantity just added to the
                                // parent.
                                pai.parentCount = info.quantity;
                                return pai;
                            });

                            part_info.quantity += getQuantityPerProject(part.getQuantity(), projectQuantity, divideByProjectCount);
                        }
                    }
                } else {
                    return projectTitle;
                }
            }
        }

        desc.append(projectTitle);
        desc.append("\n");

        // The two lists are filtered separately by the provider, so an entry is listed as an
        // article, as an add-on, or as neither, according to the provider.
        List<ArticleInfo> articles = de.brilaro.core.collections.Collections.filter(articleInfos.values(),
                ai -> aProv.hasArticle(ai.id));

        List<ArticleInfo> addons = de.brilaro.core.collections.Collections.filter(articleInfos.values(),
                ai -> aProv.hasAddon(ai.id));

        int copies = 0;
        for (ArticleInfo info : articles) {
            // The branch depends on flags gathered over all positions, not on this article's own
            // categories.
            if (hasPhotoprintPosition) {
                copies += info.quantity;
            } else if (hasPrintCreativePosition) {
                String desc_article = ProjectSpecifics.getArticleTitle(context, info.id);
                String desc_copies = context.getString(R.string.ph_dimensions, info.quantity + "", desc_article);
                desc.append(desc_copies);
                desc.append("\n");
            } else {
                // showPrices is false in every call in this class, so priceQuantity is null and
                // the plain base-price string is used.
                Integer priceQuantity = showPrices ? 26 : null;

                Money am;
                String price;

                    am = aProv.getArticleBasePrice(info.id);
                    price = Formatter.formatMoney(context, am, Asterisks.LEVEL_NONE);

                String text;
                if (priceQuantity == null) {
                    text = context.getResources().getString(R.string.basic_price_a, price);
                } else {
                    text = context.getResources().getString(R.string.basic_price_for, String.valueOf(priceQuantity), price);
                }

                desc.append(text);
                desc.append("\n");
            }
        }
        if (hasPhotoprintPosition) {
            // copies is passed both to pick the plural form and as the number shown in the text.
            desc.append(context.getResources().getQuantityString(R.plurals.copies_x, copies, copies));
            desc.append("\n");
        }

        for (ArticleInfo info : addons) {
            AddOn addon = aProv.getAddOnById(info.id);
            String title = addon.getEditorName();
            // Refinement add-ons take their name from the refinement type of the project document
            // when the model is a ProjectDocument; otherwise the editor name is kept.
            if (UtilProductInfo.containsRefinement(aProv.getAddonCategories(addon.getId()))) {
                Object model = project.getModel().get();
                if (model instanceof ProjectDocument) {
                    ProjectDocument wdp = (ProjectDocument) model;
                    title = UtilProductInfo.getTranslatedNameForRefinement(context, UtilProject.getRefinementType(wdp));
                }
            }

            DeliveryType deliveryType = CEWECartManager.getDefaultArticleDeliveryType(aProv, info.parentId);
            // Prices one unit of the add-on against the parent article and the parent count
            // captured earlier, using the parent's default delivery type.
            Money addonPrice = aProv.getAddonPrice(info.parentId, info.parentCount, info.id, 1, deliveryType);
            String price = Formatter.formatMoney(context, addonPrice, Asterisks.LEVEL_NONE);

            String text = context.getResources().getString(R.string.basic_price_addon,info.quantity,title,price);


            desc.append(text);
            desc.append("\n");
        }
        return desc.toString();
    }

    private enum MODEL_DESCRIPTION_TYPE {
        SHORT, LONG, NAME
    }

    /**
     * Waits for the workspace index, then looks up the entry whose Id is built from the index's id
     * and the project id. Both results pass through assertOk before their values are read.
     */
    private DTO getDTOForProject(CWWorkspace workspace, String projectId) {
        std.Result<DataSource, AsyncErr> dataSourceResult = workspace.getIndexAsync().await();
        dataSourceResult.assertOk();
        DataSource ds = dataSourceResult.get();
        std.Result<DTO, DSErr> dtoResult = DS.get(ds, Id.create(ds.getId(), projectId));
        dtoResult.assertOk();
        return dtoResult.get();
    }
}
