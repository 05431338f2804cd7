// Stands in for the maker's native scene graph (grendel): the state of each element (its
// properties, its children and its parent) kept on the JVM, and the transforms computed with the
// vut matrix arithmetic.
package de.brilaro.grendel;

import de.brilaro.android_native.vut_jni.mat3d;
import de.brilaro.android_native.vut_jni.vec2d;
import de.brilaro.grendel.xml.Container;
import de.brilaro.grendel.xml.Element;
import de.brilaro.grendel.xml.Matrix;
import de.brilaro.jni.JNIObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class GrendelNode {
	private final Map<String, Object> mProperties = new HashMap<>();
	private final List<Element> mChildren = new ArrayList<>();
	private Container mParent;
	private Context mContext;
	private mat3d mTransform = new mat3d();

	/**
	 * The node of the element; one is made on first use.
	 */
	public static synchronized GrendelNode of(JNIObject element) {
		Object peer = element.getPeer();
		if (peer == null) {
			peer = new GrendelNode();
			element.setPeer(peer);
		}
		return (GrendelNode) peer;
	}

	/**
	 * Makes the element's node in the context.
	 */
	public static void create(JNIObject element, Context context) {
		of(element).mContext = context;
	}

	public synchronized Object get(String name, Object fallback) {
		Object v = mProperties.get(name);
		return v != null ? v : fallback;
	}

	public synchronized void set(String name, Object value) {
		mProperties.put(name, value);
	}

	public Context getContext() {
		return mContext;
	}

	public synchronized Container getParent() {
		return mParent;
	}

	// the children of a container

	public synchronized int size() {
		return mChildren.size();
	}

	public synchronized Element get(int index) {
		return mChildren.get(index);
	}

	public void add(Container owner, int index, Element elem) {
		GrendelNode child = of(elem);
		Container old = child.getParent();
		if (old == owner) {
			// moved within this container: the index counts without its old place
			int at;
			synchronized (this) {
				at = mChildren.indexOf(elem);
			}
			remove(at);
			if (at < index) {
				index--;
			}
		} else if (old != null) {
			old.remove(elem);
		}
		synchronized (this) {
			mChildren.add(index, elem);
		}
		synchronized (child) {
			child.mParent = owner;
		}
	}

	public void remove(int index) {
		Element e;
		synchronized (this) {
			e = mChildren.remove(index);
		}
		GrendelNode child = of(e);
		synchronized (child) {
			child.mParent = null;
		}
	}

	public void set(Container owner, int index, Element elem) {
		remove(index);
		add(owner, index, elem);
	}

	public void clear() {
		while (size() > 0) {
			remove(size() - 1);
		}
	}

	/**
	 * The transform from the element's coordinates into the container's: the product of the
	 * Matrix elements between them (the element's own one not included). Throws when the element
	 * is not inside the container.
	 */
	public static double[] relativeTransform(Container container, Element elem) {
		mat3d m = new mat3d();
		Container p = of(elem).getParent();
		while (p != container) {
			if (p == null) {
				throw new IllegalArgumentException(elem + " is not inside " + container);
			}
			if (p instanceof Matrix) {
				m = new mat3d(((Matrix) p).getTransform()).times(m);
			}
			p = of(p).getParent();
		}
		return m.getValues();
	}

	// the transform of a Matrix element

	public synchronized double[] getTransform() {
		return mTransform.getValues().clone();
	}

	public synchronized void setTransform(double[] values) {
		mTransform = new mat3d(values);
	}

	public synchronized void multiply(double[] values) {
		mTransform = mTransform.times(new mat3d(values));
	}

	public synchronized void rotate(double radians, double px, double py) {
		mTransform.rotate(Math.toDegrees(radians), new vec2d(px, py));
	}

	public synchronized void translate(double px, double py) {
		mTransform.translate(new vec2d(px, py));
	}

	public synchronized void scale(double fx, double fy, double px, double py) {
		mTransform.scale(new vec2d(fx, fy), new vec2d(px, py));
	}

	public synchronized void reset() {
		mTransform.setIdentity();
	}
}
