package de.brilaro.grendel.xml;

import de.brilaro.grendel.GrendelNode;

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
	
	private void create(Context c) { GrendelNode.create(this, c); }
	
	/**
	 * The array must be in a form mat3d accepts, because Container.relativeTransformOf wraps
	 * getTransform() in a mat3d.
	 */
	public void setTransform(double[] value) { GrendelNode.of(this).setTransform(value); }
	public double[] getTransform() { return GrendelNode.of(this).getTransform(); }
	
	public void multiply(double[] value) { GrendelNode.of(this).multiply(value); }
	
	
	/**
	 * Rotates by the given radians around the pivot (px, py).
	 */
	public void rotate(double radians, double px, double py) { GrendelNode.of(this).rotate(radians, px, py); }
	
	/**
	 * Translates by (px, py).
	 */
	public void translate(double px, double py) { GrendelNode.of(this).translate(px, py); }
	
	/**
	 * Scales around the pivot (px, py); a factor > 1 scales up.
	 */
	public void scale(double factorX, double factorY, double px, double py) { GrendelNode.of(this).scale(factorX, factorY, px, py); }
	
	/**
	 * Resets the current matrix to identity
	 */
	public void reset() { GrendelNode.of(this).reset(); }
	
	@Override
	public String toString(){
		// Adds nothing to the string form of the superclass.
		return super.toString();
	}

	
}
