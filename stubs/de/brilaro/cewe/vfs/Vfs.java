// Stands in for the entry point of the maker's Go VFS library bindings (de.brilaro.cewe.vfs): the
// error code the library puts into its exceptions.
package de.brilaro.cewe.vfs;

public final class Vfs {

	/**
	 * An error of the library with its code.
	 */
	public static class VfsException extends Exception {
		private final long mCode;

		public VfsException(long code, String message) {
			super(message);
			mCode = code;
		}

		public long getCode() {
			return mCode;
		}
	}

	private Vfs() {
	}

	/**
	 * The code of the first library error in the cause chain, -1 if there is none.
	 */
	public static long getErrCode(Throwable t) {
		for (Throwable c = t; c != null; c = c.getCause()) {
			if (c instanceof VfsException) {
				return ((VfsException) c).getCode();
			}
		}
		return -1;
	}
}
