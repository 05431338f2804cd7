package de.brilaro.grendel.xml;

import de.brilaro.grendel.Context;

public class AlphaMask extends Container {
	
	private native void create(Context c);
	
	/**
	 * This constructor does not call create, so it makes no native object.
	 */
	private AlphaMask(){
		super(false);
	}
	
	/**
	 * Only this constructor calls create(c), after the superclass constructor has run.
	 */
	public AlphaMask(Context c){
		super(false);
		create(c);
	}
	
	protected AlphaMask(boolean aInitFromAndroidAlreadyHappend){
		super(aInitFromAndroidAlreadyHappend);
	}

	public native String getMask();
	public native void setMask(String aValue);
	
	public native float[] getSurfaceColor();
	public native void setSurfaceColor(float r, float g, float b, float a);
	

	@Override
	public String toString(){
		return String.format("%s mask=%s", super.toString(), getMask());
	}


}
