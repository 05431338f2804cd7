/*
 * Holds an image's pixel width and height as an immutable field; setValue builds a new field
 * instead of changing this one, and Dimension compares by both sides.
 */
package std.datasource.abstractions.dao;

/**
 * Pixel size of an image after its orientation is applied.
 */
public class DTPixelRotatedDimension extends ImmutableDataTransfer<DTPixelRotatedDimension.Dimension> {

	public DTPixelRotatedDimension (Dimension value) {
		super(value);
	}

	@Override
	public DTPixelRotatedDimension setValue (Dimension value) {
		return new DTPixelRotatedDimension(value);
	}

	public static final class Dimension {
		private final int mWidth;
		private final int mHeight;

		public Dimension (int width, int height) {
			mWidth = width;
			mHeight = height;
		}

		public int getWidth () {
			return mWidth;
		}

		public int getHeight () {
			return mHeight;
		}

		@Override
		public boolean equals (Object o) {
			if (!(o instanceof Dimension)) return false;
			return ((Dimension) o).mWidth == mWidth && ((Dimension) o).mHeight == mHeight;
		}

		@Override
		public int hashCode () {
			// Weighting the width keeps swapped sides apart: 2x3 hashes to 65 and 3x2 to 95.
			return 31 * mWidth + mHeight;
		}

		@Override
		public String toString () {
			return mWidth + "x" + mHeight;
		}
	}
}
