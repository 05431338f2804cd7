/*
 * Shows the country selection screen of app setup and decides where setup continues once a country
 * is picked. The constructor reads whether the key-account group's first entry is generic and
 * keeps that as the multicustomer flag. The flag is passed inverted to the view and also chooses
 * the next screen. Picking a country derives an analytics action and alpha-2 codes, then
 * showPartnerChooserByCode resolves the group entry for the chosen locale and switches forward to
 * UIS_PartnerChoose or UIS_SetupComplete. Both back paths return to UIS_PartnerChoose with the
 * entry this screen was created with.
 */
package de.brilaro.cewe.applib.core.ui.task.appsetup;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.analytics.actions.MiscellaneousAction;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.UtilCountrySelection;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.resources.provider.keyaccountgroupprovider.KeyaccountGroupProvider;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.i18n.CountryCode;
import de.brilaro.core.lang.Function;

import java.util.Locale;
import java.util.Set;

import org.slf4j.LoggerFactory;

public class UIS_CountryChooser extends AbsUISAppSetup {

    /**
     * Passed through unchanged to the view and to the partner screen, whichever way the user
     * leaves.
     */
    private final Set<Locale> mDeactivatedCountries;
    private final String mKeyaccountGroup;
    private ViewCountrySelection mViewCountrySelection;
    /**
     * True when the group's first entry is generic; set once in the constructor and read when a
     * country is chosen.
     */
    private boolean mMulticustomer;
    /**
     * Entry this screen was opened with; read only by goBack to rebuild the partner screen.
     */
    private KeyaccountGroupProvider.Entry mKeyaccountGroupEntry;

    public UIS_CountryChooser(final UIController controller,
            KeyaccountGroupProvider.Entry keyaccountGroupEntry,
            String keyaccountGroup, Set<Locale> deactivatedCountries)
            throws SwitchingException {
        super(controller);
        mKeyaccountGroup = keyaccountGroup;
        mDeactivatedCountries = deactivatedCountries;
        mKeyaccountGroupEntry = keyaccountGroupEntry;
        try {
            // Only the first entry of the group is consulted, so the group must have at least one
            // entry; an unknown group surfaces as an unchecked exception from the constructor.
            mMulticustomer = getCEWE().getModule(CWMResources.class).getFactory().getKeyaccountGroupProvider()
                    .getEntries(keyaccountGroup).get(0).isGeneric();
            getCEWE().getModule(CWMResources.class).getFactory().getTranslationProvider();
        } catch (EntityNotFoundException e) {
            throw new RuntimeException(e);
        }

        // The view receives the inverted flag, so a generic group yields false here.
        boolean multicustomer = !mMulticustomer;

        Locale activeLocale = UtilCountrySelection.getActiveLocale(getContext());
        mViewCountrySelection = new ViewCountrySelection(controller,
                controller.getActivity(),
                UIProperties.IsScreenTablet(), multicustomer,
                activeLocale, keyaccountGroup, deactivatedCountries);

        mViewCountrySelection.setSelectedCallback(new Function<Country, Void>() {

            @Override
            public Void apply(Country country) {
                final MiscellaneousAction action;
                // Reference comparison: choosing the proposed first country counts as accepting
                // the proposal, any other country as changing it.
                if (country == mViewCountrySelection.getFirstElement()) {
                    action = MiscellaneousAction.COUNTRY_PROPOSAL_ACCEPTED;
                } else {
                    action = MiscellaneousAction.COUNTRY_PROPOSAL_CHANGED;
                }

                String alpha2Code = null;
                String selectedCountryCode = null;
                // Failures while resolving the codes are only logged and leave the codes null, so
                // navigation still goes ahead.
                try {
                    alpha2Code = CountryCode.getByCode(
                            mViewCountrySelection.getFirstElement().getLocale().getCountry()).getAlpha2();
                    selectedCountryCode = CountryCode.getByCode(country.getLocale().getCountry()).getAlpha2();
                } catch (Exception e) {
                    LoggerFactory.getLogger(getClass()).error("Could not track isocode", e);
                }

                showPartnerChooserByCode(country.getLocale(), action, alpha2Code, selectedCountryCode);

                return null;
            }
        });

        setContentView(mViewCountrySelection);

        // The action-bar up arrow and the hardware back button both end in goBack.
        getActionbarConfigurator().setHierarchyUpAction(R.string.choose_country_title, item -> goBack());
        getActionbarConfigurator().apply();
    }

    private void showPartnerChooserByCode(final Locale locale, final MiscellaneousAction action,
            String fetcherCountryCode, String pickedCountryCode) {

        KeyaccountGroupProvider.Entry keyaccountEntry;
        try {
            // Resolves the group entry for the selected locale; an unknown group and locale pair
            // becomes an unchecked exception.
            keyaccountEntry = getCEWE().getModule(CWMResources.class).getFactory()
                    .getKeyaccountGroupProvider().getEntry(mKeyaccountGroup, locale);
        } catch (EntityNotFoundException e) {
            throw new RuntimeException(e);
        }

        // Generic groups go on to pick a partner for the new locale's entry; other groups finish
        // setup directly with that entry's key-account id.
        if (mMulticustomer) {
            setGoingForward(() -> new UIS_PartnerChoose(getController(), keyaccountEntry, mKeyaccountGroup,
                    mDeactivatedCountries, null));
        } else {
            setGoingForward(() -> new UIS_SetupComplete(getController(), locale, keyaccountEntry.getKeyaccountId(),
                    AbsAnalyticsCewe.PartnerSelectionType.CODE));
        }

    }

    @Override
    public boolean dispatchBackButtonClick() {
        goBack();
        return true;

    }

    private void goBack() {
        mController.setGoingBackward(() -> new UIS_PartnerChoose(getController(), mKeyaccountGroupEntry,
                mKeyaccountGroup, mDeactivatedCountries, null));
    }

    @Override
    public String getName() {
        return "CountryChooser";
    }

}
