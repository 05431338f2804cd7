package de.brilaro.cewe.applib.book.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.brilaro.cewe.applib.book.R;
import de.brilaro.cewe.applib_book.views.ViewChooseMaicAutogeneratorEvent;

/**
 * A view binding class for the layout file R.layout.uis_choose_maic_autogenerator_event
 */
public final class UisChooseMaicAutogeneratorEventBinding {
  /**
   * Always the same object as chooseMaicAutogeneratorEventView; bind sets both from the one root
   * view.
   */
  @NonNull
  private final ViewChooseMaicAutogeneratorEvent rootView;

  @NonNull
  public final ViewChooseMaicAutogeneratorEvent chooseMaicAutogeneratorEventView;

  private UisChooseMaicAutogeneratorEventBinding(
      @NonNull ViewChooseMaicAutogeneratorEvent rootView,
      @NonNull ViewChooseMaicAutogeneratorEvent chooseMaicAutogeneratorEventView) {
    this.rootView = rootView;
    this.chooseMaicAutogeneratorEventView = chooseMaicAutogeneratorEventView;
  }

  @NonNull
  public ViewChooseMaicAutogeneratorEvent getRoot() {
    return rootView;
  }

  /**
   * Inflates the layout represented through this view binding class without attaching it to any parent element.
   * Calls inflate(inflater, null, false).
   */
  @NonNull
  public static UisChooseMaicAutogeneratorEventBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates the layout represented through this view binding class.
   * @param attachToParent whether or not the inflated layout is directly attached to a parent.
   */
  @NonNull
  public static UisChooseMaicAutogeneratorEventBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    @NonNull
    View root = inflater.inflate(R.layout.uis_choose_maic_autogenerator_event, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Binds the given view to a view binding object.
   * This method can be used for inflating view binding objects from custom inflater methods.
   * If the given view is null, a {@link NullPointerException} is thrown.
   */
  @NonNull
  public static UisChooseMaicAutogeneratorEventBinding bind(@NonNull View viewRoot) {
    // @NonNull is not checked at runtime, so a null root is rejected here with the message
    // "rootView".
    if (viewRoot == null) {
      throw new NullPointerException("rootView");
    }
    // The root itself is the custom view; a root of any other class throws a ClassCastException
    // here.
    ViewChooseMaicAutogeneratorEvent chooseMaicAutogeneratorEventView = (ViewChooseMaicAutogeneratorEvent) viewRoot;
    // The same instance fills both fields, because the root is the only view this binding holds.
    return new UisChooseMaicAutogeneratorEventBinding(chooseMaicAutogeneratorEventView, chooseMaicAutogeneratorEventView);
  }
}
