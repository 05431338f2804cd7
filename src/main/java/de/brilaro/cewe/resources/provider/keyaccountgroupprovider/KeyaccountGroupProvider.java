package de.brilaro.cewe.resources.provider.keyaccountgroupprovider;

import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;
import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.Path;

/**
 * The key account groups of the resource store (keyaccounts.xml): per group the countries
 * (locales) the app offers, each with the key account (partner) serving it; a generic entry lets
 * the user choose the partner. The file also names each key account and its logos.
 */
public class KeyaccountGroupProvider {

	public static final String FILE = "keyaccounts.xml";

	/**
	 * One country of a group and the key account serving it.
	 */
	@Root(name = "entry")
	public static class Entry {
		@Attribute
		private String language;
		@Attribute
		private String country;
		@Attribute
		private int keyaccount;
		@Attribute
		private boolean generic;

		public Locale getLocale() {
			return new Locale(language, country);
		}

		public int getKeyaccountId() {
			return keyaccount;
		}

		public boolean isGeneric() {
			return generic;
		}
	}

	@Root(name = "group")
	public static class Group {
		@Attribute
		private String name;
		@ElementList(entry = "entry")
		private List<Entry> entries;
	}

	/**
	 * A key account: its name and the paths of its logos in the resource store.
	 */
	@Root(name = "keyaccount")
	public static class Keyaccount {
		@Attribute
		private int id;
		@Attribute
		private String name;
		@Attribute
		private String squareLogo;
		@Attribute
		private String menubarLogo;

		public int getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public String getSquareLogo() {
			return squareLogo;
		}

		public String getMenubarLogo() {
			return menubarLogo;
		}
	}

	@Root(name = "keyaccountData")
	public static class KeyaccountData {
		@ElementList(entry = "group")
		private List<Group> groups;
		@ElementList(entry = "keyaccount")
		private List<Keyaccount> keyaccounts;
	}

	private final DataSource mStore;
	private KeyaccountData   mData;

	public KeyaccountGroupProvider(DataSource store) {
		mStore = store;
	}

	private synchronized KeyaccountData data() throws EntityNotFoundException {
		if (mData == null) {
			Result<KeyaccountData, DSErr> read = DS.read(mStore, Path.create(FILE), in -> {
				try {
					return Result.ok(new XMLUnmarshaller().unmarshal(XMLHelper.load(in).getDocumentElement(), KeyaccountData.class));
				} catch (Exception e) {
					return Result.err(DSErr.auto(e));
				}
			});
			if (read.hasErr()) {
				throw new EntityNotFoundException(FILE, read.getErr().asException());
			}
			mData = read.get();
		}
		return mData;
	}

	/**
	 * The group's entries in the file's order.
	 */
	public List<Entry> getEntries(String group) throws EntityNotFoundException {
		KeyaccountData d = data();
		if (d.groups != null) {
			for (Group g : d.groups) {
				if (g.name.equals(group)) {
					return g.entries == null ? new ArrayList<>() : new ArrayList<>(g.entries);
				}
			}
		}
		throw new EntityNotFoundException("key account group " + group);
	}

	/**
	 * The group's entry of exactly that locale.
	 */
	public Entry getEntry(String group, Locale locale) throws EntityNotFoundException {
		for (Entry e : getEntries(group)) {
			if (e.getLocale().equals(locale)) {
				return e;
			}
		}
		throw new EntityNotFoundException("key account group " + group + " has no " + locale);
	}

	public Keyaccount getKeyaccount(int id) throws EntityNotFoundException {
		KeyaccountData d = data();
		if (d.keyaccounts != null) {
			for (Keyaccount k : d.keyaccounts) {
				if (k.id == id) {
					return k;
				}
			}
		}
		throw new EntityNotFoundException("key account " + id);
	}
}
