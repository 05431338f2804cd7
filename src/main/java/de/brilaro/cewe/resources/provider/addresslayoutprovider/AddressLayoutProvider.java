package de.brilaro.cewe.resources.provider.addresslayoutprovider;

import de.brilaro.cewe.resources.address_layouts.xml.AddressLayouts;
import de.brilaro.cewe.resources.address_layouts.xml.Layout;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.XTCIServiceException;
import de.brilaro.cewe.xtci.model.Country;
import de.brilaro.cewe.xtci.model.OrderingDetailsResponse;
import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.io.IOException;
import java.util.List;

import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.Path;

/**
 * The address layouts of the resource store (address_layouts.xml): per layout type, country and
 * key account the rows of fields an address is entered in. A layout for country "*" or key
 * account 0 stands for any. The layouts are valid once checked against the countries XTCI
 * offers (each has a layout of every type).
 */
public class AddressLayoutProvider {

	public static final String FILE = "address_layouts.xml";

	/**
	 * The kinds of address a layout is for, by the type name the layouts file uses.
	 */
	public enum LayoutType {
		REGISTRATION_SHORT("registration_short"),
		BILLING_PRIVATE("billing_private"),
		SHIPPING_PRIVATE("shipping_private"),
		POSTCARD_PRIVATE("postcard_private");

		private final String mId;

		LayoutType(String id) {
			mId = id;
		}

		public String getId() {
			return mId;
		}
	}

	private final DataSource mStore;
	private List<Layout>     mLayouts;
	private boolean          mValid;

	public AddressLayoutProvider(DataSource store) {
		mStore = store;
	}

	public Layout getAddressLayout(LayoutType type, String country, int keyaccount) throws IOException, InterruptedException {
		return getAddressLayout(type.getId(), country, keyaccount);
	}

	/**
	 * The layout of the type for the country and key account: the most special one of the file
	 * (the country's before any country's, the key account's before any key account's).
	 */
	public synchronized Layout getAddressLayout(String type, String country, int keyaccount) throws IOException, InterruptedException {
		Layout best = null;
		int bestScore = -1;
		for (Layout l : layouts()) {
			if (!l.getType().equals(type)) {
				continue;
			}
			boolean anyCountry = "*".equals(l.getCountry());
			boolean anyKeyaccount = l.getKeyaccount() == 0;
			if (!anyCountry && !l.getCountry().equalsIgnoreCase(country) || !anyKeyaccount && l.getKeyaccount() != keyaccount) {
				continue;
			}
			int score = (anyCountry ? 0 : 2) + (anyKeyaccount ? 0 : 1);
			if (score > bestScore) {
				best = l;
				bestScore = score;
			}
		}
		if (best == null) {
			throw new IOException("no address layout " + type + " for " + country + " (key account " + keyaccount + ")");
		}
		return best;
	}

	private List<Layout> layouts() throws IOException, InterruptedException {
		if (Thread.interrupted()) {
			throw new InterruptedException();
		}
		if (mLayouts == null) {
			Result<AddressLayouts, DSErr> read = DS.read(mStore, Path.create(FILE), in -> {
				try {
					return Result.ok(new XMLUnmarshaller().unmarshal(XMLHelper.load(in).getDocumentElement(), AddressLayouts.class));
				} catch (Exception e) {
					return Result.err(DSErr.auto(e));
				}
			});
			if (read.hasErr()) {
				throw new IOException(read.getErr().asException());
			}
			mLayouts = read.get().getLayouts();
		}
		return mLayouts;
	}

	/**
	 * Whether the layouts were checked against XTCI's countries since the last reset.
	 */
	public synchronized boolean isValid() {
		return mValid;
	}

	/**
	 * Drops the layouts read; they are read and checked anew.
	 */
	public synchronized void reset() {
		mLayouts = null;
		mValid = false;
	}

	/**
	 * Checks that each country XTCI offers has a layout of every type; IOException names the
	 * first that has none.
	 */
	public void updateFromXTCI(XTCIService xtci) throws IOException, InterruptedException {
		OrderingDetailsResponse details;
		try {
			details = xtci.getOrderingDetails();
		} catch (XTCIException | XTCIServiceException e) {
			throw new IOException(e);
		}
		int keyaccount = xtci.getClientData().getKeyaccountId();
		synchronized (this) {
			mLayouts = null;
			mValid = false;
			for (Country country : details.getContent().getCountries().getCountries()) {
				for (LayoutType type : LayoutType.values()) {
					getAddressLayout(type, country.getId(), keyaccount);
				}
			}
			mValid = true;
		}
	}
}
