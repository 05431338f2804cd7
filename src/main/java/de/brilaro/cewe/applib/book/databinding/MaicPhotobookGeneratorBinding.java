/*
 * Binds the maic_photobook_generator layout: a ViewMaicAutogeneratorEvent, an info TextView and a
 * ProgressBar under a root of any view type. Inflation routes through bind. bind looks up event,
 * info_text and progress in that order and throws on the first one missing. The root is kept as a
 * plain View, so bind performs no cast on it.
 */
package de.brilaro.cewe.applib.book.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.brilaro.cewe.applib.book.R;
import de.brilaro.cewe.applib_book.views.ViewMaicAutogeneratorEvent;

public final class MaicPhotobookGeneratorBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final ViewMaicAutogeneratorEvent event;

  @NonNull
  public final TextView infoText;

  @NonNull
  public final ProgressBar progress;

  private MaicPhotobookGeneratorBinding(@NonNull View rootView,
      @NonNull ViewMaicAutogeneratorEvent event, @NonNull TextView infoText,
      @NonNull ProgressBar progress) {
    this.rootView = rootView;
    this.event = event;
    this.infoText = infoText;
    this.progress = progress;
  }

  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static MaicPhotobookGeneratorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MaicPhotobookGeneratorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the root here. The explicit addView below is the only
    // attachment, and it happens only when attachToParent is true.
    View root = inflater.inflate(R.layout.maic_photobook_generator, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MaicPhotobookGeneratorBinding bind(@NonNull View rootView) {
    // Looks up each required view; the first missing one is reported by its resource name.
    int id;
    // For example, if event is present but info_text is missing, id holds info_text at the break.
    // getResourceName then turns that id into a package:type/name string, which is appended to the
    // exception message.
    missingId: {
      id = R.id.event;
      ViewMaicAutogeneratorEvent event = rootView.findViewById(id);
      if (event == null) {
        break missingId;
      }

      id = R.id.info_text;
      TextView infoText = rootView.findViewById(id);
      if (infoText == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = rootView.findViewById(id);
      if (progress == null) {
        break missingId;
      }

      // No cast is applied, so any root binds as long as it contains these three ids somewhere in
      // its subtree.
      return new MaicPhotobookGeneratorBinding(rootView, event, infoText, progress);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
