package de.brilaro.svg;

import de.brilaro.io_binding.NativeInput;
import de.brilaro.jni.JNIObject;

import java.io.InputStream;

/**
 * Native rules object built either from a parsed SVG document or from a raw stylesheet stream.
 */
public class CSSRules extends JNIObject implements AutoCloseable {

    public CSSRules(SVGDocument svg) {
        createFromDocument(svg);
    }

    public CSSRules(InputStream in) {
        // The input wrapper is closed as soon as createFromInput returns.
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

    private native void createFromDocument(SVGDocument svg);

    private native void createFromInput(NativeInput input);

    @Override
    public native void close();

    public native String[] getUsedFontFamilies();
}
