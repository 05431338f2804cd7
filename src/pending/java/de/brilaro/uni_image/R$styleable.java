/*
 * An attribute array plus index constants into it, one for each BaseUniImage attribute read by the
 * view's constructor.
 */
package de.brilaro.uni_image;

public final class R$styleable {
  public static final int[] BaseUniImage = {
    2130969070, 2130969086, 2130969426, 2130969699
  };

  public static final int BaseUniImage_imageComponentClass = 0;

  public static final int BaseUniImage_ioBindingClass = 1;

  public static final int BaseUniImage_previewScale = 2;

  public static final int BaseUniImage_uri = 3;
}
