/*
 * An element showing a bitmap chosen by an id, with a preserve-size flag and a surface color kept
 * as keyed properties on its node. The public constructor passes false to the protected
 * constructor and then creates the node for the given Context.
 */
package de.brilaro.grendel.xml;

import de.brilaro.grendel.GrendelNode;

import de.brilaro.grendel.Context;

public class Image extends Element{


	protected Image(){
		super(false);
	}

	public Image(Context c){
		this(false);
		create(c);
	}
	
	protected Image(boolean aInitFromAndroidAlreadyHappend){
		super(aInitFromAndroidAlreadyHappend);
	}
	
	private void create(Context c) { GrendelNode.create(this, c); }

	public String getId() { return (String) GrendelNode.of(this).get("id", null); }
	public void setId(String value) { GrendelNode.of(this).set("id", value); }

	public boolean getPreserveSize() { return (Boolean) GrendelNode.of(this).get("preserveSize", false); }
	/**
	 * The current flag is read before the write, so the previous value is returned, with false as
	 * the read fallback.
	 */
	public boolean setPreserveSize(boolean value) { boolean old = getPreserveSize(); GrendelNode.of(this).set("preserveSize", value); return old; }

	public float[] getSurfaceColor() { return ((float[]) GrendelNode.of(this).get("surfaceColor", new float[4])).clone(); }
	public void setSurfaceColor(float r, float g, float b, float a) { GrendelNode.of(this).set("surfaceColor", new float[]{r, g, b, a}); }
	
	
	@Override
	public String toString(){
		float[] color = getSurfaceColor();
		return String.format("%s id=%s color=(%f,%f,%f,%f)", super.toString(), getId(), color[0], color[1], color[2], color[3]);
	}
}
