/*
 * Integer constants used as positions into attribute arrays, plus one such array holding a single
 * resource value.
 */
package de.brilaro.xperiencelayout;

public final class R$styleable {
  /**
   * Position 0, the only valid index into the one-element Xperience_Layout array.
   */
  public static final int Xperience_Layout_layout_startsNewRow = 0;

  public static final int RecyclerView_layout_mode = 9;

  public static final int RecyclerView_rowMaxHeight = 11;

  public static final int RecyclerView_rowMinHeight = 12;

  public static final int RecyclerView_rowTargetHeight = 13;

  public static final int RecyclerView_spacing_horizontal = 14;

  public static final int RecyclerView_spacing_vertical = 15;

  public static final int[] Xperience_Layout = new int[] {
    0x7f040279
  };
}
