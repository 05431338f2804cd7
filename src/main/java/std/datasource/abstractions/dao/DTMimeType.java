package std.datasource.abstractions.dao;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

/**
 * The kind of content of a blob.
 */
public class DTMimeType extends ImmutableDataTransfer<DTMimeType.MimeType> implements FieldEnum<DTMimeType.MimeType> {

	public DTMimeType (MimeType value) {
		super(value);
	}

	@Override
	public DTMimeType setValue (MimeType value) {
		return new DTMimeType(value);
	}

	/**
	 * Image is the broad kind that guess gives, the Image* constants are the exact formats that
	 * guessGreedy gives; VImage (viewable image) stands for all of them in a filter.
	 */
	public enum MimeType {
		Unknown,
		Image,
		VImage,
		ImageJpeg,
		ImagePng,
		ImageWebp;

		private static String extension (String name) {
			int dot = name.lastIndexOf('.');
			if (dot < 0 || dot < name.lastIndexOf('/')) return "";
			return name.substring(dot + 1).toLowerCase(Locale.ROOT);
		}

		/**
		 * The broad kind by the file name's extension: images the device shows give Image.
		 */
		public static MimeType guess (String name) {
			if (name == null) return Unknown;
			switch (extension(name)) {
				case "jpg": case "jpeg": case "png": case "webp": case "gif": case "bmp": case "heic": case "heif":
					return Image;
				default:
					return Unknown;
			}
		}

		/**
		 * The exact format by the file name's extension.
		 */
		public static MimeType guessGreedy (String name) {
			if (name == null) return Unknown;
			switch (extension(name)) {
				case "jpg": case "jpeg":
					return ImageJpeg;
				case "png":
					return ImagePng;
				case "webp":
					return ImageWebp;
				default:
					return guess(name);
			}
		}

		/**
		 * The set of mime types a listing accepts.
		 */
		public static final class Filter {
			private final Set<MimeType> mTypes;

			private Filter (Set<MimeType> types) {
				mTypes = types;
			}

			/** is(VImage) accepts every image kind, Image first. */
			public static Filter is (MimeType type) {
				return new Filter(type == VImage ? EnumSet.range(Image, ImageWebp) : EnumSet.of(type));
			}

			/**
			 * Accepts only what both filters accept.
			 */
			public Filter and (Filter other) {
				Set<MimeType> both = EnumSet.noneOf(MimeType.class);
				both.addAll(mTypes);
				both.retainAll(other.mTypes);
				return new Filter(both);
			}

			/**
			 * The one accepted type; Unknown when the filter accepts nothing.
			 */
			public MimeType getMimeType () {
				return mTypes.isEmpty() ? Unknown : mTypes.iterator().next();
			}
		}
	}
}
