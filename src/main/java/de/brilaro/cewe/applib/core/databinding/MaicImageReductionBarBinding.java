/*
 * Wraps the maic_image_reduction_bar layout so callers get typed references to its linear
 * container, its two count text views and its seek bar instead of looking them up by id
 * themselves. A caller either calls inflate, which builds the view tree from the layout resource
 * and hands it to bind, or calls bind directly on a tree it already has. bind resolves each child
 * once and stores it in a final field, so the references stay fixed for the life of the object. A
 * missing child stops construction with an exception that names the absent id.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.applib.core.R;

/**
 * A {@link ViewBinding} for {@code layout/maic_image_reduction_bar.xml}
 */
public final class MaicImageReductionBarBinding implements ViewBinding {
    /**
     * Private and exposed only through getRoot, which narrows the ViewBinding return type to
     * ConstraintLayout so callers need no cast.
     */
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final LinearLayout maicImageReductionBarLayout;

    @NonNull
    public final TextView maicImageReductionBarMaxCount;

    @NonNull
    public final TextView maicImageReductionBarMinCount;

    @NonNull
    public final SeekBar maicReductionBarReductionSeekbar;

    /**
     * Private so instances only come from bind, which passes in views it has already checked for
     * null.
     */
    private MaicImageReductionBarBinding(@NonNull ConstraintLayout rootView,
                                         @NonNull LinearLayout maicImageReductionBarLayout,
                                         @NonNull TextView maicImageReductionBarMaxCount,
                                         @NonNull TextView maicImageReductionBarMinCount,
                                         @NonNull SeekBar maicReductionBarReductionSeekbar) {
        this.rootView = rootView;
        this.maicImageReductionBarLayout = maicImageReductionBarLayout;
        this.maicImageReductionBarMaxCount = maicImageReductionBarMaxCount;
        this.maicImageReductionBarMinCount = maicImageReductionBarMinCount;
        this.maicReductionBarReductionSeekbar = maicReductionBarReductionSeekbar;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MaicImageReductionBarBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the inflater has no container to build layout params from, so the root's
        // layout_ attributes are ignored and the caller must add the view itself.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MaicImageReductionBarBinding inflate(@NonNull LayoutInflater inflater,
                                                       @Nullable ViewGroup parent,
                                                       boolean attachToParent) {
        // The parent is passed with attachToRoot false so the inflater can build layout params
        // from it without adding the view; adding happens below only on request. When
        // attachToParent is true, parent must be non-null because addView is called on it.
        View root = inflater.inflate(R.layout.maic_image_reduction_bar, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MaicImageReductionBarBinding bind(@NonNull View rootView) {
        // Tracks the id being searched; a failed lookup breaks out with id still set to that view,
        // and the code after the labeled block turns it into the error message.
        int id;
        missingId: {
            id = R.id.maicImageReductionBarLayout;
            LinearLayout maicImageReductionBarLayout = rootView.findViewById(id);
            if (maicImageReductionBarLayout == null) {
                break missingId;
            }

            // Lookups run in field order and stop at the first miss: if only the max-count view is
            // absent, id stays at maicImageReductionBarMaxCount, the min-count and seek bar
            // lookups never run, and the exception names that id.
            id = R.id.maicImageReductionBarMaxCount;
            TextView maicImageReductionBarMaxCount = rootView.findViewById(id);
            if (maicImageReductionBarMaxCount == null) {
                break missingId;
            }

            id = R.id.maicImageReductionBarMinCount;
            TextView maicImageReductionBarMinCount = rootView.findViewById(id);
            if (maicImageReductionBarMinCount == null) {
                break missingId;
            }

            id = R.id.maic_reduction_bar_reduction_seekbar;
            SeekBar maicReductionBarReductionSeekbar = rootView.findViewById(id);
            if (maicReductionBarReductionSeekbar == null) {
                break missingId;
            }

            // Reached only when all four lookups found a view; the cast requires the root passed
            // in to be a ConstraintLayout, or a ClassCastException is thrown.
            return new MaicImageReductionBarBinding((ConstraintLayout) rootView,
                    maicImageReductionBarLayout, maicImageReductionBarMaxCount,
                    maicImageReductionBarMinCount, maicReductionBarReductionSeekbar);
        }
        // getResourceName gives the package:type/entry form of the id, so the message shows which
        // view the layout lacks rather than a bare number.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
