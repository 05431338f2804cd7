/*
 * Shows an explanation and a delete-account button that asks for confirmation before deleting the
 * signed-in user's account. A click reads the login name inside a waiting dialog, then a yes/no
 * message naming that login appears; yes sends deleteUserAsync through mFutureManager. Success
 * clears the cart module's stored password and remembered login and shows a snackbar, while
 * failure shows a dedicated message for XTCI code 20 or a general exception dialog. In both
 * outcomes the button is re-enabled, the caller's runnable runs and the confirmation dialog is
 * dismissed.
 */
package de.brilaro.cewe.applib.core.ui.task.my_account;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.android.core.ui.dialogs.DialogBuilderMessage;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.dialog.UtilDialog;
import de.brilaro.cewe.applib.core.ui.form.ButtonWithLoadingIndicator;
import de.brilaro.cewe.applib.core.ui.views.HtmlTextView;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.applib.core.ui.views.future.SilentFutureManager;
import de.brilaro.cewe.applib.core.utils.snackbar.SnackbarContentLayout;
import de.brilaro.cewe.applib.core.utils.snackbar.UtilSnackbar;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.core.concurrent.FutureManager;
import de.brilaro.core.concurrent.PostFutureCallback;

public class ViewMyAccountDeleteAccount extends FrameLayout {
    /**
     * Set once in the constructor; carries the delete request.
     */
    private FutureManager mFutureManager;

    public ViewMyAccountDeleteAccount(final Context context, final XTCIService service, final Runnable onError, final Runnable onSuccess) {
        super(context);

        @SuppressWarnings("UnnecessaryLocalVariable")
        View currentView = LayoutInflater.from(context).inflate(R.layout.my_account_delete_account, null);
        addView(currentView);

        mFutureManager = new SilentFutureManager();

        HtmlTextView description = (HtmlTextView) currentView.findViewById(R.id.description);
        // The two info strings are joined by two HTML line breaks, which HtmlTextView renders as a
        // blank line between the parts.
        description.setText(String.format("%s<br><br>%s", getContext().getString(R.string.my_account_delete_account_info_text_part_1), getContext().getString(R.string.my_account_delete_account_info_text_part_2)));
        final ButtonWithLoadingIndicator button = (ButtonWithLoadingIndicator) currentView.findViewById(R.id.btn_delete);
        button.setText(getContext().getString(R.string.my_account_delete_account_button_text));

        button.setOnClickListener(clickedView -> {
            // The login name is read inside the waiting dialog, whose helper handles any error
            // from that lookup.
            UtilDialog.runInWaitingDialogAndHandleErrors(context, () -> {
                String loginName = AbsApplicationCewe.getXtciService(context).getLoginName();

                // Builds and shows the confirmation dialog through main.runNow once the name is
                // known.
                main.runNow(() -> {
                    DialogBuilderMessage dialogBuilderMessage = DialogBuilderFactory.getInstance().newDialogBuilderMessage(context);
                    dialogBuilderMessage.setTitle(R.string.message_title_hint);
                    dialogBuilderMessage.setMessage(getContext().getString(R.string.my_account_delete_account_dialog_warning_text, loginName));
                    // No only closes the dialog; nothing is sent.
                    dialogBuilderMessage.addButton(R.string.no, (Dialog dialog) -> dialog.dismiss_2());
                    dialogBuilderMessage.addButton(R.string.yes, (Dialog dialog) -> {
                        // The confirmation dialog stays open while the request runs; each callback
                        // dismisses it after handling the result.
                        button.setViewState(ButtonWithLoadingIndicator.ViewState.DISABLED_LOADING);

                        mFutureManager.prepare(service.deleteUserAsync()).attach().addCallback(new PostFutureCallback<Void>() {
                            @Override
                            protected void onCompleted(final Void aVoid) {
                                // Removing the stored password and remembered login keeps the cart
                                // module from reusing the deleted account's credentials.
                                UIController.getInstance(context).getCEWE().getModule(CWMCart.class).clearPassword();
                                UIController.getInstance(context).getCEWE().getModule(CWMCart.class).rememberLogin(null);

                                button.setViewState(ButtonWithLoadingIndicator.ViewState.ENABLED);

                                // -2: shown until dismissed
                                SnackbarContentLayout snackbar = UtilSnackbar.make(ViewMyAccountDeleteAccount.this, getContext().getString(R.string.my_account_delete_account_success_text), -2);
                                snackbar.setAction(R.string.button_okay, view -> snackbar.dismiss());

                                if (onSuccess != null) {
                                    onSuccess.run();
                                }
                                // Dismissed last, after the snackbar and onSuccess.
                                dialog.dismiss_2();
                            }

                            @Override
                            protected void onFailed(final Throwable throwable) {
                                button.setViewState(ButtonWithLoadingIndicator.ViewState.ENABLED);


                                // XTCI error code 20 gets its own message in a plain OK dialog;
                                // any other error goes to the generic exception dialog.
                                if (XTCIException.isException(throwable, 20)) {
                                    DialogBuilderMessage dialogBuilderMessage = DialogBuilderFactory.getInstance().newDialogBuilderMessage(context);
                                    dialogBuilderMessage.setTitle(R.string.say_error);
                                    dialogBuilderMessage.setMessage(getContext().getString(R.string.error_message_xtci_20));
                                    dialogBuilderMessage.addButtonOk(new de.brilaro.android.core.ui.dialogs.OnClickListener() {
                                        @Override
                                        public void onClick(de.brilaro.android.core.ui.dialogs.Dialog dialog) {
                                            dialog.dismiss_2();
                                        }
                                    });
                                    dialogBuilderMessage.create().show_2();
                                } else {
                                    DefaultFutureManager.showExceptionDialog(getContext(), throwable, null, null, null);
                                }

                                // onError runs before the confirmation dialog closes, in both
                                // error branches.
                                if (onError != null) {
                                    onError.run();
                                }
                                dialog.dismiss_2();
                            }
                        });
                    });
                    dialogBuilderMessage.create().show_2();
                });

            });
        });
    }

}
