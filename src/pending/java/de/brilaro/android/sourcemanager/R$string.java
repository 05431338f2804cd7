/*
 * String resource identifiers for login, error, search and file picker texts, used with methods
 * such as Context.getString. Each field is a public static final int, so its value is inlined into
 * calling classes at compile time; renaming or renumbering an entry needs every user recompiled,
 * and a value must match the resource table it was generated from.
 */
package de.brilaro.android.sourcemanager;

public final class R$string {
  public static final int button_login=2131951888;

  public static final int button_okay=2131951891;

  public static final int cancel=2131951976;

  public static final int dserr_not_logged_in=2131952392;

  public static final int error_noservers_generic=2131952503;

  public static final int filepicker_adaptersources_albums=2131952594;

  public static final int filepicker_adaptersources_cameraroll=2131952597;

  public static final int filepicker_adaptersources_explorer=2131952598;

  public static final int filesearch_done_message_x_from_y_found=2131952609;

  public static final int filesearch_search_title=2131952614;

  public static final int filesearch_start_message=2131952615;

  public static final int filesearch_start_title=2131952616;

  public static final int out_of_memory=2131953435;

  public static final int retry=2131954155;

  public static final int sc_button_logout=2131954162;

  public static final int vfs_album_description=2131954716;

  public static final int vfs_explorer_description=2131954725;

  public static final int vfs_photolibrary_description=2131954732;
}
