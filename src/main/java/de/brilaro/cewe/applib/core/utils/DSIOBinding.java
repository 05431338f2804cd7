/*
 * Resolves image URIs either through an HTTP binding or as data source Ids, reading dimensions and
 * bytes through the global source pool. Each Delegate method asks the HTTP binding first and
 * parses an Id only when it declines. For an Id, image data is read inside one data source
 * transaction. A stored thumbnail matching the requested width and height is preferred, with the
 * full original as the fallback, and the bytes are buffered in memory before being returned.
 * Failures whose trace holds an interrupt are rethrown or re-flagged instead of being swallowed.
 */
package de.brilaro.cewe.applib.core.utils;

import android.content.Context;

import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.UtilBitmap;

import de.brilaro.android.sourcemanager.SM;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.io.UtilIO;
import de.brilaro.http_utils.Header;
import de.brilaro.uni_image.impl.HttpIOBinding;
import de.brilaro.wdg.android.AndroidGraphics;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import std.None;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSImageThumbnails;
import std.datasource.implementations.DataSourceCache;

/**
 * Serves image URIs that parse as an Id by reading them through the data source pool; http links
 * (the app's default binding meets those too) go to HttpIOBinding. Size lookups and the scaled byte
 * cache come from IOBindingWithCache.
 */
public class DSIOBinding extends IOBindingWithCache {
	public DSIOBinding(Context context) {
		super(context, new Delegate());
	}

	private static class Delegate implements IOBindingDelegate {
		/**
		 * One HTTP binding per delegate; any URI it accepts never reaches Id parsing in the
		 * methods below.
		 */
		private final HttpIOBinding mHttp = new HttpIOBinding();

		@Override
		public boolean canHandle(String uri) {
			if (mHttp.canHandle(uri)) {
				return true;
			}
			// A URI counts as an Id when parsing succeeds, and the parsed value serves only as
			// that test. Other failures yield false, but a throwable whose trace contains an
			// interrupt is rethrown so cancellation reaches the caller.
			try {
				Id id = Id.parse(uri).get();
				return true;
			} catch (Throwable e) {
				if (Interrupt.traceContainsInterrupt(e)) {
					throw e;
				}
			}
			return false;
		}

		@Override
		public int[] cachedGetImageSize(String uri, Header... headers) {
			if (mHttp.canHandle(uri)) {
				return mHttp.cachedGetImageSize(uri, headers);
			}
			Id id = Id.parse(uri).get();
			// On error the interrupt flag is restored if the cause was an interrupt, and null is
			// returned; IOBindingWithCache stores no null sizes, so the lookup runs again on the
			// next call.
			Result<DTO, DSErr> result = DataSourceCache.getDTO(VFS.getCache(), SM.getDSP(), id);
			if (result.hasErr()) {
				Exception e = result.getErr().asException();
				if (Interrupt.traceContainsInterrupt(e)) {
					Thread.currentThread().interrupt();
				}
				return null;
			}
			DTO dto = result.get();
			Dimension dim = UtilBitmap.getRotatedDimension(dto);
			// Null or non-positive sizes count as unknown; for example, a 0x600 dimension returns
			// null rather than a size.
			if (dim == null || dim.getWidth() <= 0 || dim.getHeight() <= 0) {
				return null;
			}

			return new int[]{dim.getWidth(), dim.getHeight()};
		}

		@Override
		public int[] quickGetImageSize(String uri, Header... headers) {
			if (mHttp.canHandle(uri)) {
				return mHttp.quickGetImageSize(uri, headers);
			}
			Id id = Id.parse(uri).get();
			Dimension dim = UtilBitmap.getRotatedDimension(AndroidGraphics.getInstance(), SM.getDSP(), id, VFS.getCache(),
					false).get();
			return new int[]{dim.getWidth(), dim.getHeight()};
		}

		@Override
		public UriAndHeaders adaptUriForSize(String uri, float width, float height, Header... headers) {
			return mHttp.canHandle(uri) ? mHttp.adaptUriForSize(uri, width, height, headers) : IOBindingDelegate.super.adaptUriForSize(uri, width, height, headers);
		}

		@Override
		public InputStream readImageData(String uri, final Header... headers) throws Exception {
			if (mHttp.canHandle(uri)) {
				return mHttp.readImageData(uri, headers);
			}
			Id id = Id.parse(uri).get();
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Null unless both width and height headers are present, and only then is a thumbnail
			// attempted.
			final int[] requestedSize = getRequestedSizeFromUri(uri, headers);

			// The thumbnail attempt and the fallback share one transaction on the data source
			// named by the Id, and both write into out.
			DS.executeTransaction(SM.getDSP().getDataSource(id.getDataSourceId()).get(), DataSource.IsolationLevel.Default, transaction -> {
				// first try to read a thumbnail matching the requested size
				if (requestedSize != null) {
					try {
						int requestedWidth = requestedSize[0];
						int requestedHeight = requestedSize[1];
						Result<None, DSErr> err = transaction.getAbstraction(
								DSImageThumbnails.class).ifOk(dsImageThumbnails -> {
							// mapSize picks the thumbnail mapping for the requested size. A
							// failure here, or in the read through assertOk, throws and lands in
							// the catch below.
							DSImageThumbnails.ThumbnailMapping mapping = dsImageThumbnails.mapSize(requestedWidth, requestedHeight).get();

							Result<None, DSErr> innerErr = dsImageThumbnails.read(id, mapping, inputStream -> {
								UtilIO.transfer(inputStream, out);
								return Result.none();
							});
							innerErr.assertOk();

							return innerErr;
						});
						if (err.isOk()) {
							// thumbnails are fine and everything is fine
							return Result.none();
						}
						// Non-interrupt errors fall through to the original; an interrupt becomes
						// an exception so the transaction aborts.
						if (Interrupt.traceContainsInterrupt(err.getErr().asException())) {
							throw new RuntimeException(err.getErr().asException());
						}
					} catch (Throwable t) {
						if (Interrupt.traceContainsInterrupt(t)) {
							throw t;
						}
					}
				}

				// if thumbnails are not possible, we just try the original
				out.reset();
				// out was reset just above, dropping any partial thumbnail bytes so the original
				// is not appended to them.
				Result<None, DSErr> result = transaction.getAbstraction(DSIdRead.class).get().read(id,
						inputStream -> {
							UtilIO.transfer(inputStream, out);
							return Result.none();
						});
				result.assertOk();

				return result;
			}).assertOk();

			// Because of the assertOk on the transaction result, any failure, including a failed
			// original read, throws before this line.
			return new AccessibleByteArrayInputStream(out);
		}
	}
}
