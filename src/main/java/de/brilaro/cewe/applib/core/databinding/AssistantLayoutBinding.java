/*
 * Binds the assistant_layout layout, a ConstraintLayout root holding a navigation bottom bar and a
 * LoadingFrame content area. Every path goes through bind, which looks up assistant_bottom_bar and
 * then assistant_content under the root. It builds the binding only when both exist, and otherwise
 * throws a NullPointerException named after the first missing id.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.views.LoadingFrame;
import de.brilaro.cewe.applib.core.ui.views.raisedbuttonbottombar.ViewButtonNavigationBottomBar;

public final class AssistantLayoutBinding implements ViewBinding {
  /**
   * The layout's root, returned by getRoot; the two public fields are its descendants.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ViewButtonNavigationBottomBar assistantBottomBar;

  @NonNull
  public final LoadingFrame assistantContent;

  private AssistantLayoutBinding(@NonNull ConstraintLayout rootView,
      @NonNull ViewButtonNavigationBottomBar assistantBottomBar,
      @NonNull LoadingFrame assistantContent) {
    this.rootView = rootView;
    this.assistantBottomBar = assistantBottomBar;
    this.assistantContent = assistantContent;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AssistantLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience overload with no parent, so the root is returned detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AssistantLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false and calling addView separately means attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.assistant_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AssistantLayoutBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // If both views were missing, the error names assistant_bottom_bar, since it is checked
      // first.
      id = R.id.assistant_bottom_bar;
      ViewButtonNavigationBottomBar assistantBottomBar = rootView.findViewById(id);
      if (assistantBottomBar == null) {
        break missingId;
      }

      id = R.id.assistant_content;
      LoadingFrame assistantContent = rootView.findViewById(id);
      if (assistantContent == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout root is not a ConstraintLayout.
      return new AssistantLayoutBinding((ConstraintLayout) rootView, assistantBottomBar, assistantContent);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
