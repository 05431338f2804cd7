/*
 * Binds the OAuth2 authorize screen layout, a linear root holding a toolbar and a
 * RedirectStaticWebView, into typed references. inflate creates the tree and passes it to bind,
 * which requires both children and throws, naming the first one absent.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login.views.RedirectStaticWebView;

@SuppressWarnings("all")
public final class Oauth2AuthorizeWebviewActivityBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final RedirectStaticWebView webView;

  @NonNull
  public View getRoot() {
    return getRootView();
  }

  private Oauth2AuthorizeWebviewActivityBinding(@NonNull LinearLayout rootView,
      @NonNull Toolbar toolbar, @NonNull RedirectStaticWebView webView) {
    this.rootView = rootView;
    this.toolbar = toolbar;
    this.webView = webView;
  }

  @NonNull
  public LinearLayout getRootView() {
    return rootView;
  }

  @NonNull
  public static Oauth2AuthorizeWebviewActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static Oauth2AuthorizeWebviewActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; attachToParent true needs a non-null parent for
    // the addView below.
    View root = inflater.inflate(R.layout.oauth2_authorize_webview_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static Oauth2AuthorizeWebviewActivityBinding bind(@NonNull View rootView) {
    // Resolve each required view; the first missing one is reported below.
    int id;
    missingId: {
      id = R.id.toolbar;
      // The toolbar is checked before the web view, so a tree missing both reports the toolbar id.
      Toolbar toolbar = (Toolbar) rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.web_view;
      RedirectStaticWebView webView = (RedirectStaticWebView) rootView.findViewById(id);
      if (webView == null) {
        break missingId;
      }

      // Casting the root to LinearLayout throws ClassCastException for any other root type.
      return new Oauth2AuthorizeWebviewActivityBinding((LinearLayout) rootView, toolbar, webView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The message holds the resource name of id, which is toolbar or web_view depending on which
    // lookup broke out.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
