/*
 * Binds the edge_selection_tab layout: a PercentFrameLayout root with an ImageView under id image
 * and a TextView under id text. Both inflate overloads lead to bind. bind looks up image, then
 * text, and either builds the binding or throws an NPE naming the first id it could not find.
 */
package de.brilaro.cewe.applib.book.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.percentlayout.widget.PercentFrameLayout;

import de.brilaro.cewe.applib.book.R;

public final class EdgeSelectionTabBinding {
  @NonNull
  private final PercentFrameLayout rootView;

  @NonNull
  public final ImageView image;

  @NonNull
  public final TextView text;

  private EdgeSelectionTabBinding(@NonNull PercentFrameLayout rootView, @NonNull ImageView image,
      @NonNull TextView text) {
    this.rootView = rootView;
    this.image = image;
    this.text = text;
  }

  @NonNull
  public PercentFrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EdgeSelectionTabBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EdgeSelectionTabBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent without attaching lets the inflater build layout params that match parent's
    // type. The root joins parent only afterwards, and only when attachToParent is true.
    View root = inflater.inflate(R.layout.edge_selection_tab, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EdgeSelectionTabBinding bind(@NonNull View rootView) {
    // Looks up each required view; the first missing one is reported by its resource name.
    int id;
    missingId: {
      // findViewById searches the root and its whole subtree and returns the first view it finds
      // with that id. A nested view reusing a generic id such as image could be bound in place of
      // the intended one.
      id = R.id.image;
      ImageView image = rootView.findViewById(id);
      if (image == null) {
        break missingId;
      }

      id = R.id.text;
      TextView text = rootView.findViewById(id);
      if (text == null) {
        break missingId;
      }

      // The cast comes only after both lookups succeed. A missing child is therefore reported by
      // id even when the root has the wrong type.
      return new EdgeSelectionTabBinding((PercentFrameLayout) rootView, image, text);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
