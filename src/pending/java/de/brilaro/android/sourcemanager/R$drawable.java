/*
 * Drawable resource identifiers looked up by name. As public static final ints they are inlined
 * into callers at compile time, so changing a value here has no effect on already compiled code.
 */
package de.brilaro.android.sourcemanager;

public final class R$drawable {
  public static final int btn_log_inout=2131230873;

  public static final int closed_network=2131230895;

  public static final int ic_broken_image_white_36dp=2131231056;

  public static final int ic_search_white_48dp=2131231181;

  public static final int ico_albums=2131231194;

  public static final int ico_micro_sd=2131231216;

  public static final int ico_photos=2131231220;

  public static final int ssllogo=2131231557;

  public static final int tile=2131231575;
}
