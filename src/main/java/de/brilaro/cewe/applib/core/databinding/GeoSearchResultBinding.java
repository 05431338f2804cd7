/*
 * Wraps the geo_search_result layout, a single TextView that serves as both the root and
 * geoSearchResultText. inflate builds the view, optionally adds it to a parent, and hands it to
 * bind, which casts it and stores the same reference twice.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.applib.core.R;

public final class GeoSearchResultBinding implements ViewBinding {
  private final TextView rootView;

  public final TextView geoSearchResultText;

  private GeoSearchResultBinding(TextView rootView, TextView geoSearchResultText) {
    this.rootView = rootView;
    this.geoSearchResultText = geoSearchResultText;
  }

  @Override
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static GeoSearchResultBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GeoSearchResultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching gives the view the parent's layout params; the
    // separate addView call below throws if attachToParent is true while parent is null.
    View root = inflater.inflate(R.layout.geo_search_result, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GeoSearchResultBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // No lookup is done here: a root of any other type fails with ClassCastException, and a null
    // root is rejected above.
    TextView geoSearchResultText = (TextView) rootView;

    return new GeoSearchResultBinding((TextView) rootView, geoSearchResultText);
  }
}
