package de.brilaro.cewe.applib.core.ui.dialog;

import de.brilaro.android.core.ui.dialogs.androidstandard.DefaultDialogBuilderMessage;

/**
 * Message dialog builder the app registers with DialogBuilderFactory; builds the standard
 * title/message/buttons dialog.
 */
public class CEWEMessageDialogBuilder extends DefaultDialogBuilderMessage {
}
