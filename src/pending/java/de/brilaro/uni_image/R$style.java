/*
 * Holds one integer style identifier as a constant in a final class.
 */
package de.brilaro.uni_image;

public final class R$style {
  public static final int Widget_AppCompat_ProgressBar = 2132017834;
}
