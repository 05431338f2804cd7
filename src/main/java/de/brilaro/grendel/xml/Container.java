/*
 * A graphics element that holds child elements; the indexed list methods delegate to
 * GrendelNode.of(this). add(Element) and remove(Element) go through a JNIObjectList wrapping this
 * container. A child's transform relative to this container comes from
 * GrendelNode.relativeTransform.
 */
package de.brilaro.grendel.xml;

import de.brilaro.grendel.GrendelNode;

import de.brilaro.android_native.vut_jni.mat3d;
import de.brilaro.jni.JNIList;
import de.brilaro.jni.JNIObjectList;

public class Container extends Element implements JNIList<Element>{
	JNIObjectList<Element> mElements;

	protected Container(){
		super(false);
	}
	protected Container(boolean aInitFromAndroidAlreadyHappend){
		super(aInitFromAndroidAlreadyHappend);
	}

	/**
	 * The list is created on the first call and reused afterwards, so every later call returns the
	 * same object.
	 */
	public JNIObjectList<Element> elements(){
		if(mElements == null){
			mElements = new JNIObjectList<Element>(this);
		}
		return mElements;
	}

	public void add(Element elem){
		elements().add(elem);
	}

	public void remove(Element elem){
		elements().remove(elem);
	}

	/**
	 * Computes the relative transform of some element within this container.
	 * 
	 * @param elem
	 */
	public double[] relativeTransform(Element elem) { return GrendelNode.relativeTransform(this, elem); }
	
	/**
	 * Returns the relative transform within this surface and applies the element's own transform,
	 * if it is derived from Matrix.
	 * 
	 * @param aElement
	 */
	public mat3d relativeTransformOf(Element aElement){
		// The relative transform comes first, and a Matrix element's own transform is multiplied
		// on its right; other element types get only the relative transform.
		mat3d ret = new mat3d(relativeTransform(aElement));
		if(aElement instanceof Matrix){
			ret = ret.times(new mat3d(((Matrix)aElement).getTransform()));
		}
		return ret;
	}


	@Override
	public int size() { return GrendelNode.of(this).size(); }

	@Override
	public void add(int index, Element elem) { GrendelNode.of(this).add(this, index, elem); }


	@Override
	public void remove(int index) { GrendelNode.of(this).remove(index); }


	@Override
	public void clear() { GrendelNode.of(this).clear(); }


	@Override
	public Element get(int index) { return GrendelNode.of(this).get(index); }


	@Override
	public void set(int index, Element elem) { GrendelNode.of(this).set(this, index, elem); }
	
	@Override
	public String toString(){
		return String.format("%s numChildren=%d", super.toString(), elements().size());
	}

}
