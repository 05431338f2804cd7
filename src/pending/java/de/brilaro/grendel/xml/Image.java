package de.brilaro.grendel.xml;

import de.brilaro.grendel.Context;

public class Image extends Element{


	protected Image(){
		super(false);
	}

	public Image(Context c){
		// Runs the protected constructor with false, then create(c) sets up the native object.
		this(false);
		create(c);
	}
	
	protected Image(boolean aInitFromAndroidAlreadyHappend){
		super(aInitFromAndroidAlreadyHappend);
	}
	
	private native void create(Context c);

	public native String getId();
	public native void setId(String value);

	public native boolean getPreserveSize();
	public native boolean setPreserveSize(boolean value);

	public native float[] getSurfaceColor();
	public native void setSurfaceColor(float r, float g, float b, float a);
	
	
	@Override
	public String toString(){
		// The surface colour array must hold four components for the format below.
		float[] color = getSurfaceColor();
		return String.format("%s id=%s color=(%f,%f,%f,%f)", super.toString(), getId(), color[0], color[1], color[2], color[3]);
	}
}
