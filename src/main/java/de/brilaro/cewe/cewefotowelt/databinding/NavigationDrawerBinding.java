/*
 * Wraps the navigation_drawer layout: a DrawerLayout root with a content frame and a left
 * ListView. inflate inflates it unattached, optionally adds it to a parent, and passes it to bind.
 * bind requires both child ids to be present. drawerLayout is the root itself, so getRoot and that
 * field return the same object.
 */
package de.brilaro.cewe.cewefotowelt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;

import de.brilaro.android.core.ui.layouts.LayoutFrame;
import de.brilaro.cewe.cewefotowelt.R;

public final class NavigationDrawerBinding implements ViewBinding {
  @NonNull
  private final DrawerLayout rootView;

  @NonNull
  public final LayoutFrame contentFrame;

  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final ListView leftDrawer;

  private NavigationDrawerBinding(@NonNull DrawerLayout rootView,
      @NonNull LayoutFrame contentFrame, @NonNull DrawerLayout drawerLayout,
      @NonNull ListView leftDrawer) {
    this.rootView = rootView;
    this.contentFrame = contentFrame;
    this.drawerLayout = drawerLayout;
    this.leftDrawer = leftDrawer;
  }

  @Override
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NavigationDrawerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NavigationDrawerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.navigation_drawer, parent, false);
    // Passing attachToParent true with a null parent throws a NullPointerException from addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NavigationDrawerBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its id before searching, so a break leaves id naming the missing child
    // for the exception message.
    missingId: {
      id = R.id.content_frame;
      LayoutFrame contentFrame = rootView.findViewById(id);
      if (contentFrame == null) {
        break missingId;
      }

      // Not looked up by id: the root is taken as the drawer, and a non-DrawerLayout root throws
      // ClassCastException here, before left_drawer is checked.
      DrawerLayout drawerLayout = (DrawerLayout) rootView;

      id = R.id.left_drawer;
      ListView leftDrawer = rootView.findViewById(id);
      if (leftDrawer == null) {
        break missingId;
      }

      // Reached only when both content_frame and left_drawer were found.
      return new NavigationDrawerBinding((DrawerLayout) rootView, contentFrame, drawerLayout,
          leftDrawer);
    }
    // getResourceName converts the failing numeric id into a readable resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
