package de.brilaro.cewe.applib.core.modules;

import android.content.Context;
import android.content.pm.PackageManager;

import de.brilaro.cewe.app.AbsCWConfigAbstraction;
import de.brilaro.cewe.app.CWConfigAbstraction;
import de.brilaro.cewe.app.CWModule;
import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.app.CriticalModuleException;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.AppLibSpecificsFactory;
import de.brilaro.cewe.applib.core.ReferralReceiver;
import de.brilaro.cewe.applib.core.modules.cref.CREF_Telekom;
import de.brilaro.cewe.applib.core.utils.UtilDeeplink;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.provider.keyaccountgroupprovider.KeyaccountGroupProvider;
import de.brilaro.cewe.xtci.CREF;
import de.brilaro.cewe.xtci.CWCXTCIService;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.app.ModuleDependency;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.slf4j.LoggerFactory;

import std.services.ServiceContainer;
import std.services.Services;

/**
 * Module of the customer the app is built for (CEWE itself or a partner such as Pixum, Kruidvat or
 * Cardiety): the customer's rules, its key account group and the countries it leaves out. A CREF
 * handed over by a partner's preinstallation is taken over on creation.
 */
public class CWMCustomization extends CWModule {

	public static final String ID = CWMCustomization.class.getName();

	public static final String CUST_PIXUM = "pixum";
	public static final String CUST_KRUIDVAT = "kruidvat";
	public static final String CUST_CARDIETY = "cardiety";
	public static final String CUST_CEWE = "cewe";

	private final Context mContext;
	private CWCCustomization mConfiguration;
	private Customization mCustomization;
	private CWResources mResources;
	private ServiceContainer.DeclaredModule mRef;

	public CWMCustomization(Context context, ModuleDependency... deps) {
		super(ID, ModuleDependency.mergeVar(deps, new ModuleDependency(de.brilaro.cewe.app.modules.CWMConfiguration.ID)));
		mContext = context;
	}

	@Override
	protected void cwModuleCreate(CWModuleManager manager) throws CriticalModuleException {
		CWConfigAbstraction config = manager.getModule(de.brilaro.cewe.app.modules.CWMConfiguration.class).getConfigDelegate();
		mConfiguration = new CWCCustomization(config);
		mCustomization = new Customization(mConfiguration);
		mResources = manager.getModule(de.brilaro.cewe.resources.module.CWMResources.class).getFactory();

		// a partner's preinstallation names the key account
		try {
			CREF preinstalled = new CREF_Telekom(mContext).getCREF();
			if (preinstalled != null && new CWCXTCIService(config).getKeyaccount() == null) {
				checkCREF(manager, preinstalled);
			}
		} catch (Exception e) {
			LoggerFactory.getLogger(CWMCustomization.class).warn("no preinstallation CREF", e);
		}

		mRef = Services.provide((AbsApplicationCewe) mContext.getApplicationContext(), this);
		mRef.start();
	}

	@Override
	protected void cwModuleDestroy(CWModuleManager manager) {
		if (mRef != null) {
			mRef.remove();
			mRef = null;
		}
	}

	@Override
	public void reset(CWModuleManager manager) {
		super.reset(manager);
		cwModuleDestroy(manager);
	}

	public CWCCustomization getConfiguration() {
		return mConfiguration;
	}

	public Customization getCustomization() {
		return mCustomization;
	}

	public boolean isCustPixum() {
		return CUST_PIXUM.equals(mConfiguration.getCustomer());
	}

	public boolean isCustKruidvat() {
		return CUST_KRUIDVAT.equals(mConfiguration.getCustomer());
	}

	public boolean isCustCardiety() {
		return CUST_CARDIETY.equals(mConfiguration.getCustomer());
	}

	/**
	 * True when the key account group holds a single customer, not a generic (multi customer) one.
	 */
	public boolean isSingleCustomer() {
		try {
			List<KeyaccountGroupProvider.Entry> entries = mResources.getKeyaccountGroupProvider().getEntries(mConfiguration.getKeyaccountGroup());
			return !entries.isEmpty() && !entries.get(0).isGeneric();
		} catch (EntityNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Takes over the key account of the CREF when the customer's key account group knows it and no
	 * partner is set yet (another one changes only when the user agrees).
	 *
	 * @return whether the CREF is valid for this app
	 */
	public boolean checkCREF(CWModuleManager manager, CREF cref) {
		if (cref == null || cref.getKeyaccount() == null) {
			return false;
		}
		try {
			for (KeyaccountGroupProvider.Entry e : mResources.getKeyaccountGroupProvider().getEntries(mConfiguration.getKeyaccountGroup())) {
				if (cref.getKeyaccount().intValue() == e.getKeyaccountId()) {
					CWConfigAbstraction config = manager.getModule(de.brilaro.cewe.app.modules.CWMConfiguration.class).getConfigDelegate();
					if (new CWCXTCIService(config).getKeyaccount() == null) {
						new CWCXTCIService(config).setKeyaccount(cref.getKeyaccount());
						config.commit();
					}
					return true;
				}
			}
		} catch (EntityNotFoundException e) {
			LoggerFactory.getLogger(CWMCustomization.class).error("unknown key account group", e);
		}
		return false;
	}

	/**
	 * The key account of the partner link the user agreed to switch to (its cref, stored by
	 * UtilDeeplink), when it is valid and not the current partner; null otherwise. The stored cref
	 * is forgotten, so a later partner change shows the partner list.
	 */
	public Integer takeLinkedKeyaccount(CWModuleManager manager) {
		ReferralReceiver.CREFStore store = new ReferralReceiver.CREFStore(mContext, UtilDeeplink.DEEPLINK_TAG);
		CREF cref = store.getCREF();
		store.clearCREF();
		CWConfigAbstraction config = manager.getModule(de.brilaro.cewe.app.modules.CWMConfiguration.class).getConfigDelegate();
		boolean other = cref != null && cref.getKeyaccount() != null && !cref.getKeyaccount().equals(new CWCXTCIService(config).getKeyaccount());
		return other && checkCREF(manager, cref) ? cref.getKeyaccount() : null;
	}

	/**
	 * When the app was installed first, 0 when unknown.
	 */
	public static long getAppFirstInstallTime(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	/**
	 * What the customer leaves out of the app.
	 */
	public static class Customization {
		private final CWCCustomization mConfig;

		Customization(CWCCustomization config) {
			mConfig = config;
		}

		/**
		 * The countries (locales such as de_CH) not offered in the partner selection.
		 */
		public Set<Locale> getDeactivatedCountries() {
			String s = mConfig.getEntry(CWCCustomization.DEACTIVATED_COUNTRIES).getString();
			if (s == null || s.trim().isEmpty()) {
				return Collections.emptySet();
			}
			Set<Locale> res = new LinkedHashSet<>();
			for (String tag : s.split(",")) {
				String[] parts = tag.trim().split("_");
				res.add(parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]));
			}
			return res;
		}
	}

	/**
	 * The customization's configuration entries; the customer defaults to the one the build
	 * flavor names.
	 */
	public static class CWCCustomization extends AbsCWConfigAbstraction {

		public static final String CUSTOMER = "CUSTOMIZATION_CUSTOMER";
		public static final String KEYACCOUNT_GROUP = "CUSTOMIZATION_KEYACCOUNT_GROUP";
		public static final String DEACTIVATED_COUNTRIES = "CUSTOMIZATION_DEACTIVATED_COUNTRIES";
		public static final String SCREEN_ROTATABLE = "CUSTOMIZATION_SCREEN_ROTATABLE";
		public static final String FANCY_STORYBOARD = "CUSTOMIZATION_FANCY_STORYBOARD";
		public static final String USE_TEST_VERSION_CHECK = "CUSTOMIZATION_USE_TEST_VERSION_CHECK";

		public CWCCustomization(CWConfigAbstraction delegate) {
			super(delegate);
			init();
		}

		private static String flavorCustomer() {
			String flavor = AppLibSpecificsFactory.getAppSpecifics().getBuildFlavor().toLowerCase(Locale.ROOT);
			for (String c : new String[]{CUST_PIXUM, CUST_KRUIDVAT, CUST_CARDIETY}) {
				if (flavor.contains(c)) {
					return c;
				}
			}
			return CUST_CEWE;
		}

		@Override
		protected Field[] getDeclaredFields() {
			String customer = flavorCustomer();
			return new Field[]{
					new Field(CUSTOMER, customer, String.class, "The customer the app is built for: cewe, pixum, kruidvat or cardiety."),
					new Field(KEYACCOUNT_GROUP, customer, String.class, "The key account group offered in the partner selection."),
					new Field(DEACTIVATED_COUNTRIES, "", String.class, "Comma separated locales (e.g. de_CH) left out of the partner selection."),
					new Field(SCREEN_ROTATABLE, "true", boolean.class, "Whether the screen follows the device rotation."),
					new Field(FANCY_STORYBOARD, "true", boolean.class, "Whether the storyboard shows its animated form."),
					new Field(USE_TEST_VERSION_CHECK, "false", boolean.class, "Whether the version check asks the test server.")
			};
		}

		@Override
		public String getAbstractionName() {
			return "customization";
		}

		public String getCustomer() {
			return getEntry(CUSTOMER).getString();
		}

		public String getKeyaccountGroup() {
			return getEntry(KEYACCOUNT_GROUP).getString();
		}

		public boolean isScreenRotatable() {
			return getEntry(SCREEN_ROTATABLE).getBoolean(true);
		}

		public boolean isFancyStoryboardEnabled() {
			return getEntry(FANCY_STORYBOARD).getBoolean(true);
		}

		public boolean isUseTestVersionCheck() {
			return getEntry(USE_TEST_VERSION_CHECK).getBoolean(false);
		}
	}
}
