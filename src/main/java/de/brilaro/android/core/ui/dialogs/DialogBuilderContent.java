package de.brilaro.android.core.ui.dialogs;

import android.view.View;

import de.brilaro.android.core.ui.TextRes;

/**
 * Builds dialogs around a view of the caller, with a title and buttons below.
 */
public interface DialogBuilderContent<DB extends DialogBuilderContent> extends DialogBuilder<DB, DialogContent> {

    public DB setContent(View content);

    /** The content placed with the given gravity. */
    public DB setContent(View content, int gravity);

    /** The content is not wrapped into a scroll view. */
    public DB disableScrollView();

    /** The dialog is shown next to the anchor view instead of centered. */
    public DB setAnchor(View anchor);

    public DB setTitle(int title);

    public DB setTitle(TextRes title);

    public DB addButton(int buttontextRes, OnClickListener clickListener);

    public DB addButton(TextRes buttontext, OnClickListener clickListener);

    public DB addButtonOk(OnClickListener clickListener);

    public DB addButtonCancel(OnClickListener clickListener);

    public DB freezeOrientation(FreezeOrientationStrategy strategy);
}
