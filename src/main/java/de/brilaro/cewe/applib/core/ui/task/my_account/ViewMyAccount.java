/*
 * A full-screen account view that waits until it is visible and attached to the window before
 * building itself, then asks for a login and shows the account overview. The overview's item ids
 * select a detail page (password, email, billing and so on), which is pushed into a container that
 * shows a list and a detail pane. On a tablet layout, the greeting and the detail pages fill the
 * right pane. On a phone, the list and the details replace each other, and mCurrentState records
 * which one is showing. Back presses either return from a phone detail page to the list, or are
 * passed on to the listener set with setBackButtonListener.
 */
package de.brilaro.cewe.applib.core.ui.task.my_account;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.android.core.utils.UtilsAndroid;
import de.brilaro.android.views.scrollviews.FixedScrollView;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.form.ButtonWithLoadingIndicator;
import de.brilaro.cewe.applib.core.ui.form.TextInputWithHint;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login.LoginController;
import de.brilaro.cewe.applib.core.ui.views.IActionBarCallback;
import de.brilaro.cewe.applib.core.ui.views.IBackButtonDispatchable;
import de.brilaro.cewe.applib.core.ui.views.ViewContainerFragmentLike;
import de.brilaro.cewe.applib.core.ui.views.ViewPercentContentHor;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.core.collections.Arrays;

import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;

public class ViewMyAccount extends FrameLayout implements IBackButtonDispatchable {

    /**
     * Taken from the context in the constructor and used for posting the polling and init
     * runnables; init receives this same instance.
     */
    protected UIController mController;
    private XTCIService mXtciService;
    private IActionBarCallback mActionBarCallback;
    private View.OnClickListener mBackButtonListener;
    /**
     * Starts as CATEGORIES in init and becomes DETAILS once a detail page or the tablet greeting
     * is shown. Back handling reads it to decide whether to return to the list.
     */
    private CurrentState mCurrentState;
    private ViewContainerFragmentLike mMainLayout;
  
    // internal visibility and state tracking
    protected boolean mVisible = false;
    protected boolean mAttachedToWindow = false;
    /**
     * Becomes true just before init is posted, so enableActionBar does nothing before then.
     */
    private boolean mConstructed = false;
    /**
     * Scratch rectangle for getGlobalVisibleRect; only the boolean result is used.
     */
    protected Rect mTrashRect = new Rect();
    
    
    public ViewMyAccount(Context context) {
        this(context, null);
    }
    
    public ViewMyAccount(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public ViewMyAccount(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mController = UIController.getInstance(context);
        // Starts the visibility polling, which later posts init on the UI thread; nothing else
        // calls init.
        checkVisibilityAndStartLoading();
    }
    
    public void setBackButtonListener(View.OnClickListener backButtonListener) {
        this.mBackButtonListener = backButtonListener;
    }
    
    /**
     * The XTCI service and mMainLayout are set before createLoginDialog, because the login
     * callback builds the main page from both.
     */
    public void init(UIController controller) {
        CWMAnalytics cwmAnalytics = controller.getCEWE().getModule(CWMAnalytics.class);
        // Reports the screen under the runtime class's simple name, so a subclass reports its own
        // name.
        cwmAnalytics.getAnalytics().setActiveScreen(this.getClass()
                                                        .getSimpleName(), controller.getActivity());
        
        mCurrentState = CurrentState.CATEGORIES;
        setBackgroundColor(Color.WHITE);
        
        CWMXTCIService cwmxtciService = mController.getCEWE().getModule(CWMXTCIService.class);
        mXtciService = cwmxtciService.getXTCI();
        
        mMainLayout = new ViewContainerFragmentLike(getContext());
        mMainLayout.setScrollContainer(true);
        addView(mMainLayout);
        
        setupActionBar(R.string.nav_account);
        // A successful login leads to switchToFirstView, while a cancel or a logout leads to
        // dispatchBackButtonClick.
        createLoginDialog(true);
    }
    
    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (mVisible) {
            super.dispatchDraw(canvas);
        }
    }
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mAttachedToWindow = true;
    }
    
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mAttachedToWindow = false;
    }
    
    /**
     * Checks if this view is visible and runs {@link #init(UIController)} once it is visible and attached to the window
     */
    protected synchronized void checkVisibilityAndStartLoading() {
        boolean hasVisibilityChanged = getGlobalVisibleRect(mTrashRect);
        
        if (hasVisibilityChanged != mVisible) {
            // Redraws when visibility flips, so the dispatchDraw gate takes effect at once.
            invalidate();
        }
        
        mVisible = hasVisibilityChanged;
        
        // Polling goes on every 50 ms until the view is visible and attached; then init is posted
        // and polling ends, as this runs only from the constructor and its own reposts.
        if ((!hasVisibilityChanged || mConstructed)) {
            mController.postDelayed(this::checkVisibilityAndStartLoading, 50);
            
        } else if (mAttachedToWindow) {
            mConstructed = true;
            mController.post(() -> init(mController));
        }
    }
    
    public void setActionBarCallback(IActionBarCallback actionBarCallback) {
        this.mActionBarCallback = actionBarCallback;
    }
    
    public void enableActionBar() {
        // Before init has been posted, the action bar is not touched.
        if (!mConstructed) {
            return;
        }
        setupActionBar(R.string.nav_account);
    }
    
    private void setupActionBar(int titleId) {
        if (mActionBarCallback != null) {
            mActionBarCallback.setActionBar(getContext().getString(titleId));
        }
    }
    
    private void createLoginDialog(boolean pause) {
        // The result handler maps login outcomes to navigation, and any other result is ignored.
        // It returns Unit.INSTANCE because the listener is a function that returns Unit.
        LoginController.launchOrAttachListener(getContext(), pause, (result) -> {
            switch (result) {
                case LoggedIn:
                case RegisteredAndLoggedIn:
                    switchToFirstView();
                    break;
                case LoggedOut:
                case Canceled:
                    dispatchBackButtonClick();
                    break;
                default:
                    break;
            }
            return Unit.INSTANCE;
        });
    }
    
    /**
     * Adds the overview as the main view. On a tablet, it also moves to DETAILS and fills the
     * right pane with the greeting, so there is never an empty detail pane.
     */
    private void switchToFirstView() {
        mMainLayout.addMainView(createMainPage());
        setupActionBar(R.string.nav_account);
        
        if (mMainLayout.isTabletView()) {
            mCurrentState = CurrentState.DETAILS;
            switchToGreeting(UIStates.UIDirection.Forward);
        }
    }
    
    private void switchToGreeting(UIStates.UIDirection direction) {
        View rightView = createGreetingView();
        setupActionBar(R.string.nav_account);
        mMainLayout.addSubView(rightView, direction);
    }
    
    /**
     * The greeting goes inside a container set to 60% of the width in landscape, wrapped in a
     * scroll view whose fillViewport lets short content stretch to the full height.
     */
    private View createGreetingView() {
        ViewMyAccountGreeting myAccountGreeting =
                new ViewMyAccountGreeting(mController, mXtciService, this::goBack);
        
        ViewPercentContentHor.ContentParams contentParams = new ViewPercentContentHor.ContentParams();
        contentParams.widthPercentLandscape = 0.6f;
        ViewPercentContentHor percentContentHor = new ViewPercentContentHor(getContext(), myAccountGreeting, contentParams);
        
        ScrollView scrollView = new FixedScrollView(getContext());
        scrollView.setFillViewport(true);
        scrollView.addView(percentContentHor);
        return scrollView;
    }
    
    /**
     * Builds the view for a detail page and wraps it in the same 60% container and scroll view as
     * the greeting. Most pages get goBack as their first callback and showGreeting as their
     * completion callback. DELETE_PAYMENT_DATA gets no callbacks, and LOGOUT completes through
     * onLogoutSuccess.
     */
    private View createDetailView(DetailPage pageInfo) {
        View rightView = null;
        switch (pageInfo) {
            case PASSWORD:
                rightView = new ViewMyAccountChangePassword(getContext(), mXtciService, this::goBack, this::showGreeting);
                break;
            case EMAIL:
                rightView = new ViewMyAccountChangeEmail(getContext(), mXtciService, this::goBack, this::showGreeting);
                break;
            case BILLING:
                rightView = new ViewMyAccountChangeBilling(getContext(), mXtciService, this::goBack, this::showGreeting);
                break;
            case NEWSLETTER:
                rightView = new ViewMyAccountChangeNewsletter(getContext(), mXtciService, this::goBack, this::showGreeting);
                break;
            case FILIAL:
                rightView = new ViewMyAccountSelectFilial(getContext(), mXtciService, this::goBack, this::showGreeting, this::showGreeting);
                break;
            case DELETE_PAYMENT_DATA:
                rightView = new ViewMyAccountDeletePaymentData(getContext());
                break;
            case DELETE:
                rightView = new ViewMyAccountDeleteAccount(getContext(), mXtciService, null, this::goBack);
                break;
            case LOGOUT:
                rightView = new ViewMyAccountLogout(getContext(), mXtciService, this::goBack, this::onLogoutSuccess);
                break;
        }
        if (rightView != null) {
            ViewPercentContentHor.ContentParams contentParams = new ViewPercentContentHor.ContentParams();
            contentParams.widthPercentLandscape = 0.6f;
            ViewPercentContentHor percentContentHor = new ViewPercentContentHor(getContext(), rightView, contentParams);
            
            ScrollView scrollView = new FixedScrollView(getContext());
            scrollView.setFillViewport(true);
            scrollView.addView(percentContentHor);
            return scrollView;
        } else {
            TextView dummyTextView = new TextView(getContext());
            dummyTextView.setText("TODO");
            dummyTextView.setGravity(Gravity.CENTER);
            dummyTextView.setTextAppearance(getContext(), R.style.TextAppearance_Large);
            return dummyTextView;
        }
    }
    
    /**
     * Hands control to the listener with this view as the source; with no listener set, nothing
     * happens.
     */
    private void goBack() {
        if (mBackButtonListener != null) {
            mBackButtonListener.onClick(this);
        }
    }
    
    /**
     * After logout, a phone layout returns to the list first. The login dialog is then launched
     * again, so a new login rebuilds the view through switchToFirstView.
     */
    protected void onLogoutSuccess() {
        switchToPreviousSubView();
        createLoginDialog(false);
    }
    
    /**
     * Called with the id of the overview item that was clicked. From CATEGORIES, the state becomes
     * DETAILS and execution falls through into the DETAILS case. The id is cast to int and used as
     * a DetailPage index; for example id 3 opens NEWSLETTER, while id 8 or -1 gives null and
     * returns false.
     */
    private boolean switchToNextSubView(long id) {
        UIStates.UIDirection direction = UIStates.UIDirection.Forward;
        switch (mCurrentState) {
            case CATEGORIES:
                mCurrentState = CurrentState.DETAILS;
            case DETAILS:
                DetailPage detailPage = DetailPage.fromId((int) id);
                if (detailPage != null) {
                    View rightView = createDetailView(detailPage);
                    if (rightView != null) {
                        setupActionBar(detailPage.stringRes);
                        mMainLayout.addSubView(rightView, direction);
                        return true;
                    }
                }
                break;
        }
        return false;
    }
    
    /**
     * After a detail page finishes, a tablet shows the greeting again in the right pane, while a
     * phone goes back to the list.
     */
    private void showGreeting() {
        if (mMainLayout.isTabletView()) {
            switchToGreeting(UIStates.UIDirection.Forward);
        } else {
            switchToPreviousSubView();
        }
    }
    
    /**
     * Only a phone layout in DETAILS can go back: it rebuilds the overview and slides it in
     * backward. In every other case it returns false, so the caller falls back to goBack.
     */
    private boolean switchToPreviousSubView() {
        closeKeyboard();
        UIStates.UIDirection direction = UIStates.UIDirection.Backward;
        switch (mCurrentState) {
            case DETAILS:
                if (!mMainLayout.isTabletView()) {
                    mCurrentState = CurrentState.CATEGORIES;
                    setupActionBar(R.string.nav_account);
                    mMainLayout.addSubView(createMainPage(), direction);
                    return true;
                }
                break;
        }
        return false;
    }
    
    /**
     * Answers the same question as switchToPreviousSubView but changes nothing, so
     * getHierarchyUpAction can decide whether to offer an up action.
     */
    private boolean isSwitchToPreviousSubViewAvailable() {
        switch (mCurrentState) {
            case DETAILS:
                if (!mMainLayout.isTabletView()) {
                    return true;
                }
                break;
        }
        return false;
    }
    
    private void closeKeyboard() {
        UtilsAndroid.closeKeyboard(mController.getContext(), getWindowToken());
    }
    
    /**
     * The last argument is true only on a phone layout. Item clicks are routed to
     * switchToNextSubView with the item id.
     */
    private View createMainPage() {
        return new ViewMyAccountOverview(getContext(), mXtciService,
                (parent, child, position, id) -> switchToNextSubView(id),
                !mMainLayout.isTabletView());
    }
    
    @Override
    public boolean dispatchBackButtonClick() {
        if (!switchToPreviousSubView()) {
            goBack();
        }
        return true;
    }
    
    @Override
    public Runnable getHierarchyUpAction() {
        if (isSwitchToPreviousSubViewAvailable()) {
            return () -> switchToPreviousSubView();
        } else {
            return null;
        }
    }
    
    /**
     * Adds a text changed listener to the given EditText listeners. For the defined saveButton applies, if all
     * EditText listeners are filled, then the button changes its view state to {@link ButtonWithLoadingIndicator.ViewState#ENABLED}.
     * If one or more EditText fields are empty, then the view state of the button is set to {@link ButtonWithLoadingIndicator.ViewState#DISABLED}.
     *
     * @param saveButton             the button which has to be enabled for a complete filled form
     * @param editTextsForListeners the EditText fields offered for a complete filled form
     */
    static void addSaveButtonEnableListener(ButtonWithLoadingIndicator saveButton,
                                            TextInputWithHint... editTextsForListeners) {
        // The button starts disabled. The watchers below only react to later edits, so fields that
        // are already filled do not enable it until one of them changes. With no inputs, no
        // watcher is added and the button stays disabled.
        saveButton.setViewState(ButtonWithLoadingIndicator.ViewState.DISABLED);
        
        for (int i = 0; i < editTextsForListeners.length; i++) {
            TextInputWithHint textInput = editTextsForListeners[i];
            textInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                
                }
                
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                
                }
                
                @Override
                public void afterTextChanged(Editable s) {
                    // Every edit rechecks all the fields, not just the one that changed. With two
                    // fields and only one filled, the button stays disabled; once both are filled,
                    // it is enabled.
                    boolean isOk = true;
                    for (TextInputWithHint editTextForListener : editTextsForListeners) {
                        if (editTextForListener.getText().isEmpty()) {
                            isOk = false;
                        }
                    }
                    if (isOk) {
                        saveButton.setViewState(ButtonWithLoadingIndicator.ViewState.ENABLED);
                    } else {
                        saveButton.setViewState(ButtonWithLoadingIndicator.ViewState.DISABLED);
                    }
                }
            });
        }
    }
    
    private enum CurrentState {
        CATEGORIES,
        DETAILS
    }
    
    /**
     * The declaration order matters, because fromId treats an id as the index into values(): 0 is
     * PASSWORD and 7 is LOGOUT.
     */
    enum DetailPage {
        PASSWORD(R.string.my_account_overview_change_password),
        EMAIL(R.string.my_account_overview_change_email),
        BILLING(R.string.my_account_overview_change_billing_address),
        NEWSLETTER(R.string.my_account_overview_newsletter_and_notifications),
        FILIAL(R.string.my_account_overview_change_last_shop),
        DELETE_PAYMENT_DATA(R.string.my_account_delete_payment_data_title),
        DELETE(R.string.my_account_overview_delete_account),
        LOGOUT(R.string.my_account_overview_logout);
        
        /**
         * The title shown in the action bar while this page is open.
         */
        int stringRes;
        
        DetailPage(int stringRes) {
            this.stringRes = stringRes;
        }
        
        static DetailPage fromId(int id) {
            // Rejects ids outside 0 to values().length - 1 with null instead of throwing.
            if (id < 0 || id >= values().length) {
                return null;
            }
            return values()[id];
        }
    
        /**
         * FILIAL is offered only when the article provider's delivery types include
         * POINT_OF_SALES. An EntityNotFoundException counts as not available.
         */
        static boolean isSelectFilialValid(Context context) throws InterruptedException {
        	try {
                return AbsApplicationCewe.getCeweResources(context).getArticleProvider().getDeliveryTypes()
                          .contains(DeliveryType.POINT_OF_SALES);
            } catch (EntityNotFoundException e) {
				return false;
			}
           
        }
        
        /**
         * Both checks are done once before filtering. For an SSO partner, PASSWORD, EMAIL, BILLING
         * and DELETE are dropped. FILIAL depends on point-of-sale delivery, and NEWSLETTER is
         * dropped when the disable_newsletter_checkboxes resource is true. DELETE_PAYMENT_DATA and
         * LOGOUT are always kept.
         */
        static List<DetailPage> getValidValues(Context context) throws InterruptedException {
            boolean ssoPartner = UtilMyAccount.isSSOPartner(context);
            boolean isSelectFilialValid = isSelectFilialValid(context);
            return CollectionsKt.filter(Arrays.toList(DetailPage.values()),
                         it -> {
                             switch (it) {
                                 case PASSWORD:
                                 case EMAIL:
                                 case BILLING:
                                 case DELETE:
                                     return !ssoPartner;
                                 case FILIAL:
                                     return isSelectFilialValid;
                                 case NEWSLETTER:
                                     return !context.getResources().getBoolean(R.bool.disable_newsletter_checkboxes);
                                 default:
                                     return true;
                             }
                         });
        }
    }
}
