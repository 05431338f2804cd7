package com.brilaro.wdg;

/**
 * An object made by an {@link IGraphics} implementation; it knows the graphics it belongs to.
 */
public interface IWDGObject {

    IGraphics getGraphics();
}
