package de.brilaro.cewe.wdyppm.v1;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * The planes of a group: the whole (spawning) double page, its pages and the cover spine, each
 * with a bleed, a cut and a safe border.
 */
public enum PlaneType {
	Spawn(PlaneCategory.FULL, PlaneCategory.BLEED),
	SinglePageBleed(PlaneCategory.FULL, PlaneCategory.BLEED),
	SinglePageCut(PlaneCategory.FULL, PlaneCategory.CUT),
	SinglePageSafe(PlaneCategory.FULL, PlaneCategory.SAFE),
	LeftPageBleed(PlaneCategory.LEFT, PlaneCategory.BLEED),
	LeftPageCut(PlaneCategory.LEFT, PlaneCategory.CUT),
	LeftPageSafe(PlaneCategory.LEFT, PlaneCategory.SAFE),
	RightPageBleed(PlaneCategory.RIGHT, PlaneCategory.BLEED),
	RightPageCut(PlaneCategory.RIGHT, PlaneCategory.CUT),
	RightPageSafe(PlaneCategory.RIGHT, PlaneCategory.SAFE),
	CoverSpineBleed(PlaneCategory.SPINE, PlaneCategory.BLEED),
	CoverSpineCut(PlaneCategory.SPINE, PlaneCategory.CUT),
	CoverSpineSafe(PlaneCategory.SPINE, PlaneCategory.SAFE);

	private final Set<PlaneCategory> mCategories;

	PlaneType(PlaneCategory first, PlaneCategory... rest) {
		mCategories = Collections.unmodifiableSet(EnumSet.of(first, rest));
	}

	public Set<PlaneCategory> getCategories() {
		return mCategories;
	}

	public boolean is(PlaneCategory category) {
		return mCategories.contains(category);
	}
}
