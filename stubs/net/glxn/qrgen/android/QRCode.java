// Stand-in for net.glxn.qrgen.android.QRCode (QRGen's Android module, not served on Maven Central):
// the members the pickup-code view calls, encoding with ZXing's QRCodeWriter into an Android Bitmap.
package net.glxn.qrgen.android;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

public class QRCode {

	private final String text;
	private int width = 125;
	private int height = 125;

	private QRCode(String text) {
		this.text = text;
	}

	public static QRCode from(String text) {
		return new QRCode(text);
	}

	public QRCode withSize(int width, int height) {
		this.width = width;
		this.height = height;
		return this;
	}

	public Bitmap bitmap() {
		BitMatrix matrix;
		try {
			matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
		} catch (WriterException e) {
			throw new RuntimeException("Failed to create QR code", e);
		}
		int w = matrix.getWidth();
		int h = matrix.getHeight();
		int[] pixels = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
	}
}
