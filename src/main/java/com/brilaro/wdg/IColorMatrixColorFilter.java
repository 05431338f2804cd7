package com.brilaro.wdg;

/**
 * A colour filter given by a 4x5 colour matrix, row by row, as android.graphics.ColorMatrix takes it.
 */
public interface IColorMatrixColorFilter extends IColorFilter {
}
