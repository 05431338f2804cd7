package com.brilaro.wiz;

import java.util.concurrent.ExecutorService;

/**
 * How a repository is opened: its compression, buffers, write threads and where its master index
 * lives.
 */
public final class Options {

	public enum DataAccessMode {
		/** the master index is held in memory and written on commit */
		IN_MEMORY,
		/** the master index is read from and written to disk on every access */
		ON_DISK
	}

	private final Compression mCompression;
	private final ArrayPoolFactory.ArrayPool mArrayPool;
	private final ExecutorService mThreadPoolWrite;
	private final boolean mRepositoryPooling;
	private final DataAccessMode mMasterIndexMode;

	private Options(OptionsBuilder b) {
		mCompression = b.mCompression;
		mArrayPool = b.mArrayPool;
		mThreadPoolWrite = b.mThreadPoolWrite;
		mRepositoryPooling = b.mRepositoryPooling;
		mMasterIndexMode = b.mMasterIndexMode;
	}

	public Compression getCompression() {
		return mCompression;
	}

	public ArrayPoolFactory.ArrayPool getArrayPool() {
		return mArrayPool;
	}

	/**
	 * Null: writes run on the caller's thread.
	 */
	public ExecutorService getThreadPoolWrite() {
		return mThreadPoolWrite;
	}

	public boolean isRepositoryPooling() {
		return mRepositoryPooling;
	}

	public DataAccessMode getMasterIndexMode() {
		return mMasterIndexMode;
	}

	public static final class OptionsBuilder {
		private Compression mCompression = Compression.None;
		private ArrayPoolFactory.ArrayPool mArrayPool = ArrayPoolFactory.pooled(16);
		private ExecutorService mThreadPoolWrite;
		private boolean mRepositoryPooling;
		private DataAccessMode mMasterIndexMode = DataAccessMode.IN_MEMORY;

		private OptionsBuilder() {
		}

		/**
		 * The first format's defaults: plain blobs, pooled buffers, the master index in
		 * memory.
		 */
		public static OptionsBuilder createDefaultV1() {
			return new OptionsBuilder();
		}

		public OptionsBuilder setCompression(Compression compression) {
			mCompression = compression;
			return this;
		}

		public OptionsBuilder setArrayPool(ArrayPoolFactory.ArrayPool arrayPool) {
			mArrayPool = arrayPool;
			return this;
		}

		public OptionsBuilder setThreadPoolWrite(ExecutorService threadPoolWrite) {
			mThreadPoolWrite = threadPoolWrite;
			return this;
		}

		public OptionsBuilder setRepositoryPooling(boolean repositoryPooling) {
			mRepositoryPooling = repositoryPooling;
			return this;
		}

		public OptionsBuilder setMasterIndexMode(DataAccessMode mode) {
			mMasterIndexMode = mode;
			return this;
		}

		public Options create() {
			return new Options(this);
		}
	}
}
