/*
 * Binds the maic_evaluation_overlay layout, a ConstraintLayout with a title, a cancel text, a
 * FrameLayout, a progress frame holding a ProgressBar and a progress text, and an error frame
 * holding an error text. inflate creates the tree, optionally attaches it to a parent, and passes
 * it to bind. bind fetches all eight child views by ID in a fixed sequence and either builds a
 * binding whose every field is non-null or throws naming the first absent ID. Callers can then
 * toggle the frames through the public fields; getRoot exposes the ConstraintLayout for adding the
 * overlay elsewhere.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.applib.core.R;

public final class MaicEvaluationOverlayBinding implements ViewBinding {
  private final ConstraintLayout rootView;

  public final TextView maicEvaluationCancel;

  public final LinearLayout maicEvaluationErrorFrame;

  public final TextView maicEvaluationErrorText;

  public final FrameLayout maicEvaluationLayout;

  public final ProgressBar maicEvaluationProgress;

  public final LinearLayout maicEvaluationProgressFrame;

  public final TextView maicEvaluationProgressText;

  public final TextView maicEvaluationTitle;

  private MaicEvaluationOverlayBinding(ConstraintLayout rootView, TextView maicEvaluationCancel,
      LinearLayout maicEvaluationErrorFrame, TextView maicEvaluationErrorText,
      FrameLayout maicEvaluationLayout, ProgressBar maicEvaluationProgress,
      LinearLayout maicEvaluationProgressFrame, TextView maicEvaluationProgressText,
      TextView maicEvaluationTitle) {
    this.rootView = rootView;
    this.maicEvaluationCancel = maicEvaluationCancel;
    this.maicEvaluationErrorFrame = maicEvaluationErrorFrame;
    this.maicEvaluationErrorText = maicEvaluationErrorText;
    this.maicEvaluationLayout = maicEvaluationLayout;
    this.maicEvaluationProgress = maicEvaluationProgress;
    this.maicEvaluationProgressFrame = maicEvaluationProgressFrame;
    this.maicEvaluationProgressText = maicEvaluationProgressText;
    this.maicEvaluationTitle = maicEvaluationTitle;
  }

  @Override
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MaicEvaluationOverlayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MaicEvaluationOverlayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent provides layout params without the view being added; adding is a separate step and
    // requires parent to be non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.maic_evaluation_overlay, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MaicEvaluationOverlayBinding bind(@NonNull View rootView) {
    // id keeps the last looked-up view ID so a missing view can be reported.
    int id;
    // Lookups go cancel, error frame, error text, layout, progress, progress frame, progress text,
    // title, and the first null breaks out with id still set to that view. Example: if
    // maicEvaluationProgress and maicEvaluationTitle are both absent, four lookups succeed, id
    // becomes R.id.maicEvaluationProgress, and only that ID is reported; the title is never
    // searched. findViewById searches the whole subtree, so views nested inside the frames are
    // found by the same call on the root.
    missingId: {
      id = R.id.maicEvaluationCancel;
      TextView maicEvaluationCancel = rootView.findViewById(id);
      if (maicEvaluationCancel == null) {
        break missingId;
      }

      id = R.id.maicEvaluationErrorFrame;
      LinearLayout maicEvaluationErrorFrame = rootView.findViewById(id);
      if (maicEvaluationErrorFrame == null) {
        break missingId;
      }

      id = R.id.maicEvaluationErrorText;
      TextView maicEvaluationErrorText = rootView.findViewById(id);
      if (maicEvaluationErrorText == null) {
        break missingId;
      }

      id = R.id.maicEvaluationLayout;
      FrameLayout maicEvaluationLayout = rootView.findViewById(id);
      if (maicEvaluationLayout == null) {
        break missingId;
      }

      id = R.id.maicEvaluationProgress;
      ProgressBar maicEvaluationProgress = rootView.findViewById(id);
      if (maicEvaluationProgress == null) {
        break missingId;
      }

      id = R.id.maicEvaluationProgressFrame;
      LinearLayout maicEvaluationProgressFrame = rootView.findViewById(id);
      if (maicEvaluationProgressFrame == null) {
        break missingId;
      }

      id = R.id.maicEvaluationProgressText;
      TextView maicEvaluationProgressText = rootView.findViewById(id);
      if (maicEvaluationProgressText == null) {
        break missingId;
      }

      id = R.id.maicEvaluationTitle;
      TextView maicEvaluationTitle = rootView.findViewById(id);
      if (maicEvaluationTitle == null) {
        break missingId;
      }

      // Only reached when all eight lookups succeed; the root cast throws ClassCastException if
      // the layout root is not a ConstraintLayout.
      return new MaicEvaluationOverlayBinding((ConstraintLayout) rootView, maicEvaluationCancel,
          maicEvaluationErrorFrame, maicEvaluationErrorText, maicEvaluationLayout,
          maicEvaluationProgress, maicEvaluationProgressFrame, maicEvaluationProgressText,
          maicEvaluationTitle);
    }
    // getResourceName converts the numeric ID to its package:type/name form so the exception
    // identifies the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
