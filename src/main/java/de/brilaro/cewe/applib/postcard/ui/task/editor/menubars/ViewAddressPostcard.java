/*
 * Provides an Android form view for a postcard recipient address that copies data between its
 * fields and an `Address` model, validates the entries and can fill them from a device contact.
 * `getForm` and `setForm` translate through `AddressFieldMappings`, so only the fields named there
 * move between view and model, plus layout and country. `markOnException` turns a failed address
 * check into a recommendation dialog that rewrites street, city, ZIP and house number and may mark
 * the address trusted. The address book path runs `openAddressbook`, then the permission callback,
 * then `openAddressbookInternal`, then `onContactPicked`. The tag of a pending contact pick lives
 * in `mPickContactTag` and is saved and restored so the listener can be attached again after the
 * view is recreated.
 */
package de.brilaro.cewe.applib.postcard.ui.task.editor.menubars;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.widget.ImageViewCompat;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.utils.UtilBundle;
import de.brilaro.android.core.utils.UtilsAndroid;
import de.brilaro.cewe.applib.core.modules.CWMSetup;
import de.brilaro.cewe.applib.core.ui.form.BaseFormView;
import de.brilaro.cewe.applib.core.ui.form.DialogAddressRecommendations;
import de.brilaro.cewe.applib.core.ui.form.IFormValidate;
import de.brilaro.cewe.applib.core.ui.form.IFormViewModel;
import de.brilaro.cewe.applib.core.ui.form.model.FieldName;
import de.brilaro.cewe.applib.core.utils.ActivityLauncherFragment;
import de.brilaro.cewe.applib.core.utils.ActivityPermissionFragment;
import de.brilaro.cewe.applib.core.utils.UtilDrawable;
import de.brilaro.cewe.applib.postcard.R;
import de.brilaro.cewe.applib.postcard.ui.task.editor.ContactHelper;
import de.brilaro.cewe.resources.address_layouts.xml.AddressFieldMappings;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.resources.provider.addresslayoutprovider.AddressType;
import de.brilaro.cewe.wdyppm.v1.Address;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.model.AddressCheckResponse;
import de.brilaro.cewe.xtci.model.AddressError;
import de.brilaro.cewe.xtci.model.Country;
import de.brilaro.core.i18n.CountryCode;

import java.util.Locale;
import java.util.UUID;

import kotlin.Unit;

import std.Lang;

/**
 * Form view for the recipient address of a postcard, which can also be filled from the address book.
 */
public class ViewAddressPostcard extends BaseFormView implements IFormViewModel<Address>, IFormValidate {

    /**
     * Request code handed to the permission request for reading contacts in `openAddressbook`.
     */
    public static final int PERMISSIONS_REQUEST_READ_CONTACTS = 8;
    /**
     * Cleared at the start of every `markOnException` call, and set to true only when the user
     * picks a recommendation flagged as trusted; `isTrusted` reports it.
     */
    private boolean mIsTrusted;
    /**
     * Tag returned by `ActivityLauncherFragment.launchIntent` for the pending contact pick;
     * `saveState` and `restoreState` carry it so the result listener can be bound again.
     */
    private String mPickContactTag;

    public ViewAddressPostcard(Context context) {
        super(context, AddressType.POSTCARD_PRIVATE, false, false);
        if (mPickContactTag != null) {
            ActivityLauncherFragment.setListenerOf(getContext(), mPickContactTag, (resultCode, data) -> {
                onContactPicked(resultCode, data);
                return Unit.INSTANCE;
            });
        }

    }

    /**
     * Gives the country name in the country's own language, built from the XTCI client language
     * plus the ISO code, e.g. language "en" and code "DE" give `Locale("en","DE")`. A null code
     * returns the fallback at once.
     */
    private String getCountryNameInCountriesNativeLocale(String fallback, String isoCode) {
        if (isoCode == null)
            return fallback;
        CWMXTCIService service = mModuleManager.getModule(CWMXTCIService.class);
        String xtcilang = service.getConfigurationAbstraction().getXTCIClientData().getLocale().getLanguage();
        CWMResources res = mModuleManager.getModule(CWMResources.class);
        String c = res.getFactory().getTranslationProvider().translateToNative(CountryCode.getByCode(isoCode), new Locale(xtcilang, isoCode));
        // The translation is used only if it exists and differs from the code itself; if the
        // provider just echoes "DE", the fallback name is returned.
        if (c != null && !isoCode.equals(c))
            return c;
        return fallback;
    }

    @Override
    public boolean formValidates() {
        // Old error marks are cleared first so that only the current validation run's errors
        // remain visible.
        resetErrors();
        boolean valid = validateFields();
        if (!valid)
            setFocusOrderOnErrors(true);
        return valid;
    }

    @Override
    public void getForm(Address addressModel) {
        // remove whitespace
        trimAddressStrings();
        if (!isCompanyLayoutSelected()) {
            addressModel.setLayout("private");
        } else {
            addressModel.setLayout("company");
        }
        // The mappings decide which model properties are filled; each one asks this view for the
        // trimmed value of its layout field, with empty text where there is none.
        AddressFieldMappings.get().fillPPMAddress(addressModel, new AddressFieldMappings.Accessor() {
            @Override
            public String getFieldValue(AddressFieldMappings.Mapping mapping) {
                return ViewAddressPostcard.this.getTrimmedOrEmptyFieldValue(FieldName.of(mapping.layoutField));
            }
        });
        // Expects a selected country, because its name and id are read directly. The name is
        // stored in the country's native language and the ISO id separately.
        Country selectedCountry = getSelectedCountry();
        addressModel.setCountry(getCountryNameInCountriesNativeLocale(selectedCountry.getName(), selectedCountry.getId()));
        addressModel.setIsoCountry(selectedCountry.getId());
    }

    /**
     * Returns true only when the selected country's id matches one of the article provider's
     * countries, scanned one by one. A missing entity or a null along the chain is printed and
     * yields false.
     */
    public boolean isAddressInKeyaccountCountries() {
        // check country
        try {
            for (Country country : mModuleManager.getModule(CWMResources.class)
                    .getFactory().getArticleProvider().getCountries()) {
                if (country.getId().equals(getSelectedCountry().getId())) {
                    return true;
                }
            }
        } catch (EntityNotFoundException ex) {
            ex.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void setForm(Address addressModel) {
        // A layout other than "company" leaves the current layout as it is, because only the
        // company case changes it here.
        resetErrors();
        if ("company".equals(addressModel.getLayout())) {
            setCompanyLayout(true);
        }
        AddressFieldMappings.get().receivePPMAddress(addressModel, new AddressFieldMappings.Setter() {
            @Override
            public void setFieldValue(AddressFieldMappings.Mapping mapping, String value) {
                // Mapping entries without a layout field have nothing to show in this view and are
                // skipped.
                if (mapping.layoutField != null)
                    ViewAddressPostcard.this.setFieldValue(FieldName.of(mapping.layoutField), value);
            }
        });
        // The country is looked up by the model's ISO code among the countries of the country
        // field.
        setSelectedCountry(getFieldCountries().getByIso(addressModel.getIsoCountry()));
    }

    /**
     * Returns true when the exception was handled as an address-check result and false otherwise.
     * Only an `AddressCheckResponse` is inspected, and only its first address. If that address has
     * no error, true is returned and no dialog appears. If it has an error, the dialog is posted
     * to the view's message queue.
     */
    public boolean markOnException(final XTCIException ex, final Runnable onDone) {
        this.mIsTrusted = false;
        if (ex.getResponse() != null && ex.getResponse() instanceof AddressCheckResponse) {
            AddressCheckResponse resp = (AddressCheckResponse) ex.getResponse();
            if (resp.getContent() != null
                    && resp.getContent().getAddresses() != null
                    && resp.getContent().getAddresses().getAddresses() != null
                    && resp.getContent().getAddresses().getAddresses().size() > 0) {
                final de.brilaro.cewe.xtci.model.Address addr = resp.getContent().getAddresses().getAddresses().get(0);
                final AddressError error = addr.getError();
                if (error == null) {
                    return true;
                }
                post(new Runnable() {
                    @Override
                    public void run() {
                        showRecommendationDialog(error, onDone);
                    }
                });
                return true;
            } else {
                // With no addresses in the response, error codes 14 and 1002 still open the
                // dialog, using an empty `AddressError` and showing it directly rather than
                // posting it.
                if (ex.getErrorcode() == 14 ||
                        ex.getErrorcode() == 1002) {
                    AddressError error = new AddressError();
                    showRecommendationDialog(error, onDone);
                    return true;
                }
            }
        }
        return false;
    }

    private void showRecommendationDialog(AddressError error,
                                          final Runnable onDone) {
        // A fresh model is filled from the current fields, and the trimming done in `getForm` also
        // updates the fields. The dialog uses this model to compare against the recommendation.
        Address addressModel = new Address();
        getForm(addressModel);
        DialogAddressRecommendations.createRecommendationDialog(getContext(), error, addressModel,
                (DialogAddressRecommendations.AddressRecommendation recommendedAddress) -> {
                    setFieldValue(FieldName.STREET, recommendedAddress.getStreet());
                    setFieldValue(FieldName.CITY, recommendedAddress.getCity());
                    setFieldValue(FieldName.ZIP, recommendedAddress.getZip());
                    setFieldValue(FieldName.HOUSE_NO, recommendedAddress.getHouseNo());
                    setFieldValue(FieldName.HNO_ADDITIONAL, recommendedAddress.getHouseNoAdditional());
                    // Trust is only ever raised here; choosing an untrusted recommendation leaves
                    // the flag as `markOnException` set it, which is false.
                    if (recommendedAddress.isTrusted()) {
                        mIsTrusted = true;
                    }
                    // The caller's continuation runs after the fields are rewritten and before the
                    // focus order is recomputed without error marks.
                    if (onDone != null) {
                        onDone.run();
                    }
                    setFocusOrderOnErrors(false);
                }).create().show();
    }

    public boolean isTrusted() {
        return mIsTrusted;
    }

    /**
     * The locale the address is entered in: the app's configured one.
     */
    public Locale getCurrentLocale() {
        return mModuleManager.getModule(CWMSetup.class).getConfiguration().getLocale();
    }

    protected void onContactPicked(final Integer resultCode, Intent resultData) {

        // Only a successful pick fills the form; any other result code is just logged.
        if (resultCode == Activity.RESULT_OK) {
            CWMSetup setup = mModuleManager.getModule(CWMSetup.class);
            Locale locale = setup.getConfiguration().getLocale();

            // The contact's address is read through the content resolver, and the configured
            // locale is passed along to `ContactHelper`.
            de.brilaro.android.core.geo.Address address = ContactHelper.createAddressFromResult(getContext().getContentResolver(), resultData, locale);
            resetErrors();
            // store
            setFieldValue(FieldName.FIRSTNAME, address.getFirstname());
            setFieldValue(FieldName.LASTNAME, address.getLastname());
            setFieldValue(FieldName.ZIP, address.getPostalCode());
            setFieldValue(FieldName.CITY, address.getCity());
            setFieldValue(FieldName.STREET, address.getEntireStreet());
            setFieldValue(FieldName.COMPANY, address.getCompany());

            // If the contact's address matches a known country, that country's name is used;
            // otherwise the contact's raw country text goes into the field.
            Country c = getFieldCountries().getByAddress(address);
            if (c != null) {
                setFieldValue(FieldName.COUNTRY, c.getName());
            } else {
                setFieldValue(FieldName.COUNTRY, address.getCountry());
            }


        } else {
            Lang.println("failed to get address: {}", resultCode);
        }
    }

    /**
     * Builds an icon button sized to 24 dp with the action bar tint, places a label under it in a
     * vertical container and returns the container, not the button.
     */
    public View createActionBarOpenAddressBookButton() {
        ImageButton b = new AppCompatImageButton(getContext());
        b.setImageDrawable(UtilDrawable.getSizedDrawable(getContext(), R.drawable.ico_common_contacts, UIProperties.dipToPix(24)));
        ImageViewCompat.setImageTintList(b, getResources().getColorStateList(R.color.actionbar_icon_color));
        b.setBackgroundColor(Color.TRANSPARENT);
        b.setMaxHeight(UIProperties.GetMinSize());
        b.setScaleType(ImageView.ScaleType.CENTER);
        b.setPadding(0, UIProperties.GetPadding(), UIProperties.GetMargin(), UIProperties.GetPadding());
        b.setOnClickListener(v -> {
            openAddressbook();
        });
        // the button's word small under it, so that the dialog's title keeps its room; the word
        // opens the address book as well
        b.setContentDescription(getContext().getString(R.string.adr_postcard_address_book));
        TextView word = new TextView(getContext());
        word.setText(R.string.adr_postcard_address_book);
        word.setPadding(0, 0, UIProperties.GetMargin(), 0);
        word.setTextSize(12);
        LinearLayout withWord = new LinearLayout(getContext());
        withWord.setOrientation(LinearLayout.VERTICAL);
        withWord.setGravity(Gravity.CENTER);
        withWord.addView(b);
        withWord.addView(word);
        // The container, the button and the label each get the same listener, so a tap anywhere on
        // the block opens the address book.
        withWord.setOnClickListener(v -> openAddressbook());
        word.setOnClickListener(v -> openAddressbook());
        return withWord;
    }

    /**
     * Open the contact picker and retrieve address data.
     */
    public void openAddressbook() {
        // A random UUID gives each permission request its own group identifier.
        String permGroupIdentifier = UUID.randomUUID().toString();
        boolean shouldRequestPerms = ActivityPermissionFragment.launchPermissionRequest(UtilsAndroid.contextToActivity(getContext()),
                permGroupIdentifier, Manifest.permission.READ_CONTACTS, PERMISSIONS_REQUEST_READ_CONTACTS,
                (permissions, grantResults) -> {
                    onPermissionResult(permissions, grantResults);
                    return Unit.INSTANCE;
                });
        // When the launcher returns true, the picker opens at once. Otherwise opening waits for
        // `onPermissionResult` to be called back.
        if (shouldRequestPerms) {
            openAddressbookInternal();
        }
    }

    private void onPermissionResult(String[] permissions, int[] grantResults) {
        // Only a granted READ_CONTACTS entry opens the picker. Denial, a missing entry or empty
        // arrays all fall through to the dialog below.
        for (int i = 0; i < permissions.length; i++) {
            if (permissions[i].equals(Manifest.permission.READ_CONTACTS)) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    // we got the permission => start internal
                    openAddressbookInternal();
                    return;
                }
            }
        }
        // permission denied
        Dlg.buildMessage(getContext())
                .setMessage(String.format(getResources().getString(R.string.permission_denied_dialog_text), getResources().getString(R.string.permission_id_contacts)))
                .addButton(R.string.button_opensettings, (Dialog dialog) -> {
                    dialog.dismiss();
                    // The settings button opens the system application settings so the user can
                    // grant the permission there.
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_SETTINGS);
                    UtilsAndroid.contextToActivity(getContext()).startActivity(intent);
                })
                .create()
                .show();
    }

    /**
     * Stores the parent view's state under "super", seven fields under their enum names, and the
     * pending pick tag. `restoreState` reads these same keys.
     */
    protected Parcelable saveState(Bundle bundle) {
        UtilBundle.BundleBuilder bb = new UtilBundle.BundleBuilder(bundle);
        Parcelable superState = super.onSaveInstanceState();
        bb.putParcelable("super", superState);
        bb.putString(FieldName.FIRSTNAME.name(), getFieldValue(FieldName.FIRSTNAME));
        bb.putString(FieldName.LASTNAME.name(), getFieldValue(FieldName.LASTNAME));
        bb.putString(FieldName.ZIP.name(), getFieldValue(FieldName.ZIP));
        bb.putString(FieldName.CITY.name(), getFieldValue(FieldName.CITY));
        bb.putString(FieldName.STREET.name(), getFieldValue(FieldName.STREET));
        bb.putString(FieldName.COMPANY.name(), getFieldValue(FieldName.COMPANY));
        bb.putString(FieldName.COUNTRY.name(), getFieldValue(FieldName.COUNTRY));
        bb.putString("pickContactTag", mPickContactTag);
        return bb.getBundle();
    }

    /**
     * Expects the `Bundle` written by `saveState`; any other `Parcelable` fails the cast.
     */
    protected void restoreState(Parcelable parcelableBundle) {
        Bundle bundle = (Bundle) parcelableBundle;
        super.onRestoreInstanceState(bundle.getParcelable("super"));
        String tag = bundle.getString("pickContactTag");
        setFieldValue(FieldName.FIRSTNAME, bundle.getString(FieldName.FIRSTNAME.name()));
        setFieldValue(FieldName.LASTNAME, bundle.getString(FieldName.LASTNAME.name()));
        setFieldValue(FieldName.ZIP, bundle.getString(FieldName.ZIP.name()));
        setFieldValue(FieldName.CITY, bundle.getString(FieldName.CITY.name()));
        setFieldValue(FieldName.STREET, bundle.getString(FieldName.STREET.name()));
        setFieldValue(FieldName.COMPANY, bundle.getString(FieldName.COMPANY.name()));
        setFieldValue(FieldName.COUNTRY, bundle.getString(FieldName.COUNTRY.name()));
        // A saved tag means a contact pick was still running. Binding the listener again to that
        // tag lets a result that arrives after recreation reach `onContactPicked`.
        if (tag != null) {
            mPickContactTag = tag;
            ActivityLauncherFragment.setListenerOf(UtilsAndroid.contextToActivity(getContext()), tag, (resultCode, data) -> {
                onContactPicked(resultCode, data);
                return Unit.INSTANCE;
            });
        }

    }

    private void openAddressbookInternal() {
        try {
            // The returned tag is kept so that `saveState` can persist it while the picker is
            // open.
            mPickContactTag = ActivityLauncherFragment.launchIntent(UtilsAndroid.contextToActivity(getContext()), ContactHelper.createPickContentIntent(), (resultCode, data) -> {
                onContactPicked(resultCode, data);
                return Unit.INSTANCE;
            });
        } catch (InterruptedException e) {
        }
    }

}
