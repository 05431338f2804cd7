package de.brilaro.cewe.wdyppm.v1;

import android.graphics.RectF;

import de.brilaro.core.lang.HashCalculator;
import de.brilaro.core.lang.Hashable;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.MarshalledObject;
import de.brilaro.xml.serializer.reflection.Root;
import de.brilaro.xml.serializer.reflection.UnmarshalledObject;

import java.io.Serializable;

/**
 * An element placed on a group: an image, a text, an SVG, a drawing or a background. Its position
 * and size are in 1/10 mm of the group, its rotation in degrees around its center; areas of one
 * sub group are painted in the order of their z value. What an area shows is reached through its
 * abstractions ({@link #getAbstraction(Class)}), which its {@link AreaType} decides.
 */
@Root(name = "area")
public class Area implements Comparable<Area>, Hashable, MarshalledObject, UnmarshalledObject, Serializable {

	@Attribute
	private String id;

	@Attribute
	private AreaType type;

	@Attribute
	private float left;

	@Attribute
	private float top;

	@Attribute
	private float width;

	@Attribute
	private float height;

	@Attribute
	private int rotation;

	@Attribute
	private volatile int z;

	@Attribute
	private Boolean visible;

	@Element
	private Data data;

	@Element
	private Markers markers;

	private transient SubGroup parent;

	/**
	 * For unmarshalling.
	 */
	Area() {
	}

	Area(String id, AreaType type) {
		this.id = id;
		this.type = type;
		this.data = new Data();
		this.markers = new Markers();
		data.updateParent(this);
	}

	static Area createCopy(Area a) {
		synchronized (a) {
			Area t = new Area();
			t.id = a.id;
			t.type = a.type;
			t.left = a.left;
			t.top = a.top;
			t.width = a.width;
			t.height = a.height;
			t.rotation = a.rotation;
			t.z = a.z;
			t.visible = a.visible;
			t.data = Data.createCopy(a.data);
			t.data.updateParent(t);
			t.markers = Markers.createCopy(a.getMarkers());
			return t;
		}
	}

	public String getId() {
		return id;
	}

	public AreaType getType() {
		return type;
	}

	public synchronized float getLeft() {
		return left;
	}

	public synchronized void setLeft(float left) {
		this.left = left;
	}

	public synchronized float getTop() {
		return top;
	}

	public synchronized void setTop(float top) {
		this.top = top;
	}

	public synchronized float getWidth() {
		return width;
	}

	public synchronized void setWidth(float width) {
		this.width = width;
	}

	public synchronized float getHeight() {
		return height;
	}

	public synchronized void setHeight(float height) {
		this.height = height;
	}

	/**
	 * The rotation in degrees, clockwise around the area's center.
	 */
	public synchronized int getRotation() {
		return rotation;
	}

	public synchronized void setRotation(int rotation) {
		this.rotation = rotation;
	}

	public synchronized int getZ() {
		return z;
	}

	public synchronized void setZ(int z) {
		this.z = z;
	}

	/**
	 * Sets position and size from the rectangle.
	 */
	public synchronized void set(RectF r) {
		left = r.left;
		top = r.top;
		width = r.width();
		height = r.height();
	}

	public synchronized void set(com.brilaro.wdg.RectF r) {
		left = r.left;
		top = r.top;
		width = r.width();
		height = r.height();
	}

	/**
	 * Writes position and size into the rectangle.
	 */
	public synchronized void get(RectF r) {
		r.set(left, top, left + width, top + height);
	}

	public synchronized void get(com.brilaro.wdg.RectF r) {
		r.set(left, top, left + width, top + height);
	}

	/**
	 * A hidden area is kept in the document but neither shown nor produced.
	 */
	public synchronized boolean isVisible() {
		return visible == null || visible;
	}

	public synchronized void setVisible(boolean visible) {
		this.visible = visible ? null : Boolean.FALSE;
	}

	/**
	 * Whether the area is shown, as a value.
	 */
	public enum Visibility {
		VISIBLE,
		HIDDEN
	}

	public Visibility getVisibility() {
		return isVisible() ? Visibility.VISIBLE : Visibility.HIDDEN;
	}

	public boolean hasAbstraction(Class<?> abstraction) {
		return type.supports(abstraction);
	}

	/**
	 * Returns the area's content as the given abstraction.
	 *
	 * @throws ClassCastException if the area's type does not offer it
	 */
	public <T> T getAbstraction(Class<T> abstraction) {
		if (!hasAbstraction(abstraction)) {
			throw new ClassCastException("area " + id + " of type " + type + " is no " + abstraction.getSimpleName());
		}
		return abstraction.cast(data);
	}

	public <T> T getAbstractionOrNull(Class<T> abstraction) {
		return hasAbstraction(abstraction) ? abstraction.cast(data) : null;
	}

	public boolean isEmpty() {
		return data.isEmpty();
	}

	/**
	 * Empty, and so are all areas its content is entangled with.
	 */
	public boolean isEmptyIncludingEntangledAreas() {
		if (!isEmpty()) {
			return false;
		}
		ProjectDocument doc = getParentDocument();
		for (String other : getMarkers().get(Markers.Namespace.AREA_SET_ENTANGLED)) {
			if (doc != null && !other.equals(id) && doc.hasArea(other) && !doc.getArea(other).isEmpty()) {
				return false;
			}
		}
		return true;
	}

	public boolean willBeRefined() {
		return hasAbstraction(AreaRefinement.class) && getAbstraction(AreaRefinement.class).willBeRefined();
	}

	public synchronized Markers getMarkers() {
		if (markers == null) {
			markers = new Markers();
		}
		markers.restore();
		return markers;
	}

	public MarkerHelper getMarkerHelper() {
		return new MarkerHelper(getMarkers());
	}

	public synchronized SubGroup getParentSubGroup() {
		return parent;
	}

	public Group getParentGroup() {
		SubGroup sg = getParentSubGroup();
		return sg == null ? null : sg.getParentGroup();
	}

	public ProjectDocument getParentDocument() {
		Group g = getParentGroup();
		return g == null ? null : g.getParentDocument();
	}

	synchronized void updateParent(SubGroup subGroup) {
		this.parent = subGroup;
		if (data != null) {
			data.updateParent(this);
		}
	}

	Data getData() {
		return data;
	}

	@Override
	public synchronized void beforeMarshal() {
		getMarkers().store();
		data.beforeMarshal();
	}

	@Override
	public synchronized void unmarshalComplete() {
		if (data == null) {
			data = new Data();
		}
		data.updateParent(this);
		data.unmarshalComplete();
		getMarkers();
	}

	@Override
	public synchronized void hash(HashCalculator hc) {
		hc.update(id);
		hc.update(type.name());
		hc.update(left);
		hc.update(top);
		hc.update(width);
		hc.update(height);
		hc.update(rotation);
		hc.update(z);
		hc.update(isVisible());
		hc.update(data);
		hc.update(getMarkers());
	}

	/**
	 * A hash of the area's placement and content; changes whenever one of them changes.
	 */
	synchronized int contentHashCode() {
		int h = id.hashCode();
		h = 31 * h + type.hashCode();
		h = 31 * h + Float.floatToIntBits(left);
		h = 31 * h + Float.floatToIntBits(top);
		h = 31 * h + Float.floatToIntBits(width);
		h = 31 * h + Float.floatToIntBits(height);
		h = 31 * h + rotation;
		h = 31 * h + z;
		h = 31 * h + (isVisible() ? 1 : 0);
		h = 31 * h + data.hashCode();
		return 31 * h + getMarkers().hashCode();
	}

	/**
	 * Orders by z value, then by id; without the areas' locks, as the sorts run under their group's
	 * and subgroup's, which a task holding an area under the document's (PEE_Cewe) may wait for.
	 */
	@Override
	public int compareTo(Area o) {
		int c = Integer.compare(z, o.z);
		return c != 0 ? c : id.compareTo(o.id);
	}

	@Override
	public String toString() {
		return "Area(" + id + ", " + type + ")";
	}
}
