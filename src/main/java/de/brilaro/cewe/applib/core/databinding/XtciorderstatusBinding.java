/*
 * Holds typed references to the views of the order-status screen: a header with image, title and
 * subtitle, a body with title, subtitle and a table of positions, an action button, and the scroll
 * and swipe-to-refresh containers. The static inflate methods create the layout and then call
 * bind. bind resolves every view under the root or throws. Callers fill the positions table with
 * rows from the position binding in this package.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.applib.core.R;

/**
 * All ten public fields are non-null once construction succeeds, because the only constructor is
 * private and bind reaches it only after every lookup has returned a view.
 */
public final class XtciorderstatusBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatTextView xosActionButton;

  @NonNull
  public final TableLayout xosBodyPositions;

  @NonNull
  public final AppCompatTextView xosBodySubtitle;

  @NonNull
  public final AppCompatTextView xosBodyTitle;

  @NonNull
  public final LinearLayout xosHeader;

  @NonNull
  public final AppCompatImageView xosHeaderImage;

  @NonNull
  public final AppCompatTextView xosHeaderSubtitle;

  @NonNull
  public final AppCompatTextView xosHeaderTitle;

  @NonNull
  public final ScrollView xosScroll;

  @NonNull
  public final SwipeRefreshLayout xosSwipeRefresh;

  private XtciorderstatusBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatTextView xosActionButton, @NonNull TableLayout xosBodyPositions,
      @NonNull AppCompatTextView xosBodySubtitle, @NonNull AppCompatTextView xosBodyTitle,
      @NonNull LinearLayout xosHeader, @NonNull AppCompatImageView xosHeaderImage,
      @NonNull AppCompatTextView xosHeaderSubtitle, @NonNull AppCompatTextView xosHeaderTitle,
      @NonNull ScrollView xosScroll, @NonNull SwipeRefreshLayout xosSwipeRefresh) {
    this.rootView = rootView;
    this.xosActionButton = xosActionButton;
    this.xosBodyPositions = xosBodyPositions;
    this.xosBodySubtitle = xosBodySubtitle;
    this.xosBodyTitle = xosBodyTitle;
    this.xosHeader = xosHeader;
    this.xosHeaderImage = xosHeaderImage;
    this.xosHeaderSubtitle = xosHeaderSubtitle;
    this.xosHeaderTitle = xosHeaderTitle;
    this.xosScroll = xosScroll;
    this.xosSwipeRefresh = xosSwipeRefresh;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static XtciorderstatusBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static XtciorderstatusBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches, so the view is added to the parent only when attachToParent is
    // true; in that case parent must not be null. Either way the root returned by bind is the
    // freshly inflated view.
    View root = inflater.inflate(R.layout.xtciorderstatus, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static XtciorderstatusBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing id is reported.
    int id;
    // The labelled block acts as a forward jump. Any null lookup breaks out to the error code
    // below with id naming the missing view, and a full set of lookups returns from inside the
    // block. The lookups run in a fixed order, so when several views are missing, only the first
    // in this order (action button, positions, body subtitle, ...) is reported.
    missingId: {
      id = R.id.xos_action_button;
      AppCompatTextView xosActionButton = (AppCompatTextView) rootView.findViewById(id);
      if (xosActionButton == null) {
        break missingId;
      }

      id = R.id.xos_body_positions;
      TableLayout xosBodyPositions = (TableLayout) rootView.findViewById(id);
      if (xosBodyPositions == null) {
        break missingId;
      }

      id = R.id.xos_body_subtitle;
      AppCompatTextView xosBodySubtitle = (AppCompatTextView) rootView.findViewById(id);
      if (xosBodySubtitle == null) {
        break missingId;
      }

      id = R.id.xos_body_title;
      AppCompatTextView xosBodyTitle = (AppCompatTextView) rootView.findViewById(id);
      if (xosBodyTitle == null) {
        break missingId;
      }

      id = R.id.xos_header;
      LinearLayout xosHeader = (LinearLayout) rootView.findViewById(id);
      if (xosHeader == null) {
        break missingId;
      }

      id = R.id.xos_header_image;
      AppCompatImageView xosHeaderImage = (AppCompatImageView) rootView.findViewById(id);
      if (xosHeaderImage == null) {
        break missingId;
      }

      id = R.id.xos_header_subtitle;
      AppCompatTextView xosHeaderSubtitle = (AppCompatTextView) rootView.findViewById(id);
      if (xosHeaderSubtitle == null) {
        break missingId;
      }

      id = R.id.xos_header_title;
      AppCompatTextView xosHeaderTitle = (AppCompatTextView) rootView.findViewById(id);
      if (xosHeaderTitle == null) {
        break missingId;
      }

      id = R.id.xos_scroll;
      ScrollView xosScroll = (ScrollView) rootView.findViewById(id);
      if (xosScroll == null) {
        break missingId;
      }

      id = R.id.xos_swipe_refresh;
      SwipeRefreshLayout xosSwipeRefresh = (SwipeRefreshLayout) rootView.findViewById(id);
      if (xosSwipeRefresh == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException after all ten
      // children have already been found.
      return new XtciorderstatusBinding((LinearLayout) rootView, xosActionButton, xosBodyPositions,
          xosBodySubtitle, xosBodyTitle, xosHeader, xosHeaderImage, xosHeaderSubtitle,
          xosHeaderTitle, xosScroll, xosSwipeRefresh);
    }
    // Because id is reassigned before each lookup, it identifies exactly the view that failed. For
    // example, a layout without a refresh container fails only at the last check, and the message
    // names xos_swipe_refresh.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
