/*
 * Holds int arrays of attribute identifiers, each with int constants that pair with it by name.
 */
package de.brilaro.android.core;

/**
 * R styleable
 */
public final class R$styleable {
    /**
     * The values are sorted in ascending order and include all three R$attr constants. Being an
     * array, it is not inlined like the int constants, so callers read it at run time.
     */
    public static final int[] AppCompatTheme = {
            0x01010057, 0x010100ae, 0x7f040001, 0x7f040002, 0x7f040003, 0x7f040004,
            0x7f040005, 0x7f040006, 0x7f040007, 0x7f040008, 0x7f040009, 0x7f04000a,
            0x7f04000b, 0x7f04000c, 0x7f04000e, 0x7f040010, 0x7f040011, 0x7f040012,
            0x7f040013, 0x7f040014, 0x7f040015, 0x7f040016, 0x7f040017, 0x7f040018,
            0x7f040019, 0x7f04001a, 0x7f04001b, 0x7f04001c, 0x7f04001d, 0x7f04001e,
            0x7f040021, 0x7f040022, 0x7f040026, 0x7f040029, 0x7f04002a, 0x7f04002b,
            0x7f04002c, 0x7f040044, 0x7f040074, 0x7f040085, 0x7f040086, 0x7f040087,
            0x7f040088, 0x7f040089, 0x7f040091, 0x7f040092, 0x7f0400a7, 0x7f0400ae,
            0x7f0400d7, 0x7f0400d8, 0x7f0400d9, 0x7f0400da, 0x7f0400db, 0x7f0400dc,
            0x7f0400dd, 0x7f0400e4, 0x7f0400e5, 0x7f0400ec, 0x7f040104, 0x7f04012e,
            0x7f04012f, 0x7f040130, 0x7f040139, 0x7f04013c, 0x7f04014c, 0x7f04014d,
            0x7f04014f, 0x7f040150, 0x7f040151, 0x7f0401dc, 0x7f0401ed, 0x7f040284,
            0x7f040285, 0x7f040286, 0x7f040287, 0x7f04028a, 0x7f04028b, 0x7f04028c,
            0x7f04028d, 0x7f04028e, 0x7f04028f, 0x7f040290, 0x7f040291, 0x7f040292,
            0x7f040333, 0x7f040334, 0x7f040335, 0x7f040349, 0x7f04034b, 0x7f040363,
            0x7f040366, 0x7f040367, 0x7f040368, 0x7f040385, 0x7f040386, 0x7f040387,
            0x7f040388, 0x7f0403b4, 0x7f0403b5, 0x7f0403d9, 0x7f040405, 0x7f040407,
            0x7f040408, 0x7f040409, 0x7f04040b, 0x7f04040c, 0x7f04040d, 0x7f04040e,
            0x7f040412, 0x7f040413, 0x7f04043a, 0x7f04043b, 0x7f04043c, 0x7f04043d,
            0x7f040471, 0x7f040488, 0x7f040489, 0x7f04048a, 0x7f04048b, 0x7f04048c,
            0x7f04048d, 0x7f04048e, 0x7f04048f, 0x7f040490, 0x7f040491
    };

    /**
     * Holds 5; read as a position in AppCompatTheme, it selects the sixth entry.
     */
    public static final int   AppCompatTheme_actionBarSize                = 5;

    /**
     * A one-entry array, so 0 is its only valid position, which is the value of the constant
     * below.
     */
    public static final int[] wdyThemeWithFullscreenDialogTheme = {
            0x7f040481
    };
    public static final int   wdyThemeWithFullscreenDialogTheme_wdyFullscreenDialogTheme = 0;
}
