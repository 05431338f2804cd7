/*
 * Builds and runs the start screen state. Each constructor forks a cart and order cleanup, then
 * runs init at once, or after categories load behind a waiting dialog; init creates a white
 * FrameLayout host holding one content view, taken from a saved selection state or else the
 * default ViewFull_MainStart. switchView swaps content inside that host by adding the new view,
 * fading out the old one and removing it afterwards. onAppear starts the store version check over
 * a list of fallback addresses, opens any requested page, and signals mStartscreenReady, which
 * releases content switches that a deeplink queued during init.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new;

import android.animation.Animator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.OnClickListener;
import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.android.core.ui.model.IOnClickRunnable;
import de.brilaro.android.core.utils.UtilJKVC;
import de.brilaro.android.views.ViewMenuItemIconText;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.analytics.UtilAnalytics;
import de.brilaro.cewe.applib.core.analytics.actions.AppCheckpointAction;
import de.brilaro.cewe.applib.core.analytics.actions.UpdateAction;
import de.brilaro.cewe.applib.core.analytics.campaigns.CampaignManager;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.modules.CWMCustomization;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.cewe.applib.core.ui.task.startscreen.UtilStartscreenNew;
import de.brilaro.cewe.applib.core.ui.task.startscreen.model.PageType;
import de.brilaro.cewe.applib.core.utils.Compat;
import de.brilaro.cewe.applib.core.utils.UtilAnimation;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.DfmOrderManager;
import de.brilaro.cewe.cewefotowelt.ActivityCeweFotowelt;
import de.brilaro.cewe.cewefotowelt.Analytics.AdjustStartscreenCategory;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.service.ServiceStartScreenCategories;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ISelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.IViewStartConfigurator;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.UtilSelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.product_info.ViewProductInfo;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.Product;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photobook.UIS_PhotobookPIP;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.BackbuttonListener;
import de.brilaro.cewe.cewefotowelt.ui.task.store_version_check.StoreVersionCheck;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.core.benchmark.StopWatch;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.TriggerCondition;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import std.Function;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;

/**
 * Is used as StartPage (MainStart)
 */
public class UIS_MainStart extends AbsUIS<UIController, ActivityCeweFotowelt> implements ViewContext.Provider
{
    /**
     * Assigned in init, not in the constructor, so getInstance returns null until init has run;
     * being weak, it does not keep a discarded screen alive.
     */
    private static WeakReference<UIS_MainStart> sInstance = new WeakReference<>(null);
    /**
     * The view currently shown inside mView; replaced by switchView and read for its scroll
     * position and for back-button handling.
     */
    View mCurrentContent;
    private FrameLayout mView;
    /**
     * Created in init and null until then, so goToPage and the home menu item depend on init
     * having run.
     */
    private ViewContext mViewContext;
    /**
     * Page to open in onAppear; set only by the PageType constructor, after the chained
     * constructor has returned.
     */
    private PageType mGoToPageType;
    /**
     * Key of a transient flag: onAppear checks for updates while it reads true or cannot be read,
     * and each finished check stores false under it.
     */
    private final String CHECK_FOR_UPDATES = "CHECK_FOR_UPDATES";
    private final boolean UPDATE_CHECK_ACTIVE = true;
    /**
     * Runs its queued actions through main::runLater once onAppear signals it, so a deeplink
     * content switch waits until the screen has appeared.
     */
    private TriggerCondition mStartscreenReady =  new TriggerCondition(main::runLater);
    /**
     * Time of the last back press that showed the leave hint; the start value 0 makes the first
     * press always show it.
     */
    private long mTimeFirstBackButtonClick = 0;
    TreeMap<ArticleCategory, Boolean> mIVideoSupported = new TreeMap<>();

    public UIS_MainStart(UIController controller, String name,
                         ServiceStartScreenCategories categories,
                         int scrollposY,
                         View... clearedViews) throws SwitchingException
    {
        super(controller, name, clearedViews);

        // The cleanup runs on a forked thread, so constructing the screen does not wait for the
        // cart module or the order manager.
        Forked.fork(() -> {
            CWMCart cartMod = getCEWE().getModule(CWMCart.class);
              /* Properly reset cart + order on start page */
            cartMod.switchToCart(null);
            cartMod.deleteTemporaryCarts();
            DfmOrderManager.removeDisposableOrders(getContext());
        });

        // Without categories, they are loaded inside the waiting dialog's runnable and init is
        // handed to the main thread afterwards, since init creates and adds views.
        if (categories == null) {
            // load categories and then switch
            WaitingDialog.forRunnable(getContext(), false, null, () -> {
                ServiceStartScreenCategories categories1 = new ServiceStartScreenCategories(mController);
                main.run(() -> init(categories1, scrollposY));
            });
        } else {
            // early init
            init(categories, scrollposY);
        }
        // Analytics BEGIN
        Forked.forkRunIgnoreInterrupt(() -> {
            AbsAnalyticsCewe analytics = AbsApplicationCewe.getAnalytics(mContext);
            analytics.eventOnStartPageEntered();
        });
        // Analytics END
    }

    public UIS_MainStart(UIController controller, Bundle saved) throws SwitchingException {
        // Categories are rebuilt here before construction, and the offset written by
        // onSaveInstanceState is passed on, defaulting to 0 when the bundle lacks it.
        this(controller, "mainStart restoring", new ServiceStartScreenCategories(controller), saved.getInt("scrollpos",0));
    }

    public UIS_MainStart(UIController controller, String name, ServiceStartScreenCategories categories,
                         View... clearedViews) throws SwitchingException {
        // Delegates with scroll offset 0, so the content starts at the top.
        this(controller, name,categories, 0, clearedViews);
    }

    public UIS_MainStart(UIController controller) throws SwitchingException {
        // Passes null categories, so construction takes the loading path and init runs later.
        this(controller, UIS_MainStart.class.getName(), null);
    }

    @Override
    public Bundle onSaveInstanceState() {
        // The offset is stored under "scrollpos" only when the current content contains a view
        // with id scrollview; otherwise the restoring constructor falls back to 0.
        Bundle saved = super.onSaveInstanceState();
        if (mCurrentContent != null)
        {
            // remember the scroll position of the current content for restoration
            View sv = mCurrentContent.findViewById(R.id.scrollview);
            if (sv != null)
            {
                saved.putInt("scrollpos", sv.getScrollY());
            }
        }
        return saved;
    }

    /**
     * Builds the view hierarchy and must run on the main thread. With a saved selection state, its
     * createFullView receives savedScrollPosY, so a restored screen reopens at the same offset;
     * the default ViewFull_MainStart takes no offset.
     */
    void init(ServiceStartScreenCategories categories, int savedScrollPosY) {
        // Registered here, so getInstance only returns screens whose views exist.
        sInstance = new WeakReference<>(this);
        mView = new FrameLayout(getContext());
        mView.setId(R.id.maicEvaluationErrorFrame);
        mView.setBackgroundColor(Color.WHITE);
        addView(mView);


        CWResourcesFactory resourcesFactory = getCEWE().getModule(CWMResources.class).getFactory();
        mViewContext = new ViewContext(resourcesFactory, categories, this);

        IViewStartConfigurator viewConfigurator = UtilSelectionState.loadSelectionState(mContext);
        if(viewConfigurator!=null) {
            mCurrentContent = viewConfigurator.createFullView(mViewContext, savedScrollPosY);
        } else {
            mCurrentContent = new ViewFull_MainStart(mViewContext);
        }
        mView.addView(mCurrentContent);

        // The product info dialog, visited event and deeplink switch all run after the content
        // exists; a deeplink view switch is further deferred until onAppear signals
        // mStartscreenReady.
        ViewProductInfo.reopenDialog(getContext());
        sendStartscreenVisitedAnalyticsEvent();
        switchToProductFromAdjustDeeplink();
    }

    public ViewContext getViewContext() {
        return mViewContext;
    }

    public UIS_MainStart(UIController controller, String name, PageType gotoPageType,
                         ServiceStartScreenCategories categories) throws SwitchingException {
        this(controller, name, categories);
        // The page is only stored here and opened by onAppear; when categories were given, init
        // has already run inside the chained constructor before this assignment.
        mGoToPageType = gotoPageType;
        // init makes the visited event and deeplink calls, at once or, without categories, once
        // they are loaded.
    }

    @Override
    protected void onAppear() {
        super.onAppear();
        StopWatch timer = new StopWatch();
        timer.start();
        Logger logger = LoggerFactory.getLogger(UIS_MainStart.class);
        timer.stop();
        logger.debug("###1 UIS_Start onAppear {} ms", timer.getAsMilliseconds());

        if(UPDATE_CHECK_ACTIVE) {
            //Check for a new version
            String urls[] = new String[2];
            // A configuration flag picks the test or production pair of JSON addresses; index 0 is
            // tried first and index 1 only after index 0 reports an error.
            boolean forTesting = mController.getCEWE().getModule(CWMCustomization.class).getConfiguration().isUseTestVersionCheck();


            if (forTesting) {
                urls[0] = "https://dls.photoprintit.com/mobile/mps/AndroidDB/mps3.x/res/api/test_version_check.json";
                urls[1] = "https://cewe.brilaro.org/mps/test_version_check.json";
            } else {
                urls[0] = "https://dls.photoprintit.com/mobile/mps/AndroidDB/mps3.x/res/api/cewe_version_check.json";
                urls[1] = "https://cewe.brilaro.org/mps/cewe_version_check.json";
            }
            // the setting de.brilaro.cewe.versionCheckHost asks another host for the same files (the stand-in of stubs/versioncheck)
            final String host = System.getProperty("de.brilaro.cewe.versionCheckHost");
            // When the property is set, each address keeps only its path and gets the host
            // prepended, so both entries point at the other host with their original paths.
            for (int i = 0; host != null && i < urls.length; i++) urls[i] = host + Uri.parse(urls[i]).getPath();

            // Defaults to true, so a missing or unreadable flag still triggers a check; the
            // NullPointerException case covers a null stored value failing when unboxed to
            // boolean.
            boolean check=true;

            try {
                check = (Boolean) UtilJKVC.getInstance().loadDataTransient(CHECK_FOR_UPDATES, this).get();
            } catch (InterruptedException | ExecutionException | NullPointerException e) {
                LoggerFactory.getLogger(getClass()).error("Need check for update");

            }

            if (check) {

                try {
                    // Exceptions thrown while starting the check are logged, so onAppear still
                    // goes on to open the requested page and signal readiness.
                    checkForNewVersion(0, urls);
                } catch (Exception e) {
                    LoggerFactory.getLogger(UIS_MainStart.class).error("Update check completely failed!", e);
                }
            }
        }

        if(mGoToPageType != null) {
            goToPage(mGoToPageType, false);
        }

        // Signalled last, so actions queued by the deeplink run after page navigation and after
        // the update check has been started.
        mStartscreenReady.signal();
    }

    /**
     * Works through urls recursively; the result callback runs on the main thread. A true result
     * shows the update dialog, an error retries with the next index while one remains, and a false
     * result ends the chain. With two addresses: index 0 errors, index 1 is tried; if that errors
     * too, 1 + 1 is not below 2, so no further attempt is made.
     */
    private void checkForNewVersion(final int currentIndex, final String[] urls) {
        LoggerFactory.getLogger(UIS_MainStart.class).info("Trying to get json from: " + urls[currentIndex]);

        Task<Boolean> task = StoreVersionCheck.checkForNewVersion(getActivity(), urls[currentIndex]);
        task.logErr();

        task.whenDone(Exec.inMain(), new Function<Result<std.None, std.concurrent.AsyncErr>, Result<Boolean, std.concurrent.AsyncErr>>() {
            @Override
            public Result<std.None, std.concurrent.AsyncErr> apply(Result<Boolean, std.concurrent.AsyncErr> value) {
                // value.get() is read only after isOk, so an error result never reaches it.
                if (value.isOk() && value.get()) {
                    //call update-stuff
                    AbsAnalyticsCewe analytics = mController.getCEWE().getModule(CWMAnalytics.class).getAnalytics();
                    analytics.eventUpdateAction(UpdateAction.UPDATE_POPUP);
                    // The store button records UPDATE_STORE before opening the app store; the
                    // close button only dismisses the dialog.
                    OnClickListener listener = new OnClickListener() {
                        @Override
                        public void onClick(Dialog dialog) {
                            AbsAnalyticsCewe analytics = mController.getCEWE().getModule(CWMAnalytics.class).getAnalytics();
                            analytics.eventUpdateAction(UpdateAction.UPDATE_STORE);
                            Compat.openAppStore(getContext());
                        }

                    };

                    Dlg.buildMessage(getContext())
                            .setMessage(TextRes.from(R.string.updater_msg))
                            .addButton(R.string.updater_btn_to_store, listener)
                            .addButtonClose(Dialog::dismiss)
                            .create()
                            .show();
                } else {
                    if (value.hasErr()) {
                        value.logErr();
                        if(currentIndex + 1 < urls.length) {
                            checkForNewVersion(currentIndex + 1, urls);
                        }
                    }
                }

                // Runs after every outcome, including each failed attempt, so the flag is false
                // after the first finished attempt and later onAppear calls read false and skip
                // the check.
                try {
                    UtilJKVC.getInstance().saveDataTransient(CHECK_FOR_UPDATES, UIS_MainStart.this, Boolean.FALSE).get();

                } catch (InterruptedException | ExecutionException e) {
                    LoggerFactory.getLogger(UIS_MainStart.this.getClass()).error("Error saving update-flag", e);
                }


                return Result.none();
            }
        });
    }

    /**
     * Get screenshot of given view.
     * @param v     the view
     * @param width target width
     * @param height target height
     * @return resulting bitmap
     */
    public static Bitmap makeViewSnapshot(View v, int width, int height) {
        // The canvas is scaled separately per axis from the measured size, so the view is
        // stretched to exactly width by height; a view measured 1080x1920 drawn into 540x960 gets
        // factors 0.5 and 0.5. The view must already be measured, since a measured size of 0
        // yields an infinite factor.
        Bitmap bitmap = Bitmap.createBitmap(width,
                height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        float scaleFactor = width * 1.0f / v.getMeasuredWidth();
        float scaleFactorY = height * 1.0f / v.getMeasuredHeight();
        canvas.scale(scaleFactor, scaleFactorY);
        v.draw(canvas);
        return bitmap;
    }

    @Override
    public void switchView(final View view)
    {

        // Posted to the main looper even when called on it, so the swap runs after the current
        // message has finished.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run()
            {
                final View previousContent = mCurrentContent;

                mCurrentContent = view;
                // The new view is added on top; on the first switch there is no previous content
                // and only this add happens.
                mView.addView(mCurrentContent);

                if ( previousContent != null )
                {
                    // The old view is disabled against further input and raised above the new one,
                    // so it fades out on top of it and reveals the new content beneath.
                    previousContent.setEnabled(false);
                    previousContent.bringToFront();
                    // fade out and remove the previous content
                    main.run(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Only the end of the animation matters: the new view is raised and
                            // the old one removed from the host, so mView keeps one child after
                            // each completed fade.
                            UtilAnimation.animateDisappearance(previousContent).addListener(new Animator.AnimatorListener()
                            {
                                @Override
                                public void onAnimationEnd(Animator animation)
                                {
                                    // bring the new view to the foreground
                                    view.bringToFront();
                                    main.run(new Runnable()
                                    {

                                        @Override
                                        public void run()
                                        {
                                            mView.removeView(previousContent);
                                        }
                                    });
                                }

                                @Override
                                public void onAnimationStart(Animator animation)
                                {

                                }

                                @Override
                                public void onAnimationCancel(Animator animation)
                                {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animation)
                                {

                                }
                            });
                        }
                    });

                }
            }
        });

    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        // mView is null until init runs, and layout and measure do nothing before then.
        if ( mView != null )
        {
            int screenWidth = mController.getWidth();
            int screenHeight = mController.getHeight();

            // Lays mView out from the given top to the controller's full width and height; the
            // left, right and bottom arguments are not used.
            mView.layout(0,top,screenWidth,screenHeight);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        if ( mView != null )
        {
            // The specs are passed through unchanged, so mView measures at the same size this
            // state was offered.
            mView.measure(widthMeasureSpec, heightMeasureSpec);
        }
    }


    @Override
    protected boolean releasePriorStateChange(Runnable resume) {
        return false;
    }

    /**
     * If there is a backbutton-clicked-listening view, let it know.
     * @return  whether to intercept backbutton or not.
     */
    @Override
    public boolean dispatchBackButtonClick() {
        // A content view implementing BackbuttonListener gets the press first; when it returns
        // true, the press is consumed before the leave logic runs.
        if(mCurrentContent != null
                && mCurrentContent instanceof BackbuttonListener) {
            if(((BackbuttonListener)mCurrentContent).onClickBackButton()) {
                return true;
            }
        }
        // press back twice within 3.5 seconds to exit app
        if(System.currentTimeMillis() - mTimeFirstBackButtonClick < 3500) {
            return false;
        }
        mTimeFirstBackButtonClick = System.currentTimeMillis();
        Toast.makeText(
                getContext(),
                getContext().getResources().getString(
                        R.string.note_press_again_to_leave_app),
                Toast.LENGTH_SHORT).show();

        return true;
    }

    @Override
    protected IOnClickRunnable getSideMenuItemHome() {
        // Home clears the saved tab before switching, and the new default view then replaces the
        // current one through switchView's fade.
        return new ViewMenuItemIconText.MenuItemIconText(R.drawable.global_icon_menu_home, R.string.nav_home, ()
                -> {
            UtilStartscreenNew.removeSavedActiveTab(mContext);
            // do not show an old selection state on returning to start
            UtilStartscreenNew.clearSavedStartScreenSelectionState(mContext);
            switchView(new ViewFull_MainStart(mViewContext));
        });
    }


    public void goToPage(final PageType page, boolean animate)
    {
        // Every Product whose page type matches triggers its own switchView, and each new view
        // starts at scroll offset 0.
        for(Product p: Product.values()) {
            if(p.getPageType() == page) {
                ISelectionState state = p.createSelectionState(mViewContext);
                View scrollView = state.createFullView(mViewContext, 0);
                switchView(scrollView);
            }
        }
    }

    /**
     * Consumes a one-shot deeplink request from the default shared preferences: both keys are
     * cleared before acting, so the request is handled at most once.
     */
    public void switchToProductFromAdjustDeeplink() {
        final Context context = getContext().getApplicationContext();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        boolean checkForAdjustKategory = sp.getBoolean("CHECK_ADJUST_STARTSCREEN_KATEGORY_KEY", false);
        String adjustKategory = sp.getString("ADJUST_STARTSCREEN_CATEGORY_KEY", null);
        if(checkForAdjustKategory) {
            sp.edit().putString("ADJUST_STARTSCREEN_CATEGORY_KEY", null).apply();
            sp.edit().putBoolean("CHECK_ADJUST_STARTSCREEN_KATEGORY_KEY", false).apply();

            // An unknown category name or a category without a start screen product ends handling
            // without any switch.
            AdjustStartscreenCategory category = AdjustStartscreenCategory.fromName(adjustKategory);
            if(category != null) {
                Product product = category.toStartScreenProduct();
                if(product != null) {
                    // Other products build their selection state now but switch views only once
                    // mStartscreenReady fires in onAppear; PHOTOBOOK instead navigates forward at
                    // once to a separate UIS_PhotobookPIP state.
                    if(product != Product.PHOTOBOOK) {
                        ISelectionState selectionState = product.createSelectionState(mViewContext);
                        mStartscreenReady.then(() -> {
                            View view = selectionState.createFullView(mViewContext, 0);
                            switchView(view);
                        });
                    } else {
                        UIStates.setGoing(UIStates.UIDirection.Forward,
                                de.brilaro.cewe.applib.core.ui.UIController
                                        .getInstance(mViewContext.getContext()),
                                () -> new UIS_PhotobookPIP(
                                        de.brilaro.cewe.applib.core.ui.UIController
                                                .getInstance(mViewContext.getContext())));
                    }
                }
            }
        }
    }

    /**
     * A marker file in the app's files directory limits VISITED_STARTSCREEN_PAGE to the inits
     * where it is absent; the welcome campaign tracking at the end runs on every init regardless.
     */
    private void sendStartscreenVisitedAnalyticsEvent() {

        final File startscreenVisitedFileObject = new File(getContext().getFilesDir(), "startscreen.visited.event");
        if (!startscreenVisitedFileObject.exists()) {
            AbsAnalyticsCewe userAnalytics = getController().getCEWE().getModule(CWMAnalytics.class).getAnalytics();
            UtilAnalytics.sendActionIfNeeded(userAnalytics, AppCheckpointAction.VISITED_STARTSCREEN_PAGE);
            getLogger().info("sended Event VISITED_STARTSCREEN_PAGE");
            try {
                // create empty file
                boolean created = startscreenVisitedFileObject.createNewFile();
                // Once the file exists, later inits take the else branch; if creation fails, the
                // event is sent again on the next init.
                if (created) {
                    FileOutputStream stream = getContext().openFileOutput("startscreen.visited.event", Context.MODE_PRIVATE);
                    stream.write(0);
                    stream.close();
                } else {
                    getLogger().info("could not create file startscreen.visited.event");
                }
            } catch (Exception ex) {
                getLogger().error("Error while writing startscreenVisitedFile ", ex);
            }

        } else {
            getLogger().info("already send Event VISITED_STARTSCREEN_PAGE");
        }
        // track the welcome campaign event
        CampaignManager.getInstance(getContext()).track().welcome();
    }

    /**
     * Returns null before any init has run or after the last registered instance has been
     * collected, so callers must check the result.
     */
    public static UIS_MainStart getInstance() {
        return sInstance.get();
    }
}
