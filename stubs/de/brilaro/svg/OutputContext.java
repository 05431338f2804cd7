// Stands in for the maker's native SVG output context: binds a raster output to the bindings that
// deliver the document's images, style sheets and fonts.
package de.brilaro.svg;

import de.brilaro.bellerophonjni.api.ImageOutputContext;

public class OutputContext implements AutoCloseable {
	final ImageOutputContext mImage;
	final InputBindings mBindings;

	public OutputContext(ImageOutputContext image, InputBindings bindings) {
		mImage = image;
		mBindings = bindings;
	}

	@Override
	public void close() {
	}
}
