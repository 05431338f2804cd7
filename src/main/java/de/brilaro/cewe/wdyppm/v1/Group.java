package de.brilaro.cewe.wdyppm.v1;

import android.graphics.RectF;

import de.brilaro.core.lang.HashCalculator;
import de.brilaro.core.lang.Hashable;
import de.brilaro.core.lang.Predicate;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;
import de.brilaro.xml.serializer.reflection.UnmarshalledObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A page, double page, month sheet or card side of a project document: its planes and its layers
 * ({@link SubGroup}s) of areas.
 */
@Root(name = "group")
public class Group implements Iterable<SubGroup>, Hashable, UnmarshalledObject, Serializable {

	@Attribute
	private GroupId id;

	@ElementList(entry = "plane")
	private List<Plane> planes = new ArrayList<>();

	@ElementList(entry = "subgroup")
	private List<SubGroup> subGroups = new ArrayList<>();

	// read without the lock: an area's lock holder asks for its document (PEE_Cewe), while a
	// group's lock holder may wait for its areas' locks (hash, copy)
	private transient volatile ProjectDocument parent;

	/**
	 * For unmarshalling.
	 */
	Group() {
	}

	Group(GroupId id) {
		this.id = id;
	}

	public GroupId getId() {
		return id;
	}

	synchronized void setId(GroupId id) {
		this.id = id;
	}

	public ProjectDocument getParentDocument() {
		return parent;
	}

	synchronized void updateParent(ProjectDocument doc) {
		parent = doc;
		for (SubGroup sg : subGroups) {
			sg.updateParent(this);
		}
	}

	// planes

	/**
	 * The plane of the given type, null if the group has none.
	 */
	public synchronized Plane getPlane(PlaneType type) {
		for (Plane p : planes) {
			if (p.getId() == type) {
				return p;
			}
		}
		return null;
	}

	public boolean hasPlane(PlaneType type) {
		return getPlane(type) != null;
	}

	synchronized void putPlane(PlaneType type, Plane plane) {
		Plane old = getPlane(type);
		if (old != null) {
			planes.remove(old);
		}
		plane.setId(type);
		planes.add(plane);
	}

	/**
	 * The planes whose type the filter accepts, in the order of their types.
	 */
	public synchronized List<Plane> filterPlanes(Predicate<PlaneType> filter) {
		List<Plane> ret = new ArrayList<>();
		for (PlaneType t : filterPlaneTypes(filter)) {
			ret.add(getPlane(t));
		}
		return ret;
	}

	/**
	 * The types of the group's planes that the filter accepts, in declaration order.
	 */
	public synchronized List<PlaneType> filterPlaneTypes(Predicate<PlaneType> filter) {
		List<PlaneType> ret = new ArrayList<>();
		for (PlaneType t : PlaneType.values()) {
			if (hasPlane(t) && filter.apply(t)) {
				ret.add(t);
			}
		}
		return ret;
	}

	/**
	 * The bounds of the plane; an empty rectangle if the group has none.
	 */
	public RectF getPlaneBounds(PlaneType type) {
		Plane p = getPlane(type);
		if (p == null) {
			return new RectF();
		}
		Rect r = p.getInset();
		return new RectF(r.getLeft(), r.getTop(), r.getRight(), r.getBottom());
	}

	// sub groups

	public synchronized SubGroup getSubGroup(SubGroupId id) {
		for (SubGroup sg : subGroups) {
			if (sg.getId() == id) {
				return sg;
			}
		}
		return null;
	}

	/**
	 * The ids of the group's sub groups, lowest layer first.
	 */
	public synchronized List<SubGroupId> getSubGroupIds() {
		List<SubGroupId> ret = new ArrayList<>();
		for (SubGroupId id : SubGroupId.values()) {
			if (getSubGroup(id) != null) {
				ret.add(id);
			}
		}
		return ret;
	}

	synchronized SubGroup addSubGroup(SubGroupId id) {
		SubGroup sg = getSubGroup(id);
		if (sg == null) {
			sg = new SubGroup(id);
			subGroups.add(sg);
			sg.updateParent(this);
		}
		return sg;
	}

	/**
	 * Iterates over the sub groups, lowest layer first.
	 */
	@Override
	public synchronized Iterator<SubGroup> iterator() {
		List<SubGroup> ret = new ArrayList<>();
		for (SubGroupId sgid : getSubGroupIds()) {
			ret.add(getSubGroup(sgid));
		}
		return ret.iterator();
	}

	// areas

	/**
	 * All areas in painting order: by layer, then by z.
	 */
	public List<Area> getSortedAreas() {
		return filterAreasBySubGroupId(id -> true);
	}

	/**
	 * The areas of the sub groups the filter accepts, in painting order.
	 */
	public synchronized List<Area> filterAreasBySubGroupId(Predicate<SubGroupId> filter) {
		List<Area> ret = new ArrayList<>();
		for (SubGroupId sgid : getSubGroupIds()) {
			if (filter.apply(sgid)) {
				ret.addAll(getSubGroup(sgid).getSortedAreas());
			}
		}
		return ret;
	}

	/**
	 * The areas that carry the value in the marker namespace, in painting order.
	 */
	public List<Area> collectAreasByMarker(Markers.Namespace namespace, String value) {
		List<Area> ret = new ArrayList<>();
		for (Area a : getSortedAreas()) {
			if (a.getMarkers().get(namespace).has(value)) {
				ret.add(a);
			}
		}
		return ret;
	}

	synchronized Area findArea(String areaId) {
		for (SubGroup sg : subGroups) {
			for (Area a : sg.getAreas()) {
				if (a.getId().equals(areaId)) {
					return a;
				}
			}
		}
		return null;
	}

	static Group createCopy(Group g) {
		synchronized (g) {
			Group t = new Group(g.id);
			for (Plane p : g.planes) {
				t.planes.add(Plane.createCopy(p));
			}
			for (SubGroup sg : g.subGroups) {
				SubGroup tsg = t.addSubGroup(sg.getId());
				for (Area a : sg.getAreas()) {
					tsg.add(Area.createCopy(a));
				}
			}
			return t;
		}
	}

	@Override
	public synchronized void unmarshalComplete() {
		if (planes == null) {
			planes = new ArrayList<>();
		}
		if (subGroups == null) {
			subGroups = new ArrayList<>();
		}
	}

	@Override
	public synchronized void hash(HashCalculator hc) {
		hc.update(id.name());
		for (PlaneType t : PlaneType.values()) {
			Plane p = getPlane(t);
			if (p != null) {
				hc.update(p);
			}
		}
		for (SubGroupId sgid : getSubGroupIds()) {
			hc.update(getSubGroup(sgid));
		}
	}

	/**
	 * Hashes the group's content, so a changed group gives (most likely) another value.
	 */
	@Override
	public synchronized int hashCode() {
		int h = id.hashCode();
		for (Plane p : planes) {
			h = 31 * h + p.getId().hashCode();
			h = 31 * h + p.getInset().hashCode();
		}
		for (Area a : getSortedAreas()) {
			h = 31 * h + a.contentHashCode();
		}
		return h;
	}

	@Override
	public boolean equals(Object o) {
		return this == o;
	}

	@Override
	public String toString() {
		return "Group(" + id + ")";
	}
}
