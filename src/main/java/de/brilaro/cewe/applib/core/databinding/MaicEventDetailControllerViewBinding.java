/*
 * Binds the maic_event_detail_controller_view layout, a LinearLayout that holds a loading view, a
 * detail view and two bars. inflate creates the tree, optionally attaches it, and calls bind. bind
 * looks up four children by ID and treats the root itself as maicEventDetailViewLayout, so that
 * field and getRoot return the same object. Any missing child makes bind throw with that child's
 * ID.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.maic.views.detail.MaicEventDetailView;
import de.brilaro.cewe.applib.core.maic.views.detail.MaicImageReductionBar;
import de.brilaro.cewe.applib.core.maic.views.detail.MaicImageSelectionBar;
import de.brilaro.cewe.applib.core.ui.views.LoadingView;

public final class MaicEventDetailControllerViewBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final LoadingView loadingView;

  public final MaicEventDetailView maicEventDetailView;

  public final LinearLayout maicEventDetailViewLayout;

  public final MaicImageReductionBar maicImageReductionBar;

  public final MaicImageSelectionBar maicImageSelectionBar;

  private MaicEventDetailControllerViewBinding(LinearLayout rootView, LoadingView loadingView,
      MaicEventDetailView maicEventDetailView, LinearLayout maicEventDetailViewLayout,
      MaicImageReductionBar maicImageReductionBar, MaicImageSelectionBar maicImageSelectionBar) {
    this.rootView = rootView;
    this.loadingView = loadingView;
    this.maicEventDetailView = maicEventDetailView;
    this.maicEventDetailViewLayout = maicEventDetailViewLayout;
    this.maicImageReductionBar = maicImageReductionBar;
    this.maicImageSelectionBar = maicImageSelectionBar;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MaicEventDetailControllerViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MaicEventDetailControllerViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent only provides layout params here; attaching happens separately below and then needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.maic_event_detail_controller_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MaicEventDetailControllerViewBinding bind(@NonNull View rootView) {
    // id keeps the last looked-up view ID so a missing view can be reported.
    int id;
    // The four lookups run in the order loading view, detail view, reduction bar, selection bar,
    // and the first null leaves the block. Example: if maicImageReductionBar is missing, the
    // loading and detail views are found, the root cast succeeds, id becomes
    // R.id.maicImageReductionBar, and the error names it while the selection bar is not searched.
    missingId: {
      id = R.id.loadingView;
      LoadingView loadingView = rootView.findViewById(id);
      if (loadingView == null) {
        break missingId;
      }

      id = R.id.maicEventDetailView;
      MaicEventDetailView maicEventDetailView = rootView.findViewById(id);
      if (maicEventDetailView == null) {
        break missingId;
      }

      // The root is cast instead of looked up, so this step never sets id and never breaks; a root
      // that is not a LinearLayout throws ClassCastException here, before the remaining lookups.
      LinearLayout maicEventDetailViewLayout = (LinearLayout) rootView;

      id = R.id.maicImageReductionBar;
      MaicImageReductionBar maicImageReductionBar = rootView.findViewById(id);
      if (maicImageReductionBar == null) {
        break missingId;
      }

      id = R.id.maicImageSelectionBar;
      MaicImageSelectionBar maicImageSelectionBar = rootView.findViewById(id);
      if (maicImageSelectionBar == null) {
        break missingId;
      }

      // The root is cast a second time for the root field; both casts yield the same reference
      // held in maicEventDetailViewLayout.
      return new MaicEventDetailControllerViewBinding((LinearLayout) rootView, loadingView,
          maicEventDetailView, maicEventDetailViewLayout, maicImageReductionBar,
          maicImageSelectionBar);
    }
    // Resolves the numeric ID into its package:type/name string for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
