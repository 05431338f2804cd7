package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login.views;

import android.content.Context;
import android.widget.LinearLayout;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderContent;
import de.brilaro.android.core.ui.dialogs.DialogContent;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.dialog.UtilDialog;
import de.brilaro.cewe.applib.core.utils.DebounceLock;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.model.User;
import de.brilaro.cewe.xtci.model.UserResponseContent;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.SettableFuture;

/**
 * Content of the registration dialog (login, password, name, store, newsletter). Instances are
 * only created through showAsDialog.
 */
public class ViewShortRegister extends LinearLayout
{
	private FormRegisterData mForm;
	
	private ViewShortRegister(Context context)
	{
		super(context);
		
		setOrientation(VERTICAL);
		
		mForm = new FormRegisterData(getContext());
		addView(mForm);
	}
	
	/**
	 * Registers the user of the form and logs him in. This function may run on any thread.
	 */
	private void registerAndLogin(User user) throws Exception
	{
		XTCIService xtciService = AbsApplicationCewe.getXtciService(getContext());
		xtciService.insertUser(user);
		xtciService.login(user.getLogin().getValue(), user.getPwd().getValue());
	}
	
	/**
	 * Shows the registration, filled in with the e-mail and password typed for the login.
	 *
	 * @return true once the user is registered and logged in, false if the dialog was closed before
	 */
	public static ListenableFuture<Boolean> showAsDialog(Context context, String email, String password)
	{
		final SettableFuture<Boolean> result = SettableFuture.create();
		DebounceLock lck = new DebounceLock();
		DialogBuilderContent cb = Dlg.buildContent(context);
		
		final ViewShortRegister v = new ViewShortRegister(context);
		v.mForm.setPartialForm(email, password);
		
		LinearLayout layout = new LinearLayout(context);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
		int p = UIProperties.GetPadding();
		lp.setMargins(p, p, p, p);
		layout.addView(v, lp);
		
		cb.setContent(layout);
		cb.setTitle(R.string.button_register);
		
		cb.addButton(TextRes.from(R.string.button_register), new de.brilaro.android.core.ui.dialogs.OnClickListener()
		{
			@Override
			public void onClick(Dialog dialog)
			{
				lck.tryDebounced(200L, () -> {
					// an invalid form keeps the dialog open with the errors shown
					if(!v.mForm.formValidates())
					{
						return;
					}
					
					final User user = new UserResponseContent();
					v.mForm.getForm(user);
					
					UtilDialog.runInWaitingDialogAndHandleErrors(context, () -> {
						// on an error the dialog stays open, so the input can be corrected
						v.registerAndLogin(user);
						result.set(true);
						main.runNow(() -> dialog.dismiss());
					});
				});
			}
		});
		
		DialogContent dlg = cb.create();
		dlg.setOnDismissListener((d, positiv) -> result.set(false));
		dlg.show();
		return result;
	}
	
}
