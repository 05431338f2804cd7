/*
 * Shows the shopping cart as a scrolling list of project entries grouped by project type name,
 * followed by a subtotal row. init creates a price provider for the workspace and calls
 * createView, which builds and sorts the project models and the total price on a background thread
 * and then adds the views on the main thread. A group in which any project needs summarized prices
 * collapses into one entry whose description and price are filled in later by another background
 * thread; tapping it opens a shared fullscreen dialog listing the group's projects. Tapping a
 * single entry opens a product details dialog, and later rebuilds of the entries keep that dialog
 * up to date through mViewProductDetails.
 */
package de.brilaro.cewe.applib.core.ui.task.shoppingcart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.WaitingView;
import de.brilaro.android.core.ui.dialogs.fullscreendialog.FullscreenDialogBuilder;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.ProductData;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.AbsCWMWorkspace;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.dialog.UtilDialog;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.ProjectType;
import de.brilaro.cewe.applib.core.utils.UtilGlossMat;
import de.brilaro.cewe.applib.core.utils.ViewThreads;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.project.DTPhotoPaperType;
import de.brilaro.cewe.resources.internal.ImplArticleProvider;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.concurrent.ThreadUtils;
import de.brilaro.core.i18n.Money;
import de.brilaro.core.lang.RefObject;
import de.brilaro.shoppingcart.Cart;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kotlin.collections.CollectionsKt;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ViewShoppingCartNew extends FrameLayout {

    private PricelistPriceProvider mPricelistProvider;
    private CartStateCallback mCartStateCallback;
    private UIController mController;
    private Cart mCart;

    /**
     * Thread group for the model loading work; mCreateModels holds the thread that createView last
     * started and is handed back to ThreadUtils on the next call.
     */
    protected ThreadGroup mThreads = new ThreadGroup(ViewShoppingCartNew.class.getName());
    private Thread mCreateModels;

    private ScrollView mProjectListDialogView;
    private ViewTotal mViewTotal;
    /**
     * Holder for the shared project list dialog; it stays null until the first group with
     * summarized prices is built. The RefObject lets the back button listener reach a dialog that
     * is only created after that listener.
     */
    private RefObject<Dialog> mRefDialog;
    /**
     * Product details view of the details dialog that is currently open, or null; createEntry
     * pushes fresh models into it, and parentCloseView clears it.
     */
    private ViewProductDetails mViewProductDetails;
    /**
     * Placeholder bitmap, decoded once in init and handed to every entry.
     */
    private Bitmap mNoPreview;
    protected WaitingView mWaitingView;
    private ProjectActionCallback mProjectActionCallback;

    public ViewShoppingCartNew(Context context) {
        super(context);
    }

    public ViewShoppingCartNew(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewShoppingCartNew(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setProjectActionCallback(ProjectActionCallback projectActionCallback) {
        mProjectActionCallback = projectActionCallback;
    }

    /**
     * Resets the view and rebuilds it for the given cart; it must run before showWait, hideWait or
     * any tap, because those use mWaitingView and mController set here.
     */
    public void init(UIController controller, CWWorkspace workspace, Cart cart, UIS_Shoppingcart.CartNavigationListener navigationListener) {

        // Drops the views of an earlier init, so a repeated call doesn't stack a second list and a
        // second waiting view.
        removeAllViews();

        mController = controller;

        mWaitingView = new WaitingView(getContext());
        addView(mWaitingView);

        // load placeholder image
        mNoPreview = BitmapFactory.decodeResource(mController.getContext().getResources(), R.drawable.global_project_no_image);


        mPricelistProvider = new PricelistPriceProvider(getContext(),workspace);


        mCart = cart;
        // createView returns at once; the list and the total are attached later from the
        // background thread's result.
        createView();
    }

    /**
     * Creates the project models of the cart, sorted first by whether their prices need
     * to be summarized and then by project id.
     */
    private static List<ModelProject> createSortedProjectModels(PricelistPriceProvider pricelistProvider,
                                                                Cart cart) throws InterruptedException {

        List<ModelProject> models;
        // Interrupt.rethrow is called before logging, so it can pass an interruption on before the
        // failure is logged and wrapped in a RuntimeException.
        try {
            models = pricelistProvider.createProjectModels(cart);
        } catch (Exception e) {
            Interrupt.rethrow(e);
            Logger logger = LoggerFactory.getLogger(ViewShoppingCartNew.class);
            logger.error("Error creating View", e);

            throw new RuntimeException(e);

        }

        // Boolean.compare orders false before true, so models for which needsSummarizePrices is
        // false come first, and ties fall back to project id order. Example: B (no summary), A
        // (summary) and C (no summary) sort to B, C, A. A null model or a null id compares equal
        // to everything.
        Collections.sort(models, (o1, o2) -> {
                    if (o1 != null && o1.getProjectId() != null && o2 != null && o2.getProjectId() != null) {

                        //projects without summarized prices come first
                        int state = Boolean.compare(UtilArticleSummaries.needsSummarizePrices(o1), UtilArticleSummaries.needsSummarizePrices(o2));
                        if (state != 0) {
                            return state;
                        }
                        return o1.getProjectId().compareTo(o2.getProjectId());
                    } else {
                        return 0;
                    }
                }
        );

        return models;
    }

    /**
     * Builds the list on a background thread and attaches it on the UI thread through main.runNow;
     * the background step reads mPricelistProvider and mCart, so both must be set before this
     * runs.
     */
    private void createView() {

        ScrollView scrollView = new ScrollView(getContext());
        final LinearLayout container = new LinearLayout(getContext());
        container.setOrientation(LinearLayout.VERTICAL);
        mCreateModels = ThreadUtils.switchThreadIgnoreInterrupt(mThreads, mCreateModels, () -> {

            List<ModelProject> models = createSortedProjectModels(mPricelistProvider, mCart);
            Money totalPrice = UtilArticleSummaries.getTotalPrice(getContext(), models);

            main.runNow(() -> {
                LinearLayout shippingGroups = new LinearLayout(getContext());
                shippingGroups.setOrientation(LinearLayout.VERTICAL);

                //close the project list dialog if there is no PhotoDESK project
                boolean needsInitProjectList = true;
                // Kotlin's groupBy keeps the first-seen order of type names, so the groups follow
                // the sorted model order, and every group list is non-empty, which the get(0)
                // below relies on.
                Collection<List<ModelProject>> groups = CollectionsKt.groupBy(models, ModelProject::getTypeName).values();
                for (List list : groups)
                    shippingGroups.addView(createShippingGroupView(list));
                // Only the first model of each group is checked for the PHOTODESK_XTCI type id; if
                // no group matches, any project list dialog left from an earlier build is
                // dismissed.
                for (List list : groups) {
                    if (((ModelProject) list.get(0)).getType().getId().equals(ProjectType.PHOTODESK_XTCI.getId())) {
                        needsInitProjectList = false;
                        break;
                    }
                }
                if (needsInitProjectList) {
                    dismissRefDialog();
                }

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(0, 0, 0, 0);


                container.addView(shippingGroups, layoutParams);


                // Tapping the shipping costs link of the subtotal row switches forward to the
                // price list state with the standard side menu categories.
                mViewTotal = new ViewTotal(mController, new ViewTotal.Callbacks() {
                    @Override
                    public void onClickShippingCosts(ViewTotal totalView) {

                        ProjectSpecifics.switchToUISPriceList(UIStates.UIDirection.Forward, mController, "", mController.getPriceListCategoriesForStandardSideMenu(), null, null);
                    }
                },12.0F,16.0F);
                mViewTotal.setPrice(totalPrice);
                container.addView(mViewTotal);


                scrollView.addView(container);

                addView(scrollView);

                // The empty callback fires only after the views are attached, and only if a
                // callback was set by then.
                if (models.size() == 0 && mCartStateCallback != null) {
                    mCartStateCallback.onCartEmpty();
                }
            });

        });
    }

    /**
     * <p>A ViewShoppingCartNew is never in changingQuantity state.</p>
     *
     * @return always true
     */
    public boolean canChangeQuantity() {
        return true;
    }


    protected void showWait() {
        mWaitingView.showWait();
    }

    protected void hideWait() {
        mWaitingView.hideWait();
    }

    public void setCart(Cart cart) {
        mCart = cart;
    }

    public void setCartStateCallback(CartStateCallback cartStateCallback) {
        mCartStateCallback = cartStateCallback;
    }



    //#########CREATE VIEWS

    private LinearLayout createShippingGroupView(List<ModelProject> list) {

        LinearLayout shippingGroup = new LinearLayout(getContext());
        shippingGroup.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, 0, UIProperties.dipToPix(1));

        if (de.brilaro.core.collections.Collections.any(list, UtilArticleSummaries::needsSummarizePrices)) {

            // initDialogView must run before initRefDialog, because on first use it creates
            // mProjectListDialogView, which initRefDialog passes to the dialog builder.
            initDialogView(list);
            initRefDialog(list);


            String title = list.get(0).getTitle();
            ViewProjectInCart viewProjectInCart = createEntry(list.get(0), true);
            shippingGroup.addView(viewProjectInCart);
            // Titles other than the default photo print product name get a matt or glossy suffix
            // taken from the cart's gloss setting.
            if (!title.equals(ProductData.getDefaultPhotoprintProductName(getContext())))
                title = DTPhotoPaperType.PhotoPaperType.MATT.equals(UtilGlossMat.getGlossSettingOfCart(getContext())) ? title + " " + getResources().getString(R.string.mat) : title + " " + getResources().getString(R.string.glossy);
            viewProjectInCart.setTitle(title);
            viewProjectInCart.setQuantity(0);
            // Sums every article quantity across all models of the group: quantity maps {a=2, b=3}
            // and {c=1} give 6 copies.
            int totalCopies = CollectionsKt.sumOfInt(CollectionsKt.flatMap(list, model -> model.getArticleQuantityMap().values()));
            String copies = getContext().getResources().getQuantityString(R.plurals.copies_x_capital_letter, totalCopies, totalCopies);
            viewProjectInCart.setDescription(copies);

            ViewThreads viewThreads;
            (viewThreads = new ViewThreads(viewProjectInCart)).switchThreadIgnoreInterrupt(() -> {
                String description = createArticleSummariesText(getContext(), list);
                Money totalPrice = UtilArticleSummaries.getTotalPrice(getContext(), list);

                viewThreads.main(() -> {
                    viewProjectInCart.setDescription(copies + "\n\n" + description);
                    viewProjectInCart.setTotalPrice(Formatter.formatMoney(getContext(), totalPrice));
                });
            });

            // This replaces the details click listener set in createEntry, so a collapsed group of
            // two or more projects opens the project list instead, while a single project keeps
            // its details dialog. The list is rebuilt from this group on each tap.
            if (list.size() > 1)
                viewProjectInCart.setOnClickListener(v -> {
                        initDialogView(list);
                        mRefDialog.get().show_2();
                });

        } else
            for (ModelProject model : list)
                shippingGroup.addView(createEntry(model, true), layoutParams);

        return shippingGroup;
    }

    /**
     * Fills the shared project list with one entry per model. On later calls, a list with fewer
     * than two models dismisses the dialog instead, which needs mRefDialog to exist by then.
     */
    private void initDialogView(List<ModelProject> list) {
        LinearLayout list_container;
        if (mProjectListDialogView == null) {
            mProjectListDialogView = new ScrollView(getContext());
            list_container = new LinearLayout(getContext());
            list_container.setOrientation(LinearLayout.VERTICAL);
            mProjectListDialogView.addView(list_container);
        } else {
            if (list.size() < 2) {
                mRefDialog.get().dismiss_2();
                return;
            }
            list_container = (LinearLayout) mProjectListDialogView.getChildAt(0);
            list_container.removeAllViews();
        }

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, 0, UIProperties.dipToPix(1));

        for (ModelProject model : list)
            list_container.addView(createEntry(model, true), layoutParams);
    }

    /**
     * Builds the fullscreen project list dialog once, around mProjectListDialogView; later calls
     * only dismiss it when it is showing and the list is empty.
     */
    private void initRefDialog(List<ModelProject> list) {
        if (mRefDialog == null) {
            mRefDialog = new RefObject<>();
            FullscreenDialogBuilder builder = UtilDialog.createFullscreen(mController.getContext(), mProjectListDialogView, getContext().getResources().getString(R.string.product_options_detail_title));
            builder.setCancelButtonVisible(true);
            // The back button dismisses the dialog through mController.postIn(10, ...) rather than
            // directly.
            builder.setBackButtonListener(dialog -> mController.postIn(10, () -> mRefDialog.get().dismiss_2()));
            mRefDialog.set(builder.create());
        } else {
            if (mRefDialog.get().isShowing() && list.size() == 0)
                mRefDialog.get().dismiss_2();
        }
    }

    /**
     * Does nothing when no project list dialog has been built yet.
     */
    private void dismissRefDialog() {
        if (mRefDialog != null)
            mRefDialog.get().dismiss_2();
    }

    /**
     * Builds one cart entry for a model. Every rebuild of the list passes through here, so an open
     * details dialog for the same project id receives the new model and stays in step with the
     * cart.
     */
    private ViewProjectInCart createEntry(ModelProject model, boolean forPrintJobs) {

        // update the ViewProductDetails dialog if it is open
        if (mViewProductDetails != null) {
            if (model.getProjectId().equals(mViewProductDetails.getProjectId())) {
                try {
                    mViewProductDetails.setModelProject(model);
                } catch (InterruptedException e) {
                    Logger logger = LoggerFactory.getLogger(getClass());
                    logger.error("Error while setting model", e);
                }
            }
        }

        ViewProjectInCart viewProjectInCart = new ViewProjectInCart(getContext(), forPrintJobs, mNoPreview);

        viewProjectInCart.setModel(model);
        // Prices of projects that need summarizing are hidden on their own entries; the collapsed
        // group entry shows their sum.
        viewProjectInCart.setPriceVisible(!UtilArticleSummaries.needsSummarizePrices(model));
        viewProjectInCart.setProjectActionCallback(mProjectActionCallback);
        viewProjectInCart.setBackground(getContext().getResources().getDrawable(R.drawable.button_project_in_cart_background));

        viewProjectInCart.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {


                // rDialog is filled only after the details view and the builder exist, and the
                // RefObject lets parentCloseView and the back listener reach the dialog.
                RefObject<Dialog> rDialog = new RefObject<>();
                // Kept in the field so that createEntry can refresh it while it is open;
                // parentCloseView resets it to null.
                mViewProductDetails = new ViewProductDetails(mController, mController.getCEWE().getModule(AbsCWMWorkspace.class).getServiceWorkspace(), mController.getCEWE().getModule(CWMAnalytics.class).getAnalytics(), mProjectActionCallback, ViewShoppingCartNew.this) {

                    @Override
                    public void parentCloseView() {
                        rDialog.get().dismiss_2();
                        ViewShoppingCartNew.this.mViewProductDetails = null;
                    }

                    @Override
                    void onClickShipmentPriceDisclaimer(View v) {
                        ProjectSpecifics.switchToUISPriceList(UIStates.UIDirection.Forward, ViewShoppingCartNew.this.mController, "", ViewShoppingCartNew.this.mController.getPriceListCategoriesForStandardSideMenu(), null, null);
                    }
                };

                // An interruption while setting the model is only logged, and the dialog opens
                // anyway.
                try {
                    mViewProductDetails.setModelProject(model);
                } catch (InterruptedException e) {
                    Logger logger = LoggerFactory.getLogger(getClass());
                    logger.error("Error while setting model", e);
                }

                String title = getContext().getResources().getString(R.string.product_options_detail_title);
                FullscreenDialogBuilder builder = UtilDialog.createFullscreen(mController.getContext(), mViewProductDetails, title);
                builder.setCancelButtonVisible(true);
                builder.setBackButtonListener(dialogInterface -> mController.postIn(10, () -> rDialog.get().dismiss_2()));
                rDialog.set(builder.create());
                rDialog.get().show_2();
            }

        });

        return viewProjectInCart;
    }

    /**
     * Builds a group description: for each summary a line "quantity× title", then one line per
     * price tier, with a blank line between summaries but none after the last. Example: 2× A and
     * 1× B, each with one price, give "2× A", price, blank line, "1× B", price.
     */
    private static String createArticleSummariesText(Context context, List<ModelProject> list) throws InterruptedException {

        StringBuilder descriptionBuilder = new StringBuilder();
        List<ModelArticleSummary> articleSummaries = UtilArticleSummaries.getSortedArticleSummaries(context, list);


        for (ModelArticleSummary entry : articleSummaries) {
            int quantity = entry.getQuantity();
            String articleTitle = ProjectSpecifics.getArticleTitle(context, entry.getArticleId());

            descriptionBuilder.append(String.format("%d× %s\n", quantity, articleTitle));
            for (ImplArticleProvider.PriceWithQuantity one_of_the_prices : entry.getPriceWithQuantities()) {
                descriptionBuilder.append(UtilArticleSummaries.getPriceText(context, one_of_the_prices));
                descriptionBuilder.append('\n');
            }
            // indexOf finds the entry's position by equality, so the blank separator is left out
            // after the last summary.
            if(articleSummaries.indexOf(entry) < articleSummaries.size() - 1)
                descriptionBuilder.append('\n');
        }

        return descriptionBuilder.toString();
    }
}
