/*
 * An element's bounds are held not in fields but on the GrendelNode that GrendelNode.of returns
 * for it. They are read and written there under the names x, y, width and height, and the parent
 * also comes from that node.
 */
package de.brilaro.grendel.xml;

import de.brilaro.grendel.GrendelNode;
import de.brilaro.jni.JNIObject;

/**
 * An element of the scene: its bounds (x, y, width, height) in its parent's coordinates.
 */
public class Element extends JNIObject {

    protected Element(boolean aInitFromAndroidAlreadyHappend) {
        GrendelNode.of(this);
    }

    public Container getParent() {
        return GrendelNode.of(this).getParent();
    }

    /**
     * A value never set reads as the default 0.0. Each setter stores a boxed Double, which the
     * cast back to Double relies on.
     */
    public double getX() {
        return (Double) GrendelNode.of(this).get("x", 0.0);
    }

    public void setX(double x) {
        GrendelNode.of(this).set("x", x);
    }

    public double getY() {
        return (Double) GrendelNode.of(this).get("y", 0.0);
    }

    public void setY(double y) {
        GrendelNode.of(this).set("y", y);
    }

    public double getWidth() {
        return (Double) GrendelNode.of(this).get("width", 0.0);
    }

    public void setWidth(double width) {
        GrendelNode.of(this).set("width", width);
    }

    public double getHeight() {
        return (Double) GrendelNode.of(this).get("height", 0.0);
    }

    public void setHeight(double height) {
        GrendelNode.of(this).set("height", height);
    }

    @Override
    public String toString() {
        // %f prints six decimals, so x 1.5 shows as x=1.500000.
        return String.format("%s x=%f y=%f width=%f height=%f", getClass().getSimpleName(), getX(), getY(), getWidth(), getHeight());
    }
}
