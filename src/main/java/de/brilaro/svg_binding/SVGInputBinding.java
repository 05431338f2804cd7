/*
 * Loads SVG resources from a data source handle and fonts from the Skia font manager. getFile
 * parses the href as an Id, copies the whole record into a memory buffer and wraps it as input.
 * getFont caches one FontChain per family name, and close closes every cached chain.
 */
package de.brilaro.svg_binding;

import com.brilaro.wdg.FontStyle;
import com.brilaro.wdg.skia.SkiaGraphics;

import de.brilaro.bellerophonjni.api.FontChain;
import de.brilaro.bellerophonjni.api.RawFont;
import de.brilaro.io_binding.MemBuffer;
import de.brilaro.io_binding.NativeInput;
import de.brilaro.svg.InputBindings;

import java.util.Map;
import java.util.TreeMap;

import std.Optional;
import std.Result;
import std.datasource.DS;
import std.datasource.DSHandle;
import std.datasource.abstractions.dao.Id;

public class SVGInputBinding implements InputBindings, AutoCloseable {
    Map<String, FontChain> m_Fonts = new TreeMap<>();

    DSHandle mPool;

    public SVGInputBinding(DSHandle pool) {
        mPool = pool;
    }

    @Override
    public NativeInput getFile(String href) {

        MemBuffer buf = new MemBuffer();

        // An href that does not parse as an Id yields null, not an error.
        Optional id = Id.parse(href);
        if (id.isEmpty()) {
            return null;
        }

        Result res = DS.read(mPool, (Id) id.get(), inputStream -> {
            byte[] buffer = new byte[4096];
            int read = 0;
            // read starts at 0 so the loop runs at least once, and it ends when read returns a
            // negative count at end of stream.
            while (read >= 0) {
                read = inputStream.read(buffer);
                if (read > 0) {
                    buf.write(buffer, read);
                }
            }

            // Rewinding lets the returned NativeInput read from the start of the buffer.
            buf.seek(0);
            return Result.none();
        });
        res.logErr();
        res.get();
        return new NativeInput(buf);
    }

    @Override
    public FontChain getFont(FontProperties properties) {
        FontChain chain = m_Fonts.get(properties.fontFamily);
        if (chain != null) {
            return chain;
        }

        RawFont raw = null;
        // An empty family reuses a cached chain, the first in the map's key order. Only when none
        // is cached does it load Arezzo, and a failure there throws instead of returning null.
        if (properties.fontFamily.isEmpty()) {
            if (!m_Fonts.isEmpty()) {
                return m_Fonts.values().iterator().next();
            }

            try {
                raw = SkiaGraphics.getInstance().getFontManager().getFontFamily("Arezzo").getTypeface(FontStyle.Weight.NORMAL_WEIGHT, FontStyle.Slant.UPRIGHT_SLANT).createRawFont();
            } catch (Exception e) {
                throw new RuntimeException("Cannot get default font", e);
            }

        } else {
            try {
                raw = SkiaGraphics.getInstance().getFontManager().getFontFamily(properties.fontFamily).getTypeface(FontStyle.Weight.NORMAL_WEIGHT, FontStyle.Slant.UPRIGHT_SLANT).createRawFont();
            } catch (Exception e) {
                // An unknown named family returns null and is not cached, so the next call tries
                // the lookup again.
                return null;
            }
        }

        chain = new FontChain();
        chain.addFont(raw, false);
        // The chain is cached under the requested name, so an empty name caches the default.
        m_Fonts.put(properties.fontFamily, chain);
        return chain;
    }

    @Override
    public void close() {
        for (FontChain raw : m_Fonts.values()) {
            raw.close();
        }
    }
}
