package com.brilaro.wdg;

import de.brilaro.bellerophonjni.api.RawFont;

public interface ITypeface extends IWDGObject {

    String getFamilyName();

    FontStyle getFontStyle();

    /**
     * The font data for the SVG and PDF engines.
     */
    RawFont createRawFont();
}
