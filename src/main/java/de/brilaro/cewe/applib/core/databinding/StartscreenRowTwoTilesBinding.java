package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.applib.core.R;

/**
 * A view binding for startscreen_row_two_tiles.
 */
public final class StartscreenRowTwoTilesBinding implements ViewBinding {
  /**
   * Root of startscreen_row_two_tiles. getRoot returns this same instance.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * leftPadding.
   */
  @NonNull
  public final View startscreenRowLeftPadding;

  /**
   * leftTile.
   */
  @NonNull
  public final FrameLayout startscreenRowLeftTile;

  /**
   * rightPadding.
   */
  @NonNull
  public final View startscreenRowRightPadding;

  /**
   * rightTile.
   */
  @NonNull
  public final FrameLayout startscreenRowRightTile;

  /**
   * prevents instantiation without reflection.
   */
  private StartscreenRowTwoTilesBinding(@NonNull final LinearLayout rootView,
                                        @NonNull final View startscreenRowLeftPadding,
                                        @NonNull final FrameLayout startscreenRowLeftTile,
                                        @NonNull final View startscreenRowRightPadding,
                                        @NonNull final FrameLayout startscreenRowRightTile) {
    this.rootView = rootView;
    this.startscreenRowLeftPadding = startscreenRowLeftPadding;
    this.startscreenRowLeftTile = startscreenRowLeftTile;
    this.startscreenRowRightPadding = startscreenRowRightPadding;
    this.startscreenRowRightTile = startscreenRowRightTile;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflate a new view hierarchy from the specified xml resource without attaching it to a parent.
   *
   * @param inflater
   *     LayoutInflater to use to inflate the new view hierarchy.
   */
  @NonNull
  public static StartscreenRowTwoTilesBinding inflate(@NonNull final LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflate a new view hierarchy from the specified xml resource. Throw {@link NullPointerException} if {@code attachToParent}
   * is true and {@code parent} is null.
   *
   * @param inflater
   *     LayoutInflater to use to inflate the new view hierarchy.
   * @param parent
   *     Optional view to be the parent of the generated hierarchy (if {@code attachToParent} is true), or else simply an object that
   *     provides a set of LayoutParams values for root of the returned hierarchy (if {@code attachToParent} is false.)
   * @param attachToParent
   *     Whether the inflated hierarchy should be attached to the parent parameter. If false,
   *     parent is only used to create the correct subclass of LayoutParams for the root view in the XML.
   */
  @NonNull
  public static StartscreenRowTwoTilesBinding inflate(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup parent,
                                                      final boolean attachToParent) {
    // Inflates unattached so that the layout's own root comes back rather than the parent. The
    // parent only supplies LayoutParams.
    View root = inflater.inflate(R.layout.startscreen_row_two_tiles, parent, false);
    // A null parent with attachToParent true throws NullPointerException here, before bind.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Bind a view hierarchy. Throw {@link NullPointerException} if {@code rootView} is null or a required view is missing.
   *
   * @param rootView
   *     View root of the hierarchy to bind.
   */
  @NonNull
  public static StartscreenRowTwoTilesBinding bind(@NonNull final View rootView) {
    // After a break, id names the first missing view, in the order left padding, left tile, right
    // padding, right tile.
    int id;
    missingId: {
      // The padding views are typed as plain View, so any widget with this id satisfies the
      // lookup. Only the two tiles must be FrameLayouts.
      id = R.id.startscreen_row_left_padding;
      final View startscreenRowLeftPadding = rootView.findViewById(id);
      if (startscreenRowLeftPadding == null) {
        break missingId;
      }

      id = R.id.startscreen_row_left_tile;
      final FrameLayout startscreenRowLeftTile = rootView.findViewById(id);
      if (startscreenRowLeftTile == null) {
        break missingId;
      }

      id = R.id.startscreen_row_right_padding;
      final View startscreenRowRightPadding = rootView.findViewById(id);
      if (startscreenRowRightPadding == null) {
        break missingId;
      }

      id = R.id.startscreen_row_right_tile;
      final FrameLayout startscreenRowRightTile = rootView.findViewById(id);
      if (startscreenRowRightTile == null) {
        break missingId;
      }

      // The root must be a LinearLayout. Any other type throws ClassCastException after all four
      // lookups succeed.
      return new StartscreenRowTwoTilesBinding((LinearLayout) rootView, startscreenRowLeftPadding, startscreenRowLeftTile,
          startscreenRowRightPadding, startscreenRowRightTile);
    }
    // Reached only through a break. The message names the full resource name of the missing id.
    final String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
