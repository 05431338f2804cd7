package de.brilaro.cewe.wdyppm.v1;

import de.brilaro.cewe.wdyppm.v1.border.BorderSettings;

/**
 * An area framed by a border.
 */
public interface AreaBorder extends AreaBase {

	BorderSettings getBorderSettings();

	void setBorderSettings(BorderSettings borderSettings);
}
