package de.brilaro.cewe.wdyppm.v1;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * The layers of a group, painted in declaration order (the lowest first). The number is the layer,
 * the prefix tells whether the user edits its areas.
 */
public enum SubGroupId {
	NOUSER_0,
	NOUSER_1,
	NOUSER_2,
	NOUSER_3,
	NOUSER_4,
	USER_5,
	USER_6,
	USER_7,
	NOUSER_8,
	NOUSER_9;

	private static final String USER_PREFIX = "USER_";

	private final Set<SubGroupCategory> mCategories;

	SubGroupId() {
		mCategories = name().startsWith(USER_PREFIX)
				? Collections.unmodifiableSet(EnumSet.of(SubGroupCategory.EDITABLE))
				: Collections.<SubGroupCategory>emptySet();
	}

	public Set<SubGroupCategory> getCategories() {
		return mCategories;
	}

	/**
	 * The layer of backgrounds, below everything the user places.
	 */
	public static SubGroupId BACKGROUND() {
		return NOUSER_1;
	}

	/**
	 * The layer of the user's own areas.
	 */
	public static SubGroupId USER() {
		return USER_5;
	}

	/**
	 * The user's layer above {@link #USER()}.
	 */
	public static SubGroupId USER_FOREGROUND() {
		return USER_6;
	}

	/**
	 * The artwork above all user areas (masks, product overlays).
	 */
	public static SubGroupId ARTWORK_FOREGROUND() {
		return NOUSER_8;
	}
}
