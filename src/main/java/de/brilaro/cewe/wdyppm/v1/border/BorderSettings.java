package de.brilaro.cewe.wdyppm.v1.border;

/**
 * The settings of an area's border, a properties object (see {@link de.brilaro.property.Properties})
 * of one of the kinds registered in {@link BorderFactory}.
 */
public interface BorderSettings {
}
