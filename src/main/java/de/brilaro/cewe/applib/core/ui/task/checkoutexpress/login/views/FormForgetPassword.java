package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.form.BaseFormView;
import de.brilaro.cewe.applib.core.ui.form.IFormValidate;
import de.brilaro.cewe.applib.core.ui.form.IFormViewModel;
import de.brilaro.cewe.applib.core.ui.form.TextInputWithHint;
import de.brilaro.cewe.applib.core.ui.form.model.FieldName;
import de.brilaro.cewe.xtci.model.InnerElementString;
import de.brilaro.cewe.xtci.model.User;

/**
 * Single-field form holding the e-mail address for a password reset request.
 */
public class FormForgetPassword extends BaseFormView implements IFormViewModel<User>, IFormValidate
{
	/**
	 * Field initializers run after the BaseFormView constructor returns, so mContext must already
	 * be set by then.
	 */
	private ViewGroup mMainLayout = (ViewGroup)LayoutInflater.from(mContext).inflate(R.layout.form_forget_password, this);
	
	private TextInputWithHint mTextInputEmail = (TextInputWithHint)mMainLayout.findViewById(R.id.ed_email);
	
	public FormForgetPassword(Context context)
	{
		super(context);
	}
	
	@Override
	protected void changeLayout()
	{
		super.changeLayout();
		addView(mMainLayout);
	}
	
	public void resetAll()
	{
		mTextInputEmail.setText(null);
		
		resetErrors();
	}
	
	@Override
	public void setError(FieldName errorField, String errorMsg)
	{
		// Only LOGIN errors are shown, on the e-mail field. Errors for any other field are
		// ignored.
		if(errorField == FieldName.LOGIN)
		{
			setErrorView(mTextInputEmail, errorMsg);
		}
	}
	
	@Override
	public void setClickable(boolean clickable)
	{
		mTextInputEmail.setClickable(clickable);
	}
	
	@Override
	public boolean formValidates()
	{
		// Earlier errors are cleared first, so only the result of this check stays visible.
		resetErrors();
		return validateEmail();
	}
	
	public String getEmail()
	{
		return mTextInputEmail.getText();
	}
	
	/**
	 * Fills the form fields from the given user object.
	 * 
	 * @param user
	 *            User object to read from
	 */
	@Override
	public void setForm(User user)
	{
		// only email is used here
		mTextInputEmail.setText(user.getContactEmail().getValue());
	}
	
	/**
	 * Fills the e-mail field directly when no User object is at hand.
	 */
	public void setPartialForm(String email)
	{
		mTextInputEmail.setText(email);
	}
	
	/**
	 * Fills the given user object with the input from the form fields.
	 * 
	 * @param user
	 *            User object to be filled
	 */
	@Override
	public void getForm(User user)
	{
		// only email is used here
		user.setContactEmail(new InnerElementString(mTextInputEmail.getText()));
	}
	
}
