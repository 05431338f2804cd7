/*
 * Wraps a native SVG document parsed from a stream and hands its queries, styling, rendering and
 * element traversal to SVGEngine. createBitmap ties these together: it reads the document size,
 * scales document units to the requested pixel size, renders through an OutputContext into an
 * image context and then turns that context into a Bitmap. close releases the native state through
 * SVGEngine, and finalize calls close as a fallback.
 */
package de.brilaro.svg;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import de.brilaro.bellerophonjni.api.ImageOutputContext;
import de.brilaro.io_binding.NativeInput;
import de.brilaro.jni.JNIObject;

import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

import lombok.SneakyThrows;

public class SVGDocument extends JNIObject implements AutoCloseable {
    static {
        // Runs once when the class loads, before any constructor reaches SVGEngine.
        Loader.init();
    }

    public SVGDocument(InputStream srcIn) {
        try (NativeInput src = new NativeInput(srcIn, false)) {
            createNative(src);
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

    @SneakyThrows
    public Bitmap createBitmap(int w, int h, boolean isAlpha, InputBindings bindings) {
        // isAlpha selects a single-channel alpha format instead of RGBA.
        ImageOutputContext.ColorFormat format;
        if (isAlpha) {
            format = ImageOutputContext.ColorFormat.ALPHA;
        } else {
            format = ImageOutputContext.ColorFormat.RGBA;
        }
        double[] si = documentSize();
        try (ImageOutputContext img = new ImageOutputContext(w, h, format)) {
            Matrix m = new Matrix();


            // subunit to pixel:
            float wFact = (float) ((double) w / si[0]);
            // Example: a 100x50 document drawn into a 200x200 bitmap gives wFact 2 and hFact 4, so
            // the aspect ratio is not kept.
            float hFact = (float) ((double) h / si[1]);
            m.setScale(wFact, hFact);
            img.setMatrix(m);
            // The OutputContext is closed right after rendering and before the bitmap is created.
            try (OutputContext bellerophon = new OutputContext(img, bindings)) {
                render(bellerophon);
            }

            return img.createBitmap();
        }
    }

    public interface ElementVisitor {
        void visit(SVGElement element);
    }

    public static class Stylesheet {
        public Map<String, String> attributes = new TreeMap<>();

        public String href() {
            return attributes.get("href");
        }

        public String title() {
            return attributes.get("title");
        }

        public boolean alternate() {
            String str = attributes.get("alternate");
            // Any other value, including a missing attribute, counts as not alternate, and case is
            // ignored.
            return "yes".equalsIgnoreCase(str) || "true".equalsIgnoreCase(str) || "1".equalsIgnoreCase(str);
        }

    }

    private void createNative(NativeInput input) { SVGEngine.create(this, input); }

    @Override
    public void close() { SVGEngine.close(this); }

    public Stylesheet[] stylesheets() { return SVGEngine.of(this).stylesheets(); }

    public double[] documentSize() { return SVGEngine.of(this).documentSize(); }

    public void applyStylesheets(InputBindings bindings, String... content) { SVGEngine.of(this).applyStylesheets(bindings, content); }

    public void clearStyles() { SVGEngine.of(this).clearStyles(); }

    public void render(OutputContext ctx) { SVGEngine.of(this).render(ctx); }

    public void visitElements(ElementVisitor visitor) { SVGEngine.of(this).visitElements(visitor); }
}
