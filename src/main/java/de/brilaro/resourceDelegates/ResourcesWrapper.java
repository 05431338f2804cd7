/*
 * Wraps a base Resources object and forwards to it the text, string, plural, string-array,
 * entry-name and drawable lookups, as well as the configuration and display metrics. The
 * superclass is built from the base's assets, metrics and configuration. Lookups not overridden
 * here still resolve against the same assets.
 */
package de.brilaro.resourceDelegates;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

/**
 * Resources that hand every lookup to other resources; subclasses override the lookups they
 * change.
 */
public class ResourcesWrapper extends Resources {

	private final Resources mBase;

	/**
	 * The three-argument Resources constructor is deprecated, so the warning is suppressed here.
	 */
	@SuppressWarnings("deprecation")
	public ResourcesWrapper(Resources base) {
		// These are copied from the base so that inherited lookups match the base's setup.
		super(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration());
		mBase = base;
	}

	/**
	 * Lets callers reach the unwrapped resources.
	 */
	public Resources getBase() {
		return mBase;
	}

	@Override
	public CharSequence getText(int id) throws NotFoundException {
		return mBase.getText(id);
	}

	@Override
	public CharSequence getText(int id, CharSequence def) {
		return mBase.getText(id, def);
	}

	@Override
	public String getString(int id) throws NotFoundException {
		return mBase.getString(id);
	}

	@Override
	public String getString(int id, Object... formatArgs) throws NotFoundException {
		return mBase.getString(id, formatArgs);
	}

	@Override
	public String getQuantityString(int id, int quantity, Object... formatArgs) throws NotFoundException {
		return mBase.getQuantityString(id, quantity, formatArgs);
	}

	@Override
	public String getQuantityString(int id, int quantity) throws NotFoundException {
		return mBase.getQuantityString(id, quantity);
	}

	@Override
	public String[] getStringArray(int id) throws NotFoundException {
		return mBase.getStringArray(id);
	}

	@Override
	public String getResourceEntryName(int resid) throws NotFoundException {
		return mBase.getResourceEntryName(resid);
	}

	@Override
	public Drawable getDrawable(int id, Theme theme) throws NotFoundException {
		return mBase.getDrawable(id, theme);
	}

	@Override
	public Configuration getConfiguration() {
		// This reads the base each time, so it returns the base's current configuration rather
		// than the one captured at construction.
		return mBase.getConfiguration();
	}

	@Override
	public DisplayMetrics getDisplayMetrics() {
		return mBase.getDisplayMetrics();
	}
}
