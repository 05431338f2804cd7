package de.brilaro.vfs.smb.ds;

import jcifs.smb.NtlmPasswordAuthenticator;

import std.Err;
import std.Function;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;

/**
 * A Windows or Samba share reached over SMB (jcifs). Holds the host (with the share path) and the
 * credentials the transactions connect with; without credentials they connect anonymously.
 */
public class DataSourceSmb implements DataSource {

	private String mHost;
	private NtlmPasswordAuthenticator mCredentials;

	@Override
	public <T> Result<T, DSErr> execute(IsolationLevel isolationLevel, Function<Result<T, DSErr>, DataSourceTransaction> closure) {
		SmbTransaction transaction;
		try {
			transaction = new SmbTransaction(isolationLevel, this);
		} catch (Err.ErrException e) {
			return Result.err((DSErr) e.getErr());
		}
		return closure.apply(transaction);
	}

	@Override
	public String getId() {
		return "cifs";
	}

	synchronized String getHost() {
		return mHost;
	}

	synchronized void setHost(String host) {
		mHost = host;
	}

	synchronized NtlmPasswordAuthenticator getCredentials() {
		return mCredentials;
	}

	synchronized void setCredentials(NtlmPasswordAuthenticator credentials) {
		mCredentials = credentials;
	}

	/** Forgets host and credentials; the source asks for them again. */
	synchronized void logout() {
		mHost = null;
		mCredentials = null;
	}
}
