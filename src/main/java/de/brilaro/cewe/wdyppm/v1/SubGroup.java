package de.brilaro.cewe.wdyppm.v1;

import de.brilaro.core.lang.HashCalculator;
import de.brilaro.core.lang.Hashable;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * One layer of a group, holding its areas. Iterating gives the areas sorted by z.
 */
@Root(name = "subgroup")
public class SubGroup implements Iterable<Area>, Hashable, Serializable {

	@Attribute
	private SubGroupId id;

	@ElementList(entry = "area")
	private List<Area> areas = new ArrayList<>();

	// read without the lock, as Group's parent is
	private transient volatile Group parent;

	/**
	 * For unmarshalling.
	 */
	SubGroup() {
	}

	SubGroup(SubGroupId id) {
		this.id = id;
	}

	public SubGroupId getId() {
		return id;
	}

	public Group getParentGroup() {
		return parent;
	}

	synchronized void updateParent(Group group) {
		parent = group;
		if (areas == null) {
			areas = new ArrayList<>();
		}
		for (Area a : areas) {
			a.updateParent(this);
		}
	}

	/**
	 * A snapshot of the areas, sorted by z.
	 */
	public synchronized List<Area> getSortedAreas() {
		List<Area> ret = new ArrayList<>(areas);
		Collections.sort(ret);
		return ret;
	}

	synchronized List<Area> getAreas() {
		return areas;
	}

	synchronized void add(Area a) {
		areas.add(a);
		a.updateParent(this);
	}

	synchronized boolean remove(Area a) {
		return areas.remove(a);
	}

	/**
	 * The highest z value of the areas, or -1 without areas.
	 */
	synchronized int getMaxZ() {
		int max = -1;
		for (Area a : areas) {
			max = Math.max(max, a.getZ());
		}
		return max;
	}

	@Override
	public Iterator<Area> iterator() {
		return getSortedAreas().iterator();
	}

	@Override
	public void hash(HashCalculator hc) {
		hc.update(id.name());
		for (Area a : getSortedAreas()) {
			hc.update(a);
		}
	}
}
