package de.brilaro.cewe.applib.book.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.brilaro.cewe.applib.book.R;

/**
 * A view binding class for the layout file R.layout.view_choose_maic_autogenerator_event
 */
public final class ViewChooseMaicAutogeneratorEventBinding {
  @NonNull
  private final View rootView;

  /**
   * Always the same object as rootView, because bind searches no children for it.
   */
  @NonNull
  public final View maicEventChooseAutogeneratorEventList;

  private ViewChooseMaicAutogeneratorEventBinding(@NonNull View rootView,
      @NonNull View maicEventChooseAutogeneratorEventList) {
    this.rootView = rootView;
    this.maicEventChooseAutogeneratorEventList = maicEventChooseAutogeneratorEventList;
  }

  @NonNull
  public View getRoot() {
    return rootView;
  }

  /**
   * Inflates the layout represented through this view binding class without attaching it to any parent element.
   * Calls inflate(inflater, null, false).
   */
  @NonNull
  public static ViewChooseMaicAutogeneratorEventBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates the layout represented through this view binding class.
   * @param attachToParent whether or not the inflated layout is directly attached to a parent.
   */
  @NonNull
  public static ViewChooseMaicAutogeneratorEventBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    @NonNull
    View root = inflater.inflate(R.layout.view_choose_maic_autogenerator_event, parent, false);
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
  public static ViewChooseMaicAutogeneratorEventBinding bind(@NonNull View viewRoot) {
    // @NonNull is only an annotation, so a null root is rejected here explicitly with the message
    // "rootView".
    if (viewRoot == null) {
      throw new NullPointerException("rootView");
    }
    // Any View is accepted as root, with no cast and no search for children; the root is stored in
    // both fields.
    return new ViewChooseMaicAutogeneratorEventBinding(viewRoot, viewRoot);
  }
}
