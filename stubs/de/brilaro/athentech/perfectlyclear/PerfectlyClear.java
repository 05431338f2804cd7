// Stands in for Athentech's Perfectly Clear engine (native, not served): the automatic corrections
// of the PerfectlyClear* filters, done on the bitmap's pixels through android.graphics.Bitmap:
// contrast stretched per channel (default), shadows lifted (fix dark), colour cast removed by the
// grey-world rule (fix tint). At most PFCSemaphore's permits run at once.
package de.brilaro.athentech.perfectlyclear;

import android.graphics.Bitmap;

import com.brilaro.wdg.IBitmap;

import de.brilaro.wdg.android.AndroidBitmap;

import effects.PFCSemaphore;

final class PerfectlyClear {

	enum Correction {
		DEFAULT,
		FIX_DARK,
		FIX_TINT
	}

	private PerfectlyClear() {
	}

	static void correct(IBitmap bitmap, Correction correction) throws InterruptedException {
		PFCSemaphore.acquire();
		try {
			AndroidBitmap ab = AndroidBitmap.createAndroidBitmap(bitmap);
			Bitmap b = ab.unwrap();
			int w = b.getWidth();
			int h = b.getHeight();
			int[] px = new int[w * h];
			b.getPixels(px, 0, w, 0, 0, w, h);
			int[][] lut = luts(px, correction);
			for (int i = 0; i < px.length; i++) {
				int c = px[i];
				px[i] = (c & 0xFF000000) | lut[0][(c >> 16) & 0xFF] << 16 | lut[1][(c >> 8) & 0xFF] << 8 | lut[2][c & 0xFF];
			}
			b.setPixels(px, 0, w, 0, 0, w, h);
			if (ab != bitmap) {
				// the bitmap is no AndroidBitmap: its pixels take the corrected copy's
				java.nio.Buffer dst = bitmap.lockData();
				try {
					dst.rewind();
					b.copyPixelsToBuffer(dst);
				} finally {
					bitmap.unlockData();
				}
			}
		} finally {
			PFCSemaphore.release();
		}
	}

	/**
	 * The lookup table of each channel (red, green, blue) for the correction.
	 */
	private static int[][] luts(int[] px, Correction correction) {
		int[][] lut = new int[3][256];
		long[] sum = new long[3];
		int[][] hist = new int[3][256];
		for (int c : px) {
			int[] v = {(c >> 16) & 0xFF, (c >> 8) & 0xFF, c & 0xFF};
			for (int ch = 0; ch < 3; ch++) {
				hist[ch][v[ch]]++;
				sum[ch] += v[ch];
			}
		}
		int n = Math.max(1, px.length);
		double grey = (sum[0] + sum[1] + sum[2]) / (3.0 * n);
		for (int ch = 0; ch < 3; ch++) {
			// the darkest and brightest 0.5 % are clipped when stretching
			int lo = percentile(hist[ch], n, 0.005);
			int hi = percentile(hist[ch], n, 0.995);
			double mean = sum[ch] / (double) n;
			for (int v = 0; v < 256; v++) {
				double out;
				switch (correction) {
					case FIX_DARK:
						out = 255 * Math.pow(v / 255.0, 0.7);
						break;
					case FIX_TINT:
						out = mean <= 0 ? v : v * grey / mean;
						break;
					default:
						out = hi <= lo ? v : (v - lo) * 255.0 / (hi - lo);
						break;
				}
				lut[ch][v] = (int) Math.max(0, Math.min(255, Math.round(out)));
			}
		}
		return lut;
	}

	private static int percentile(int[] hist, int n, double p) {
		long target = Math.round(n * p);
		long count = 0;
		for (int v = 0; v < 256; v++) {
			count += hist[v];
			if (count > target) {
				return v;
			}
		}
		return 255;
	}
}
