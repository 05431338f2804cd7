/*
 * Gives typed access to the map_activity layout: a custom bottom navigation bar, a bottom linear
 * container, a pin image and the relative-layout root. inflate creates the tree and passes it to
 * bind, which looks up three children by id and uses the root itself for the fourth reference. Any
 * missing child stops binding with an exception naming the absent id, so a returned binding always
 * holds all its views.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.views.raisedbuttonbottombar.ViewButtonNavigationBottomBar;

/**
 * A {@link ViewBinding} for {@code layout/map_activity.xml}
 */
public final class MapActivityBinding implements ViewBinding {
    /**
     * Holds the same object as relative, since bind fills both from the view it is given.
     */
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final ViewButtonNavigationBottomBar bottomBar;

    @NonNull
    public final LinearLayout bottomLayout;

    @NonNull
    public final ImageView pin;

    /**
     * Not a separate child: bind assigns the root here, so changes made through this field affect
     * the view returned by getRoot.
     */
    @NonNull
    public final RelativeLayout relative;

    private MapActivityBinding(@NonNull RelativeLayout rootView,
                               @NonNull ViewButtonNavigationBottomBar bottomBar,
                               @NonNull LinearLayout bottomLayout, @NonNull ImageView pin,
                               @NonNull RelativeLayout relative) {
        this.rootView = rootView;
        this.bottomBar = bottomBar;
        this.bottomLayout = bottomLayout;
        this.pin = pin;
        this.relative = relative;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MapActivityBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MapActivityBinding inflate(@NonNull LayoutInflater inflater,
                                             @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false so the parent only contributes layout params; the add below runs
        // when attachToParent is true and needs a non-null parent.
        View root = inflater.inflate(R.layout.map_activity, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MapActivityBinding bind(@NonNull View rootView) {
        // Holds the id of the current lookup so a break leaves the failing id for the message
        // after the block.
        int id;
        missingId: {
            id = R.id.bottom_bar;
            ViewButtonNavigationBottomBar bottomBar = rootView.findViewById(id);
            if (bottomBar == null) {
                break missingId;
            }

            id = R.id.bottom_layout;
            LinearLayout bottomLayout = rootView.findViewById(id);
            if (bottomLayout == null) {
                break missingId;
            }

            // Example: if the pin is absent, the bottom bar and bottom layout are found, id stays
            // at pin, and the exception reports that id.
            id = R.id.pin;
            ImageView pin = rootView.findViewById(id);
            if (pin == null) {
                break missingId;
            }

            // The root view itself is the "relative" view
            RelativeLayout relative = (RelativeLayout) rootView;

            // The root has already been cast to RelativeLayout for relative, so a root of another
            // type fails there before this constructor runs.
            return new MapActivityBinding((RelativeLayout) rootView, bottomBar, bottomLayout, pin,
                    relative);
        }
        // Converts the id to its package:type/entry name for a readable message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
