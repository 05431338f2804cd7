/*
 * Registration form that checks the login, password and name fields and copies values between the
 * form and a User. BaseFormView supplies field storage, base validation and error display for the
 * REGISTRATION_SHORT address layout, and validateField adds confirmation matching, password length
 * limits and a minimum name length on top. The minimum password length starts at 8 and is replaced
 * by the service's password policy fetched in the constructor. Validation that runs before that
 * fetch finishes uses 8. getForm writes the trimmed, lowercased login as both login and contact
 * email, plus a single address, and setForm fills the fields back from a User.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login.views;

import android.content.Context;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.form.BaseFormView;
import de.brilaro.cewe.applib.core.ui.form.IFormValidate;
import de.brilaro.cewe.applib.core.ui.form.IFormViewModel;
import de.brilaro.cewe.applib.core.ui.form.model.FieldName;
import de.brilaro.cewe.applib.core.ui.task.info.TimedCacheTerms;
import de.brilaro.cewe.applib.core.utils.ViewThreads;
import de.brilaro.cewe.resources.provider.addresslayoutprovider.AddressType;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.model.Address;
import de.brilaro.cewe.xtci.model.Addresses;
import de.brilaro.cewe.xtci.model.InnerElementBoolean;
import de.brilaro.cewe.xtci.model.InnerElementInt;
import de.brilaro.cewe.xtci.model.InnerElementString;
import de.brilaro.cewe.xtci.model.User;
import de.brilaro.core.text.UtilText;

import java.util.ArrayList;
import java.util.List;

public class FormRegisterData extends BaseFormView implements IFormViewModel<User>, IFormValidate
{
	private static final int MIN_NAME_LENGTH = 1;
	
	private static final int MAX_PASSWORD_LENGTH = 40;
	
	private int mMinPasswordLength = 8;
	
	public FormRegisterData(Context context)
	{
		super(context, AddressType.REGISTRATION_SHORT);
		// Get password policy to validate password min length.
		// In case this request fails, the default value for min password length is kept.
		ViewThreads vth = new ViewThreads(this);
		vth.forkIgnoreInterrupt(() -> {
			try
			{
				// Any exception from this call chain, including a null link, is caught below, so
				// mMinPasswordLength keeps its previous value.
				mMinPasswordLength = AbsApplicationCewe.getXtciService(getContext()).getOrderingDetails().getContent().getPasswordPolicy().getMinCharacters();
			}
			catch(Exception e)
			{
			}
		});
	}
	
	public void resetAll()
	{
		setFieldValue(FieldName.LOGIN, null);
		setFieldValue(FieldName.CONFIRM_LOGIN, null);
		setFieldValue(FieldName.PASSWORD, null);
		setFieldValue(FieldName.CONFIRM_PASSWORD, null);
		
		setFieldValue(FieldName.FIRSTNAME, null);
		setFieldValue(FieldName.LASTNAME, null);
		setFieldValue(FieldName.BIRTHDATE, null);
		
		setFieldValue(FieldName.STORE_PICKER, null);
		
		setNewsletterChecked(false);
		// The age check is stored as the text "false", which matches the way getForm reads it back
		// with Boolean.valueOf.
		setFieldValue(FieldName.AGE_CHECK, Boolean.toString(false));
		
		resetErrors();
	}
	
	@Override
	public void setError(FieldName errorField, String errorMsg)
	{
		// These two fields are also shaken, and every field, including these two, then gets the
		// base class error.
		if(errorField == FieldName.AGE_CHECK || errorField == FieldName.DATA_PROTECTION)
		{
			setErrorByShaking(errorField);
		}
		super.setError(errorField, errorMsg);
	}
	
	@Override
	protected boolean validateField(FieldName name)
	{
		// Base rules run first, and a base failure returns before any of the checks below.
		if(!super.validateField(name))
		{
			return false;
		}
		
		String field1;
		String field2;
		
		// The cases fall through on purpose: validating LOGIN also compares it with its
		// confirmation once one is entered, and a mismatch is reported on CONFIRM_LOGIN. Example:
		// LOGIN "a@b" with an empty confirmation gives true, and with confirmation "a@c" it gives
		// false with the error on the confirmation.
		switch(name)
		{
		case LOGIN:
			
			field2 = getFieldValue(FieldName.CONFIRM_LOGIN);
			
			if(field2 == null || field2.equals(""))
			{
				return true;
			}
			// fall through: compare with the confirmation
		case CONFIRM_LOGIN:
			
			// The comparison is exact, so case and surrounding spaces must match.
			if(!getFieldValue(FieldName.CONFIRM_LOGIN).equals(getFieldValue(FieldName.LOGIN)))
			{
				setError(FieldName.CONFIRM_LOGIN, getContext().getString(R.string.form_register_logins_not_equal));
				return false;
			}
			
			return true;
		
		case PASSWORD:
			
			field1 = getFieldValue(FieldName.PASSWORD);
			
			// With the default of 8, "abc12345" passes and "abc1234" fails, and anything over 40
			// characters fails the check below. The limit is passed into the message as a string.
			if(field1.length() < mMinPasswordLength)
			{
				setError(name, getContext().getString(R.string.form_register_shortpassword, "" + mMinPasswordLength));
				
				return false;
			}
			else if(field1.length() > MAX_PASSWORD_LENGTH)
			{
				setError(name, getContext().getString(R.string.form_register_longpassword, "" + MAX_PASSWORD_LENGTH));
				
				return false;
			}
			
			field2 = getFieldValue(FieldName.CONFIRM_PASSWORD);
			
			if(field2 == null || field2.equals(""))
			{
				return true;
			}
			// fall through: compare with the confirmation
		case CONFIRM_PASSWORD:
			
			// A mismatch is reported on the confirmation field, not on the password field.
			if(!getFieldValue(FieldName.CONFIRM_PASSWORD).equals(getFieldValue(FieldName.PASSWORD)))
			{
				setError(FieldName.CONFIRM_PASSWORD, getContext().getString(R.string.form_register_passwords_not_equal));
				return false;
			}
			
			return true;
		case FIRSTNAME:
			String fname = getFieldValue(FieldName.FIRSTNAME);
			
			// With MIN_NAME_LENGTH at 1, only an empty value is rejected.
			if(fname.length() < MIN_NAME_LENGTH)
			{
				setError(name, getContext().getString(R.string.form_address_shortfirstname, "" + MIN_NAME_LENGTH));
				
				return false;
			}
			
			return true;
		case LASTNAME:
			String lname = getFieldValue(FieldName.LASTNAME);
			
			if(lname.length() < MIN_NAME_LENGTH)
			{
				setError(name, getContext().getString(R.string.form_address_shortlastname, "" + MIN_NAME_LENGTH));
				
				return false;
			}
			
			return true;
		
		default:
			
			return true;
		}
	}
	
	@Override
	public boolean formValidates()
	{
		// Old errors are cleared first, so messages from an earlier run do not linger on fields
		// that now pass.
		resetErrors();
		boolean validates = validateFields();
		if(!validates)
		{
			setFocusOrderOnErrors(true);
		}
		return validates;
	}
	
	
	@Override
	public void getForm(User user)
	{
		// The password is stored as typed, without trimming or changing case.
		user.setLogin(new InnerElementString(getTrimmedOrEmptyFieldValue(FieldName.LOGIN).toLowerCase()));
		user.setContactEmail(new InnerElementString(getTrimmedOrEmptyFieldValue(FieldName.LOGIN).toLowerCase()));
		user.setPwd(new InnerElementString(getFieldValue(FieldName.PASSWORD)));
		
		boolean news = getNewsletterChecked();
		
		user.setAcceptNewsLetter(new InnerElementBoolean(news));
		
		String lastLocationId = getFieldValue(FieldName.STORE_PICKER);
		// A blank store id leaves the user's existing last location unchanged.
		if(lastLocationId != null && !UtilText.isBlank(lastLocationId))
		{
			user.setLastLocationId(new InnerElementString(lastLocationId));
		}
		
		// Boolean.valueOf is true only for "true" in any case, so null or any other text skips the
		// age confirmation. The age recorded is the currently required minimum, not something the
		// user typed.
		boolean minimumAgeConfirmed = Boolean.valueOf(getFieldValue(FieldName.AGE_CHECK));
		if(minimumAgeConfirmed)
		{
			int minimumAge = TimedCacheTerms.getMinimumAge(mModuleManager.getModule(CWMXTCIService.class).getXTCI());
			user.setMinimumAgeConfirmed(new InnerElementInt(minimumAge));
		}
	
		// Only salutation, names and birthdate are set, and the single-entry list replaces
		// whatever addresses the user had.
		Address address = new Address();
		
		address.setSalutation(getTrimmedOrEmptyFieldValue(FieldName.SALUTATION));
		address.setFirstname(getTrimmedOrEmptyFieldValue(FieldName.FIRSTNAME));
		address.setLastname(getTrimmedOrEmptyFieldValue(FieldName.LASTNAME));
		address.setBirthdate(getTrimmedOrEmptyFieldValue(FieldName.BIRTHDATE));
		
		Addresses addresses = new Addresses();
		List<Address> addressList = new ArrayList<>();
		addressList.add(address);
		addresses.setAddresses(addressList);
		user.setAddresses(addresses);
	}
	
	@Override
	public void setForm(User user)
	{
		String pw;
		// A missing password becomes an empty string in both password fields, so the two still
		// match.
		if(user.getPwd() == null)
		{
			pw = "";
		}
		else
		{
			pw = user.getPwd().getValue();
		}
		
		// Display the contact e-mail address, falling back to the login when none is set.
		String mail = user.getContactEmail().getValue();
		if(mail == null || mail.length() < 1)
		{
			mail = user.getLogin().getValue();
		}
		
		setFieldValue(FieldName.LOGIN, mail);
		setFieldValue(FieldName.PASSWORD, pw);
		setFieldValue(FieldName.CONFIRM_PASSWORD, pw);
		setNewsletterChecked(user.getAcceptNewsLetter().isValue());
		
		// The age box is ticked only when the confirmed age is at least the current minimum.
		// Example: confirmed 16 with 18 required gives false, and a missing confirmation counts as
		// 0.
		int minimumAge = TimedCacheTerms.getMinimumAge(mModuleManager.getModule(CWMXTCIService.class).getXTCI());
		int acceptedMinimumAge = user.getMinimumAgeConfirmed() == null ? 0 : user.getMinimumAgeConfirmed().getValue();
		setFieldValue(FieldName.AGE_CHECK, Boolean.toString(acceptedMinimumAge >= minimumAge));
		
		// When the user has no last location, the store picker keeps its current value.
		if(user.getLastLocationId() != null)
		{
			setFieldValue(FieldName.STORE_PICKER, user.getLastLocationId().getValue());
		}
	}
	
	/**
	 * The confirmation is left empty, so the user must retype the password. Until they do,
	 * PASSWORD validation skips the match check.
	 */
	public void setPartialForm(String login, String pwd)
	{
		setFieldValue(FieldName.LOGIN, login);
		setFieldValue(FieldName.PASSWORD, pwd);
		setFieldValue(FieldName.CONFIRM_PASSWORD, "");
		setNewsletterChecked(false);
	}
	
}
