package de.brilaro.grendel.xml;

import de.brilaro.grendel.GrendelNode;

/**
 * A simple base path describing class. A path has always a stroke width,
 * a stroke color and a fill color. Both can be set to transparent.
 *
 */
public class Geometry extends Element{

	/**
	 * Only subclasses can construct this. There is no create call here.
	 */
	protected Geometry(){
		super(false);
	}
	
	public void setStrokeWidth(double aWidth) { GrendelNode.of(this).set("strokeWidth", aWidth); }
	public double getStrokeWidth() { return (Double) GrendelNode.of(this).get("strokeWidth", 0.0); }
	
	public void setStrokeColor(float r, float g, float b, float a) { GrendelNode.of(this).set("strokeColor", new float[]{r, g, b, a}); }
	public float[] getStrokeColor() { return ((float[]) GrendelNode.of(this).get("strokeColor", new float[4])).clone(); }
	
	public void setFillColor(float r, float g, float b, float a) { GrendelNode.of(this).set("fillColor", new float[]{r, g, b, a}); }
	public float[] getFillColor() { return ((float[]) GrendelNode.of(this).get("fillColor", new float[4])).clone(); }
	
	@Override
	public String toString(){
		// Each colour getter must return at least four components (r, g, b, a), or indexing below
		// throws.
		float[] fill = getFillColor();
		float[] stroke = getStrokeColor();
		double strokeWidth = getStrokeWidth();
		return String.format("%s strokeWidth=%f strokeColor=(%f,%f,%f,%f) fillColor=(%f,%f,%f,%f)", super.toString(), strokeWidth, stroke[0], stroke[1], stroke[2], stroke[3],
				fill[0], fill[1], fill[2], fill[3]);
	}
}
