/*
 * Gives typed access to the views of the photobook_photoselection layout: a bottom bar, an
 * expanded image view and a navigable frame. Both inflate overloads build the layout detached,
 * attach it only on request, and pass it to bind. bind looks up the three ids in turn and throws a
 * NullPointerException naming the first missing one. Otherwise it returns an instance whose root
 * is cast to RelativeLayout.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.views.ExpandedImageView;
import de.brilaro.cewe.applib.core.ui.views.raisedbuttonbottombar.ViewButtonNavigationBottomBar;
import de.brilaro.view_navigation.NavigableFrame;

/**
 * The class PhotobookPhotoselectionBinding provides an easy access to view related resources for the layout
 * "photobook_photoselection.xml".
 * There is a getter for the root view and a public field for every assigned id of an ui element.
 */
@SuppressWarnings({"ALL", "unused"})
public final class PhotobookPhotoselectionBinding {
    // Returned by getRoot. The top element of the layout must be a RelativeLayout, otherwise the
    // cast in bind throws ClassCastException.
    private final RelativeLayout rootView;

    @NonNull
    public final ViewButtonNavigationBottomBar bottomBar;

    @NonNull
    public final ExpandedImageView expandedImage;

    // Its class comes from a separate view_navigation package, so the layout must declare that
    // exact class for the typed lookup to succeed.
    @NonNull
    public final NavigableFrame navFrame;

    private PhotobookPhotoselectionBinding(
        @NonNull RelativeLayout rootView,
        @NonNull ViewButtonNavigationBottomBar bottomBar,
        @NonNull ExpandedImageView expandedImage,
        @NonNull NavigableFrame navFrame
    ) {
        this.rootView = rootView;
        this.bottomBar = bottomBar;
        this.expandedImage = expandedImage;
        this.navFrame = navFrame;
    }

    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static PhotobookPhotoselectionBinding inflate(@NonNull LayoutInflater inflater) {
        // Detached inflation with a null parent, so the root gets no container layout params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static PhotobookPhotoselectionBinding inflate(
        @NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent,
        boolean attachToParent
    ) {
        // The false flag keeps the inflater from attaching. A parent only shapes layout params,
        // and attachToParent true with a null parent throws NullPointerException at addView.
        View root = inflater.inflate(R.layout.photobook_photoselection, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static PhotobookPhotoselectionBinding bind(@NonNull View rootView) {
        // Tracks the current lookup, so a break from the block reports the view that was absent.
        int id;
        missingId: {
            id = R.id.bottom_bar;
            ViewButtonNavigationBottomBar bottomBar = rootView.findViewById(id);
            if (bottomBar == null) {
                break missingId;
            }

            id = R.id.expanded_image;
            ExpandedImageView expandedImage = rootView.findViewById(id);
            if (expandedImage == null) {
                break missingId;
            }

            id = R.id.nav_frame;
            NavigableFrame navFrame = rootView.findViewById(id);
            if (navFrame == null) {
                break missingId;
            }

            // Runs only when bottom_bar, expanded_image and nav_frame were all found.
            return new PhotobookPhotoselectionBinding((RelativeLayout) rootView, bottomBar,
                expandedImage, navFrame);
        }
        // Only the first missing id in lookup order is reported, even if later ones are absent
        // too.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
