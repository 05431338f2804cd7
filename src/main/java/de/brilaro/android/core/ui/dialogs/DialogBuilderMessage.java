/*
 * Builder contract for message dialogs: either a one-call factory method yields a finished
 * DialogMessage, or setters for title, message, buttons, dismiss listener and orientation freezing
 * are chained and create() builds it.
 */
package de.brilaro.android.core.ui.dialogs;

import de.brilaro.android.core.ui.dialogs.DialogBuilder.FreezeOrientationStrategy;

import de.brilaro.android.core.ui.TextRes;

/**
 * DB is the concrete builder type; only setOnDismissListener returns it, while the other setters
 * return the raw DialogBuilderMessage, so chaining after them loses the concrete type.
 */
public interface DialogBuilderMessage<DB extends DialogBuilderMessage>
	extends
	DialogBuilder<DB, DialogMessage> {

    /**
     * Ready-made two-button dialog; the no handler is the first listener argument, as in the name.
     */
    public DialogMessage createNoYesDialog(TextRes title, TextRes message, OnClickListener yesHandler,
	    OnClickListener noHandler);

    public DialogMessage createMessageDialog(TextRes title, TextRes message);

    public DialogBuilderMessage setMessage(TextRes message);

    public DialogBuilderMessage setMessage(CharSequence message);

    public DialogBuilderMessage setMessage(int message);

    public DialogBuilderMessage setTitle(TextRes message);

    public DialogBuilderMessage setTitle(int message);

    public DialogBuilderMessage addButton(CharSequence buttontext, OnClickListener clickListener);

    public DialogBuilderMessage addButton(int buttontextRes, OnClickListener clickListener);

    public DialogBuilderMessage addButton(TextRes buttontextRes, OnClickListener clickListener);

    /**
     * The Yes, No, Ok, Close and Cancel variants take only a listener, so their button label comes
     * from the implementation.
     */
    public DialogBuilderMessage addButtonYes(OnClickListener clickListener);

    public DialogBuilderMessage addButtonNo(OnClickListener clickListener);

    public DialogBuilderMessage addButtonOk(OnClickListener clickListener);

    public DialogBuilderMessage addButtonClose(OnClickListener clickListener);

    public DialogBuilderMessage addButtonCancel(OnClickListener clickListener);

    public DialogMessage create();

    public DB setOnDismissListener(Dialog.ListenerOnDismiss<DialogMessage> lD);

    public DialogBuilderMessage freezeOrientation(FreezeOrientationStrategy strategy);
}
