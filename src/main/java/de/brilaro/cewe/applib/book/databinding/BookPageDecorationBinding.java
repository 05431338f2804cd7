/*
 * Binds the book_page_decoration layout, whose children are inflated straight into a parent that
 * the caller must supply, so that parent itself becomes the bound root. inflate attaches the new
 * views to parent and then hands parent to bind. bind finds content_frame and cover_frame under
 * it. The root is kept as a plain View and is never cast.
 */
package de.brilaro.cewe.applib.book.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import de.brilaro.cewe.applib.book.R;
import de.brilaro.cewe.applib.core.ui.task.startscreen.views.ViewFixedAspectRatio;

import java.util.Objects;

public final class BookPageDecorationBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final FrameLayout contentFrame;

  @NonNull
  public final ViewFixedAspectRatio coverFrame;

  private BookPageDecorationBinding(@NonNull View rootView, @NonNull FrameLayout contentFrame,
      @NonNull ViewFixedAspectRatio coverFrame) {
    this.rootView = rootView;
    this.contentFrame = contentFrame;
    this.coverFrame = coverFrame;
  }

  @NonNull
  public View getRoot() {
    return rootView;
  }

  /**
   * There is no parent-less overload. A null parent fails at requireNonNull with an NPE naming
   * "parent", before any inflation happens.
   */
  @NonNull
  public static BookPageDecorationBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    Objects.requireNonNull(parent, "parent");
    // With a non-null root, this two-argument inflate attaches the views to parent and returns
    // parent. That is why bind searches parent rather than a separate returned view.
    inflater.inflate(R.layout.book_page_decoration, parent);
    return bind(parent);
  }

  @NonNull
  public static BookPageDecorationBinding bind(@NonNull View rootView) {
    // Looks up each required view; the first missing one is reported by its resource name.
    int id;
    // content_frame is checked before cover_frame. If both are missing, only content_frame is
    // reported.
    missingId: {
      id = R.id.content_frame;
      FrameLayout contentFrame = rootView.findViewById(id);
      if (contentFrame == null) {
        break missingId;
      }

      id = R.id.cover_frame;
      ViewFixedAspectRatio coverFrame = rootView.findViewById(id);
      if (coverFrame == null) {
        break missingId;
      }

      return new BookPageDecorationBinding(rootView, contentFrame, coverFrame);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
