package com.brilaro.wdg.filter;

/**
 * The settings of one image filter; each filter's settings are a properties interface extending
 * this one (see de.brilaro.property.Properties).
 */
public interface FilterSettings {
}
