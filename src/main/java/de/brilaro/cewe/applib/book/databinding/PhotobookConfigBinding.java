/*
 * Binds the photobook_config layout: a LinearLayout root containing a LoadingFrame with id
 * photobook_config_frame. The inflate overloads build the tree detached, attach it to parent by
 * hand when asked, and call bind. bind finds the frame or throws an NPE naming its resource id.
 */
package de.brilaro.cewe.applib.book.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.brilaro.cewe.applib.book.R;
import de.brilaro.cewe.applib.core.ui.views.LoadingFrame;

public final class PhotobookConfigBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LoadingFrame photobookConfigFrame;

  private PhotobookConfigBinding(@NonNull LinearLayout rootView,
      @NonNull LoadingFrame photobookConfigFrame) {
    this.rootView = rootView;
    this.photobookConfigFrame = photobookConfigFrame;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PhotobookConfigBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PhotobookConfigBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent false keeps the inflater from adding the root itself. The addView below adds
    // it once, so it is never added twice.
    View root = inflater.inflate(R.layout.photobook_config, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PhotobookConfigBinding bind(@NonNull View rootView) {
    // Looks up each required view; the first missing one is reported by its resource name.
    int id;
    missingId: {
      id = R.id.photobook_config_frame;
      LoadingFrame photobookConfigFrame = rootView.findViewById(id);
      if (photobookConfigFrame == null) {
        break missingId;
      }

      // The frame lookup comes before this LinearLayout cast. A tree missing the frame therefore
      // reports the id rather than a ClassCastException.
      return new PhotobookConfigBinding((LinearLayout) rootView, photobookConfigFrame);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
