/*
 * Reacts to new intents on the activity. When an intent is a VIEW action with the app's URI scheme
 * and data the subclass accepts, its data URI goes to every registered callback. Each check runs
 * on a thread obtained from ThreadUtils.switchThread, which is handed the previous check thread.
 * Subclasses decide validity through dataParametersValid and may install a UIStateSwitcher.
 * switchUIStateFromIntentUri forwards to that switcher and must not be called on the main thread.
 * destroy unregisters the activity callback.
 */
package de.brilaro.cewe.applib.core.modules;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import de.brilaro.android.core.app2.service.ServiceActivityEvents;
import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.core.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

import std.Destroyable;
import std.Procedure;

public abstract class CeweUriParser
    implements Destroyable {

  public static final String ID_MOD_INTENT_URI_PARSER = CeweUriParser.class.getName();
  private final ServiceActivityEvents<AbsActivityCewe> mService;
  private final ServiceActivityEvents.ActivityEventCallback<AbsActivityCewe> mCallback;
  private final Activity mActivity;
  private final String ACTION_NAME = "android.intent.action.VIEW";
  private UIStateSwitcher mStateSwitcher;
  private final List<Procedure<Uri>> mCallbacks;
  private Thread mCheckForIntentThread;

  public CeweUriParser(ServiceActivityEvents<AbsActivityCewe> service) {
    mService = service;
    mActivity = service.getActivity();
    mCallbacks = new ArrayList<>();

    mCallback = new ServiceActivityEvents.AbsActivityEventCallback<AbsActivityCewe>() {
      @Override
      public void onActivityNewIntent(AbsActivityCewe activity, Intent intent) {
        // The intent is stored first because checkForIntent reads it back through getIntent.
        activity.setIntent(intent);
        // This locks the anonymous callback, so concurrent new intents update
        // mCheckForIntentThread one at a time.
        synchronized(this) {
          mCheckForIntentThread = ThreadUtils.switchThread(mCheckForIntentThread, () -> checkForIntent(activity));
        }
      }
    };
    service.register(mCallback);
  }

  private void checkForIntent(Activity a) {
    Intent i = a.getIntent();

    // The check reads mActivity's intent, while the URI passed to callbacks comes from the
    // activity given to this method.
    if(hasCustomFirstUIS()) {
      for (Procedure<Uri> c : mCallbacks) {
        c.apply(i.getData());
      }
    }
  }

  public boolean hasCustomFirstUIS() {
    String scheme = mActivity.getString(R.string.app_uri_scheme);
    Intent intent = mActivity.getIntent();
    // scheme.equals(intent.getScheme()) yields false rather than throwing when the intent has no
    // scheme.
    if(intent != null && intent.getAction() != null && intent.getAction().equals(ACTION_NAME) &&
        scheme.equals(intent.getScheme()) && dataParametersValid(intent.getData())){
       return true;
    }

    return false;
  }

  protected Activity getActivity() {
    return mActivity;
  }

  /**
   * The base implementation rejects everything, so hasCustomFirstUIS stays false unless a subclass
   * overrides this.
   */
  protected boolean dataParametersValid(Uri data) {
    return false;
  }

  public void switchUIStateFromIntentUri(UIStates.UIDirection forward, UIController uiController) {
    main.assertNotInMain();
    // A local copy is taken so that a concurrent setCurrentUIStateSwitcher(null) cannot clear the
    // switcher between the null check and the call.
    UIStateSwitcher stateSwitcher = mStateSwitcher;
    if (stateSwitcher != null)
      stateSwitcher.switchUIStateFromIntentUri(forward, uiController);
  }

  @Override
  public void destroy() {
    mService.unregister(mCallback);
  }

  public void registerCallback(Procedure<Uri> checkForFirstUIS) {
    // The list allows duplicates, and callbacks run in registration order.
    mCallbacks.add(checkForFirstUIS);
  }

  protected void setCurrentUIStateSwitcher(UIStateSwitcher uis) {
    mStateSwitcher = uis;
  }

  public static interface UIStateSwitcher {
    public void switchUIStateFromIntentUri(UIStates.UIDirection forward, UIController uiController);
  }
}
