/*
 * Color resource identifiers as compile-time constants; callers inline them, so a change needs
 * recompiling them.
 */
package de.brilaro.android.sourcemanager;

public final class R$color {
  public static final int filepicker_source_online=2131099813;

  public static final int text_on_cd_main=2131100399;
}
