/*
 * Holds drawable resource identifiers as int constants, one per name. As compile-time constants,
 * their values are copied into the code that reads them, so callers must be recompiled after a
 * value changes.
 */
package de.brilaro.android.core;

/**
 * R drawable
 */
public final class R$drawable {
    public static final int drawer_shadow = 0x7f0800e3;
    public static final int ic_airplanemode_active_black = 0x7f080143;
    public static final int ic_arrow_back_white = 0x7f080144;
    public static final int ic_check_black = 0x7f080153;
    public static final int ic_check_grey = 0x7f080156;
    public static final int ic_clear_black = 0x7f080159;
    public static final int ic_cloud_off_black = 0x7f08015b;
    public static final int ic_signal_cellular_connected_no_internet_4_bar_black = 0x7f0801d0;
    public static final int ic_signal_wifi_off_black = 0x7f0801d1;
    public static final int shadow_rect = 0x7f080320;
}
