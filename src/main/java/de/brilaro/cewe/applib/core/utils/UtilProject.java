/*
 * Static helpers for a photo project. They cover naming a project, adding it to the cart with
 * analytics, running the project check, collecting the image ids the user placed in the document,
 * saving a teaser preview, creating projects with rollback, and pricing a project on its own. Long
 * work runs inside a waiting dialog or a fork, and results that touch the UI are handed back to
 * the main thread through `main`. Pending check issues pass between `setPendingProjectIssues` and
 * `getPendingProjectIssues` through the in-memory session map "transient" under the key
 * "showIssues". Image gathering locks the document before any group, and that order holds
 * whichever overload is used.
 */
package de.brilaro.cewe.applib.core.utils;

import android.content.Context;
import android.graphics.Color;

import com.brilaro.wdg.IBitmap;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.dialogs.ProgressWithTextCallback;
import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.analytics.UtilAnalytics;
import de.brilaro.cewe.applib.core.analytics.actions.AppCheckpointAction;
import de.brilaro.cewe.applib.core.analytics.actions.ShoppingCartAction;
import de.brilaro.cewe.applib.core.analytics.campaigns.CampaignManager;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.project.PhotoworldProjectType;
import de.brilaro.cewe.applib.core.project.ProjectCheckLog;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProductPreviewEngine;
import de.brilaro.cewe.applib.core.ui.task.prjcheck.issues.base.Issue;
import de.brilaro.cewe.cart.CEWECartProperties;
import de.brilaro.cewe.cart.CartManagerFactory;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.project.DTArticles;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.PropertiesRefinement;
import de.brilaro.cewe.wdyppm.v1.Rect;
import de.brilaro.cewe.wdyppm.v1.RefinementType;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.concurrent.ConditionalValue;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.i18n.Money;
import de.brilaro.core.log.Log;
import de.brilaro.dsError.GlobalErrorQueue;
import de.brilaro.jkvc.mem.MemSessionProviderBuilder;
import de.brilaro.projectmanager.meta.DTProjectStatus;
import de.brilaro.shoppingcart.Cart;
import de.brilaro.shoppingcart.CartManager;
import de.brilaro.shoppingcart.CartOrderpartsCalculations;
import de.brilaro.shoppingcart.CostType;
import de.brilaro.wdg.android.AndroidGraphics;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.slf4j.LoggerFactory;

import std.Predicate;
import std.Procedure;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.implementations.DataSourceCache;
import std.services.ServiceContainer;
import std.services.ServiceDSL;
import std.services.Services;

/**
 * Project related utils
 */
public class UtilProject {

    /**
     * Builds a default project name by putting today's date, in the device's localized date
     * format, into the sc_created_at string template.
     */
    public static String getProjectName(Context context) {
        DateFormat df = android.text.format.DateFormat.getDateFormat(context);
        return context.getString(R.string.sc_created_at, df.format(new Date()));
    }

    /**
     * The project goes into the cart on the caller's thread before anything is forked, so a slow
     * or failing analytics or campaign step cannot keep the cart entry from being added.
     */
    public static void addProjectToCart(final Context context, CWProject project, CWMCart cart) {
        cart.addProject(project.getId());

        // analytics and campaign tracker
        Forked.forkRunIgnoreInterrupt(() -> {
            AbsAnalyticsCewe analytics = AbsApplicationCewe.getAnalytics(context);

            analytics.eventShoppingCart(ShoppingCartAction.SCADD);
            UtilAnalytics.sendActionIfNeeded(analytics, AppCheckpointAction.PUT_PRODUCT_IN_CART);
            // Resolving the categories walks every article of the project, which is why it runs
            // inside the fork and not on the caller's thread.
            List<ArticleCategory> categories = getProjectArticleCategories(context, project);
            // The campaign tracker is only told about the cart addition when at least one category
            // could be resolved.
            if (!categories.isEmpty()) {
                CampaignManager.getInstance(context).track().intoCart(categories);
            }
        });
    }

    /**
     * Convenience overload that looks up the cart module through the UIController singleton and
     * then delegates.
     */
    @Deprecated
    public static void addProjectToCart(Context context, CWProject project) {
        addProjectToCart(context, project, UIController.getInstance(context).getCEWE().getModule(CWMCart.class));
    }

    /**
     * Concatenates the categories of every article id in project order, so a category shared by
     * two articles appears twice. An article the provider does not know is logged and skipped, so
     * one missing article does not empty the whole result.
     */
    private static List<ArticleCategory> getProjectArticleCategories(Context context, CWProject<?> project) throws InterruptedException {
        final ArticleProvider articleProvider = AbsApplicationCewe.getInstance(context).getCeweResourcesInMain()
                .getArticleProvider();

        final List<ArticleCategory> projectArticleCategories = new ArrayList<>();

        for (int articleId : project.getArticleIds()) {
            try {
                final List<ArticleCategory> categories = articleProvider.getArticleCategories(articleId);
                projectArticleCategories.addAll(categories);
            } catch (EntityNotFoundException notFound) {
                LoggerFactory.getLogger(UtilProject.class).info("Could not get article categories from article " + articleId, notFound);
            }
        }
        return projectArticleCategories;
    }

    /**
     * The check outcome is recorded in ProjectCheckLog before the matching callback runs, so
     * callbacks already see the new ok or not-ok state. With no issues the issue UI is skipped and
     * onOk runs at once; otherwise the issue UI decides which of the two wrapped callbacks fires.
     */
    public static void showProjectCheck(Context context, List<Issue> issues, CWProject<?> project, Procedure<List<Issue>> onNonFixable, Runnable onOk,
            Runnable onNotOk) {
        if (issues.isEmpty()) {
            ProjectCheckLog.getInstance().setOk(project.getId());
            onOk.run();
        } else {
            ProjectSpecifics.showProjectIssues(context, project, issues, onNonFixable, () -> {
                ProjectCheckLog.getInstance().setOk(project.getId());
                onOk.run();
            }, () -> {
                ProjectCheckLog.getInstance().setNotOk(project.getId());
                onNotOk.run();
            });
        }
    }

    /**
     * @param onNonFixable called with the projects issues if they contain at least one unfixable issue, this occurs before onNotOk is called
     * @param onOk called if no disturbance has been discovered
     * @param onNotOk called if disturbances are available (if an issue is unfixable then this listener is nevertheless called, but
     * onNonFixable is also called before)
     *
     */
    public static void runProjectCheck(Context context, CWProject<?> project, Procedure<List<Issue>> onNonFixable, Runnable onOk, Runnable onNotOk) {
        // The check runs inside the progress dialog's runnable and reports progress text through
        // the callback; the outcome handling is posted to the main thread with main.runNow.
        WaitingDialog.forProgressRunnable(context, true, context.getString(R.string.check_project), (ProgressWithTextCallback callback) -> {
            try {
                List<Issue> issues = ProjectSpecifics.getProjectCheck(context, project).check(callback);
                main.runNow(() -> showProjectCheck(context, issues, project, onNonFixable, onOk, onNotOk));
            } catch (InterruptedException e) {
                // On interruption the interrupt flag is restored and none of the three callbacks
                // is invoked.
                Thread.currentThread().interrupt();
            }
        });
    }

    /**
     * Collects and returns all images which have been inserted by the user.
     *
     * @return The list may contain Ids twice if a picture is used twice.
     */
    public static List<Id> gatherUserImages(Group group, Predicate<Area> filter) {
        // Only areas in the USER subgroup are visited, in their sorted order. Areas without an
        // AreaImage abstraction and empty image areas are skipped, and a null filter accepts every
        // remaining area.
        List<Id> userImages = new ArrayList<>();

        // The document lock is taken before the group lock, the same order as the document-level
        // overloads. Java monitors are reentrant, so callers that already hold the document lock
        // can call this method.
        synchronized (group.getParentDocument()) {
            synchronized (group) {
                for (Area a : group.getSubGroup(SubGroupId.USER()).getSortedAreas()) {
                    if (a.hasAbstraction(AreaImage.class)) {
                        AreaImage ai = a.getAbstraction(AreaImage.class);

                        if (!ai.isEmpty()) {
                            if (filter == null || filter.apply(ai.getArea())) {
                                userImages.add(ai.getId());
                            }

                        }
                    }
                }
            }
        }

        return userImages;
    }

    /**
     * Passing a null filter means every user image of every group is returned.
     */
    public static List<Id> gatherUserImages(ProjectDocument doc) {
        return gatherUserImages(doc, null);
    }

    /**
     * Results are appended group by group in the document's group order, all under one document
     * lock so the group list does not change mid-walk.
     */
    public static List<Id> gatherUserImages(ProjectDocument doc, Predicate<Area> filter) {
        List<Id> userImages = new ArrayList<>();
        synchronized (doc) {
            for (Group g : doc.getGroups()) {
                userImages.addAll(gatherUserImages(g, filter));
            }
        }
        return userImages;
    }

     /**
     * Collects and returns all images which have been inserted by the user. The images are sorted also by the cewe page
     *
     * @return The list may contain Ids twice if a picture is used twice.
     */
    public static List<Id> gatherUserImagesByCewePage(ProjectDocument doc) {
        // For each group the left page is collected before the right page, so ids come out page by
        // page instead of in plain area order.
        List<Id> userImages = new ArrayList<>();

        synchronized (doc) {
            for (Group g : doc.getGroups()) {
                for (PlaneType of : new PlaneType[]{PlaneType.LeftPageCut, PlaneType.RightPageCut}) {
                    // The inset of each page-cut plane decides which side an area counts towards,
                    // judged by the area's horizontal centre.
                    Rect inset = g.getPlane(of).getInset();
                    userImages.addAll(gatherUserImages(g, (Area a) -> {
                        // Example: an area with left 100 and width 50 has centre 125, so with a
                        // left inset right edge of 200 it belongs to the left page.
                        float x = a.getLeft() + a.getWidth() / 2.0f;
                        if (of == PlaneType.LeftPageCut) {
                            // The left side needs the centre strictly before the inset's right
                            // edge; the right side below needs it at or after the inset's left
                            // edge.
                            return inset.getRight() > x;
                        } else {
                            return inset.getLeft() <= x;

                        }
                    }));
                }

            }

        }
        return userImages;

    }

    /**
     * Only the first PropertiesRefinement entry counts and any further ones are ignored; a
     * document without one reports NONE.
     */
    public static RefinementType getRefinementType(ProjectDocument doc) {
        final List<PropertiesRefinement> refs = doc.getProperties(PropertiesRefinement.class);
        if (refs.isEmpty()) {
            return RefinementType.NONE;
        }

        return refs.get(0).getRefinementType();
    }

    /**
     * Converts the project's integer article ids to decimal strings in the same order, for example
     * [101, 205] becomes {"101", "205"}. An empty id list yields an empty DTArticles list.
     */
    public static <PrjDoc> DTArticles getDTArticles(CWProject<PrjDoc> cwProject) {
        final List<Integer> articleIds = cwProject.getArticleIds();
        String[] articleIdsInString = new String[articleIds.size()];

        for (int i = 0; i < articleIds.size(); i++) {
            articleIdsInString[i] = articleIds.get(i) + "";
        }

        return new DTArticles(DTArticles.CWArticles.create(articleIdsInString));
    }

    /**
     * This method fetches meta data out of the project data source in case the meta data are sent along to the backend
     * @param con android context
     * @param metaName name of the meta data which should be fetched
     */
    public static DTO getProjectMetaData(Context con, String metaName) throws InterruptedException {
        // The lookup runs as a one-shot service callback once the CWWorkspace service is running,
        // and the value is handed back through a ConditionalValue.
        AbsApplicationCewe app = AbsApplicationCewe.getInstance(con);

        final ConditionalValue<DTO> metaData = new ConditionalValue<>();

        Services.runOnce(
                app,
                ServiceDSL.ifExport(CWWorkspace.class, ServiceContainer.ServiceStatus.Running),
                CWWorkspace.class,
                (CWWorkspace ws) -> {
                    try {
                        DataSource index = ws.getIndex().get();
                        // The entry is addressed by the workspace index's own id combined with
                        // metaName.
                        metaData.set(DS.get(index, Id.create(index.getId(), metaName)).get());
                    } catch (Throwable t) {
                        Log.d(UtilProject.class, "Error fetching meta-data", t);
                        // Any failure is logged and null is stored, so the caller receives null
                        // instead of an exception.
                        metaData.set(null);
                    }
                });

        // Returns the value the workspace callback stored, which is null when the lookup failed.
        return metaData.get();
    }

    /**
     * A null preview engine is treated as nothing to do and reports success. Otherwise the preview
     * is rendered into a width x height bitmap, saved as the project's teaser extra image, and the
     * cached entry for that image is refreshed.
     */
    public static boolean savePreview(IProductPreviewEngine previewEngine, CWProject project, int width, int height) throws InterruptedException {
        if (previewEngine != null) {
            try {
                IBitmap outImg = AndroidGraphics.getInstance().createBitmap(width, height);
                // The bitmap is cleared to transparent first, so any region the engine does not
                // paint stays see-through.
                outImg.eraseColor(Color.TRANSPARENT);


                previewEngine.render(AndroidGraphics.getInstance().createCanvas(outImg),
                        outImg.getWidth(),
                        outImg.getHeight());


                // The save runs as a data-source transaction with IsolationLevel.None on the
                // project's own data source.
                Result<?, DSErr> saveResult = project.getData().execute(DataSource.IsolationLevel.None, (DataSourceTransaction t) -> {
                    return project.saveExtraImage(t, outImg, CWProject.EXTRA_IMAGE_TEASER_ID);

                });

                if (saveResult.hasErr()) {
                    // A save error is turned into an exception so the catch below handles it, and
                    // the method returns false.
                    throw saveResult.getErr().asException();
                }

                // The cache id is built from the extra-image folder and the teaser id, prefixed by
                // "data" plus the project id, so the VFS cache entry for this teaser is replaced.
                Path path = Path.create(CWProject.EXTRA_IMAGE_FOLDER_ID, CWProject.EXTRA_IMAGE_TEASER_ID);
                Id id = path.toId("data" + project.getId());
                Result<DTO, DSErr> updateId = DataSourceCache.updateId(VFS.getCache(), project.getData(), id);
                updateId.logErr();

                // A cache update failure is only logged; the method still returns true because the
                // image itself was saved.
                if (updateId.hasErr()) {
                    Log.e(UtilProject.class, "Error while creating preview 2");
                }
            } catch (Throwable t) {
                // Interrupt.rethrow is called before the error is logged; any throwable that
                // passes it makes the method return false.
                Interrupt.rethrow(t);
                Log.e(UtilProject.class, "Error while creating preview", t);
                return false;
            }
        }
        return true;
    }

    public static List<Issue> getPendingProjectIssues(Context con) {
        // Reads back whatever setPendingProjectIssues stored under "showIssues" in the "transient"
        // map, cast unchecked to a list of issues.
        return (List<Issue>) MemSessionProviderBuilder.getMap("transient").get("showIssues");
    }

    public static void setPendingProjectIssues(Context con, List<Issue> issues) {
        MemSessionProviderBuilder.getMap("transient").put("showIssues", issues);
    }

    /**
     * Single-page kinds are WALLDECO, POSTER, CASES and PHOTOSCREEN; every other project kind
     * returns false.
     */
    public static boolean isProductWithOnlyOnePage(CWProject project) {
        PhotoworldProjectType type = PhotoworldProjectType.fromId(project.getProjectModelKind());
        switch (type) {
            case WALLDECO:
            case POSTER:
            case CASES:
            case PHOTOSCREEN:
                return true;

        }
        return false;
    }

    /**
     * Checks whether the given project is made for an articles, eg. {PhotoscreenProject} or {PrintcreativeProject}
     * @param project - type of the project to check
     * @return - {@code true}: if an article project; {@code false} otherwise
     */
    public static boolean isPageAProduct(CWProject project) {
        // Same set as isProductWithOnlyOnePage, plus PRINTCREATIVE.
        PhotoworldProjectType type = PhotoworldProjectType.fromId(project.getProjectModelKind());

        switch (type) {
            case WALLDECO:
            case POSTER:
            case CASES:
            case PHOTOSCREEN:
            case PRINTCREATIVE:
                return true;

            default:
                break;
        }
        return false;
    }

    public static boolean isBook(CWProject project) {
        // Only PHOTOBOOK and PUREBOOK count as books.
        PhotoworldProjectType type = PhotoworldProjectType.fromId(project.getProjectModelKind());
        switch (type) {
            case PHOTOBOOK:
            case PUREBOOK:
                return true;
        }
        return false;
    }

    /**
     * Overload that shows the waiting dialog with null text.
     */
    public static <Prj extends CWProject<?>> void createProject(final Class<Prj> projectClass, Context con, final String name, final ProjectInitializer<Prj> beforeSave) {
        createProject(projectClass, con, name, null, beforeSave);
    }

    /**
     * Creation runs inside a waiting dialog and GlobalErrorQueue.run. Any failure is logged by the
     * outer catch, so nothing escapes the runnable and the caller gets no result or callback.
     */
    public static <Prj extends CWProject<?>> void createProject(final Class<Prj> projectClass, Context con, final String name, String dialogText, final ProjectInitializer<Prj> beforeSave) {
        WaitingDialog.forRunnable(con, false, dialogText, new Runnable() {
            @Override
            public void run() {
                try {
                    GlobalErrorQueue.run(con, () -> {
                        LoggerFactory.getLogger(UtilProject.class).info("############Starting to create Project");
                        CWWorkspace cwWorkspace = AbsApplicationCewe.getWorkspace(con);
                        CWResourcesFactory resources = AbsApplicationCewe.getCeweResources(con);
                        Result<Prj, DSErr> createResult = cwWorkspace.create(projectClass, name, DTProjectStatus.ProjectStatus.Normal);

                        // A failed workspace create is rethrown as an exception, so the
                        // initializer never runs for a project that does not exist.
                        if (!createResult.isOk()) {
                            throw createResult.getErr().asException();
                        } else {
                            // A success flag is used instead of a catch, so the original exception
                            // propagates unchanged while the finally block removes the new
                            // project. If the initializer or the analytics event throws, no
                            // half-initialized project stays in the workspace.
                            boolean success = false;
                            try {
                                beforeSave.initProject(createResult.get());
                                AbsApplicationCewe.getInstance(con).getAnalytics().eventCreateProject(resources, createResult.get());
                                success = true;
                            } finally {
                                if (!success) {
                                    cwWorkspace.remove(createResult.get().getId());
                                }
                            }
                        }
                    });
                } catch (Throwable t) {
                    Log.e(UtilProject.class, t);
                }

            }
        });
    }

    /**
     * Wraps the caller's initializer. The switch to the editor is queued with main.runLater only
     * after the caller's initialization returned without throwing.
     */
    public static <Prj extends CWProject<?>> void goToEditor(final Class<Prj> projectClass, Context con, final String name, final ProjectInitializer<Prj> beforeSave) {
        createProject(projectClass, con, name, (prj) -> {
            beforeSave.initProject(prj);
            main.runLater(() -> ProjectSpecifics.switchToUISEditor(UIStates.UIDirection.Forward, UIController.getInstance(con), "goToEditor", prj, true));

        });
    }

    /**
     * Prices the project on its own in a fresh Cart with its own cart manager, so the user's real
     * cart is not changed. The result is the gross total minus gross shipping; for example, a
     * total of 34.99 with 4.99 shipping returns 30.00.
     */
    public static Money computePrice(Context con, CWProject project) throws InterruptedException {
        CartManager cartManager = CartManagerFactory.manageCart(
                new Cart(),
                project.getWorkspace(),
                AbsApplicationCewe.getCeweResources(con),
                AbsApplicationCewe.getXtciService(con));
        // The temporary cart is reset before it is configured and the project is added.
        cartManager.resetCart();
        CEWECartProperties currentlyUsed = new CEWECartProperties(
                AbsApplicationCewe.getMCart(con).getCartmanager().getCart().getProperties());
        // The temporary cart's properties take the delivery type currently set in the app's main
        // cart.
        CEWECartProperties discountCartProperties = new CEWECartProperties(cartManager.getCart()
                .getProperties());
        discountCartProperties.setDeliveryType(currentlyUsed.getDeliveryType());
        try { // avoid nullpointer during calculation
            // When the main cart has no delivery type, the provider's first delivery type is used
            // so the calculation has one.
            if (discountCartProperties.getDeliveryType() == null) {
                discountCartProperties
                        .setDeliveryType(AbsApplicationCewe.getCeweResources(con).getArticleProvider().getDeliveryTypes()
                                .get(0));
            }
        } catch (EntityNotFoundException e) {
            // A missing delivery-type entity is rethrown unchecked, so the price calculation stops
            // here.
            throw new RuntimeException(e);
        }
        cartManager.addOrder(project.getId());

        Future<CartOrderpartsCalculations> future = null;
        CartOrderpartsCalculations carts;
        try {
            future = cartManager.getCartCalculation();
            carts = future.get();
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            // When the wait is interrupted, the pending calculation is cancelled before the
            // InterruptedException is rethrown.
            if (future != null) {
                future.cancel(true);
            }
            throw e;
        }
        // Thread.interrupted() clears the flag and reports it, so an interrupt that arrives just
        // after the calculation finished still ends in InterruptedException.
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
        Money deliveryCosts = carts.getCost(CostType.SHIPPING).getGross();
        // Shipping is removed so the price reflects only the project's own costs.
        Money calculatedCosts = carts.getCost(CostType.TOTAL).getGross().subtract(deliveryCosts);
        return calculatedCosts;

    }

    /**
     * Callback that receives the freshly created project; any Exception it throws makes
     * createProject remove that project again.
     */
    public static interface ProjectInitializer<Prj extends CWProject<?>> {

        public void initProject(Prj project) throws Exception;
    }
}
