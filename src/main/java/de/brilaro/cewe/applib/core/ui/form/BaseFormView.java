package de.brilaro.cewe.applib.core.ui.form;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatSpinner;

import androidx.core.widget.TextViewKt;

import com.google.android.material.textfield.TextInputEditText;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.app.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.form.model.FieldName;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.address_layouts.xml.Field;
import de.brilaro.cewe.resources.address_layouts.xml.Layout;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.resources.provider.addresslayoutprovider.AddressType;
import de.brilaro.cewe.xtci.CWCXTCIService;
import de.brilaro.cewe.xtci.model.Country;
import de.brilaro.core.concurrent.Forked;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kotlin.Unit;

import org.slf4j.LoggerFactory;

/**
 * Base of the app's forms. With an address type the fields come from the address layout of the
 * country (and key account): one line per layout row, mandatory fields checked for input; the
 * registration adds the account fields (e-mail, password and its confirmation), the newsletter and
 * the age confirmation. Without one the subclass builds its own fields. Country choice and company
 * address are optional. Errors show at the fields.
 */
public abstract class BaseFormView extends LinearLayout {
	/** An e-mail address, lowercase */
	public static final String EMAIL_VALIDATION_REGEX = "^[a-z0-9!#$%&'*+/=?^_`{|}~.-]+@[a-z0-9-]+(\\.[a-z0-9-]+)*\\.[a-z]{2,}$";

	protected final Context mContext;
	protected final CWModuleManager mModuleManager;
	private final AddressType mAddressType;
	private final boolean mWithCountry;
	private final boolean mWithCompany;
	private final Map<FieldName, View> mFields = new LinkedHashMap<>();
	private final Set<FieldName> mMandatory = new LinkedHashSet<>();
	private final List<FieldName> mErrorFields = new ArrayList<>();
	private final List<Runnable> mWhenLoaded = new ArrayList<>();
	private Layout mLayout;
	private boolean mLoaded;
	private boolean mCompanyLayout;
	private CheckBox mNewsletter;
	private FieldCountries mCountries;
	private Country mSelectedCountry;
	private int mLoadGeneration;

	/** The countries a form offers (the shop's countries). */
	public static class FieldCountries {
		private final List<Country> mCountries;

		FieldCountries(List<Country> countries) {
			mCountries = countries;
		}

		public List<Country> getCountries() {
			return Collections.unmodifiableList(mCountries);
		}

		/** The country of the ISO code, null if the shop has none. */
		public Country getByIso(String iso) {
			for (Country c : mCountries) {
				if (c.getId() != null && c.getId().equalsIgnoreCase(iso)) {
					return c;
				}
			}
			return null;
		}

		public Country getByAddress(de.brilaro.cewe.xtci.model.Address address) {
			return address.getIsoCountry() != null ? getByIso(address.getIsoCountry()) : null;
		}

		/** By the ISO code, else by the name of a postcard's address. */
		public Country getByAddress(de.brilaro.cewe.wdyppm.v1.Address address) {
			final Country byIso = address.getIsoCountry() != null ? getByIso(address.getIsoCountry()) : null;
			if (byIso != null) {
				return byIso;
			}
			for (Country c : mCountries) {
				if (c.getName() != null && c.getName().equalsIgnoreCase(address.getCountry())) {
					return c;
				}
			}
			return null;
		}
	}

	public BaseFormView(Context context) {
		this(context, null, false, false);
	}

	public BaseFormView(Context context, AddressType addressType) {
		this(context, addressType, false, false);
	}

	/**
	 * @param withCountry the form offers the choice of the country
	 * @param withCompany the form offers a company address (with the company field)
	 */
	public BaseFormView(Context context, AddressType addressType, boolean withCountry, boolean withCompany) {
		super(context);
		mContext = context;
		setOrientation(VERTICAL);
		final UIController controller = UIController.getInstance(context);
		mModuleManager = controller != null ? controller.getCEWE() : null;
		mAddressType = addressType;
		mWithCountry = withCountry;
		mWithCompany = withCompany;
		if (addressType != null) {
			loadLayout();
		} else {
			mLoaded = true;
		}
	}

	public AddressType getAddressType() {
		return mAddressType;
	}

	/** Reads the layout of the country in the background and builds the form from it. */
	private void loadLayout() {
		mLoaded = false;
		final int generation = ++mLoadGeneration;
		Forked.forkRun(() -> {
			Layout layout = null;
			FieldCountries countries = mCountries;
			String shopCountry = null;
			try {
				final CWResourcesFactory res = mModuleManager.getModule(CWMResources.class).getFactory();
				if (countries == null) {
					countries = new FieldCountries(new ArrayList<>(res.getArticleProvider().getCountries()));
				}
				final CWCXTCIService xtci = new CWCXTCIService(mModuleManager.getModule(CWMConfiguration.class).getConfigDelegate());
				shopCountry = xtci.getXTCIClientData().getLocale().getCountry();
				final String country = mSelectedCountry != null ? mSelectedCountry.getId() : shopCountry;
				final Integer keyaccount = xtci.getKeyaccount();
				layout = res.getAddressLayoutProvider().getAddressLayout(mAddressType.getId(), country, keyaccount != null ? keyaccount : 0);
			} catch (Exception e) {
				LoggerFactory.getLogger(BaseFormView.class).error("no address layout for " + mAddressType, e);
			}
			final Layout loaded = layout;
			final FieldCountries loadedCountries = countries != null ? countries : new FieldCountries(new ArrayList<>());
			final Country shop = shopCountry == null ? null : loadedCountries.getByIso(shopCountry);
			main.run(() -> {
				if (generation != mLoadGeneration) {
					return;
				}
				mLayout = loaded;
				mCountries = loadedCountries;
				// without a picker the address is in the shop's country (or the only one offered)
				if (!mWithCountry && mSelectedCountry == null) {
					mSelectedCountry = shop != null || loadedCountries.getCountries().size() != 1 ? shop : loadedCountries.getCountries().get(0);
				}
				changeLayout();
				mLoaded = true;
				final List<Runnable> waiting = new ArrayList<>(mWhenLoaded);
				mWhenLoaded.clear();
				for (Runnable r : waiting) {
					r.run();
				}
			});
		});
	}

	public boolean isLoaded() {
		return mLoaded;
	}

	/** Runs r once the form is built (at once if it is). */
	public void whenLoaded(Runnable r) {
		if (mLoaded) {
			r.run();
		} else {
			mWhenLoaded.add(r);
		}
	}

	/**
	 * Builds the fields anew (values of fields that stay are kept). Subclasses without an address
	 * type add their own views here.
	 */
	protected void changeLayout() {
		final Map<FieldName, String> values = new LinkedHashMap<>();
		for (FieldName f : mFields.keySet()) {
			values.put(f, getFieldValue(f));
		}
		removeAllViews();
		mFields.clear();
		mMandatory.clear();
		mErrorFields.clear();
		mNewsletter = null;
		if (mAddressType == null) {
			return;
		}
		final boolean registration = mAddressType == AddressType.REGISTRATION_SHORT;
		if (registration) {
			addTextField(this, FieldName.LOGIN, true, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			addTextField(this, FieldName.PASSWORD, true, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			addTextField(this, FieldName.CONFIRM_PASSWORD, true, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
		if (mWithCompany) {
			final CheckBox company = new AppCompatCheckBox(mContext);
			company.setText(R.string.form_field_company_address);
			company.setChecked(mCompanyLayout);
			company.setOnCheckedChangeListener((b, checked) -> setCompanyLayout(checked));
			addView(company);
			if (mCompanyLayout) {
				addTextField(this, FieldName.COMPANY, true, InputType.TYPE_CLASS_TEXT);
			}
		}
		if (mLayout != null) {
			for (Layout.Row row : mLayout.getRows()) {
				final LinearLayout line = new LinearLayout(mContext);
				line.setOrientation(HORIZONTAL);
				for (Field field : row.getFields()) {
					final FieldName name = FieldName.of(field.getName());
					if (name == FieldName.COMPANY && mFields.containsKey(FieldName.COMPANY)) {
						continue;
					}
					addTextField(line, name, field.isMandatory(), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
				}
				if (line.getChildCount() > 0) {
					addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				}
			}
		}
		if (mWithCountry) {
			addCountryField();
		}
		if (registration) {
			mNewsletter = new AppCompatCheckBox(mContext);
			mNewsletter.setText(R.string.form_field_newsletter);
			addView(mNewsletter);
			final CheckBox age = new AppCompatCheckBox(mContext);
			age.setText(R.string.form_field_age_check);
			mFields.put(FieldName.AGE_CHECK, age);
			mMandatory.add(FieldName.AGE_CHECK);
			addView(age);
		}
		for (Map.Entry<FieldName, String> e : values.entrySet()) {
			if (e.getValue() != null && mFields.containsKey(e.getKey())) {
				setFieldValue(e.getKey(), e.getValue());
			}
		}
	}

	private void addTextField(ViewGroup parent, FieldName name, boolean mandatory, int inputType) {
		final TextInputWithHint input = new TextInputWithHint(mContext);
		input.addView(new TextInputEditText(mContext));
		final String label = getFieldLabel(name);
		input.setHint(mandatory ? label + " *" : label);
		input.setInputType(inputType);
		input.setSingleLine(true);
		// the field's error goes once the field is typed into
		TextViewKt.doAfterTextChanged(input.getEditText(), text -> {
			input.setError(null);
			return Unit.INSTANCE;
		});
		mFields.put(name, input);
		if (mandatory) {
			mMandatory.add(name);
		}
		final int pad = UIProperties.GetMarginMin();
		input.setPadding(pad, 0, pad, 0);
		if (parent == this) {
			addView(input, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		} else {
			parent.addView(input, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		}
	}

	private String getFieldLabel(FieldName name) {
		final int id = getResources().getIdentifier("form_field_" + name.getLayoutName(), "string", mContext.getPackageName());
		return id != 0 ? mContext.getString(id) : name.getLayoutName();
	}

	private void addCountryField() {
		final Spinner spinner = new AppCompatSpinner(mContext);
		final List<String> names = new ArrayList<>();
		for (Country c : mCountries.getCountries()) {
			names.add(c.getName());
		}
		spinner.setAdapter(new ArrayAdapter<>(mContext, android.R.layout.simple_spinner_dropdown_item, names));
		final int selected = mSelectedCountry != null ? mCountries.getCountries().indexOf(mSelectedCountry) : -1;
		if (selected >= 0) {
			spinner.setSelection(selected);
		}
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				setSelectedCountry(mCountries.getCountries().get(position));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		mFields.put(FieldName.COUNTRY, spinner);
		addView(spinner, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public FieldCountries getFieldCountries() {
		return mCountries != null ? mCountries : new FieldCountries(new ArrayList<>());
	}

	public Country getSelectedCountry() {
		return mSelectedCountry;
	}

	public String getSelectedCountryCode() {
		return mSelectedCountry != null ? mSelectedCountry.getId() : null;
	}

	/** Another country may have another layout: the form is built anew. */
	public void setSelectedCountry(Country country) {
		if (country == null || country.equals(mSelectedCountry)) {
			return;
		}
		mSelectedCountry = country;
		if (mAddressType != null) {
			loadLayout();
		}
	}

	public boolean isCompanyLayoutSelected() {
		return mCompanyLayout;
	}

	/** Company addresses have the company field on top. */
	public void setCompanyLayout(boolean company) {
		if (company != mCompanyLayout) {
			mCompanyLayout = company;
			if (mLoaded) {
				changeLayout();
			}
		}
	}

	/** The field's input; "true"/"false" for check boxes, the country's name; null without the field. */
	public String getFieldValue(FieldName name) {
		final View v = mFields.get(name);
		if (v instanceof TextInputWithHint) {
			return ((TextInputWithHint) v).getText();
		} else if (v instanceof CheckBox) {
			return Boolean.toString(((CheckBox) v).isChecked());
		} else if (v instanceof Spinner) {
			return mSelectedCountry != null ? mSelectedCountry.getName() : null;
		}
		return null;
	}

	public String getTrimmedOrEmptyFieldValue(FieldName name) {
		final String v = getFieldValue(name);
		return v == null ? "" : v.trim();
	}

	/**
	 * Sets the field's input (check boxes: "true" checks); a field the form lacks is left out.
	 * Before the form is built the value is set once it is.
	 */
	public void setFieldValue(FieldName name, String value) {
		if (!mLoaded) {
			mWhenLoaded.add(() -> setFieldValue(name, value));
			return;
		}
		final View v = mFields.get(name);
		if (v instanceof TextInputWithHint) {
			((TextInputWithHint) v).setText(value);
		} else if (v instanceof CheckBox) {
			((CheckBox) v).setChecked(Boolean.parseBoolean(value));
		} else if (v instanceof Spinner && value != null) {
			for (Country c : getFieldCountries().getCountries()) {
				if (value.equalsIgnoreCase(c.getName()) || value.equalsIgnoreCase(c.getId())) {
					setSelectedCountry(c);
				}
			}
		}
	}

	/** Trims the input of all text fields. */
	public void trimAddressStrings() {
		for (Map.Entry<FieldName, View> e : mFields.entrySet()) {
			if (e.getValue() instanceof TextInputWithHint) {
				((TextInputWithHint) e.getValue()).setText(getTrimmedOrEmptyFieldValue(e.getKey()));
			}
		}
	}

	public boolean getNewsletterChecked() {
		return mNewsletter != null && mNewsletter.isChecked();
	}

	public void setNewsletterChecked(boolean checked) {
		if (mNewsletter != null) {
			mNewsletter.setChecked(checked);
		}
	}

	public String getEmail() {
		return getTrimmedOrEmptyFieldValue(FieldName.LOGIN);
	}

	/** Checks every field (all errors show), see {@link #validateField}. */
	protected boolean validateFields() {
		boolean valid = true;
		for (FieldName f : new ArrayList<>(mFields.keySet())) {
			valid &= validateField(f);
		}
		return valid;
	}

	/**
	 * The base rules: a mandatory field needs input (a mandatory check box must be checked), the
	 * e-mail must be an e-mail address.
	 */
	protected boolean validateField(FieldName name) {
		if (mMandatory.contains(name)) {
			final View v = mFields.get(name);
			final boolean missing = v instanceof CheckBox ? !((CheckBox) v).isChecked() : getTrimmedOrEmptyFieldValue(name).isEmpty();
			if (missing) {
				setError(name, mContext.getString(R.string.form_error_mandatory));
				return false;
			}
		}
		if (name == FieldName.LOGIN) {
			return validateEmail();
		}
		return true;
	}

	/** The e-mail (see {@link #getEmail()}) must be an e-mail address; else an error at LOGIN. */
	protected boolean validateEmail() {
		final String email = getEmail();
		if (email == null || !email.trim().toLowerCase(Locale.ROOT).matches(EMAIL_VALIDATION_REGEX)) {
			setError(FieldName.LOGIN, mContext.getString(R.string.form_register_entermail));
			return false;
		}
		return true;
	}

	/** Shows the error at the field. */
	public void setError(FieldName field, String message) {
		final View v = mFields.get(field);
		if (v != null) {
			setErrorView(v, message);
		}
		if (!mErrorFields.contains(field)) {
			mErrorFields.add(field);
		}
	}

	protected void setErrorView(View view, String message) {
		if (view instanceof IErrorSettable) {
			((IErrorSettable) view).setError(message);
		} else if (view instanceof CheckBox) {
			((CheckBox) view).setError(message);
		}
	}

	/** The field shakes sideways, to point at it. */
	protected void setErrorByShaking(FieldName field) {
		final View v = mFields.get(field);
		if (v != null) {
			final float d = UIProperties.dipToPix(8);
			v.animate().translationX(d).setDuration(50).withEndAction(() -> v.animate().translationX(-d).setDuration(100)
					.withEndAction(() -> v.animate().translationX(0).setDuration(50).start()).start()).start();
		}
	}

	/** Hides all errors. */
	public void resetErrors() {
		for (View v : mFields.values()) {
			setErrorView(v, null);
		}
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof IErrorSettable) {
				((IErrorSettable) getChildAt(i)).setError(null);
			}
		}
		mErrorFields.clear();
	}

	/**
	 * @param focusFirst the first field with an error (in form order) takes the focus
	 */
	protected void setFocusOrderOnErrors(boolean focusFirst) {
		if (!focusFirst) {
			return;
		}
		for (Map.Entry<FieldName, View> e : mFields.entrySet()) {
			if (mErrorFields.contains(e.getKey())) {
				e.getValue().requestFocus();
				return;
			}
		}
	}
}
