package de.brilaro.android.core.ui.dialogs;

/**
 * A dialog around a view of the caller.
 */
public interface DialogContent extends Dialog<DialogContent> {

}
