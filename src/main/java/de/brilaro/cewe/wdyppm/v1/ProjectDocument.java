package de.brilaro.cewe.wdyppm.v1;

import android.graphics.RectF;

import de.brilaro.core.lang.HashCalculator;
import de.brilaro.core.lang.Hashable;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.MarshalledObject;
import de.brilaro.xml.serializer.reflection.Root;
import de.brilaro.xml.serializer.reflection.UnmarshalledObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The document of a photo product project: its article and its groups (pages, double pages,
 * months, card sides), each with planes and layers of areas, plus document wide properties
 * (videos, refinement) and the editor's settings. Product documents extend it.
 */
@Root(name = "document")
public class ProjectDocument implements ProjectResourceAccess, Hashable, MarshalledObject, UnmarshalledObject, Serializable {

	/**
	 * A document, or a value in it, does not hold what it must.
	 */
	public static class ValidationException extends RuntimeException {
		public ValidationException(String message) {
			super(message);
		}
	}

	@Attribute
	private String articleId;

	@ElementList(entry = "group")
	private List<Group> groups = new ArrayList<>();

	@ElementList(entry = "video")
	private List<PropertiesVideo> videos = new ArrayList<>();

	@ElementList(entry = "refinement")
	private List<PropertiesRefinement> refinements = new ArrayList<>();

	@Element
	private EditorSettings editorSettings = new EditorSettings();

	/**
	 * What went wrong loading an area's content, by area id; not stored.
	 */
	private transient Map<String, Throwable> exceptions = new HashMap<>();

	/**
	 * A deep copy of the document, of the same class.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends ProjectDocument> T createCopy(T doc) {
		synchronized (doc) {
			doc.beforeMarshal();
			try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
					oos.writeObject(doc);
				}
				T copy;
				try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()))) {
					copy = (T) ois.readObject();
				}
				copy.unmarshalComplete();
				return copy;
			} catch (IOException | ClassNotFoundException e) {
				throw new IllegalStateException("cannot copy " + doc.getClass().getName(), e);
			}
		}
	}

	// article

	public synchronized String getArticleId() {
		return articleId;
	}

	public synchronized void setArticleId(String articleId) {
		this.articleId = articleId;
	}

	/**
	 * The article id as a number, 0 if none is set.
	 */
	public synchronized int getArticleIdAsInt() {
		return articleId == null ? 0 : Integer.parseInt(articleId.trim());
	}

	public synchronized EditorSettings getEditorSettings() {
		if (editorSettings == null) {
			editorSettings = new EditorSettings();
		}
		return editorSettings;
	}

	// groups

	/**
	 * The groups in the order of their ids.
	 */
	public synchronized List<Group> getGroups() {
		List<Group> ret = new ArrayList<>(groups);
		Collections.sort(ret, (a, b) -> a.getId().compareTo(b.getId()));
		return ret;
	}

	public synchronized Group getGroup(GroupId id) {
		for (Group g : groups) {
			if (g.getId() == id) {
				return g;
			}
		}
		return null;
	}

	public synchronized int getGroupCount() {
		return groups.size();
	}

	/**
	 * Adds an empty group; an existing group of that id is returned as it is.
	 */
	public synchronized Group addGroup(GroupId id) {
		Group g = getGroup(id);
		if (g == null) {
			g = new Group(id);
			groups.add(g);
			g.updateParent(this);
		}
		return g;
	}

	/**
	 * Removes the group and its areas. With shiftFollowing, the groups of the same kind after it
	 * (e.g. the double pages after a removed double page) move one down, so no gap remains.
	 */
	public synchronized void removeGroup(GroupId id, boolean shiftFollowing) {
		Group g = getGroup(id);
		if (g == null) {
			return;
		}
		groups.remove(g);
		for (Area a : g.getSortedAreas()) {
			exceptions().remove(a.getId());
		}
		if (!shiftFollowing) {
			return;
		}
		String kind = kindOf(id);
		List<Group> following = new ArrayList<>();
		for (Group o : getGroups()) {
			if (kindOf(o.getId()).equals(kind) && o.getId().ordinal() > id.ordinal()) {
				following.add(o);
			}
		}
		GroupId free = id;
		for (Group o : following) {
			GroupId next = o.getId();
			o.setId(free);
			free = next;
		}
	}

	/**
	 * Moves the group to the place of target; the groups of the same kind in between shift one
	 * place towards the place it left (e.g. moving page 2 to page 5 makes pages 3 to 5 pages 2 to 4).
	 */
	public synchronized void moveGroup(GroupId source, GroupId target) {
		Group moved = getGroup(source);
		if (moved == null || source == target || !kindOf(source).equals(kindOf(target))) {
			return;
		}
		String kind = kindOf(source);
		boolean forward = source.ordinal() < target.ordinal();
		int lo = Math.min(source.ordinal(), target.ordinal());
		int hi = Math.max(source.ordinal(), target.ordinal());
		List<GroupId> ids = new ArrayList<>();
		for (GroupId id : GroupId.values()) {
			if (id.ordinal() >= lo && id.ordinal() <= hi && kindOf(id).equals(kind)) {
				ids.add(id);
			}
		}
		// the groups in between, each with the id it takes
		List<Group> shifted = new ArrayList<>();
		List<GroupId> newIds = new ArrayList<>();
		for (int i = 0; i < ids.size(); i++) {
			GroupId id = ids.get(i);
			if (id == source) {
				continue;
			}
			Group g = getGroup(id);
			if (g != null) {
				shifted.add(g);
				newIds.add(forward ? ids.get(i - 1) : ids.get(i + 1));
			}
		}
		for (int i = 0; i < shifted.size(); i++) {
			shifted.get(i).setId(newIds.get(i));
		}
		moved.setId(target);
	}

	// the name of a group id without its number, e.g. "DoublePage" for DoublePage3
	private static String kindOf(GroupId id) {
		return id.name().replaceAll("\\d+$", "");
	}

	public synchronized Group addSubGroup(GroupId groupId, SubGroupId subGroupId) {
		requireGroup(groupId).addSubGroup(subGroupId);
		return getGroup(groupId);
	}

	// planes

	public synchronized void putPlane(GroupId groupId, PlaneType type, Plane plane) {
		requireGroup(groupId).putPlane(type, plane);
	}

	public synchronized Plane getPlane(GroupId groupId, PlaneType type) {
		return requireGroup(groupId).getPlane(type);
	}

	public synchronized RectF getPlaneBounds(GroupId groupId, PlaneType type) {
		return requireGroup(groupId).getPlaneBounds(type);
	}

	private Group requireGroup(GroupId id) {
		Group g = getGroup(id);
		if (g == null) {
			throw new ValidationException("no group " + id);
		}
		return g;
	}

	// areas

	/**
	 * A new id, unique in this and every other document.
	 */
	public String nextUUID() {
		return UUID.randomUUID().toString();
	}

	public Area addArea(GroupId groupId, SubGroupId subGroupId, AreaType type) {
		return addArea(groupId, subGroupId, nextUUID(), type);
	}

	/**
	 * Adds an empty area on top of the sub group's areas; the group and sub group are made as
	 * needed.
	 *
	 * @throws ValidationException if the id is taken
	 */
	public synchronized Area addArea(GroupId groupId, SubGroupId subGroupId, String areaId, AreaType type) {
		if (hasArea(areaId)) {
			throw new ValidationException("area id in use: " + areaId);
		}
		SubGroup sg = addGroup(groupId).addSubGroup(subGroupId);
		Area a = new Area(areaId, type);
		a.setZ(sg.getMaxZ() + 1);
		sg.add(a);
		return a;
	}

	public synchronized boolean hasArea(String areaId) {
		return findArea(areaId) != null;
	}

	/**
	 * @throws ValidationException if there is no such area
	 */
	public synchronized Area getArea(String areaId) {
		Area a = findArea(areaId);
		if (a == null) {
			throw new ValidationException("no area " + areaId);
		}
		return a;
	}

	private Area findArea(String areaId) {
		for (Group g : groups) {
			Area a = g.findArea(areaId);
			if (a != null) {
				return a;
			}
		}
		return null;
	}

	/**
	 * Removes the area; returns false if there was none.
	 */
	public synchronized boolean removeArea(String areaId) {
		Area a = findArea(areaId);
		if (a == null) {
			return false;
		}
		exceptions().remove(areaId);
		return a.getParentSubGroup().remove(a);
	}

	public synchronized SubGroup getSubGroupOfArea(String areaId) {
		return getArea(areaId).getParentSubGroup();
	}

	/**
	 * Puts the area above all other areas of its sub group.
	 */
	public synchronized void areaSendToFront(String areaId) {
		Area a = getArea(areaId);
		SubGroup sg = a.getParentSubGroup();
		int max = sg.getMaxZ();
		if (a.getZ() < max || countZ(sg, max) > 1) {
			a.setZ(max + 1);
		}
	}

	/**
	 * The two areas change places in the z order.
	 */
	public synchronized void swapAreasZ(String areaId1, String areaId2) {
		Area a1 = getArea(areaId1);
		Area a2 = getArea(areaId2);
		int z = a1.getZ();
		a1.setZ(a2.getZ());
		a2.setZ(z);
	}

	/**
	 * Puts the area directly in front of the other; the areas of the other's sub group in front
	 * of it move one up.
	 */
	public synchronized void areaInFrontOf(String areaId, String otherId) {
		Area a = getArea(areaId);
		Area other = getArea(otherId);
		int z = other.getZ();
		for (Area o : other.getParentSubGroup().getAreas()) {
			if (o != a && o.getZ() > z) {
				o.setZ(o.getZ() + 1);
			}
		}
		a.setZ(z + 1);
	}

	/**
	 * Puts the area directly behind the other; the other and the areas of its sub group in front
	 * of it move one up.
	 */
	public synchronized void areaBehindOf(String areaId, String otherId) {
		Area a = getArea(areaId);
		Area other = getArea(otherId);
		int z = other.getZ();
		for (Area o : other.getParentSubGroup().getAreas()) {
			if (o != a && o.getZ() >= z) {
				o.setZ(o.getZ() + 1);
			}
		}
		a.setZ(z);
	}

	private static int countZ(SubGroup sg, int z) {
		int n = 0;
		for (Area a : sg.getAreas()) {
			if (a.getZ() == z) {
				n++;
			}
		}
		return n;
	}

	/**
	 * The areas of all groups that carry the value in the marker namespace.
	 */
	public synchronized List<Area> collectAreasByMarker(Markers.Namespace namespace, String value) {
		List<Area> ret = new ArrayList<>();
		for (Group g : getGroups()) {
			ret.addAll(g.collectAreasByMarker(namespace, value));
		}
		return ret;
	}

	// exceptions of areas

	public synchronized void putException(String areaId, Throwable t) {
		exceptions().put(areaId, t);
	}

	public synchronized Throwable getException(String areaId) {
		return exceptions().get(areaId);
	}

	public synchronized void removeException(String areaId) {
		exceptions().remove(areaId);
	}

	private Map<String, Throwable> exceptions() {
		if (exceptions == null) {
			exceptions = new HashMap<>();
		}
		return exceptions;
	}

	// properties

	/**
	 * Creates properties of the given kind and adds them to the document.
	 */
	@SuppressWarnings("unchecked")
	public synchronized <T> T createProperties(Class<T> type) {
		if (type == PropertiesVideo.class) {
			PropertiesVideo v = new PropertiesVideo();
			videos.add(v);
			return (T) v;
		}
		if (type == PropertiesRefinement.class) {
			PropertiesRefinement r = new PropertiesRefinement();
			refinements.add(r);
			return (T) r;
		}
		throw new IllegalArgumentException("unknown properties " + type);
	}

	/**
	 * The document's properties of the given kind, in the order they were added.
	 */
	@SuppressWarnings("unchecked")
	public synchronized <T> List<T> getProperties(Class<T> type) {
		if (type == PropertiesVideo.class) {
			return (List<T>) new ArrayList<>(videos);
		}
		if (type == PropertiesRefinement.class) {
			return (List<T>) new ArrayList<>(refinements);
		}
		return new ArrayList<>();
	}

	public synchronized boolean removeProperties(Object properties) {
		return videos.remove(properties) || refinements.remove(properties);
	}

	/**
	 * Same as {@link #removeProperties(Object)}.
	 */
	public synchronized boolean propertiesRemove(Object properties) {
		return removeProperties(properties);
	}

	/**
	 * Adds what the document needs of the downloadable content: the fonts of its texts. Product
	 * documents add their designs.
	 */
	public synchronized void gatherDependencies(DTDependencies.CCWDependencies dependencies) {
		for (Group g : getGroups()) {
			for (Area a : g.getSortedAreas()) {
				if (a.hasAbstraction(AreaHtml.class) && a.getAbstraction(AreaHtml.class).getMarkup() != null) {
					for (String font : HtmlTextEditorPPM.editHTML(a.getAbstraction(AreaHtml.class)).getFontFamilies()) {
						dependencies.addFonts(font);
					}
				}
			}
		}
	}

	// resources

	/**
	 * Every use of an image in an area and every video.
	 */
	@Override
	public synchronized List<ResourceHolder> getResources() {
		List<ResourceHolder> ret = new ArrayList<>();
		for (Group g : getGroups()) {
			for (Area a : g.getSortedAreas()) {
				if (a.hasAbstraction(ResourceHolder.class)) {
					ret.add(a.getAbstraction(ResourceHolder.class));
				}
			}
		}
		for (PropertiesVideo v : videos) {
			ret.add(new VideoResourceHolder(v));
		}
		return ret;
	}

	// storing

	@Override
	public synchronized void beforeMarshal() {
		for (Group g : groups) {
			for (Area a : g.getSortedAreas()) {
				a.beforeMarshal();
			}
		}
	}

	/**
	 * Links the parts to their parents once they are read.
	 */
	@Override
	public synchronized void unmarshalComplete() {
		if (groups == null) {
			groups = new ArrayList<>();
		}
		if (videos == null) {
			videos = new ArrayList<>();
		}
		if (refinements == null) {
			refinements = new ArrayList<>();
		}
		for (Group g : groups) {
			g.unmarshalComplete();
			g.updateParent(this);
			for (Area a : g.getSortedAreas()) {
				a.unmarshalComplete();
			}
		}
	}

	@Override
	public synchronized void hash(HashCalculator hc) {
		beforeMarshal();
		hc.update(articleId);
		for (Group g : getGroups()) {
			hc.update(g);
		}
		for (PropertiesVideo v : videos) {
			hc.update(v.getAreaSetMeta());
			hc.update(v.getVideoURI() == null ? null : v.getVideoURI().toJson());
		}
		for (PropertiesRefinement r : refinements) {
			hc.update(r.getRefinementType().name());
		}
	}
}
