/*
 * A billing-address editor that loads the current billing address in the background, then builds
 * an address form and a save button from it. The form stays invisible until a background check of
 * the address view finishes, and then fades in. If that check fails, or the address cannot be
 * loaded, an exception dialog is shown and errorCallback runs. Pressing save disables the button
 * with a loading state and asks the form to save. The form's listener re-enables the button and,
 * when it gets a result, shows a success snackbar and runs successCallback.
 */
package de.brilaro.cewe.applib.core.ui.task.my_account;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.form.ButtonWithLoadingIndicator;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.address.ViewAddress;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.applib.core.ui.views.future.SilentFutureManager;
import de.brilaro.cewe.applib.core.utils.snackbar.SnackbarContentLayout;
import de.brilaro.cewe.applib.core.utils.snackbar.UtilSnackbar;
import de.brilaro.cewe.resources.provider.addresslayoutprovider.AddressType;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.enums.AddressEnums;
import de.brilaro.cewe.xtci.model.Address;
import de.brilaro.core.concurrent.FutureManager;
import de.brilaro.core.concurrent.PostFutureCallback;

import std.Err;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;

public class ViewMyAccountChangeBilling extends LinearLayout {

    /**
     * Used for the address request, which is handed to it through prepare and attach.
     */
    private FutureManager mFutureManager = new SilentFutureManager();
    
    public ViewMyAccountChangeBilling(Context context, XTCIService xtciService, Runnable errorCallback, Runnable successCallback) {
        super(context);
        setOrientation(VERTICAL);
        // Twice the standard margin, used for this view's top and bottom padding and for the save
        // button's padding on all sides.
        int padding = UIProperties.GetMargin() * 2;
        setPadding(0, padding, 0, padding);
        mFutureManager.prepare(xtciService.getBillingAddressAsync())
                      .attach()
                      .addCallback(new PostFutureCallback<Address>() {
                          @Override
                          protected void onCompleted(Address result) {
                              // Sends the address's salutation and country to analytics before
                              // building the form.
                              trackUserProperties(context, result);
                              ViewAddress addressView = new ViewAddress(context, result, AddressType.BILLING_PRIVATE_MAIL);
                              
                              // Created before the form's listener is set, because that listener
                              // changes the button's state.
                              ButtonWithLoadingIndicator saveButton = new ButtonWithLoadingIndicator(getContext());
                              
                              // Called when a save attempt ends. The button is re-enabled in every
                              // case, but the snackbar and successCallback happen only when
                              // confParams is non-null.
                              addressView.setListener((confParams) -> {
                                  saveButton.setViewState(ButtonWithLoadingIndicator.ViewState.ENABLED);
                                  if (confParams != null) {
                                      // -2: shown until dismissed
                                      SnackbarContentLayout snackbar = UtilSnackbar.make(ViewMyAccountChangeBilling.this, getContext()
                                              .getString(R.string.my_account_change_billing_address_success_text), -2);
                                      snackbar.setAction(R.string.button_okay, view -> snackbar.dismiss());
                                      
                                      if (successCallback != null) {
                                          successCallback.run();
                                      }
                                  }
                              });
                              addView(addressView);
                              
                              ViewGroup.LayoutParams saveButtonLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                              saveButton.setGravity(Gravity.RIGHT);
                              saveButton.setText(R.string.my_account_change_billing_address_save_text);
                              saveButton.setPadding(padding, padding, padding, padding);
                              // The loading state blocks repeated taps until the form's listener
                              // enables the button again.
                              saveButton.setOnClickListener(view -> {
                                  saveButton.setViewState(ButtonWithLoadingIndicator.ViewState.DISABLED_LOADING);
                                  addressView.onSaveAlterations(AddressEnums.Type.Billing);
                              });
                              // Kept disabled until the background check at whenDone finishes,
                              // which enables it whatever the outcome.
                              saveButton.setViewState(ButtonWithLoadingIndicator.ViewState.DISABLED);
                              addView(saveButton, saveButtonLayoutParams);
                              
                              // Hides the whole view, including the form and button just added,
                              // until the fade-in below.
                              setAlpha(0);
                              // isFullyLoaded runs on a background thread and its return value is
                              // ignored. The outcome in r only decides between fading in and
                              // handling an error.
                              Task.create(Exec.inBackground(), () -> {
                                  addressView.isFullyLoaded();
                                  return Result.none();
                              })
                                  .whenDone(Exec.inMain(), r -> {
                                      saveButton.setViewState(ButtonWithLoadingIndicator.ViewState.ENABLED);
                                      if(r.isOk()){
                                          // Waits 150 ms, then fades from 0 to 1 over the
                                          // platform's short animation time.
                                          postDelayed(()->{
                                              ObjectAnimator.ofFloat(ViewMyAccountChangeBilling.this, View.ALPHA, 0f, 1f).setDuration(
                                                      getResources().getInteger(android.R.integer.config_shortAnimTime)).start();
                                          }, 150);
                                      }else{
                                          // The error is cast to Err for the dialog; errorCallback
                                          // then lets the owner leave this page.
                                          DefaultFutureManager.showExceptionDialog(getContext(), (Err) r.getErr(), null, null, null);
                                          if(errorCallback != null){
                                              errorCallback.run();
                                          }
                                      }
                                      return Result.none();
                                  });
                          }
                          
                          @Override
                          protected void onFailed(Throwable e) {
                              DefaultFutureManager.showExceptionDialog(getContext(), e, null, null, null);
                              if (errorCallback != null) {
                                  errorCallback.run();
                              }
                          }
                      });
    }
    
    /**
     * Does nothing for a null address. Salutation and country are each sent only when present, so
     * a missing value leaves that user property as it was.
     */
    public static void trackUserProperties(Context context, Address result) {
        if(result != null){
            String salutation = result.getSalutation();
            String country = result.getIsoCountry();
            UIController uiController = UIController.getInstance(context);
            CWMAnalytics cwmAnalytics = uiController.getCEWE().getModule(CWMAnalytics.class);
            AbsAnalyticsCewe absAnalyticsCewe = cwmAnalytics.getAnalytics();
            if(salutation != null) {
                absAnalyticsCewe.setUserPropertySalutation(salutation);
            }
            if(country != null) {
                absAnalyticsCewe.setUserPropertyCountry(country);
            }
        }
    }

}
