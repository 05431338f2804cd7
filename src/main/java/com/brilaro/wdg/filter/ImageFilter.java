package com.brilaro.wdg.filter;

import com.brilaro.wdg.IBitmap;

/**
 * A filter that changes a bitmap in place according to its settings type.
 */
public interface ImageFilter<S extends FilterSettings> {

    Class<S> getSettingsType();

    /**
     * Gets what the filter needs before it runs (e.g. its resources); nothing by default.
     */
    default void prepare(FilterStack stack, S settings, IBitmap bitmap) throws InterruptedException {
    }

    void run(FilterStack stack, S settings, IBitmap bitmap) throws InterruptedException;
}
