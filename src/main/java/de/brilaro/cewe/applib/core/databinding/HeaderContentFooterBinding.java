/*
 * Binds the header_content_footer layout, a RelativeLayout holding three FrameLayouts for header,
 * content and footer. inflate creates the view tree, optionally attaches it to a parent, then
 * calls bind. bind looks up each frame by ID in a fixed order and throws as soon as one is absent,
 * so a returned binding always has all three frames set.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.applib.core.R;

public final class HeaderContentFooterBinding implements ViewBinding {
  private final RelativeLayout rootView;

  public final FrameLayout contentFrame;

  public final FrameLayout footerFrame;

  public final FrameLayout headerFrame;

  private HeaderContentFooterBinding(RelativeLayout rootView, FrameLayout contentFrame,
      FrameLayout footerFrame, FrameLayout headerFrame) {
    this.rootView = rootView;
    this.contentFrame = contentFrame;
    this.footerFrame = footerFrame;
    this.headerFrame = headerFrame;
  }

  @Override
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HeaderContentFooterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HeaderContentFooterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params here; adding to it is a separate step that
    // requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.header_content_footer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HeaderContentFooterBinding bind(@NonNull View rootView) {
    // id keeps the last looked-up view ID so a missing view can be reported.
    int id;
    // Each failed lookup breaks out of this block with id still holding the ID that was not found;
    // only a complete set reaches the return. Example: with footer_frame absent, content_frame is
    // found, id becomes R.id.footer_frame, the break fires, and the message names footer_frame
    // while header_frame is never looked up.
    missingId: {
      id = R.id.content_frame;
      FrameLayout contentFrame = rootView.findViewById(id);
      if (contentFrame == null) {
        break missingId;
      }

      id = R.id.footer_frame;
      FrameLayout footerFrame = rootView.findViewById(id);
      if (footerFrame == null) {
        break missingId;
      }

      id = R.id.header_frame;
      FrameLayout headerFrame = rootView.findViewById(id);
      if (headerFrame == null) {
        break missingId;
      }

      // The root must be a RelativeLayout; any other root type throws ClassCastException after all
      // three lookups succeed.
      return new HeaderContentFooterBinding((RelativeLayout) rootView, contentFrame, footerFrame,
          headerFrame);
    }
    // getResourceName turns the numeric ID into its full package:type/name form so the exception
    // names the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
