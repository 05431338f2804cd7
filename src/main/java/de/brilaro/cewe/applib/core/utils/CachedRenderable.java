package de.brilaro.cewe.applib.core.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;

/**
 * A rendering that is made once per key: kept in memory and as a PNG in the app's cache folder, so
 * a later call with the same key shows it without rendering. At most as many renderings run at once
 * as the semaphore has permits.
 */
public class CachedRenderable {

	private static final LruCache<Integer, Bitmap> sMemory = new LruCache<Integer, Bitmap>(16 * 1024 * 1024) {
		@Override
		protected int sizeOf(Integer key, Bitmap value) {
			return value.getByteCount();
		}
	};

	private final File mFile;
	private final Semaphore mSemaphore;
	private final int mKey;
	private final Callable<Bitmap> mRenderer;

	public CachedRenderable(Context context, Semaphore semaphore, int key, Callable<Bitmap> renderer) {
		mFile = new File(new File(context.getCacheDir(), "cachedrenderable"), Integer.toHexString(key) + ".png");
		mSemaphore = semaphore;
		mKey = key;
		mRenderer = renderer;
	}

	/**
	 * The cached rendering, rendered now when there is none yet.
	 */
	public Bitmap render() throws Exception {
		Bitmap bmp = sMemory.get(mKey);
		if (bmp != null) {
			return bmp;
		}
		mSemaphore.acquire();
		try {
			if (mFile.isFile()) {
				bmp = BitmapFactory.decodeFile(mFile.getAbsolutePath());
			}
			if (bmp == null) {
				bmp = mRenderer.call();
				store(bmp);
			}
		} finally {
			mSemaphore.release();
		}
		sMemory.put(mKey, bmp);
		return bmp;
	}

	private void store(Bitmap bmp) {
		mFile.getParentFile().mkdirs();
		File tmp = new File(mFile.getPath() + ".tmp");
		try (OutputStream out = new FileOutputStream(tmp)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			tmp.delete();
			return;
		}
		tmp.renameTo(mFile);
	}
}
