package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login.views;

import android.content.Context;
import android.widget.LinearLayout;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderContent;
import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.dialog.UtilDialog;
import de.brilaro.cewe.applib.core.utils.DebounceLock;
import de.brilaro.cewe.xtci.XTCIException;

/**
 * Content of the password reset dialog. Instances are only created through showAsDialog.
 */
public class ViewForgetPassword extends LinearLayout
{
	private FormForgetPassword mForm;
	
	private ViewForgetPassword(Context context)
	{
		super(context);
		
		setOrientation(VERTICAL);
		
		mForm = new FormForgetPassword(getContext());
		addView(mForm);
	}
	
	/**
	 * tries to request a new password for the given logon ID. This function may run on any thread.
	 *
	 * @param logon
	 * the logon id
	 * @return true if there was no error, and false if the login was not found. Any other error is thrown.
	 * @throws InterruptedException
	 * if the thread was in blocking mode and interrupted
	 * @throws XTCIException
	 * Any exception may occur depeding on service implementation
	 */
	private boolean tryRequestNewPassword(String logon) throws InterruptedException, XTCIException
	{
		try
		{
			// On success, the result dialog is shown on the main thread before true is returned.
			AbsApplicationCewe.getXtciService(getContext()).requestNewPassword(logon);
			main.runNow(() -> DialogBuilderFactory.showMessageDialog(getContext(), null, TextRes.from(R.string.forget_password_result)));
			return true;
		}
		catch(Throwable t)
		{
			// error 2 / sub error 81: login unknown
			if(XTCIException.isException(t, 2, 81))
			{
				main.runNow(() -> DialogBuilderFactory.showMessageDialog(getContext(), null, TextRes.from(R.string.libcewe1_error_xtci_81)));
				return false;
			}
			else
			{
				// Rethrowing the Throwable compiles because the try block can only throw the two
				// declared checked exception types.
				throw t;
			}
		}
	}
	
	public void setPartialForm(String email)
	{
		mForm.setPartialForm(email);
	}
	
	public FormForgetPassword getForm()
	{
		return mForm;
	}
	
	public void resetAll()
	{
		mForm.resetAll();
	}
	
	public static void showAsDialog(Context context, String defaultEmail)
	{
		DebounceLock lck = new DebounceLock();
		DialogBuilderContent cb = Dlg.buildContent(context);
		
		final ViewForgetPassword v = new ViewForgetPassword(context);
		v.setPartialForm(defaultEmail);
		
		LinearLayout layout = new LinearLayout(context);
		// -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, height of the content.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
		int p = UIProperties.GetPadding();
		lp.setMargins(p, p, p, p);
		layout.addView(v, lp);
		
		cb.setContent(layout);
		cb.setTitle(R.string.forget_password_title);
		
		cb.addButton(TextRes.from(R.string.forget_password_btn), new de.brilaro.android.core.ui.dialogs.OnClickListener()
		{
			@Override
			public void onClick(Dialog dialog)
			{
				// Taps are passed through a 200 ms debounce, so repeated clicks do not send
				// repeated requests.
				lck.tryDebounced(200L, () -> {
					// If the form is invalid, the dialog stays open with the errors shown.
					if(!v.getForm().formValidates())
					{
						return;
					}
					
					// The address is read here, before the request runs in the waiting dialog.
					final String email = v.getForm().getEmail();
					
					UtilDialog.runInWaitingDialogAndHandleErrors(context, () -> {
						// The dialog is dismissed only on success. For an unknown login it stays
						// open so the address can be corrected.
						if(v.tryRequestNewPassword(email))
						{
							main.runNow(() -> dialog.dismiss());
						}
					});
				});
			}
		});
		
		cb.create().show();
	}
	
}
