/*
 * Declares only the tile modes a shader can use.
 */
package com.brilaro.wdg;

public interface IShader {

    public enum TileMode {
        CLAMP,
        REPEAT,
        MIRROR
    }
}
