package de.brilaro.vfs.smb.ds;

import jcifs.CIFSContext;
import jcifs.CIFSException;

/**
 * A CIFS context for one unit of work; closing it releases its connections.
 */
public class ClosableCIFSContext implements AutoCloseable {

	private final CIFSContext mContext;

	public ClosableCIFSContext(CIFSContext context) {
		mContext = context;
	}

	public CIFSContext get() {
		return mContext;
	}

	@Override
	public void close() throws CIFSException {
		mContext.close();
	}
}
