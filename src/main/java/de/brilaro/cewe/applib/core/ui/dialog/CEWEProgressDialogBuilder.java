package de.brilaro.cewe.applib.core.ui.dialog;

import de.brilaro.android.core.ui.dialogs.androidstandard.DefaultDialogBuilderProgress;

/**
 * Progress dialog builder the app registers with DialogBuilderFactory; builds the standard
 * title/message/progress bar dialog.
 */
public class CEWEProgressDialogBuilder extends DefaultDialogBuilderProgress {
}
