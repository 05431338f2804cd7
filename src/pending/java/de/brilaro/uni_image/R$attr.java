/*
 * Holds two integer attribute identifiers as constants in a final class.
 */
package de.brilaro.uni_image;

public final class R$attr {
  public static final int colorAccent = 2130968791;

  public static final int uni_image_default_style = 2130969695;
}
