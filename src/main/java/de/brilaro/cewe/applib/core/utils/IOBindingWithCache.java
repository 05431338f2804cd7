/*
 * Wraps an IOBinding delegate with two caches shared by every instance. The first is an in-memory
 * map from URI to image size, checked before the delegate's cached lookup and then its quick
 * lookup. The second is an LRU of image bytes persisted through the HTTP cache. On a miss,
 * readImageData returns the delegate's data at once and schedules a background job that reads the
 * image again, scales it to the requested width and height, and stores it. The LRU instance is
 * held weakly and rebuilt on demand, and a component callback registered once closes it when the
 * app trims memory.
 */
package de.brilaro.cewe.applib.core.utils;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;

import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.ImageDecoderOptions;
import com.brilaro.wdg.Scale;
import com.brilaro.wdg.UtilBitmap;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.core.concurrent.executors.ForkedExecutorService;
import de.brilaro.core.log.Log;
import de.brilaro.http_utils.Header;
import de.brilaro.http_utils.HttpCache;
import de.brilaro.http_utils.HttpRequest;
import de.brilaro.http_utils.HttpResponse;
import de.brilaro.lru_executor.LRUCache;
import de.brilaro.uni_image.IOBinding;
import de.brilaro.wdg.android.AndroidBitmap;
import de.brilaro.wdg.android.AndroidGraphics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

public abstract class IOBindingWithCache implements IOBinding {
	Context mContext;
	Cache mCache;
	IOBindingDelegate mDelegate;

	/**
	 * URI to {width, height}, shared by all instances and guarded by its own monitor.
	 */
	final static Map<String, int[]> sImageCache = new HashMap<>();
	static ComponentCallbacks sLifecycleCallbacks = null;
	/**
	 * Held weakly, so cache(Context) builds a new Cache once the previous one has been collected.
	 */
	static WeakReference<Cache> sCache = new WeakReference<>(null);
	/**
	 * LRU limit; valueSize reports byte length, so this is 32 MiB of image data.
	 */
	static long sCacheSize = 32 * 1024 * 1024;
	/**
	 * Maximum age passed to HttpCache.get: 60 * 60 * 1000 ms, one hour.
	 */
	static long sCacheDuration = 60 * 60 * 1000;

	public interface IOBindingDelegate extends IOBinding {
		@Override
		int[] cachedGetImageSize(String uri, Header... headers);

		@Override
		boolean canHandle(String uri);

		@Override
		int[] quickGetImageSize(String uri, Header... headers);

		@Override
		InputStream readImageData(String uri, Header... headers) throws Exception;

		@Override
		default UriAndHeaders adaptUriForSize(String uri, float width, float height, Header... headers) {
			// Leaves the URI unchanged and drops the incoming headers; width 120.5f becomes the
			// header "120.5".
			return new UriAndHeaders(uri, new Header("width", "" + width), new Header("height", "" + height));
		}

		/**
		 * Needs both headers and rounds each; for example, width "120.4" and height "80.6" give
		 * {120, 81}. The URI itself is ignored, and a non-numeric value throws from parseFloat.
		 */
		default int[] getRequestedSizeFromUri(String uri, Header... headers) {
			Integer width = null;
			Integer height = null;
			for (Header header : headers) {
				if (header.key.equals("width")) {
					width = Math.round(Float.parseFloat(header.value));
				} else if (header.key.equals("height")) {
					height = Math.round(Float.parseFloat(header.value));
				}
			}

			if (width != null && height != null) {
				return new int[]{width, height};
			}

			return null;
		}
	}

	public IOBindingWithCache(Context context, IOBindingDelegate delegate) {
		// Runs on every construction and points the HTTP cache at the app's cache directory before
		// the LRU, which is backed by it, is created.
		HttpCache.init(new File(context.getCacheDir(), "httpCache"));
		mContext = context;
		mCache = cache(mContext);
		mDelegate = delegate;
	}

	@Override
	public boolean canHandle(String uri) {
		return mDelegate.canHandle(uri);
	}

	@Override
	public int[] cachedGetImageSize(String uri, Header... headers) {
		synchronized (sImageCache) {
			int[] result = sImageCache.get(uri);
			if (result != null) {
				return result;
			}
		}

		// The delegate is called outside the lock, so two threads may both query the same URI; the
		// later put simply overwrites. Null results are not stored, so failed lookups are retried.
		int[] result = mDelegate.cachedGetImageSize(uri, headers);
		if (result == null) {
			return null;
		}

		synchronized (sImageCache) {
			sImageCache.put(uri, result);
		}

		return result;
	}

	@Override
	public int[] quickGetImageSize(String uri, Header... headers) {
		// Tries the map and the delegate's cached lookup first, and only then the delegate's quick
		// lookup.
		int[] result = cachedGetImageSize(uri, headers);
		if (result != null) {
			return result;
		}

		result = mDelegate.quickGetImageSize(uri, headers);
		if (result == null) {
			return null;
		}

		synchronized (sImageCache) {
			sImageCache.put(uri, result);
		}

		return result;
	}

	@Override
	public UriAndHeaders adaptUriForSize(String uri, float width, float height, Header... headers) {
		return mDelegate.adaptUriForSize(uri, width, height, headers);
	}

	@Override
	public InputStream readImageData(String uri, Header... headers) throws Exception {
		// search for cached data
		byte[] bytes = mCache.get(new UriAndHeaders(uri, headers));
		// A hit may be the scaled copy from an earlier background job, not the delegate's full
		// data.
		if (bytes != null) {
			return new ByteArrayInputStream(bytes);
		}

		// not yet cached, therefore we have a workaround to support chained cache optimization:
		final AccessibleByteArrayInputStream in =
				new AccessibleByteArrayInputStream(mDelegate.readImageData(uri, headers));

		// and now we update our cache asynchronously with a smaller image
		mCache.put(new UriAndHeaders(uri, headers),
				in.getByteArray(),
				mDelegate.getRequestedSizeFromUri(uri, headers),
				() -> mDelegate.readImageData(uri, headers));

		// The caller gets the full delegate data at once; the scaled version is used only on later
		// calls.
		return in;
	}

	static void clearCache() {
		synchronized (IOBindingWithCache.class) {
			Cache cache = sCache.get();
			if (cache != null) {
				try {
					cache.close();
				} catch (IOException e) {
					Log.e(IOBindingWithCache.class, e);
				}
			}
		}
	}

	/**
	 * Synchronized on the class, the same monitor used by clearCache and onTrimMemory.
	 */
	static synchronized Cache cache(Context context) {
		Cache cache = sCache.get();
		if (cache != null) {
			return cache;
		}

		cache = new Cache();
		sCache = new WeakReference<>(cache);

		// The callback is registered only once per process, even when the Cache is rebuilt.
		if (sLifecycleCallbacks == null) {
			sLifecycleCallbacks = new ComponentCallbacks();
			AbsApplicationCewe.getInstance(context).registerComponentCallbacks(sLifecycleCallbacks);
		}

		return cache;
	}

	static class ComponentCallbacks implements ComponentCallbacks2 {
		@Override
		public void onTrimMemory(int level) {
			// Closes the current cache at every trim level.
			synchronized (IOBindingWithCache.class) {
				Cache cache = sCache.get();
				if (cache != null) {
					Log.d(IOBindingWithCache.class, "Clearing cache");
					try {
						cache.close();
					} catch (IOException e) {
						// nothing we can do here
					}
				}
			}
		}

		@Override
		public void onConfigurationChanged(Configuration newConfig) {

		}

		@Override
		public void onLowMemory() {

		}
	}

	/**
	 * Keeps image data in an LRU cache backed by the HTTP cache. When a requested size is known,
	 * a version scaled to that size is computed in the background and stored for later passes.
	 */
	static class Cache implements Closeable {
		/**
		 * Cached byte arrays, limited by total byte length and persisted through lruBindings.
		 */
		LRUCache<UriAndHeaders, byte[]> lru = new LRUCache<>(new lruBindings(), sCacheSize);
		/**
		 * Background scaling jobs for put.
		 */
		ForkedExecutorService exec = new ForkedExecutorService(2, null);

		@Override
		public void close() throws IOException {
			lru.close();
		}

		public byte[] get(UriAndHeaders uriAndHeaders) {
			return lru.get(uriAndHeaders);

		}

		public byte[] put(UriAndHeaders uriAndHeaders,
						  byte[] oneShot,
						  int[] dstBounds,
						  Callable<InputStream> toTransparentStream) {
			// Drops any older entry for this key before deciding whether to schedule a scaled
			// copy.
			lru.invalidate(uriAndHeaders);

			// Without positive width and height there is no target size, so nothing is scheduled.
			if (dstBounds == null || dstBounds[0] < 1 || dstBounds[1] < 1) {
				// missing hint: no assumption at all
				return oneShot;
			}

			// The decoder reads the stream supplied by toTransparentStream, which calls the
			// delegate again, since oneShot is not decoded here. All errors are logged, and the
			// key then stays uncached.
			exec.submit(() -> {
				try {
					{
						// Skips the work if another job or a read has filled the key since put was
						// called.
						if (lru.get(uriAndHeaders) != null) {
							// already written or loaded in meantime
							return;
						}
					}

					ImageDecoderOptions opt = new ImageDecoderOptions();
					// Scales so the image covers the requested box, for example 300x200 for a
					// 300x200 request.
					opt.setScale(Scale.scaleToFitOutside(dstBounds[0], dstBounds[1]));
					AndroidBitmap tmpBuf = (AndroidBitmap) UtilBitmap.decodeBitmap(
							AndroidGraphics.getInstance(), toTransparentStream.call(), opt).get();

					IGraphics.IImageFormat fmt = IGraphics.IImageFormat.PNG;
					// Uses JPEG only for URIs ending in .jpg or .jpeg, compared
					// case-insensitively; any other URI is encoded as PNG.
					if (uriAndHeaders.uri.toLowerCase().endsWith(".jpg") || uriAndHeaders.uri.toLowerCase().endsWith(
							".jpeg")) {
						fmt = IGraphics.IImageFormat.JPEG;
					}
					try {
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						// The quality value 80 goes to the encoder, and the bitmap is recycled in
						// the finally whether encoding succeeds or fails.
						UtilBitmap.encodeBitmap(tmpBuf, out, fmt, 80).assertOk();

						// and cache the scaled data
						lru.put(uriAndHeaders, out.toByteArray());
					} finally {
						tmpBuf.recycle();
					}
				} catch (Throwable t) {
					Log.e(getClass(), t);
				}
			});

			return oneShot;
		}

		static class lruBindings implements LRUCache.Bindings<UriAndHeaders, byte[]> {

			/**
			 * The key's URI and headers become the HTTP cache request, so the same URI with
			 * different size headers is a separate entry.
			 */
			static HttpRequest makeRequest(UriAndHeaders key) {
				HttpRequest req = new HttpRequest();
				req.url = key.uri;
				req.headers = key.headers;
				return req;
			}

			@Override
			public boolean exists(UriAndHeaders key) {
				HttpCache httpCache = HttpCache.getGlobalCache();
				HttpRequest req = makeRequest(key);
				return httpCache.hasResponse(req);
			}

			@Override
			public byte[] read(UriAndHeaders key) {
				try {
					// Null when no response younger than sCacheDuration is stored; other failures
					// are rethrown unchecked.
					HttpResponse res = HttpCache.get(makeRequest(key), sCacheDuration);
					if (res == null) {
						return null;
					}

					return res.content;
				} catch (Throwable e) {
					throw new RuntimeException(e);
				}
			}

			@Override
			public void write(UriAndHeaders key, byte[] value) {
				try {
					HttpResponse res = new HttpResponse();
					// Stores the bytes as a synthetic 200 response with no headers, so the HTTP
					// cache can hold them.
					res.code = 200;
					res.content = value;
					res.headers = new Header[0];
					HttpCache.put(makeRequest(key), res);
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}

			@Override
			public void remove(UriAndHeaders key) {
				HttpCache.getGlobalCache().remove(makeRequest(key));
			}

			@Override
			public long valueSize(byte[] value) {
				return value.length;
			}
		}
	}
}
