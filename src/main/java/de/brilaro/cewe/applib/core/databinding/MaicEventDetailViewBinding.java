/*
 * Binds the maic_event_detail_view layout by inflating it into a required parent and finding a
 * RecyclerView inside it. The parent becomes the root, so getRoot returns the caller's view group;
 * bind throws if the RecyclerView is absent.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.applib.core.R;

public final class MaicEventDetailViewBinding implements ViewBinding {
  private final View rootView;

  public final RecyclerView recyclerView;

  private MaicEventDetailViewBinding(View rootView, RecyclerView recyclerView) {
    this.rootView = rootView;
    this.recyclerView = recyclerView;
  }

  @Override
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static MaicEventDetailViewBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // A parent is mandatory because the layout is attached to it and it then serves as the root.
    if (parent == null) {
      throw new NullPointerException("parent");
    }

    // The two-argument inflate attaches right away, which puts recyclerView inside parent before
    // bind searches it.
    inflater.inflate(R.layout.maic_event_detail_view, parent);
    return bind(parent);
  }

  @NonNull
  public static MaicEventDetailViewBinding bind(@NonNull View rootView) {
    // id keeps the last looked-up view ID so a missing view can be reported.
    int id;
    // With a single lookup, the only ID that can be reported is R.id.recyclerView.
    missingId: {
      id = R.id.recyclerView;
      RecyclerView recyclerView = rootView.findViewById(id);
      if (recyclerView == null) {
        break missingId;
      }

      // The root is kept as a plain View, so any parent type is accepted without a cast.
      return new MaicEventDetailViewBinding(rootView, recyclerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
