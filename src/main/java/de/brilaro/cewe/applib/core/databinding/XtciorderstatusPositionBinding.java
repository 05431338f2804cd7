/*
 * Binds one row of the order-status positions table, giving typed access to the position's number,
 * multiplier and description text. inflate creates the row and passes it to bind. bind looks up
 * the three text views and throws when one is absent.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.applib.core.R;

public final class XtciorderstatusPositionBinding implements ViewBinding {
  @NonNull
  private final TableRow rootView;

  @NonNull
  public final AppCompatTextView xosPositionDescription;

  @NonNull
  public final AppCompatTextView xosPositionMultiplicator;

  @NonNull
  public final AppCompatTextView xosPositionNumber;

  /**
   * Same object as rootView; the row root is exposed a second time under its content-info name.
   */
  @NonNull
  public final TableRow xtciOrderContentInfo;

  private XtciorderstatusPositionBinding(@NonNull TableRow rootView,
      @NonNull AppCompatTextView xosPositionDescription,
      @NonNull AppCompatTextView xosPositionMultiplicator,
      @NonNull AppCompatTextView xosPositionNumber, @NonNull TableRow xtciOrderContentInfo) {
    this.rootView = rootView;
    this.xosPositionDescription = xosPositionDescription;
    this.xosPositionMultiplicator = xosPositionMultiplicator;
    this.xosPositionNumber = xosPositionNumber;
    this.xtciOrderContentInfo = xtciOrderContentInfo;
  }

  @Override
  @NonNull
  public TableRow getRoot() {
    return rootView;
  }

  @NonNull
  public static XtciorderstatusPositionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static XtciorderstatusPositionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Rows are inflated without attaching. A caller that passes a TableLayout parent with
    // attachToParent true gets the row added at the end of the table.
    View root = inflater.inflate(R.layout.xtciorderstatus_position, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static XtciorderstatusPositionBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing id is reported.
    int id;
    // Only the three text views are looked up. The row field needs no lookup, so it can never be
    // the missing id reported below.
    missingId: {
      id = R.id.xos_position_description;
      AppCompatTextView xosPositionDescription = (AppCompatTextView) rootView.findViewById(id);
      if (xosPositionDescription == null) {
        break missingId;
      }

      id = R.id.xos_position_multiplicator;
      AppCompatTextView xosPositionMultiplicator = (AppCompatTextView) rootView.findViewById(id);
      if (xosPositionMultiplicator == null) {
        break missingId;
      }

      id = R.id.xos_position_number;
      AppCompatTextView xosPositionNumber = (AppCompatTextView) rootView.findViewById(id);
      if (xosPositionNumber == null) {
        break missingId;
      }

      // The root doubles as the content-info row. A root that is not a TableRow throws
      // ClassCastException here, after the text views were found.
      TableRow xtciOrderContentInfo = (TableRow) rootView;

      return new XtciorderstatusPositionBinding((TableRow) rootView, xosPositionDescription,
          xosPositionMultiplicator, xosPositionNumber, xtciOrderContentInfo);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
