/*
 * Callbacks the SVG code uses to load files by href and to look up fonts by family.
 */
package de.brilaro.svg;

import de.brilaro.bellerophonjni.api.FontChain;
import de.brilaro.io_binding.NativeInput;

public interface InputBindings {
    NativeInput getFile(String href);

    // may return null
    FontChain getFont(FontProperties properties);

    class FontProperties {
        public String fontFamily;
    }
}
