/*
 * Shows the shopping cart screen and leads from it to checkout. The constructor sets up the action
 * bar with a title and side menu, places a cart view and a bottom navigation bar in a
 * RelativeLayout inside a switchable frame, and fills the cart from the workspace and the cart
 * manager. Checkout runs the project checker behind a waiting dialog; only when the check returns
 * true is the cart committed and the screen switched forward to express checkout. Back presses go
 * to the prior state, and an empty cart shows a dialog whose dismissal opens the start screen.
 */
package de.brilaro.cewe.applib.core.ui.task.shoppingcart;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.android.core.ui.dialogs.DialogMessage;
import de.brilaro.android.core.ui.dialogs.OnClickListener;
import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.android.core.ui.layouts.LayoutFrame;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.campaigns.CampaignManager;
import de.brilaro.cewe.applib.core.modules.AbsCWMWorkspace;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.project.PhotoworldProjectType;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.UIS_CheckoutExpress;
import de.brilaro.cewe.applib.core.ui.views.raisedbuttonbottombar.ViewButtonNavigationBottomBar;
import de.brilaro.cewe.applib.core.utils.UtilArticles;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.log.Log;
import de.brilaro.projectmanager.Project;

import java.util.ArrayList;
import java.util.Map;

import org.slf4j.LoggerFactory;

public class UIS_Shoppingcart<UICtrl extends UIController<?>, Act extends AbsActivityCewe<?
        extends AbsApplicationCewe>> extends AbsUIS<UICtrl, Act> {
    private UICtrl mController;
    private LayoutFrame mViewContent;
    private ViewShoppingCartNew mViewShoppingCart;
    private ViewButtonNavigationBottomBar mViewBottomActionBar;
    /**
     * Kept as a field so onMeasure can change its bottom margin on every pass without replacing
     * the cart view's layout params.
     */
    private RelativeLayout.LayoutParams mShoppingCartLayoutParams;
    private CWWorkspace mWorkspace;
    private CWResources mResources;
    /**
     * Created lazily by getCartNavigationListener; read only through that getter, never directly.
     */
    private CartNavigationListener mCartNavigationListener;
    /**
     * Bridges the check to this screen: failure goes back to the prior state, and updateView
     * re-initialises the cart view.
     */
    private ShoppingCartProjectChecker mShoppingCartProjectChecker;

    public interface CartNavigationListener {
        void onGoToCheckout();

        void onAddProduct();
    }

    public UIS_Shoppingcart(UICtrl ctrl) throws SwitchingException {
        super(ctrl, "startscreen");
        setBackgroundColor(ctrl.getDefaultColorBackground(), false);

        Log.w(getClass(), "Setting ActionBarCustomViewTitle from AbsUISShoppingcart! (Title: " + getRString(R.string.nav_shoppingcart) + ")");

        UIController.CWActionbarConfigurator actionbarConfigurator = getActionbarConfigurator();
        actionbarConfigurator.setTitle(R.string.nav_shoppingcart);
        actionbarConfigurator.setRespectInLayout(true);
        enableSideMenu(actionbarConfigurator);

        actionbarConfigurator.apply();

        // The frame is added once here; setContentView later swaps its child, so the cart layout
        // always lives inside this frame.
        mViewContent = new LayoutFrame(getContext());
        addView(mViewContent);

        ctrl.getCEWE().getModule(CWMAnalytics.class).getAnalytics().setActiveScreen(this.getClass().getSimpleName(), ctrl.getActivity());

        AbsCWMWorkspace wMSWorkspace = ctrl.getCEWE().getModule(AbsCWMWorkspace.class);
        mWorkspace = wMSWorkspace.getWorkspace();

        CWMResources wMSResources = ctrl.getCEWE().getModule(CWMResources.class);
        mResources = wMSResources.getFactory();

        mController = ctrl;

        // The anonymous subclass forwards storage and project opening to this screen's own
        // methods, so the checker shares this screen's transient storage.
        mShoppingCartProjectChecker = new ShoppingCartProjectChecker() {

            @Override
            protected void onFailure() {
                goBackToPriorUIState();
            }

            @Override
            protected void updateView() {
                update();
            }

            @Override
            protected Map<String, Object> getTransientStorage() {
                return UIS_Shoppingcart.this.getTransientStorage();
            }

            @Override
            protected void openWorkspaceProject(CWWorkspace workspace, String projectID) {
                UIS_Shoppingcart.this.openWorkspaceProject(workspace, projectID);
            }
        };

        // Must run after mWorkspace and mController are set, because the project callback is built
        // with both; update() must follow it, since mViewShoppingCart is created there.
        setupCartView();

        update();
        // The cart-entered event runs on a forked task rather than the thread building the screen.
        Forked.forkRunIgnoreInterrupt(() -> AbsApplicationCewe.getAnalytics(mContext).eventOnShoppingCartEntered());

    }

    /**
     * The project argument is ignored; the screen always shows the whole cart.
     */
    public UIS_Shoppingcart(UICtrl ctrl, Project project) throws SwitchingException {
        this(ctrl);
    }

    @Override
    public boolean dispatchBackButtonClick() {

        Log.d(getClass(), "### dispatchBackButtonClick(): ");
        // Back always returns to the prior state and reports the press as consumed by returning
        // true.
        goBackToPriorUIState();
        return true;
    }

    @Override
    protected boolean releasePriorStateChange(Runnable onDoneCallback) {
        return false;
    }

    /**
     * Re-initialises the view with the cart manager's current cart each time, so any change made
     * by the checker or the project callbacks shows up after this call.
     */
    public void update() {
        mViewShoppingCart.init(mController, mWorkspace, mController.getCEWE().getModule(CWMCart.class).getCartmanager().getCart(), getCartNavigationListener());
    }

    private void setupCartView() {

        mViewShoppingCart = new ViewShoppingCartNew(getContext());
        mViewShoppingCart.setProjectActionCallback(new ShoppingCartProjectActionCallback(mController, mWorkspace) {
            @Override
            protected void update() {
                UIS_Shoppingcart.this.update();
            }

            @Override
            protected boolean isDisappearingOrDisappeared() {
                return UIS_Shoppingcart.this.isDisappearingOrDisappeared();
            }

            @Override
            protected void openWorkspaceProject(CWWorkspace workspace, String projectId) {
                CWProject model = workspace.load(projectId).get();
                // Photobook projects are switched to their own UI state going forward; every other
                // kind falls back to this screen's openWorkspaceProject.
                if(PhotoworldProjectType.PHOTOBOOK.getId().equals(model.getProjectModelKind())) {
                    ProjectSpecifics.switchToUIS(UIStates.UIDirection.Forward, mController, "open project", model, false);
                }else{
                    UIS_Shoppingcart.this.openWorkspaceProject(workspace, projectId);
                }
            }
        });
        mViewShoppingCart.setCartStateCallback(new CartStateCallback() {
            @Override
            public void onCartEmpty() {
                // The cart views are cleared first, so the dialog is not shown over a stale list.
                mViewShoppingCart.removeAllViews();

                DialogBuilderFactory.getInstance()
                        .newDialogBuilderMessage(getContext())
                        .setMessage(R.string.sc_cartisempty)
                        .addButton(R.string.tostartscreen, new OnClickListener() {
                            @Override
                            public void onClick(Dialog dialog) {
                                // The button only dismisses the dialog; navigation happens in the
                                // dismiss listener, so the button and any other dismissal both
                                // lead to the start screen.
                                dialog.dismiss_2();
                            }
                        })
                        .setOnDismissListener(new Dialog.ListenerOnDismiss<DialogMessage>() {
                            @Override
                            public void onDismiss(DialogMessage dialogBuilder, boolean wasCancelled) {
                                // CLEAR is passed here, unlike onAddProduct, which switches to the
                                // start screen without a tab strategy.
                                ProjectSpecifics.switchToUISStart(UIStates.UIDirection.Forward, getController(), AbsActivityCewe.TabStrategy.CLEAR);
                            }
                        })
                        .create()
                        .show_2();
            }
        });

        // Bottom Bar
        mViewBottomActionBar = new ViewButtonNavigationBottomBar(getContext());
        // The next button and CartNavigationListener.onGoToCheckout both run the same checkout().
        mViewBottomActionBar.setNextButtonClickListener(v -> checkout());
        // Goes through the lazy listener, so adding products opens the start screen in the forward
        // direction.
        mViewBottomActionBar.setInfoClickListener(v ->getCartNavigationListener().onAddProduct() );
        mViewBottomActionBar.setInfoText(getContext().getString(R.string.ec_basket_add_products));

        mShoppingCartLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mViewShoppingCart.setLayoutParams(mShoppingCartLayoutParams);

        RelativeLayout relativeLayout = new RelativeLayout(getContext());

        RelativeLayout.LayoutParams bottomActionBarParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The bar is pinned to the bottom over the MATCH_PARENT cart; the bottom margin set in
        // onMeasure keeps the cart from running under it.
        bottomActionBarParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        relativeLayout.addView(mViewShoppingCart);
        relativeLayout.addView(mViewBottomActionBar, bottomActionBarParams);

        setContentView(relativeLayout);

    }

    protected void enableSideMenu(UIController.CWActionbarConfigurator configurator) {
        configurator.enableSideMenu(getStandardSideMenu(true));
    }

    public CartNavigationListener getCartNavigationListener() {
        // Built only once; every later call returns the same instance.
        if (mCartNavigationListener == null) {
            mCartNavigationListener = (new CartNavigationListener() {
                @Override
                public void onGoToCheckout() {
                    checkout();
                }

                @Override
                public void onAddProduct() {
                    ProjectSpecifics.switchToUISStart(UIStates.UIDirection.Forward, getController());
                }
            });
        }
        return mCartNavigationListener;
    }

    private void checkout() {
        // The check runs in the progress runnable with the dialog's text callback, so the checker
        // can report progress while it works.
        WaitingDialog.forProgressRunnable(getContext(), true, getContext().getString(R.string.check_project),
                progressWithTextCallback -> {
                    try {
                        // goToCheckOut is passed to main.runNow only when every project passes the
                        // check; on false nothing further happens here.
                        if (mShoppingCartProjectChecker.checkProjects(getContext(), progressWithTextCallback)) {
                            main.runNow(UIS_Shoppingcart.this::goToCheckOut);
                        }
                    } catch (InterruptedException e) {
                        // nop
                    }
                }
        );
    }

    private void goToCheckOut() {
        // Tracking starts on its own fork before the cart is committed; the express checkout
        // screen is then built through a supplier when the forward switch runs.
        logToFirebaseOrderProcessStart();
        getCEWE().getModule(CWMCart.class).commit();
        setGoingForward(()-> new UIS_CheckoutExpress<>(getController(), true));
    }

    private void logToFirebaseOrderProcessStart() {
        // Prices and categories are computed off the calling thread, and any exception is only
        // logged at info level, so a tracking failure never blocks checkout.
        Forked.forkRun(() -> {
            PricelistPriceProvider priceProvider = new PricelistPriceProvider(getContext(), mWorkspace);
            try {
                // Project models are built from the same cart that goToCheckOut commits, then
                // reduced to article categories for the order-begin event.
                ArrayList allProjects = new ArrayList<>(priceProvider.createProjectModels(getCEWE().getModule(CWMCart.class).getCartmanager().getCart()));
                ArrayList allArticles = new ArrayList<>(UtilArticles.getArticleCategories(getContext(), allProjects));
                CampaignManager.getInstance(getContext()).track().orderprocess_begin(allArticles);

            } catch (Exception e) {
                LoggerFactory.getLogger(UIS_Shoppingcart.class).info("Could not log Firebase-Event", e);
            }
        });
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        // The size comes from the controller, not from l, t, r and b; only the top offset t is
        // taken from the arguments.
        int targetWidth = mController.getWidth();
        int targetHeight = mController.getHeight();

        mViewContent.layout(0, t, targetWidth, targetHeight);

    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // bottom: the cart ends at the bar's top, its margin set before it is measured (set in
        // onLayout, the bar's height of the last layout came one measure late)
        mViewBottomActionBar.measure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(heightMeasureSpec), View.MeasureSpec.AT_MOST));
        // Example: if the bar measures 144 px tall, the cart gets a 144 px bottom margin, so its
        // MATCH_PARENT height ends at the bar's top edge.
        mShoppingCartLayoutParams.setMargins(0, 0, 0, mViewBottomActionBar.getMeasuredHeight());
        // The frame is measured after the margin changes, so the cart's measure already reflects
        // the bar's current height.
        mViewContent.measure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setContentView(View content) {
        // Replaces the frame's current child with content sized to fill it; the constructor's cart
        // layout is set this way.
        mViewContent.switchView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT), false);
    }

    @Override
    protected void release() {
        // Adds nothing to the inherited release.
        super.release();
    }
    @Override
    public int getScreenOrientation() {
        // The orientation is the controller's default, not one specific to this screen.
        return mController.getScreenOrientationDefault();
    }

    @Override
    public String getName()
    {
        // Fixed name returned for this state.
        return "shoppingcart";
    }

}
