package de.brilaro.grendel.xml;

/**
 * A container whose children are drawn through a transformation.
 */
public class Transform extends Container {

    protected Transform() {
        super(false);
    }

    protected Transform(boolean aInitFromAndroidAlreadyHappend) {
        super(aInitFromAndroidAlreadyHappend);
    }
}
