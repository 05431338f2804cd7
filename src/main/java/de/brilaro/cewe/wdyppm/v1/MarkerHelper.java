/*
 * Gives typed access to an area's restriction flags, area flags and state, all kept as enum names
 * in namespaces of one Markers object. Every call asks Markers for a new MarkerSet view, so
 * nothing is cached here and changes show up at once in the Markers and in any other helper over
 * it. The state is kept single: changeStateTo empties its namespace before putting a value, and
 * getState returns the first value. Reaching ALL_OK also clears the flags, so hasAreaFlagCategory
 * stops reporting earlier findings.
 */
package de.brilaro.cewe.wdyppm.v1;

/**
 * Reads and writes an area's flags, restrictions and state, which are kept as its
 * {@link Markers}.
 */
public class MarkerHelper {

	private final Markers mMarkers;

	MarkerHelper(Markers markers) {
		mMarkers = markers;
	}

	public Markers.MarkerSet<Markers.AreaRestrictionFlag> getRestrictions() {
		return mMarkers.get(Markers.Namespace.AREA_RESTRICTION, Markers.AreaRestrictionFlag.class);
	}

	public Markers.MarkerSet<Markers.AreaFlag> getAreaFlags() {
		return mMarkers.get(Markers.Namespace.AREA_FLAG, Markers.AreaFlag.class);
	}

	public void putAreaFlag(Markers.AreaFlag flag) {
		getAreaFlags().put(flag);
	}

	public void removeAreaFlag(Markers.AreaFlag flag) {
		getAreaFlags().remove(flag);
	}

	public boolean hasAreaFlag(Markers.AreaFlag flag) {
		return getAreaFlags().has(flag);
	}

	public void clearAreaFlags() {
		getAreaFlags().removeAll();
	}

	/**
	 * Tells whether a flag or the state of the area is of the given category.
	 */
	public boolean hasAreaFlagCategory(Markers.AreaFlagCategory category) {
		for (Markers.AreaFlag f : getAreaFlags()) {
			if (f.getCategory() == category) {
				return true;
			}
		}
		// Flags are checked first, then the state; e.g. flags {LOADING} (INFO) with state
		// ERR_RES_ONLY_IN_CACHE give true for WARNING through the state alone.
		Markers.AreaState state = getState();
		return state != null && state.getCategory() == category;
	}

	public Markers.AreaState getState() {
		// Returns on the first value; the namespace is a set sorted by name, so with several
		// values the alphabetically first would win, and null comes back when it is empty.
		for (Markers.AreaState s : mMarkers.get(Markers.Namespace.AREA_STATE, Markers.AreaState.class)) {
			return s;
		}
		return null;
	}

	/**
	 * Replaces the state; going to {@link Markers.AreaState#ALL_OK} also drops the flags that told
	 * what was wrong.
	 */
	public void changeStateTo(Markers.AreaState state) {
		Markers.MarkerSet<Markers.AreaState> set = mMarkers.get(Markers.Namespace.AREA_STATE, Markers.AreaState.class);
		// Emptying first keeps at most one state; ALL_OK itself is never put, so getState returns
		// null afterwards.
		set.removeAll();
		if (state == Markers.AreaState.ALL_OK) {
			clearAreaFlags();
		} else {
			set.put(state);
		}
	}

	private boolean isRestricted(Markers.AreaRestrictionFlag flag) {
		return getRestrictions().has(flag);
	}

	/**
	 * Removing the last restriction drops the whole namespace from Markers, so
	 * getRestrictions().getSize() is 0 again.
	 */
	private void setRestricted(Markers.AreaRestrictionFlag flag, boolean restricted) {
		if (restricted) {
			getRestrictions().put(flag);
		} else {
			getRestrictions().remove(flag);
		}
	}

	public boolean isFixedTopLeft() {
		return isRestricted(Markers.AreaRestrictionFlag.FIXED_TOP_LEFT);
	}

	public void setFixedTopLeft(boolean fixed) {
		setRestricted(Markers.AreaRestrictionFlag.FIXED_TOP_LEFT, fixed);
	}

	public boolean isFixedWidthHeight() {
		return isRestricted(Markers.AreaRestrictionFlag.FIXED_WIDTH_HEIGHT);
	}

	public void setFixedWidthHeight(boolean fixed) {
		setRestricted(Markers.AreaRestrictionFlag.FIXED_WIDTH_HEIGHT, fixed);
	}

	public boolean isFixedRotation() {
		return isRestricted(Markers.AreaRestrictionFlag.FIXED_ROTATION);
	}

	public void setFixedRotation(boolean fixed) {
		setRestricted(Markers.AreaRestrictionFlag.FIXED_ROTATION, fixed);
	}

	public boolean isFixedAutoRotation() {
		return isRestricted(Markers.AreaRestrictionFlag.FIXED_AUTO_ROTATION);
	}

	public boolean isFixedRemovalArea() {
		return isRestricted(Markers.AreaRestrictionFlag.FIXED_REMOVAL_AREA);
	}

	public void setFixedRemovalArea(boolean fixed) {
		setRestricted(Markers.AreaRestrictionFlag.FIXED_REMOVAL_AREA, fixed);
	}

	public boolean isFixedRemovalContent() {
		return isRestricted(Markers.AreaRestrictionFlag.FIXED_REMOVAL_CONTENT);
	}

	public void setFixedRemovalContent(boolean fixed) {
		setRestricted(Markers.AreaRestrictionFlag.FIXED_REMOVAL_CONTENT, fixed);
	}
}
