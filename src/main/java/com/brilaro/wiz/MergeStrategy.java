package com.brilaro.wiz;

/**
 * How a pull joins the remote state of a branch with the local one.
 */
public enum MergeStrategy {
	/**
	 * Entries the remote changed since the last sync overwrite the local ones (also a local change
	 * of the same entry); entries only changed locally are kept.
	 */
	AUTO_MERGE_OVERWRITE
}
