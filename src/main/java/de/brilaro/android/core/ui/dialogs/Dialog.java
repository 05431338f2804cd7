/*
 * Self-typed dialog contract: show(), show_2() and dismiss_2() return the dialog as its own type D
 * for chaining, and the dismiss listener receives that type.
 */
package de.brilaro.android.core.ui.dialogs;

public interface Dialog<D extends Dialog> {
    public interface ListenerOnDismiss<D extends Dialog> {
        void onDismiss(D dialog, boolean positiv);
    }

    public boolean isShowing();

    public D dismiss_2();

    public void dismiss();

    public D show_2();

    public D show();

    public void setOnDismissListener(ListenerOnDismiss<D> listener);
}
