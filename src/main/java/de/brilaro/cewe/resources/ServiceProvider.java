package de.brilaro.cewe.resources;

import de.brilaro.cewe.resources.provider.keyaccountgroupprovider.KeyaccountGroupProvider;
import de.brilaro.cewe.xtci.CWCXTCIService;
import de.brilaro.cewe.xtci.EntityNotFoundException;

import std.datasource.DataSource;
import std.datasource.abstractions.dao.Id;

/**
 * The partner (key account) the app is set up for (the XTCI key account of the configuration):
 * its id, its name and its logos in the resource store.
 */
public class ServiceProvider {

	public enum LogoType {
		Square,
		Menubar
	}

	private final CWResourcesFactory      mResources;
	private final KeyaccountGroupProvider mKeyaccounts;

	public ServiceProvider(CWResourcesFactory resources, KeyaccountGroupProvider keyaccounts) {
		mResources = resources;
		mKeyaccounts = keyaccounts;
	}

	/**
	 * The key account chosen in the setup; 0 before it.
	 */
	public int getKeyaccount() {
		return mResources.getConfiguration().getEntry(CWCXTCIService.XTCI_KEYACCOUNT_ID).getInteger(0);
	}

	public String getKeyaccountName() throws EntityNotFoundException {
		return mKeyaccounts.getKeyaccount(getKeyaccount()).getName();
	}

	public Id getKeyaccountLogo(LogoType type) {
		return getKeyaccountLogo(type, false);
	}

	/**
	 * The logo of the type in the resource store. When the key account has none of that type and
	 * anyType is set, its logo of the other type; else the place the logo would be.
	 */
	public Id getKeyaccountLogo(LogoType type, boolean anyType) {
		DataSource store = mResources.getResources();
		String path = null;
		try {
			KeyaccountGroupProvider.Keyaccount k = mKeyaccounts.getKeyaccount(getKeyaccount());
			path = type == LogoType.Square ? k.getSquareLogo() : k.getMenubarLogo();
			if (path == null && anyType) {
				path = type == LogoType.Square ? k.getMenubarLogo() : k.getSquareLogo();
			}
		} catch (EntityNotFoundException e) {
			// an unknown key account has no logo: the id below names none that exists
		}
		if (path == null) {
			path = "logos/" + getKeyaccount() + "_" + type.name().toLowerCase() + ".png";
		}
		return Id.create(store, path.split("/"));
	}
}
