/*
 * Screen state that runs express checkout by building an ExpressCheckout engine and its parent
 * view, wiring listeners between them, showing the view and starting the first update. Data flows
 * from the engine through onCheckoutChanged into the view's model, and view callbacks trigger
 * engine updates, back navigation or onBuyNow. Buying may first check the upload size on a mobile
 * connection, then orderNow loads the cart's projects for analytics and launches order
 * preparation. The showUnverifiedDataHints flag survives recreation through the saved Bundle, and
 * release destroys the engine.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress;

import android.os.Bundle;
import android.view.MenuItem;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.OnClickListener;
import de.brilaro.android.core.ui.lifecycle.AbsUserInterfaceState;
import de.brilaro.android.core.ui.lifecycle.StandardActionbarConfigurator;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.utils.UtilsAndroid;
import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.actions.OrderAction;
import de.brilaro.cewe.applib.core.analytics.campaigns.CampaignManager;
import de.brilaro.cewe.applib.core.analytics.firebaseremote.UtilFirebaseABTesting;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.UtilUpload;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login.LoginController;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login.model.LoginState;
import de.brilaro.cewe.applib.core.ui.task.fulfillment.OrderPreparationActivity;
import de.brilaro.cewe.applib.core.ui.task.startscreen.UtilStartscreenNew;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.applib.core.utils.UtilArticles;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.log.Log;
import de.brilaro.shoppingcart.CartOrderpartsCalculations;
import de.brilaro.shoppingcart.Order;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;

import org.slf4j.LoggerFactory;

import std.Result;

/**
 * This class creates, orders and settles the ui of the express checkout
 */
public class UIS_CheckoutExpress<UICtrl extends UIController<?>, Act extends AbsActivityCewe<? extends AbsApplicationCewe>> extends
		AbsUISCheckoutExpress<UICtrl, Act> {


	/**
	 * Created in the constructor and destroyed in release; its listener must be set before the
	 * first update so that results reach the view.
	 */
	private ExpressCheckout mExpressCheckout;
	private ViewExpressCheckoutParent mViewExpressCheckoutParent;
	/**
	 * Kept only so onSaveInstanceState can write it back for the Bundle constructor.
	 */
	private boolean mShowUnverifiedDataHints;

	public UIS_CheckoutExpress(final UICtrl controller, boolean showUnverifiedDataHints) throws SwitchingException {
		super(controller);
		controller.getCEWE().getModule(CWMAnalytics.class).getAnalytics().setActiveScreen(getClass().getSimpleName(), controller.getActivity());
		controller.getCEWE().getModule(CWMXTCIService.class).getXTCI().clearCalculationRelevantCaches();
		UtilStartscreenNew.clearSavedStartScreenSelectionState(getContext());

		// Also called again from onActionBarNeedsReset, so the title and up action can be rebuilt
		// whenever the view asks.
		restoreActionBar();

		final CWModuleManager cewe = getCEWE();
		mExpressCheckout = new ExpressCheckout(controller, cewe);
		mShowUnverifiedDataHints = showUnverifiedDataHints;

		//setup view
		mViewExpressCheckoutParent = new ViewExpressCheckoutParent(controller, mExpressCheckout, showUnverifiedDataHints);
		mViewExpressCheckoutParent.getViewExpressCheckout().setOnBuyNowClickListener(new ViewExpressCheckout.BuyListener() {
			@Override
			public void onBuyNow(CartOrderpartsCalculations calculatedCart) {
				// Only mobile connections get the size check; any other connection orders at once.
				if (UtilsAndroid.isConnectedMobile(mContext)) {
					// The size estimate uses the original cart and runs as an attached future with
					// a progress message; ordering waits until it completes.
					DefaultFutureManager.getInstance(mContext).prepare(mExpressCheckout.getMegaBytesToUpload(calculatedCart.getOriginalCart())).setMessageObject(getRString
							(R.string.checkout_calculate_upload)).attach().addCallback(new PostFutureCallback<UtilUpload.FileSizeUploadInfo>() {
						@Override
						protected void onCompleted(UtilUpload.FileSizeUploadInfo result) {
							// A strict comparison: a total of 12.5 shows the warning, while
							// exactly 10.0 or a null result orders without asking.
							if (result != null && result.totalSize > 10f) {
								String message = getRString(R.string.error_only_mobile);
								Dlg.buildMessage(getContext()).setTitle(R.string.message_title_hint).setMessage(message).addButton(R.string
										.dialog_result_btn, new OnClickListener() {
									@Override
									public void onClick(Dialog dlg) {
										dlg.dismiss_2();
										orderNow(calculatedCart);
									}
								}).addButtonCancel(new OnClickListener() {
									@Override
									public void onClick(Dialog dlg) {
										// Cancel re-enables the buy button so the user can try
										// again after declining the mobile upload.
										mViewExpressCheckoutParent.enableBtnBuy();
										dlg.dismiss_2();
									}
								}).setCancelable(false).create().show_2();
							} else {
								orderNow(calculatedCart);
							}
						}
					});
				} else {
					orderNow(calculatedCart);
				}
				// The buy-button analytics event runs on a forked thread and fires on every path,
				// even before the size check has finished.
				Forked.forkRunIgnoreInterrupt(() -> AbsApplicationCewe.getAnalytics(mContext).eventOnBuyButtonPressed());
			}
		});

		mViewExpressCheckoutParent.getViewExpressCheckout().setListener(new ViewExpressCheckout.ViewExpressCheckoutListener() {
			@Override
			public void onActionBarNeedsReset() {
				restoreActionBar();
			}

			@Override
			public void onUpdate() {
				mExpressCheckout.update();
			}

			@Override
			public void onCancelLogin() {
				dispatchBackButtonClick();
			}

			@Override
			public void reenterExpressCheckout() {
				// Replaces this state with a fresh one that always has showUnverifiedDataHints set
				// to true.
				setGoingForward(new AbsUserInterfaceState.OnSwitchState() {
					@Override
					public AbsUserInterfaceState switchState() throws SwitchingException {
						return new UIS_CheckoutExpress<>(getController(), true);
					}
				});
			}
		});

		mExpressCheckout.setExpressCheckoutListener(new ExpressCheckoutListener() {
			// Set in onFailed and cleared when a new background task starts.
			private Throwable mLastFailure;

			@Override
			public void onCriticalFail(Throwable ex) {
				Log.e(getClass(), ex);
				goBackToPriorUIState();
			}

			@Override
			public void onStartBackgroundTask() {
				mLastFailure = null;
				mViewExpressCheckoutParent.showWait();
			}

			@Override
			public void onCheckoutChanged(ModelExpressCheckout modelExpressCheckout) {
				mViewExpressCheckoutParent.getViewExpressCheckout().setModel(modelExpressCheckout);
			}

			@Override
			public void onStopBackgroundTask() {
				// After a failure onFailed has already hidden the wait indicator and shown an
				// error dialog, so it is not hidden a second time here.
				if (mLastFailure == null && mViewExpressCheckoutParent.getViewExpressCheckout().canHideWait()) {
					mViewExpressCheckoutParent.hideWait();
				}
			}

			@Override
			public void onFailed(Throwable ex) {
				mLastFailure = ex;
				mViewExpressCheckoutParent.hideWait();
				LoggerFactory.getLogger(getClass()).error("failed in expresscheckout", ex);
				// The first runnable retries the update and the second leaves the screen; the
				// third argument is null.
				DefaultFutureManager.showExceptionDialog(mContext, ex, new Runnable() {
					@Override
					public void run() {
						mExpressCheckout.update();
					}
				}, new Runnable() {
					@Override
					public void run() {
						goBackToPriorUIState();
					}
				}, null);
			}

			@Override
			public void onNeedLogin(Runnable providedAction) {
				LoginController.launchOrAttachListener(UIS_CheckoutExpress.this.getContext(), (LoginState loginState) -> {
					// Canceled and LoggedOut leave the screen, while LoggedIn and
					// RegisteredAndLoggedIn refresh the checkout; every state except Canceled runs
					// providedAction first.
					switch (loginState) {
						case Canceled:
							dispatchBackButtonClick();
							break;
						case LoggedIn:
							if (providedAction != null) {
								providedAction.run();
							}
							// Only a plain login records LOGIN_SUCCESSFUL; a registration followed
							// by login does not.
							getCEWE().getModule(CWMAnalytics.class).getAnalytics().eventOrder(OrderAction.LOGIN_SUCCESSFUL);
							// The refresh goes through main.runNow instead of the direct update
							// calls used elsewhere in this class.
							main.runNow(() -> mExpressCheckout.update());
							break;
						case LoggedOut:
							if (providedAction != null) {
								providedAction.run();
							}
							dispatchBackButtonClick();
							break;
						case RegisteredAndLoggedIn:
							if (providedAction != null) {
								providedAction.run();
							}
							main.runNow(() -> mExpressCheckout.update());
							break;
					}
					// The callback has to return Unit because the listener is a Kotlin function
					// type.
					return Unit.INSTANCE;
				});
				// LOGIN_STARTED is recorded after the launch call returns, not when the login
				// completes.
				getCEWE().getModule(CWMAnalytics.class).getAnalytics().eventOrder(OrderAction.LOGIN_STARTED);
			}
		});

		setContentView(mViewExpressCheckoutParent);
		this.getCEWE().getModule(CWMAnalytics.class).getAnalytics().eventOrder(OrderAction.STARTED);
		mExpressCheckout.update();
	}

	public UIS_CheckoutExpress(UICtrl controller, Bundle savedInstanceState) throws SwitchingException {
		// The key must match the one written in onSaveInstanceState, or the flag is restored as
		// false.
		this(controller, savedInstanceState.getBoolean("showUnverifiedDataHints"));
	}

	@Override
	public Bundle onSaveInstanceState() {
		Bundle ret = super.onSaveInstanceState();
		ret.putBoolean("showUnverifiedDataHints", mShowUnverifiedDataHints);
		return ret;
	}

	@Override
	protected boolean releasePriorStateChange(Runnable finishedAction) {
		return false;
	}

	private void restoreActionBar() {
		final int STR_TITLE = R.string.nav_checkout;
		Log.w(getClass(), "Setting ActionBarCustomViewTitle from UIS_CheckoutExpress! (Title: " + getRString(STR_TITLE) + ")");
		// The configurator is cleared and applied before the up action is set, so nothing is left
		// over from the previous screen.
		getActionbarConfigurator().clear().apply();
		getActionbarConfigurator().setHierarchyUpAction(STR_TITLE, new StandardActionbarConfigurator.OnMenuItemClicked() {
			@Override
			public void onMenuItemClicked(MenuItem item) {
				goBackUpAction();
			}
		}).apply();
	}

	/**
	 * Each order's project is loaded by its content id; loads that fail are skipped by ifOk, so
	 * projects can be shorter than the list of orders.
	 */
	private void orderNow(final CartOrderpartsCalculations calculations) {
		// An AtomicBoolean is used because the lambda below cannot assign a local variable; it
		// becomes true if any loaded project has the kind cwbook.
		AtomicBoolean orderContainsMiniBook = new AtomicBoolean(false);
		final List<CWProject> projects = new ArrayList<CWProject>();
		for (Order order : calculations.getOriginalCart().getOrders()) {
			String contentId = order.getContentId();
			((UIController) mController).getWorkspace().load(contentId).ifOk(cwProject -> {
				projects.add(cwProject);
				if ("cwbook".equals(cwProject.getProjectModelKind())) {
					orderContainsMiniBook.set(true);
				}
				return Result.none();
			});
		}

		((UIController) mController).getCEWE().getModule(CWMAnalytics.class).getAnalytics().eventOrderProject(((UIController) mController).getCEWE().getModule(CWMResources.class).getFactory(), projects);
		//CWP-Analytics
		List<?> categories = UtilArticles.getArticleCategoriesFromCWProjects(getContext(), projects);
		// Copies the wildcard list into a raw ArrayList, which is the form orderprocess_done is
		// given here.
		ArrayList articleCategories = new ArrayList<>();
		articleCategories.addAll(categories);
		CampaignManager.getInstance(getContext()).track().orderprocess_done(articleCategories);
		AbsActivityCewe abs = (AbsActivityCewe) ((UIController) mController).getActivity();

		// The mini book success event is sent once per order call, however many cwbook projects
		// are in the cart.
		if (orderContainsMiniBook.get()) {
			UtilFirebaseABTesting.sendSuccessEvent(getContext(), UtilFirebaseABTesting.ABTest.MINI_BOOK);
		}

		// Order preparation is launched with the same calculations that were used for analytics;
		// the third argument is null.
		OrderPreparationActivity.launch(getContext(), calculations, null);
	}

	@Override
	protected void onAppear() {
		super.onAppear();
	}

	@Override
	protected void release() {
		// The engine is destroyed before the base release runs.
		mExpressCheckout.destroy();
		super.release();
	}

	@Override
	public void activityOnPause() {
		super.activityOnPause();
		// The null check guards against a pause before the constructor has assigned the view.
		if (mViewExpressCheckoutParent != null) {
			mViewExpressCheckoutParent.onPause();
		}
	}

	@Override
	public String getName() {
		return "ExpressCheckout";
	}
}
