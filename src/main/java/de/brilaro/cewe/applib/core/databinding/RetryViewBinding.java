/*
 * Binds the retry_view layout by inflating it straight into a required parent and treating that
 * parent as the root. bind then searches the parent's whole subtree for layout, moreIcon and
 * moreText, and throws a NullPointerException naming the first id it cannot find. Because the root
 * is the caller's container, getRoot returns that container rather than a view created from the
 * layout.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.applib.core.R;

public final class RetryViewBinding implements ViewBinding {
  /**
   * Typed as plain View because bind accepts whatever view it is given, with no cast.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final LinearLayout layout;

  @NonNull
  public final AppCompatImageView moreIcon;

  @NonNull
  public final AppCompatTextView moreText;

  private RetryViewBinding(@NonNull View rootView, @NonNull LinearLayout layout,
      @NonNull AppCompatImageView moreIcon, @NonNull AppCompatTextView moreText) {
    this.rootView = rootView;
    this.layout = layout;
    this.moreIcon = moreIcon;
    this.moreText = moreText;
  }

  @NonNull
  @Override
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static RetryViewBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    if (parent == null) {
      throw new NullPointerException("parent");
    }

    // The two-argument inflate attaches the inflated views to parent, so they are already part of
    // it when bind runs.
    inflater.inflate(R.layout.retry_view, parent);
    // bind receives the parent, so the lookups cover everything in it, not only the newly inflated
    // views.
    return bind(parent);
  }

  @NonNull
  public static RetryViewBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first missing id is reported.
    int id;
    missingId: {
      id = R.id.layout;
      LinearLayout layout = rootView.findViewById(id);
      if (layout == null) {
        break missingId;
      }

      id = R.id.moreIcon;
      AppCompatImageView moreIcon = rootView.findViewById(id);
      if (moreIcon == null) {
        break missingId;
      }

      id = R.id.moreText;
      AppCompatTextView moreText = rootView.findViewById(id);
      if (moreText == null) {
        break missingId;
      }

      return new RetryViewBinding(rootView, layout, moreIcon, moreText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
