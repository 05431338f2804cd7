/*
 * Collects static helpers for the greeting-card flow: a folded-card check by article category,
 * creation of a card project from a chosen design with staged progress, price strings for a blank
 * card and for a design category, navigation to the design chooser, and a background prefetch of
 * design categories for every configured card format. Each helper gets the app's resources or UI
 * controller from the passed Context. Lookup failures in the check, price, project and prefetch
 * helpers are logged or turned into empty strings, false or error results rather than thrown.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.cards;

import android.content.Context;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.ui.Asterisks;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.model.UtilProductInfo;
import de.brilaro.cewe.applib.core.utils.DesignCategory;
import de.brilaro.cewe.applib.core.utils.UtilCustomCopyright;
import de.brilaro.cewe.applib.core.utils.UtilDelivery;
import de.brilaro.cewe.applib.core.utils.UtilDesignCategories;
import de.brilaro.cewe.applib.core.utils.UtilProject;
import de.brilaro.cewe.card.CWProjectCard;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.cards.design_chooser.UIS_StyleSelectionCard;
import de.brilaro.cewe.custom_copyrights.CustomCopyright;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.AddonCategory;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.provider.designsprovider.DesignsProvider;
import de.brilaro.cewe.svg_designs.CardDesign;
import de.brilaro.cewe.svg_designs.Design;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.model.AddOn;
import de.brilaro.cewe.xtci.model.IDObject;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.i18n.Money;
import de.brilaro.core.lang.ComposedProgress;
import de.brilaro.core.lang.ProgressCallback;
import de.brilaro.core.log.Log;
import de.brilaro.projectmanager.meta.DTProjectStatus;

import std.Result;
import std.datasource.DSErr;

public class UtilCard
{
    /**
     * A card counts as folded when its article lacks the Unfold category. If the article is
     * unknown or the lookup is interrupted, the error is logged and false is returned.
     */
    private static boolean isFoldedCard(Context context, int articleID)
    {
        boolean unfold;
        try
        {
            unfold = AbsApplicationCewe.getCeweResources(context).getArticleProvider().getArticleCategories(articleID).contains(ArticleCategory.Unfold);
        }
        catch(EntityNotFoundException | InterruptedException e)
        {
            Log.e(UtilCard.class, e);
            return false;
        }
        return !unfold;
    }

    public interface IProjectDataProvider
    {
        /**
         * Creates the project with the given design as its initial design.
         * <br><br>
         * The progress callback is optional to show some progress.
         */
        Result<? extends CWProject, DSErr> createProjectWithDesign(DesignsProvider.DesignDefinition designDefinition, ProgressCallback<Float> callback);
    }

    /**
     * Creates card projects in the app workspace for one article id. Progress is reported in
     * thirds: creating the workspace project, loading the design's fonts, then building the
     * project content from the design.
     */
    public static class DefaultProjectDataProvider implements IProjectDataProvider
    {
        private final int mArticleId;
        private final Context mContext;

        /**
         * @param context   a context to the activity which context is necessary
         * @param articleId the card article id
         */
        public DefaultProjectDataProvider(Context context, int articleId)
        {
            mArticleId = articleId;
            mContext = context;
        }

        @Override
        public Result<? extends CWProject, DSErr> createProjectWithDesign(DesignsProvider.DesignDefinition designDef, ProgressCallback<Float> callback)
        {
            try
            {
                //wrapper callback, so that a null callback can be passed on safely
                ProgressCallback<Float> safeCallback = new ProgressCallback<Float>()
                {
                    @Override
                    public void notifyProgress(Float progress)
                    {
                        if(callback != null)
                            callback.notifyProgress(progress);
                    }

                    @Override
                    public void interrupt()
                    {
                        if(callback != null)
                        {
                            callback.interrupt();
                        }
                    }

                    @Override
                    public boolean isInterrupted()
                    {
                        if(callback != null)
                        {
                            return callback.isInterrupted();
                        }
                        return false;
                    }
                };

                // Each stage reports 0 to 1 into its own interval of the caller's progress: 0 to
                // 0.33 here, then 0.33 to 0.66 and 0.66 to 1 below.
                ProgressCallback<Float> loadProgress = ComposedProgress.interval(safeCallback, 0, 0.33f);
                loadProgress.notifyProgress(0f);
                Result<CWProjectCard, DSErr> projRes = AbsApplicationCewe.getWorkspace(mContext)
                        .create(CWProjectCard.class,
                                UtilProject.getProjectName(mContext),
                                DTProjectStatus.ProjectStatus.Normal);
                loadProgress.notifyProgress(1f);

                // Only a successfully created project gets content. Otherwise the workspace error
                // is returned unchanged below.
                if(projRes.isOk())
                {
                    CWProjectCard project = projRes.get();

                    try
                    {
                        UtilCustomCopyright.tryGetCustomCopyright(project)
                                .onPresent(e ->
                                               CustomCopyright
                                                       .addCustomCopyrightToProject(project.getData(), e)
                                                       .getOrThrow(e2 -> new RuntimeException("failed to add custom coyright to calendar project", e2.asException())));

                        CWResourcesFactory resources = AbsApplicationCewe.getCeweResources(mContext);
                        Design design = new CardDesign(resources, designDef);


                        ProgressCallback<Float> fontProgress = ComposedProgress.interval(safeCallback, 0.33f, 0.66f);

                        String[] requiredFonts = design.getRequiredFonts();

                        int count = 0;


                        // Fonts are awaited one after another, all before the project is built
                        // from the design. Progress is count over total, so the second of four
                        // fonts reports 0.5 to the font interval. With no required fonts the loop
                        // is skipped and no font progress is reported.
                        for(String fontName : requiredFonts)
                        {
                            //todo maybe do font downloads in parallel? or get them from cache using ensureFont and check preload status

                            //todo MAYBE ensure font should return a progress callback?
                            resources.getDlcManager().ensureFont(fontName).await();

                            count++;
                            fontProgress.notifyProgress(((float) count) / requiredFonts.length);
                        }

                        ProgressCallback<Float> createProgress = ComposedProgress.interval(safeCallback, 0.66f, 1f);
                        createProgress.notifyProgress(0f);

                        // Fills the new project from the design for this article, then reports the
                        // creation to analytics.
                        project.createWithDesign(resources, mArticleId, UtilProject.getProjectName(mContext), designDef);
                        AbsApplicationCewe.getAnalytics(mContext).eventCreateProject(resources, projRes.get());

                        createProgress.notifyProgress(1f);

                        return Result.ok(project);
                    }
                    catch(Exception e)
                    {
                        // Any failure after the workspace project exists is printed and returned
                        // as an error result wrapping the exception.
                        e.printStackTrace();

                        return Result.err(DSErr.auto(e));
                    }
                }

                return projRes;
            }
            catch(InterruptedException e)
            {
                // Interruption outside the inner block, such as during workspace creation, becomes
                // an error result instead of propagating.
                return Result.err(DSErr.auto(e));
            }
        }
    }

    /**
     * Formats the price of the plain article through UtilProductInfo. An interrupted lookup is
     * logged and yields an empty string.
     */
    public static String getBlankCardPrice(Context context, int articleId)
    {
        try
        {
            return UtilProductInfo.getPrice(articleId, true, context, AbsApplicationCewe.getCeweResources(context).getArticleProvider(), true);
        }
        catch(InterruptedException e)
        {
            Log.e(UtilCard.class, e);
            return "";
        }
    }

    /**
     * Computes the lowest price of a card in this design category. For each price class it picks
     * the first DesignContent add-on of the article whose product class equals that class number
     * and which links back to the article, prices it, and keeps the cheapest. The result is the
     * article base price plus that add-on, formatted. For example, add-ons at 1.00 and 0.50 with a
     * base price of 2.99 give 3.49. No matching add-on, or a failed lookup, gives an empty string.
     */
    public static String getDesignCategoryAddonPrice(Context context, DesignCategory designCategory, int articleId)
    {
        try
        {
            ArticleProvider articleProvider = AbsApplicationCewe.getCeweResources(context).getArticleProvider();

            Money cheapestPriceAddition = null;

            for(Integer pClass : designCategory.getPriceClasses())
            {
                Integer chosenAddonId = null;
                for(AddOn addon : articleProvider.getAddOnsByArticle(articleId, AddonCategory.DesignContent))
                {
                    // is pClassAv applicable to the current article?
                    if((pClass + "").equals(addon.getProductClass()))
                    {
                        for(IDObject linkedArticleRes : addon.getLinkedArticles().getLinkedArticles())
                        {
                            if(linkedArticleRes.getId() == articleId)
                            {
                                chosenAddonId = addon.getId();
                                break;
                            }
                        }
                        // The first matching add-on ends the search for this price class.
                        if(chosenAddonId != null)
                        {
                            break;
                        }
                    }
                }

                if(chosenAddonId != null)
                {
                    Money thisAddonPrice = articleProvider.getAddonPrice(articleId,
                                                                         1,
                                                                         chosenAddonId,
                                                                         1,
                                                                         UtilDelivery.getMailOrderOrFirstAvailableDeliveryType(articleProvider, articleId));

                    // Keeps the lower of the two by value. The first priced add-on always becomes
                    // the initial candidate.
                    if(cheapestPriceAddition == null || thisAddonPrice.getValue() < cheapestPriceAddition.getValue())
                    {
                        cheapestPriceAddition = thisAddonPrice;
                    }
                }
            }

            if(cheapestPriceAddition != null)
            {
                Money articleBaseCost = articleProvider.getArticleBasePrice(articleId);

                Money totalPrice = articleBaseCost.add(cheapestPriceAddition);

                return Formatter.formatMoneyOf(context, totalPrice, Asterisks.LEVEL_ONE, false, true);
            }

            return "";
        }
        catch(EntityNotFoundException | InterruptedException e)
        {
            Log.e(UtilCard.class, e);
        }

        return "";
    }

    /**
     * Opens the design chooser for the category and article. The cast requires the controller
     * instance to be this app's UIController, and the screen is passed as a factory for the
     * controller to invoke.
     */
    public static void goToDesignChooser(Context context, DesignCategory category, int articleId)
    {
        UIController uiController = (UIController) de.brilaro.cewe.applib.core.ui.UIController.getInstance(context);
        uiController.setGoingForward(() -> new UIS_StyleSelectionCard(uiController,
                                                                      articleId,
                                                                      category));
    }

    /**
     * Loads the design categories of every configured card format on a forked task, skipping
     * articles the provider does not have. The returned categories are not used here. Interruption
     * ends the loop, and failures while getting the provider or starting the task are logged.
     */
    public static void prefetchDesignCategories(Context context)
    {
        try
        {
            ArticleProvider articleProvider = AbsApplicationCewe.getCeweResources(context).getArticleProvider();
            Forked.forkRun(() -> {
                for(CardFormat.Config format : CardFormat.Config.values())
                {
                    int articleId = format.mArticleId;
                    if(!articleProvider.hasArticle(articleId))
                    {
                        continue;
                    }

                    try
                    {
                        UtilDesignCategories.getDesignCategories(context, articleId);
                    }
                    catch(InterruptedException e)
                    {
                        break;
                    }
                }
            });
        }
        catch(RuntimeException | InterruptedException e)
        {
            Log.e(UtilCard.class, e);
        }
    }
}
