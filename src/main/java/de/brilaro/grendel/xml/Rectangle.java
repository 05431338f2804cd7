package de.brilaro.grendel.xml;

import de.brilaro.grendel.Context;
import de.brilaro.grendel.GrendelNode;

/**
 * A rectangle of the element's bounds, filled and stroked.
 */
public class Rectangle extends Geometry {

    public Rectangle(Context c) {
        super();
        GrendelNode.create(this, c);
    }

    /**
     * The stroke colour as an ARGB int.
     */
    public void setStrokeColor(int argb) {
        setStrokeColor(((argb >> 16) & 0xff) / 255f, ((argb >> 8) & 0xff) / 255f, (argb & 0xff) / 255f, (argb >>> 24) / 255f);
    }
}
