package de.brilaro.grendel.xml;

import de.brilaro.grendel.Context;

public class Matrix extends Transform {

	/**
	 * Creates a simple matrix transformation elements which computes
	 * a 3d matrix for 2d use inside of surfaces.
	 * 
	 * It does not implement Container so that
	 * its children can be only a single graphics fragment.
	 * 
	 */
	protected Matrix(){
		
	}
	
	public Matrix(Context c){
		this(true);
		create(c);
	}
	
	
    protected Matrix(boolean aInitFromAndroidAlreadyHappend) {
        super(aInitFromAndroidAlreadyHappend);
    }
	
	private native void create(Context c);
	
	/**
	 * The array must be in a form mat3d accepts, because Container.relativeTransformOf wraps
	 * getTransform() in a mat3d.
	 */
	public native void setTransform(double[] value);
	public native double[] getTransform();
	
	public native void multiply(double[] value);
	
	
	/**
	 * Rotates by the given degrees around the pivot (px, py).
	 */
	public native void rotate(double degrees, double px, double py);
	
	/**
	 * Translates by (px, py).
	 */
	public native void translate(double px, double py);
	
	/**
	 * Scales around the pivot (px, py); a factor > 1 scales up.
	 */
	public native void scale(double factorX, double factorY, double px, double py);
	
	/**
	 * Resets the current matrix to identity
	 */
	public native void reset();
	
	@Override
	public String toString(){
		// Adds nothing to the string form of the superclass.
		return super.toString();
	}

	
}
