package de.brilaro.cewe.applib.calendar.databinding;

import java.util.Objects;

/**
 * A view binding for the {@code style_selection_info_bar_vertical_divider} layout resource (variant: default)
 */
public final  class  StyleSelectionInfoBarVerticalDividerBinding {

 /**
   * A reference to the root view in the bound layout file
   */
  private final android.view.View rootView;

  private StyleSelectionInfoBarVerticalDividerBinding(android.view.View root) {
    this.rootView = root;
  }

  /**
   * The {@link android.view.View} that this binding was bound to.
   */
  public android.view.View getRoot() {
    return rootView;
  }

  /**
   * Inflate, and bind the layout found under {@code R.layout.style_selection_info_bar_vertical_divider}.
   * This convenience overload is recommended if the {@link android.view.View} returned from {@link #getRoot()} is not being used.
   */
  public static @androidx.annotation.NonNull StyleSelectionInfoBarVerticalDividerBinding inflate(@androidx.annotation.NonNull android.view.LayoutInflater inflater) {
    return inflate(inflater, /* parent = */ null, /* attachToParent = */ false);
  }

  /**
   * Inflate, bind, and attach the inflated layout found under {@code R.layout.style_selection_info_bar_vertical_divider}.
   * This convenience overload is recommended if the {@link android.view.View} returned from {@link #getRoot()} is being used.
   */
  public static @androidx.annotation.NonNull StyleSelectionInfoBarVerticalDividerBinding inflate(
      @androidx.annotation.NonNull android.view.LayoutInflater inflater,
      @androidx.annotation.Nullable android.view.ViewGroup parent, boolean attachToParent) {

    // The layout is always inflated unattached and then added by hand, so the root passed to bind
    // is the inflated view itself and not the parent.
    android.view.View root = inflater.inflate(de.brilaro.cewe.applib.calendar.R.layout.style_selection_info_bar_vertical_divider, parent, /* attachToParent = */ false);
    // When attachToParent is true, parent must not be null.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Binds {@link android.view.View}s for the layout found under {@code R.layout.style_selection_info_bar_vertical_divider}
   * for the provided {@code rootView}.
   */
  public static @androidx.annotation.NonNull StyleSelectionInfoBarVerticalDividerBinding bind(@androidx.annotation.NonNull android.view.View rootView) {
    // A binding never holds a null root; null fails here with the message "rootView".
    Objects.requireNonNull(rootView, "rootView");

    return new StyleSelectionInfoBarVerticalDividerBinding(rootView);
  }

}
