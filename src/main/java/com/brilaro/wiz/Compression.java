package com.brilaro.wiz;

/**
 * How a repository stores its blobs.
 */
public enum Compression {
	/** blobs are stored as they are */
	None,
	/** blobs are stored gzip compressed */
	AutoGZIP
}
