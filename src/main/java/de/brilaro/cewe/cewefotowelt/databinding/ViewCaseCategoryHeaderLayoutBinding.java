/*
 * Binds the view_case_category_header_layout tree: a LinearLayout root with a button TextView, two
 * HtmlTextViews and a nested LinearLayout named viewNotRecognized. bind finds the four children by
 * id in a fixed order and builds an immutable holder, throwing a NullPointerException that names
 * the first missing id. Both inflate overloads finish by calling bind on the new root.
 */
package de.brilaro.cewe.cewefotowelt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.applib.core.ui.views.HtmlTextView;
import de.brilaro.cewe.cewefotowelt.R;

public final class ViewCaseCategoryHeaderLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView button;

  @NonNull
  public final HtmlTextView text;

  @NonNull
  public final HtmlTextView textNotRecognized;

  @NonNull
  public final LinearLayout viewNotRecognized;

  /**
   * Private, so instances come only from bind, which has already checked that each argument is
   * non-null.
   */
  private ViewCaseCategoryHeaderLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull TextView button, @NonNull HtmlTextView text,
      @NonNull HtmlTextView textNotRecognized, @NonNull LinearLayout viewNotRecognized) {
    this.rootView = rootView;
    this.button = button;
    this.text = text;
    this.textNotRecognized = textNotRecognized;
    this.viewNotRecognized = viewNotRecognized;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewCaseCategoryHeaderLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewCaseCategoryHeaderLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only contributes layout params here; attaching happens below and needs a non-null
    // parent when attachToParent is true.
    View root = inflater.inflate(R.layout.view_case_category_header_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewCaseCategoryHeaderLayoutBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each assignment to id comes before its lookup, so a break reports exactly the view that was
    // missing.
    missingId: {
      id = R.id.button;
      TextView button = rootView.findViewById(id);
      if (button == null) {
        break missingId;
      }

      id = R.id.text;
      HtmlTextView text = rootView.findViewById(id);
      if (text == null) {
        break missingId;
      }

      id = R.id.textNotRecognized;
      HtmlTextView textNotRecognized = rootView.findViewById(id);
      if (textNotRecognized == null) {
        break missingId;
      }

      id = R.id.viewNotRecognized;
      LinearLayout viewNotRecognized = rootView.findViewById(id);
      if (viewNotRecognized == null) {
        break missingId;
      }

      // The root is cast only after all four children are found; a root that is not a LinearLayout
      // then fails with a ClassCastException.
      return new ViewCaseCategoryHeaderLayoutBinding((LinearLayout) rootView, button, text,
          textNotRecognized, viewNotRecognized);
    }
    // Maps the failed id to its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
