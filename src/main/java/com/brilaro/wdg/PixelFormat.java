/*
 * Pixel layouts with their bits per pixel; UNKOWN reports -1.
 */
package com.brilaro.wdg;

import java.util.EnumSet;
import java.util.Set;

public enum PixelFormat {
    UNKOWN(-1, -1),
    PM_RGBA_8888(0, 32),
    PM_BGRA_8888(1, 32),
    N32(2, 32),
    /**
     * Both YUV 4:2:0 layouts average 12 bits: 8 bits of luma per pixel plus chroma shared by each
     * 2 by 2 block.
     */
    YUV_NV21(3, 12), //YYYYYYYY UVUV     =>YUV420sp
    YUV_420_888(4, 12), // YYYYYYYY UU VV    =>YUV420p
    N8(1001, 8),
    GRAY8(7, 8),          //(8bits per pixel)

    ;

    /**
     * The three 32-bit four-channel formats, and every constant.
     */
    public static final Set<PixelFormat> DEFAULT_BI_ENDIAN = EnumSet.of(PM_BGRA_8888, PM_RGBA_8888, N32);
    public static final Set<PixelFormat> ALL = EnumSet.allOf(PixelFormat.class);

    private final int bitsPerPixel;

    PixelFormat(int id, int bitsPerPixel) {
        this.bitsPerPixel = bitsPerPixel;
    }

    public int getBitsPerPixel() {
        return bitsPerPixel;
    }
}
