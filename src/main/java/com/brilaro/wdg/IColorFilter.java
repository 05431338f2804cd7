/*
 * A marker type for colour filters; it adds no calls of its own.
 */
package com.brilaro.wdg;

public interface IColorFilter extends IWDGObject {
}
