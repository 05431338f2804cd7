package de.brilaro.cewe.render.model;

/**
 * An object of a page to render: its place and size in the page's units.
 */
public interface RObject
{
    float getLeft();

    float getTop();

    float getWidth();

    float getHeight();

    /**
     * The rotation in degrees about the object's centre.
     */
    float getRotation();
}
