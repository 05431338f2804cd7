/*
 * Works out the font families a document's styles use, either from a parsed SVGDocument's source
 * and styles or from a stream read whole and decoded as UTF-8, and keeps that array as the peer.
 * close drops the peer, and finalize calls close.
 */
package de.brilaro.svg;

import de.brilaro.io_binding.NativeInput;
import de.brilaro.jni.JNIObject;

import java.io.InputStream;

public class CSSRules extends JNIObject implements AutoCloseable {

    public CSSRules(SVGDocument svg) {
        createFromDocument(svg);
    }

    public CSSRules(InputStream in) {
        try (NativeInput input = new NativeInput(in, false)) {
            createFromInput(input);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            close();
        } finally {
            super.finalize();
        }
    }

    private void createFromDocument(SVGDocument svg) { setPeer(SVGEngine.fontFamilies(SVGEngine.of(svg).sourceAndStyles())); }

    private void createFromInput(NativeInput input) { setPeer(SVGEngine.fontFamilies(new String(SVGEngine.readAll(input.open()), java.nio.charset.StandardCharsets.UTF_8))); }

    @Override
    public void close() { setPeer(null); }

    /**
     * Returns a copy, so callers cannot change the stored array.
     */
    public String[] getUsedFontFamilies() { return ((String[]) getPeer()).clone(); }
}
