package de.brilaro.cewe.app;

import de.brilaro.core.collections.IEntry;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * A typed view on a part of the configuration: it declares its fields (keys with defaults) and
 * reads and writes them through the delegate that stores them.
 */
public abstract class AbsCWConfigAbstraction implements CWConfigAbstraction {

	/**
	 * A declared configuration key with its default value (as text), its type and a description.
	 */
	public static class Field {
		private final String mName;
		private final String mDefaultValue;
		private final Class<?> mType;
		private final String mDescription;

		public Field(String name, String defaultValue, Class<?> type, String description) {
			mName = name;
			mDefaultValue = defaultValue;
			mType = type;
			mDescription = description;
		}

		public String getName() {
			return mName;
		}

		/**
		 * The default as text; null for none.
		 */
		public String getDefaultValue() {
			return mDefaultValue;
		}

		public Class<?> getType() {
			return mType;
		}

		public String getDescription() {
			return mDescription;
		}
	}

	private final CWConfigAbstraction mDelegate;

	protected AbsCWConfigAbstraction(CWConfigAbstraction delegate) {
		mDelegate = delegate;
	}

	/**
	 * The fields of this part of the configuration.
	 */
	protected abstract Field[] getDeclaredFields();

	/**
	 * Registers the declared fields with the delegate; subclasses call it once they can build their
	 * fields.
	 */
	protected void init() {
		mDelegate.registerFields(getDeclaredFields());
	}

	public CWConfigAbstraction getDelegate() {
		return mDelegate;
	}

	@Override
	public IEntry getEntry(String key) {
		return mDelegate.getEntry(key);
	}

	@Override
	public List<String> getKeys() {
		return mDelegate.getKeys();
	}

	@Override
	public void remove(String key) {
		mDelegate.remove(key);
	}

	@Override
	public void save(File file) throws IOException {
		mDelegate.save(file);
	}

	@Override
	public void commit() {
		mDelegate.commit();
	}

	@Override
	public String getAbstractionName() {
		return getClass().getSimpleName();
	}

	@Override
	public void registerFields(Field[] fields) {
		mDelegate.registerFields(fields);
	}
}
