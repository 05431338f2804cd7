/*
 * Offers static helpers for country selection. They take the key-account-group entries from the
 * resources module and drop any whose locale the customization deactivates. They also pick a
 * default locale for partner selection, map country codes to flag drawables and build country
 * display names. The helpers share no state; each call reads the factories again.
 * getActiveCountries passes EntityNotFoundException on to the caller, while the partner-selection
 * and multicustomer helpers wrap it in a RuntimeException.
 */
package de.brilaro.cewe.applib.core.ui.task;

import android.content.Context;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMCustomization;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.appsetup.Country;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.resources.provider.keyaccountgroupprovider.KeyaccountGroupProvider;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.i18n.CountryCode;
import de.brilaro.core.i18n.UtilI8N;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class UtilCountrySelection
{
    /**
     * Reads the key account group from the app configuration and hands it to the two-argument
     * overload, so both overloads filter the same way.
     */
    public static List<KeyaccountGroupProvider.Entry> getActiveCountries(Context context)
            throws InterruptedException, EntityNotFoundException
    {
        CWMCustomization customization = AbsApplicationCewe.getCWMCustomization(context);
        return getActiveCountries(context, customization.getConfiguration().getKeyaccountGroup());
    }

    public static List<KeyaccountGroupProvider.Entry> getActiveCountries(Context context, String keyAccountGroup)
            throws InterruptedException, EntityNotFoundException
    {
        CWResources cewe = AbsApplicationCewe.getCeweResources(context);
        CWMCustomization customization = AbsApplicationCewe.getCWMCustomization(context);
        // Entries come back in provider order, and the filtered result keeps that order.
        List<KeyaccountGroupProvider.Entry> all = cewe.getKeyaccountGroupProvider().getEntries(keyAccountGroup);
        // The check uses Locale.equals, so language and country must both match. If de_DE is
        // deactivated, de_AT still passes the filter.
        final Set<java.util.Locale>      deactivated = customization.getCustomization().getDeactivatedCountries();
        List<KeyaccountGroupProvider.Entry> tmp = new ArrayList<>();
        for( KeyaccountGroupProvider.Entry next: all)
        {
            if( !deactivated.contains(next.getLocale()))
            {
                tmp.add(next);
            }
        }
        // Returns a new list, which is empty when every entry is deactivated.
        return tmp;
    }


    /**
     * Filters the group's entries by the passed deactivated set and returns the first locale whose
     * country equals the device default's country, ignoring language. For entries [de_AT, fr_FR,
     * de_DE] and a device default of en_DE it returns de_DE. With en_US as the default nothing
     * matches, so it returns de_AT, the first entry.
     */
    public static java.util.Locale getDefaultLocaleForPartnerSelection(UIController uiController, String keyAccountGroup, Set<java.util.Locale> deactivated )
    {

        // Takes the resources factory from the UIController's module rather than from a Context.
        CWResources cewe = uiController.getCEWE().getModule(CWMResources.class).getFactory();
        ArrayList<Country>
               countries = new ArrayList<>();
        try
        {
            List<KeyaccountGroupProvider.Entry> all = cewe.getKeyaccountGroupProvider().getEntries(keyAccountGroup);
            for( KeyaccountGroupProvider.Entry next: all)
            {
                if( !deactivated.contains(next.getLocale()))
                {
                    // Country serves only as a holder here; only its locale is read again below.
                    Country e = new Country();
                    e.setLocale(next.getLocale());
                    countries.add(e);
                }
            }
        }
        catch (EntityNotFoundException e)
        {
            // Rethrown unchecked because this method declares no checked exceptions.
            throw new RuntimeException(e);
        }
        // Failing here when the filtered list is empty keeps the countries.get(0) fallback below
        // from running on an empty list.
        if (countries.size() == 0)
            throw new RuntimeException("there must be at least a single country");
        for (int i = 0; i < countries.size(); ++i)
        {
            Locale locale = countries.get(i).getLocale();
            if (locale.getCountry().equals(Locale.getDefault().getCountry()))
            {
                return countries.get(i).getLocale();
            }
        }
        return countries.get(0).getLocale();
    }

    /**
     * Looks up the single entry for the group and the given locale, which is passed through
     * unchanged. A missing entry surfaces as a RuntimeException.
     */
    public static KeyaccountGroupProvider.Entry getDefaultEntryForPartnerSelection(String keyaccountGroup, UIController uiController, java.util.Locale enforcedCountry)
    {


        try
        {
            return  uiController.getCEWE().getModule(CWMResources.class).getFactory().getKeyaccountGroupProvider().getEntry(keyaccountGroup, enforcedCountry);

        }
        catch (EntityNotFoundException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Decides only from the isGeneric flag of the first entry of the configured key account group.
     * The other entries are not consulted.
     */
    public static boolean isMulticustomer(CWResources cewe, CWMCustomization customization ){
        try
        {
            List<KeyaccountGroupProvider.Entry> keyAccounts = cewe.getKeyaccountGroupProvider().getEntries(customization.getConfiguration().getKeyaccountGroup());
            return keyAccounts.get(0).isGeneric();
        }
        catch (EntityNotFoundException e)
        {
            throw new RuntimeException(e);
        }
    }



    /**
     * Matches exact, case-sensitive two-letter codes, so "de" does not match "DE" and a null
     * argument throws NullPointerException. Any code not listed falls through to the icon_fatal
     * drawable.
     */
    public static int getFlagResource(String iso3166CountryCode){
        if(iso3166CountryCode.equals("DE"))
            return R.drawable.uis_setup_flag_germany;
        if(iso3166CountryCode.equals("AT"))
            return R.drawable.uis_setup_flag_austria;
        if(iso3166CountryCode.equals("NO"))
            return R.drawable.uis_setup_flag_norway;
        if(iso3166CountryCode.equals("PL"))
            return R.drawable.uis_setup_flag_poland;
        if(iso3166CountryCode.equals("CH"))
            return R.drawable.uis_setup_flag_switzerland;
        if(iso3166CountryCode.equals("BE"))
            return R.drawable.uis_setup_flag_belgium;
        if(iso3166CountryCode.equals("DK"))
            return R.drawable.uis_setup_flag_denmark;
        if(iso3166CountryCode.equals("FR"))
            return R.drawable.uis_setup_flag_france;
        if(iso3166CountryCode.equals("IT"))
            return R.drawable.uis_setup_flag_italy;
        if(iso3166CountryCode.equals("NL"))
            return R.drawable.uis_setup_flag_netherlands;
        if(iso3166CountryCode.equals("ES"))
            return R.drawable.uis_setup_flag_spain;
        if(iso3166CountryCode.equals("SE"))
            return R.drawable.uis_setup_flag_sweden;
        if(iso3166CountryCode.equals("GB"))
            return R.drawable.uis_setup_flag_united_kingdom;
        if(iso3166CountryCode.equals("CZ"))
            return R.drawable.uis_setup_flag_czechia;
        if(iso3166CountryCode.equals("CZ"))
            return R.drawable.uis_setup_flag_czechia;
        if(iso3166CountryCode.equals("FI"))
            return R.drawable.uis_setup_flag_finland;
        if(iso3166CountryCode.equals("LU"))
            return R.drawable.uis_setup_flag_luxembourg;
        if(iso3166CountryCode.equals("SK"))
            return R.drawable.uis_setup_flag_slovakia;
        if(iso3166CountryCode.equals("SI"))
            return R.drawable.uis_setup_flag_slovenia;
        if(iso3166CountryCode.equals("HU"))
            return R.drawable.uis_setup_flag_hungary;
        if(iso3166CountryCode.equals("RO"))
            return R.drawable.uis_setup_flag_romania;
        if(iso3166CountryCode.equals("HR"))
            return R.drawable.uis_setup_flag_croatia;
        if(iso3166CountryCode.equals("RS"))
            return R.drawable.uis_setup_flag_serbia;
        if(iso3166CountryCode.equals("BR"))
            return R.drawable.uis_setup_flag_brazil;
        if(iso3166CountryCode.equals("EE"))
            return R.drawable.uis_setup_flag_estonia;
        if(iso3166CountryCode.equals("GR"))
            return R.drawable.uis_setup_flag_greece;
        if(iso3166CountryCode.equals("IE"))
            return R.drawable.uis_setup_flag_ireland;
        if(iso3166CountryCode.equals("LT"))
            return R.drawable.uis_setup_flag_lithuania;
        if(iso3166CountryCode.equals("LV"))
            return R.drawable.uis_setup_flag_latvia;
        if(iso3166CountryCode.equals("MT"))
            return R.drawable.uis_setup_flag_malta;
        if(iso3166CountryCode.equals("PT"))
            return R.drawable.uis_setup_flag_portugal;
        if(iso3166CountryCode.equals("CY"))
            return R.drawable.uis_setup_flag_cyprus;
        if(iso3166CountryCode.equals("TR"))
            return R.drawable.uis_setup_flag_turkey;
        if(iso3166CountryCode.equals("CA"))
            return R.drawable.uis_setup_flag_canada;
        if(iso3166CountryCode.equals("US"))
            return R.drawable.uis_setup_flag_united_states;

        // TODO find default flag ?
        return R.drawable.icon_fatal;
    }

    /**
     * Builds a label from the translated country name plus, when the locale has a language, that
     * language in parentheses. nl, fr and it get a native-language word; other languages are
     * appended as the raw code. For example, fr_BE gives the country name followed by "
     * (français)", and de_CH gives the name followed by " (de)".
     */
    public static String translate(java.util.Locale countryLocale, java.util.Locale displayLocale, CWResources cewe){
        CountryCode countryCode = CountryCode.getByCode(countryLocale.getCountry());
        // A country code that CountryCode does not know aborts with a RuntimeException instead of
        // producing an empty label.
        if( countryCode == null) {
            throw new RuntimeException("could not get country from " + countryLocale);
        }
        String out =  cewe.getTranslationProvider().translate(countryCode, displayLocale);

        // Locale.getLanguage returns an empty string when no language is set, so such locales get
        // no suffix.
        if(countryLocale.getLanguage().length() != 0) {
            String language = countryLocale.getLanguage();

            if(countryLocale.getLanguage().equals("nl")) {
                language = "Nederlands";
            }
            else if(countryLocale.getLanguage().equals("fr")) {
                language = "fran\u00e7ais";
            }
            else if(countryLocale.getLanguage().equals("it")) {
                language = "italiano";
            }
            out += " (" + language + ")";

        }
        return out;
    }

    /**
     * Takes the locale from the R.string.locale resource, so it follows the app's resource
     * configuration rather than Locale.getDefault.
     */
    public static java.util.Locale getActiveLocale(Context context){
        return UtilI8N.getLocaleFromString(context.getString(R.string.locale));
    }
}
