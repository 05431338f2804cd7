/*
 * A marker type for paths made by a graphics; it declares no calls.
 */
package com.brilaro.wdg;

public interface IPath extends IWDGObject {
}
