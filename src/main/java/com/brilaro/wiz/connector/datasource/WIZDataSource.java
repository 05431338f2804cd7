/*
 * Wraps one branch of a repository as a data source and adds behaviour around its transactions.
 * createOrOpen opens the repository and builds the branch data source. execute then runs each
 * closure on that branch inside a Transaction wrapper, which records whether a writing abstraction
 * was taken and keeps the message and time. After a successful writing transaction, a message
 * starting with '{' tags the branch head, and then every registered commit hook runs. The wrapper
 * also packs path writes with gzip when compression is on, detects gzip on path reads, answers the
 * tags query from the repository's tags, and turns a reverse commit into a checkout.
 */
package com.brilaro.wiz.connector.datasource;

import com.brilaro.wiz.Compression;
import com.brilaro.wiz.Options;
import com.brilaro.wiz.Wiz;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.slf4j.LoggerFactory;

import de.brilaro.core.json.JSONObject;

import std.Destroyable;
import std.ExceptionalFunction;
import std.Function;
import std.Procedure;
import std.Result;
import std.datasource.cts.Capabilities;
import std.datasource.DSErr;
import std.datasource.DSStatic00PublicDeclarations;
import std.datasource.DTO;
import std.datasource.DTOBuilder;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.VFS;
import std.datasource.abstractions.dao.DTSnapshot;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.dao.Snapshot;
import std.datasource.abstractions.ds.DSPathRead;
import std.datasource.abstractions.ds.DSPathWrite;
import std.datasource.abstractions.ds.DSIdCreate;
import std.datasource.abstractions.ds.DSIdDelete;
import std.datasource.abstractions.ds.DSIdMkDir;
import std.datasource.abstractions.ds.DSIdWrite;
import std.datasource.abstractions.ds.DSPathDelete;
import std.datasource.abstractions.ds.DSPathMkDir;
import std.datasource.abstractions.ds.DSPathMove;
import std.datasource.abstractions.ds.DSPathWriteDeflate;
import std.datasource.abstractions.ds.DSPathWriteFSync;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.abstractions.ds.DSTransactionCommitHook;
import std.datasource.abstractions.ds.DSTransactionReverseCommit;
import std.datasource.abstractions.ds.DSTransactionTime;
import std.datasource.abstractions.ds.DSTransactionUpdateMessage;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryTransactionTags;

/**
 * One branch of a repository as a data source. With {@link Compression#AutoGZIP} blobs are
 * written gzip compressed; reads recognize compressed blobs by their header and read plain ones as
 * they are. A transaction given a described message (a save) tags the state it leaves; the tags query lists
 * those states and a reverse commit turns the branch back to one.
 */
public final class WIZDataSource implements DataSource, Destroyable {

	/** the abstractions that change the branch: a transaction that took one runs the commit hooks */
	private static final List<Class<?>> WRITING = Arrays.asList(DSPathWrite.class, DSPathWriteFSync.class, DSPathWriteDeflate.class,
			DSPathDelete.class, DSPathMkDir.class, DSPathMove.class, DSIdWrite.class, DSIdDelete.class, DSIdMkDir.class, DSIdCreate.class);

	/** run after each committed transaction that changed the branch (e.g. the workspace index update) */
	private final List<Procedure<DataSourceTransaction>> mCommitHooks = new CopyOnWriteArrayList<>();
	private final String mId;
	private final Wiz mWiz;
	/**
	 * The data source that VFS.subDataSource built from the repository's branch; execute delegates
	 * to it and capabilities come from it.
	 */
	private final DataSource mBranch;
	/**
	 * The name the repository is given when tagging the head and when checking out a snapshot.
	 */
	private final String mBranchName;

	private WIZDataSource(String id, Wiz wiz, DataSource branch, String branchName) {
		mId = id;
		mWiz = wiz;
		mBranch = branch;
		mBranchName = branchName;
	}

	/**
	 * The repository in the folder is opened or created first. If the branch data source cannot be
	 * built, that repository is closed again before the error is passed on. An IOException from
	 * opening becomes a DSErr.
	 */
	public static Result<WIZDataSource, DSErr> createOrOpen(String id, Options options, File folder, String branch) {
		try {
			Wiz wiz = Wiz.createOrOpen(options, folder);
			Result<DataSource, DSErr> inner = VFS.subDataSource(id, wiz.getBranch(branch));
			if (inner.hasErr()) {
				wiz.close();
				return Result.castErr(inner);
			}
			return Result.ok(new WIZDataSource(id, wiz, inner.get(), branch));
		} catch (IOException e) {
			return Result.err(DSErr.auto(e));
		}
	}

	public Wiz getWiz() {
		return mWiz;
	}

	/**
	 * Closes the repository; the data source refuses every later transaction.
	 */
	public void close() throws IOException {
		mWiz.close();
	}

	/**
	 * Closes the repository of this data source (other data sources opened on its folder stay
	 * open).
	 */
	@Override
	public void destroy() {
		// destroy cannot throw, so a failed close is only logged, together with the folder.
		try {
			close();
		} catch (IOException e) {
			LoggerFactory.getLogger(WIZDataSource.class).warn("cannot close {}", mWiz.getFolder(), e);
		}
	}

	@Override
	public String getId() {
		return mId;
	}

	@Override
	public Capabilities getCapabilities() {
		return mBranch.getCapabilities();
	}

	@Override
	public <T> Result<T, DSErr> execute(IsolationLevel isolationLevel, Function<Result<T, DSErr>, DataSourceTransaction> closure) {
		// Checked before delegating, so a closed repository yields ResourceNotFound instead of
		// reaching the branch.
		if (mWiz.isClosed()) {
			return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "repository is closed: " + mWiz.getFolder()));
		}
		// A one-element array lets the lambda hand back the wrapper it created; it stays null if
		// the branch never calls the closure.
		Transaction[] tx = new Transaction[1];
		Result<T, DSErr> res = mBranch.execute(isolationLevel, t -> closure.apply(tx[0] = new Transaction(t)));
		// Post-commit work runs only when the closure succeeded and took a writing abstraction or
		// a reverse commit; reads alone skip both tagging and hooks.
		if (res.isOk() && tx[0] != null && tx[0].mWrote) {
			// a transaction recorded with a described message (a save's JSON) tags the state it left;
			// a plain note (a push's) is no state to restore
			if (tx[0].mMessage != null && tx[0].mMessage.startsWith("{")) {
				try {
					// The time set through DSTransactionTime is used if there is one, otherwise
					// the current clock. A failing tag turns the whole result into an error, and
					// the hooks then do not run.
					mWiz.tagHead(mBranchName, tx[0].mMessage, tx[0].mTime != null ? tx[0].mTime : System.currentTimeMillis());
				} catch (IOException e) {
					return Result.err(DSErr.auto(e));
				}
			}
			// Hooks run in registration order and receive the wrapper. The list is copy-on-write,
			// so a hook added during this loop is not seen in this pass.
			for (Procedure<DataSourceTransaction> hook : mCommitHooks) {
				hook.apply(tx[0]);
			}
		}
		return res;
	}

	/**
	 * The branch's tagged states, each as an entry holding its snapshot.
	 */
	private Result<List<DTO>, DSErr> listSnapshots() {
		List<DTO> list = new ArrayList<>();
		try {
			// A tag whose state readTag returns as null is skipped. Any other tag becomes a
			// snapshot with the tag as both id and name, plus the stored message and time. A
			// single IOException fails the whole listing.
			for (String tag : mWiz.getTags()) {
				JSONObject state = mWiz.readTag(tag);
				if (state != null) {
					Snapshot snapshot = Snapshot.create(tag, tag, state.getString("message"), state.getLong("time"), Snapshot.SnapshotKind.Tag);
					list.add(DTOBuilder.define(mId).put(DTSnapshot.class, new DTSnapshot(snapshot)).create());
				}
			}
		} catch (IOException e) {
			return Result.err(DSErr.auto(e));
		}
		return Result.ok(list);
	}

	/**
	 * Read from the options on each call; only AutoGZIP turns gzip packing on.
	 */
	private boolean compress() {
		return mWiz.getOptions().getCompression() == Compression.AutoGZIP;
	}

	/**
	 * Peeks at the first two bytes and pushes them back, so the caller still reads from the start.
	 * Only the gzip magic 0x1f 0x8b selects decompression. A stream of 0 or 1 bytes, or any other
	 * first pair, is returned as it is.
	 */
	private static InputStream unpack(InputStream in) throws IOException {
		PushbackInputStream p = new PushbackInputStream(in, 2);
		byte[] head = new byte[2];
		int n = p.read(head);
		// read returns -1 on an empty stream, so only a positive count is pushed back. A short
		// read of one byte also leaves the stream plain, because the test below needs n == 2.
		if (n > 0) {
			p.unread(head, 0, n);
		}
		if (n == 2 && (head[0] & 0xff) == 0x1f && (head[1] & 0xff) == 0x8b) {
			return new GZIPInputStream(p);
		}
		return p;
	}

	/**
	 * With compression off, the consumer writes straight through. Otherwise it writes into a gzip
	 * stream over the branch's output. finish writes the gzip trailer without closing the
	 * underlying stream, which the branch still owns. If the consumer throws, finish is skipped
	 * and the exception propagates.
	 */
	private <Res> ExceptionalFunction<Result<Res, DSErr>, OutputStream, IOException> packing(ExceptionalFunction<Result<Res, DSErr>, OutputStream, IOException> consumer) {
		if (!compress()) {
			return consumer;
		}
		return out -> {
			GZIPOutputStream gz = new GZIPOutputStream(out);
			Result<Res, DSErr> r = consumer.apply(gz);
			gz.finish();
			return r;
		};
	}

	/**
	 * Wraps the branch's transaction for one execute call and records what the closure asked for.
	 * execute reads these fields after the closure returns.
	 */
	private class Transaction implements DataSourceTransaction {
		private final DataSourceTransaction mInner;
		private volatile boolean mWrote;
		private volatile String mMessage;
		private volatile Long mTime;

		Transaction(DataSourceTransaction inner) {
			mInner = inner;
		}

		@Override
		@SuppressWarnings("unchecked")
		public <A> Result<A, DSErr> getAbstraction(Class<A> abstraction) {
			// Merely asking for a writing abstraction marks the transaction as writing, whether or
			// not it then writes.
			if (WRITING.contains(abstraction)) {
				mWrote = true;
			}
			if (abstraction == DSTransactionCommitHook.class) {
				// Hooks go into the data source's shared list, not the transaction's. Once added,
				// a hook runs after every later writing transaction as well, including this one
				// only if this one writes.
				return Result.ok((A) (DSTransactionCommitHook) onCommit -> {
					mCommitHooks.add(onCommit);
					return Result.none();
				});
			} else if (abstraction == DSTransactionUpdateMessage.class) {
				// Only the last message set is kept; execute tags the head only when that message
				// starts with '{'.
				return Result.ok((A) (DSTransactionUpdateMessage) message -> {
					mMessage = message;
					return Result.none();
				});
			} else if (abstraction == DSTransactionTime.class) {
				return Result.ok((A) (DSTransactionTime) time -> {
					mTime = time;
					return Result.none();
				});
			} else if (abstraction == DSTransactionReverseCommit.class) {
				// A reverse commit counts as a write, so tagging and hooks follow the checkout.
				// The checkout goes directly to the repository with the snapshot's id, which for
				// listed snapshots is the tag name.
				mWrote = true;
				return Result.ok((A) (DSTransactionReverseCommit) snapshot -> {
					try {
						mWiz.checkout(mBranchName, snapshot.getId());
						return Result.none();
					} catch (IOException e) {
						return Result.err(DSErr.auto(e));
					}
				});
			} else if (abstraction == DSQuery.class) {
				// the tags query lists the tagged states; any other goes to the branch
				return mInner.getAbstraction(DSQuery.class).map(inner -> (A) new DSQuery() {
					@Override
					public Result<Capabilities, DSErr> getCapabilities() {
						return inner.getCapabilities();
					}

					@Override
					public <T> Result<T, DSErr> withEntries(DSQuery.Query query, Function<Result<T, DSErr>, std.datasource.Iterator<DTO>> consumer) {
						// For a tags query, the entries come from listSnapshots instead of the
						// branch. A listing error short-circuits through flatMap, so the consumer
						// is not called.
						if (!Queries.getMaster(QueryTransactionTags.class).accepts(query)) {
							return inner.withEntries(query, consumer);
						}
						return listSnapshots().flatMap(l -> consumer.apply(new DSStatic00PublicDeclarations.ListIterator<>(l)));
					}
				});
			} else if (abstraction == DSPathRead.class) {
				return mInner.getAbstraction(DSPathRead.class).map(inner -> (A) new DSPathRead() {
					@Override
					public <Res> Result<Res, DSErr> read(Path path, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> consumer) {
						// Every read passes through unpack, so compressed and plain blobs read the
						// same to the consumer.
						return inner.read(path, in -> consumer.apply(unpack(in)));
					}
				});
			} else if (abstraction == DSPathWrite.class) {
				return mInner.getAbstraction(DSPathWrite.class).map(inner -> (A) new DSPathWrite() {
					@Override
					public <Res> Result<Res, DSErr> write(Path path, ExceptionalFunction<Result<Res, DSErr>, OutputStream, IOException> consumer) {
						// Only this write and the fsync write are wrapped with packing.
						// DSPathWriteDeflate and the id-based writes reach the branch unchanged,
						// though they still mark the transaction as writing.
						return inner.write(path, packing(consumer));
					}
				});
			} else if (abstraction == DSPathWriteFSync.class) {
				return mInner.getAbstraction(DSPathWriteFSync.class).map(inner -> (A) new DSPathWriteFSync() {
					@Override
					public <Res> Result<Res, DSErr> write(Path path, ExceptionalFunction<Result<Res, DSErr>, OutputStream, IOException> consumer) {
						return inner.write(path, packing(consumer));
					}
				});
			}
			// Any other abstraction comes straight from the branch's transaction.
			return mInner.getAbstraction(abstraction);
		}
	}
}
