package de.brilaro.cewe.render.model;

/**
 * An object of a page to render: its size in the page's units.
 */
public interface RObject
{
    float getWidth();

    float getHeight();
}
