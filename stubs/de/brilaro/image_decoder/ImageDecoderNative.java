// Stands in for the maker's native image decoder (libwdyImageDecoderJni.so): detects, decodes and
// encodes through Android's BitmapFactory, ExifInterface and Bitmap.compress.
package de.brilaro.image_decoder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;

import de.brilaro.io_binding.NativeInput;
import de.brilaro.io_binding.NativeOutput;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class ImageDecoderNative {
	private ImageDecoderNative() {
	}

	static String determineMimeType(NativeInput input) {
		try {
			return mimeOf(readAll(input.open()));
		} catch (IOException e) {
			return null;
		}
	}

	static DecoderOutput decode(NativeInput input, DecoderOptions options) {
		try {
			return decode(readAll(input.open()), options);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	static DecoderOutput decodeFile(String path, DecoderOptions options) {
		try (InputStream in = new FileInputStream(new File(path))) {
			return decode(readAll(in), options);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	static void encode(Bitmap bitmap, NativeOutput out, String mime, int quality) {
		Bitmap.CompressFormat format = "image/png".equals(mime) ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
		OutputStream os = out.stream();
		if (!bitmap.compress(format, quality, os)) {
			throw new RuntimeException("cannot encode " + mime);
		}
		try {
			os.flush();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[64 * 1024];
		int n;
		while ((n = in.read(buf)) >= 0) {
			bos.write(buf, 0, n);
		}
		return bos.toByteArray();
	}

	private static String mimeOf(byte[] d) {
		if (d.length >= 3 && (d[0] & 0xff) == 0xff && (d[1] & 0xff) == 0xd8 && (d[2] & 0xff) == 0xff) {
			return "image/jpeg";
		}
		if (d.length >= 8 && (d[0] & 0xff) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G') {
			return "image/png";
		}
		if (d.length >= 6 && d[0] == 'G' && d[1] == 'I' && d[2] == 'F') {
			return "image/gif";
		}
		if (d.length >= 12 && d[0] == 'R' && d[1] == 'I' && d[2] == 'F' && d[3] == 'F' && d[8] == 'W' && d[9] == 'E' && d[10] == 'B' && d[11] == 'P') {
			return "image/webp";
		}
		if (d.length >= 2 && d[0] == 'B' && d[1] == 'M') {
			return "image/bmp";
		}
		return null;
	}

	// the EXIF orientation as a matrix, null for none
	private static Matrix exifRotation(byte[] data) {
		int orientation;
		try {
			orientation = new ExifInterface(new ByteArrayInputStream(data)).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		} catch (IOException | RuntimeException e) {
			return null;
		}
		Matrix m = new Matrix();
		switch (orientation) {
			case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: m.setScale(-1, 1); break;
			case ExifInterface.ORIENTATION_ROTATE_180: m.setRotate(180); break;
			case ExifInterface.ORIENTATION_FLIP_VERTICAL: m.setScale(1, -1); break;
			case ExifInterface.ORIENTATION_TRANSPOSE: m.setRotate(90); m.postScale(-1, 1); break;
			case ExifInterface.ORIENTATION_ROTATE_90: m.setRotate(90); break;
			case ExifInterface.ORIENTATION_TRANSVERSE: m.setRotate(-90); m.postScale(-1, 1); break;
			case ExifInterface.ORIENTATION_ROTATE_270: m.setRotate(-90); break;
			default: return null;
		}
		return m;
	}

	private static DecoderOutput decode(byte[] data, DecoderOptions o) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
			throw new RuntimeException("not a decodable image");
		}
		Matrix rotation = o.applyExifRotation ? exifRotation(data) : null;
		boolean swapped = rotation != null && isQuarterTurn(rotation);
		int[] original = swapped ? new int[]{bounds.outHeight, bounds.outWidth} : new int[]{bounds.outWidth, bounds.outHeight};
		if (o.onlyMeta) {
			return new DecoderOutput(null, original);
		}

		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		// subsample by powers of two as long as the result stays at least as large as asked for
		if (o.scale > 0 && o.scale < 1 && o.ltrbRegionOfInterest == null) {
			int sample = 1;
			while (o.scale * sample * 2 <= 1) {
				sample *= 2;
			}
			opts.inSampleSize = sample;
		}
		Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
		if (bmp == null) {
			throw new RuntimeException("not a decodable image");
		}
		if (rotation != null) {
			bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), rotation, true);
		}
		float sub = opts.inSampleSize > 1 ? opts.inSampleSize : 1;
		if (o.ltrbRegionOfInterest != null) {
			int[] r = o.ltrbRegionOfInterest;
			int l = Math.max(0, r[0]);
			int t = Math.max(0, r[1]);
			int rr = Math.min(bmp.getWidth(), r[2]);
			int b = Math.min(bmp.getHeight(), r[3]);
			bmp = Bitmap.createBitmap(bmp, l, t, Math.max(1, rr - l), Math.max(1, b - t));
		}
		float remaining = o.scale * sub;
		if (remaining != 1 && o.fineScale != DecoderOptions.FineScale.None) {
			int w = Math.max(1, Math.round(bmp.getWidth() * remaining));
			int h = Math.max(1, Math.round(bmp.getHeight() * remaining));
			bmp = Bitmap.createScaledBitmap(bmp, w, h, o.fineScale != DecoderOptions.FineScale.Nearest);
		}
		if (o.outputBitmap != null) {
			Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
			new Canvas(o.outputBitmap).drawBitmap(bmp, 0, 0, p);
			bmp = o.outputBitmap;
		}
		return new DecoderOutput(bmp, original);
	}

	private static boolean isQuarterTurn(Matrix m) {
		float[] v = new float[9];
		m.getValues(v);
		return Math.abs(v[Matrix.MSCALE_X]) < 1e-3f;
	}
}
