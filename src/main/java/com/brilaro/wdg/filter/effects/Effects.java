package com.brilaro.wdg.filter.effects;

import com.brilaro.wdg.filter.ImageFilterFactory;

/**
 * The effects that come with the graphics.
 */
public final class Effects {
    private Effects() {
    }

    public static void registerAll() {
        ImageFilterFactory.register(FilmStrip.class);
    }
}
