/*
 * Binds R.layout.uis_frame_with_bottombar, a ConstraintLayout that holds a
 * ViewButtonNavigationBottomBar and a LoadingFrame, to typed fields. The inflate overloads create
 * the tree and pass the root to bind. bind resolves frame_bottom_bar, then frame_content, and
 * throws a NullPointerException naming the first id it cannot find. The fields use camel case
 * while the ids use underscores, so renaming an id in the layout means changing its lookup in
 * bind.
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

public final class UisFrameWithBottombarBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ViewButtonNavigationBottomBar frameBottomBar;

  @NonNull
  public final LoadingFrame frameContent;

  private UisFrameWithBottombarBinding(@NonNull ConstraintLayout rootView,
      @NonNull ViewButtonNavigationBottomBar frameBottomBar,
      @NonNull LoadingFrame frameContent) {
    this.rootView = rootView;
    this.frameBottomBar = frameBottomBar;
    this.frameContent = frameContent;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static UisFrameWithBottombarBinding inflate(@NonNull LayoutInflater inflater) {
    // Builds a detached tree for the caller to attach.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static UisFrameWithBottombarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching supplies matching layout params. attachToParent
    // true requires a non-null parent.
    View root = inflater.inflate(R.layout.uis_frame_with_bottombar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static UisFrameWithBottombarBinding bind(@NonNull View rootView) {
    // id always holds the last looked-up view id, so the error can name the missing view.
    int id;
    missingId: {
      // The bottom bar is looked up before the content frame, so when both are missing the message
      // names frame_bottom_bar.
      id = R.id.frame_bottom_bar;
      ViewButtonNavigationBottomBar frameBottomBar = rootView.findViewById(id);
      if (frameBottomBar == null) {
        break missingId;
      }

      id = R.id.frame_content;
      LoadingFrame frameContent = rootView.findViewById(id);
      if (frameContent == null) {
        break missingId;
      }

      // The cast throws ClassCastException when the layout root is not a ConstraintLayout.
      return new UisFrameWithBottombarBinding((ConstraintLayout) rootView, frameBottomBar,
          frameContent);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning keeps every public field non-null, as its annotation states.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
