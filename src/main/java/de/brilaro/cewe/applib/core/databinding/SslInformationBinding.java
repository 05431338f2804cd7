package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.applib.core.R;

/**
 * A view binding for ssl_information.
 */
public final class SslInformationBinding implements ViewBinding {
  /**
   * Root of ssl_information. getRoot returns this same instance, so callers add or remove the
   * whole hierarchy through it.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * commonValidNotAfter.
   */
  @NonNull
  public final AppCompatTextView sslInfoCommonValidNotAfter;

  /**
   * commonValidNotBefore.
   */
  @NonNull
  public final AppCompatTextView sslInfoCommonValidNotBefore;

  /**
   * issuedByCommonName.
   */
  @NonNull
  public final AppCompatTextView sslInfoIssuedByCommonName;

  /**
   * issuedByOrganization.
   */
  @NonNull
  public final AppCompatTextView sslInfoIssuedByOrganization;

  /**
   * issuedByOrganizationalUnit.
   */
  @NonNull
  public final AppCompatTextView sslInfoIssuedByOrganizationalUnit;

  /**
   * issuesToCommonName.
   */
  @NonNull
  public final AppCompatTextView sslInfoIssuesToCommonName;

  /**
   * issuesToOrganization.
   */
  @NonNull
  public final AppCompatTextView sslInfoIssuesToOrganization;

  /**
   * issuesToOrganizationalUnit.
   */
  @NonNull
  public final AppCompatTextView sslInfoIssuesToOrganizationalUnit;

  /**
   * prevents instantiation without reflection.
   */
  private SslInformationBinding(@NonNull final ScrollView rootView,
                                @NonNull final AppCompatTextView sslInfoCommonValidNotAfter,
                                @NonNull final AppCompatTextView sslInfoCommonValidNotBefore,
                                @NonNull final AppCompatTextView sslInfoIssuedByCommonName,
                                @NonNull final AppCompatTextView sslInfoIssuedByOrganization,
                                @NonNull final AppCompatTextView sslInfoIssuedByOrganizationalUnit,
                                @NonNull final AppCompatTextView sslInfoIssuesToCommonName,
                                @NonNull final AppCompatTextView sslInfoIssuesToOrganization,
                                @NonNull final AppCompatTextView sslInfoIssuesToOrganizationalUnit) {
    this.rootView = rootView;
    this.sslInfoCommonValidNotAfter = sslInfoCommonValidNotAfter;
    this.sslInfoCommonValidNotBefore = sslInfoCommonValidNotBefore;
    this.sslInfoIssuedByCommonName = sslInfoIssuedByCommonName;
    this.sslInfoIssuedByOrganization = sslInfoIssuedByOrganization;
    this.sslInfoIssuedByOrganizationalUnit = sslInfoIssuedByOrganizationalUnit;
    this.sslInfoIssuesToCommonName = sslInfoIssuesToCommonName;
    this.sslInfoIssuesToOrganization = sslInfoIssuesToOrganization;
    this.sslInfoIssuesToOrganizationalUnit = sslInfoIssuesToOrganizationalUnit;
  }

  /**
   * Narrows the ViewBinding return type to ScrollView, so callers need no cast.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflate a new view hierarchy from the specified xml resource without attaching it to a parent.
   *
   * @param inflater
   *     LayoutInflater to use to inflate the new view hierarchy.
   */
  @NonNull
  public static SslInformationBinding inflate(@NonNull final LayoutInflater inflater) {
    // With a null parent, LayoutInflater ignores the root's layout_ attributes from the XML. The
    // caller has to supply LayoutParams when adding the view.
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
  public static SslInformationBinding inflate(@NonNull final LayoutInflater inflater,
                                              @Nullable final ViewGroup parent,
                                              final boolean attachToParent) {
    // Always inflates with attachToParent false. Passing true would make LayoutInflater return the
    // parent instead of the new root, and bind needs the layout's own root. The parent still
    // supplies the LayoutParams type.
    View root = inflater.inflate(R.layout.ssl_information, parent, false);
    // Attaching is done by hand after inflation. A null parent with attachToParent true throws
    // NullPointerException here, before bind runs.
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
  public static SslInformationBinding bind(@NonNull final View rootView) {
    // After a break, id holds the id of the first view that was not found, so the error names
    // exactly that view.
    int id;
    // Lookups run in field order and stop at the first missing view. Only a complete set of eight
    // views reaches the constructor.
    missingId: {
      id = R.id.ssl_info_common_valid_not_after;
      // findViewById searches rootView and its descendants, and throws NullPointerException if
      // rootView is null. Its generic result is cast at this assignment, so a view with this id
      // but another type throws ClassCastException instead of breaking out.
      final AppCompatTextView sslInfoCommonValidNotAfter = rootView.findViewById(id);
      if (sslInfoCommonValidNotAfter == null) {
        break missingId;
      }

      id = R.id.ssl_info_common_valid_not_before;
      final AppCompatTextView sslInfoCommonValidNotBefore = rootView.findViewById(id);
      if (sslInfoCommonValidNotBefore == null) {
        break missingId;
      }

      id = R.id.ssl_info_issued_by_common_name;
      final AppCompatTextView sslInfoIssuedByCommonName = rootView.findViewById(id);
      if (sslInfoIssuedByCommonName == null) {
        break missingId;
      }

      id = R.id.ssl_info_issued_by_organization;
      final AppCompatTextView sslInfoIssuedByOrganization = rootView.findViewById(id);
      if (sslInfoIssuedByOrganization == null) {
        break missingId;
      }

      id = R.id.ssl_info_issued_by_organizational_unit;
      final AppCompatTextView sslInfoIssuedByOrganizationalUnit = rootView.findViewById(id);
      if (sslInfoIssuedByOrganizationalUnit == null) {
        break missingId;
      }

      id = R.id.ssl_info_issues_to_common_name;
      final AppCompatTextView sslInfoIssuesToCommonName = rootView.findViewById(id);
      if (sslInfoIssuesToCommonName == null) {
        break missingId;
      }

      id = R.id.ssl_info_issues_to_organization;
      final AppCompatTextView sslInfoIssuesToOrganization = rootView.findViewById(id);
      if (sslInfoIssuesToOrganization == null) {
        break missingId;
      }

      id = R.id.ssl_info_issues_to_organizational_unit;
      final AppCompatTextView sslInfoIssuesToOrganizationalUnit = rootView.findViewById(id);
      if (sslInfoIssuesToOrganizationalUnit == null) {
        break missingId;
      }

      // The root must be a ScrollView. Any other root type throws ClassCastException even when all
      // eight ids were found.
      return new SslInformationBinding((ScrollView) rootView, sslInfoCommonValidNotAfter, sslInfoCommonValidNotBefore,
          sslInfoIssuedByCommonName, sslInfoIssuedByOrganization, sslInfoIssuedByOrganizationalUnit, sslInfoIssuesToCommonName,
          sslInfoIssuesToOrganization, sslInfoIssuesToOrganizationalUnit);
    }
    // Reached only through a break. The message carries the full resource name of the missing id,
    // in the form package:id/entry.
    final String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
