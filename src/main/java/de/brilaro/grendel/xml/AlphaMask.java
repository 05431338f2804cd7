/*
 * A container element that keeps its mask name and surface color as keyed properties on its
 * GrendelNode. Only the public constructor taking a Context calls create for the node.
 */
package de.brilaro.grendel.xml;

import de.brilaro.grendel.GrendelNode;

import de.brilaro.grendel.Context;

public class AlphaMask extends Container {
	
	private void create(Context c) { GrendelNode.create(this, c); }
	
	private AlphaMask(){
		super(false);
	}
	
	public AlphaMask(Context c){
		super(false);
		create(c);
	}
	
	protected AlphaMask(boolean aInitFromAndroidAlreadyHappend){
		super(aInitFromAndroidAlreadyHappend);
	}

	public String getMask() { return (String) GrendelNode.of(this).get("mask", null); }
	public void setMask(String aValue) { GrendelNode.of(this).set("mask", aValue); }
	
	/**
	 * The fallback is an all-zero RGBA array, and the result is a clone, so writing to it leaves
	 * the stored color unchanged.
	 */
	public float[] getSurfaceColor() { return ((float[]) GrendelNode.of(this).get("surfaceColor", new float[4])).clone(); }
	public void setSurfaceColor(float r, float g, float b, float a) { GrendelNode.of(this).set("surfaceColor", new float[]{r, g, b, a}); }
	

	@Override
	public String toString(){
		return String.format("%s mask=%s", super.toString(), getMask());
	}


}
