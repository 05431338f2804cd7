/*
 * Copies the images behind content uris into a folder and reads each copy back as a local file
 * entry through the default VFS, so other apps' uris become ordinary local files. addContent runs
 * the copy as a background task, passes each entry through every registered updater and then swaps
 * the whole result into mContent. execute wraps each transaction so that a children query on this
 * source's empty parent id lists mContent, while every other query and abstraction goes to the
 * folder. Until an addContent task succeeds, that listing is empty.
 */
package de.brilaro.android.core.app2.intent.ds;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import std.Function;
import std.Optional;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.TaskWithProgress;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSourceTransaction;
import std.datasource.Iterator;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.Capabilities;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterIdChildren;
import std.datasource.implementations.VFSSubPath;

/**
 * The images other apps hand in by intents: each content uri is copied into a folder and read
 * from there as a local file. The latest added images are the content.
 */
public class DataSourceIntentContent extends VFSSubPath {
	public static final String ID = "intent-content";

	/** Completes the entry of an added image (e.g. with data the app collects about media). */
	public interface DTOUpdater {
		DTO update(DTO dto);
	}

	/**
	 * Static, so the updaters apply to every instance; the copy-on-write list lets registration
	 * happen while a task is looping over it.
	 */
	private static final List<DTOUpdater> sUpdaters = new CopyOnWriteArrayList<>();

	private final Context mContext;
	private final File mDefaultDir;
	/**
	 * Written by the background task and read by query threads, hence volatile; the list is
	 * replaced whole and never changed in place.
	 */
	private volatile List<DTO> mContent = Collections.emptyList();

	public DataSourceIntentContent(Context context) {
		this(context, new File(context.getCacheDir(), ID));
	}

	private DataSourceIntentContent(Context context, File dir) {
		super(ID, VFS.getDefault(), Path.fromFile(dir));
		mContext = context.getApplicationContext();
		mDefaultDir = dir;
	}

	public static void registerDTOUpdater(DTOUpdater updater) {
		sUpdaters.add(updater);
	}

	/** Its root lists the images added last; the rest is the folder's. */
	@Override
	public <T> Result<T, DSErr> execute(IsolationLevel isolationLevel, Function<Result<T, DSErr>, DataSourceTransaction> closure) {
		return super.execute(isolationLevel, t -> closure.apply(new DataSourceTransaction() {
			@Override
			@SuppressWarnings("unchecked")
			public <A> Result<A, DSErr> getAbstraction(Class<A> abstraction) {
				if (abstraction != DSQuery.class) {
					return t.getAbstraction(abstraction);
				}
				return t.getAbstraction(DSQuery.class).map(inner -> (A) new DSQuery() {
					@Override
					public Result<Capabilities, DSErr> getCapabilities() {
						return inner.getCapabilities();
					}

					@Override
					public <R> Result<R, DSErr> withEntries(Query query, Function<Result<R, DSErr>, Iterator<DTO>> consumer) {
						Optional<QueryByFilterIdChildren.QueryByFilterIdChildrenAccess> children = Queries.getMaster(QueryByFilterIdChildren.class).apply(query);
						// Only a children listing whose parent id belongs to this source and is
						// empty gets the added images; any other parent falls through to the
						// folder.
						if (children.isPresent() && ID.equals(children.get().getParentId().getDataSourceId()) && children.get().getParentId().isEmpty()) {
							return consumer.apply(DS.iteratorFrom(mContent));
						}
						return inner.withEntries(query, consumer);
					}
				});
			}
		}));
	}

	/** @return the images added last */
	public List<DTO> getContent() {
		return mContent;
	}

	/**
	 * Copies the images of the uris into targetDir (else a folder of the app's cache) and makes them
	 * the content; progress goes from 0 to 1. Fails if an image can't be read.
	 */
	public TaskWithProgress<List<DTO>, Float> addContent(List<Uri> uris, Optional<File> targetDir) {
		// The folder is fixed when the task is made, not when it runs.
		final File dir = targetDir.isPresent() ? targetDir.get() : mDefaultDir;
		return TaskWithProgress.create(Exec.inBackground(), Float.class, context -> {
			if (!dir.isDirectory() && !dir.mkdirs()) {
				return Result.err(new DSErr(DSErr.DSErrType.PermissionDenied, "can't create " + dir));
			}
			final List<DTO> added = new ArrayList<>();
			for (int i = 0; i < uris.size(); i++) {
				// Checked before each uri: on interruption the files copied so far stay on disk
				// and mContent keeps its previous list.
				if (context.isInterrupted()) {
					return Result.err(new DSErr(DSErr.DSErrType.ChannelError, "interrupted"));
				}
				final File file;
				try {
					file = copy(uris.get(i), dir);
				} catch (IOException | SecurityException e) {
					// Any failed copy or read ends the whole batch with that error and leaves
					// mContent unchanged.
					return Result.err(DSErr.auto(e));
				}
				final Result<DTO, DSErr> dto = DS.get(VFS.getDefault(), Path.fromFile(file));
				if (dto.hasErr()) {
					return Result.err(dto.getErr());
				}
				DTO d = dto.get();
				// Updaters run in registration order, each on the previous one's result.
				for (DTOUpdater u : sUpdaters) {
					d = u.update(d);
				}
				added.add(d);
				// With 4 uris the progress is 0.25, 0.5, 0.75 and then 1; an empty list publishes
				// nothing and sets the content to an empty list.
				context.publishProgress((i + 1f) / uris.size());
			}
			// The new batch replaces the earlier content rather than adding to it.
			mContent = Collections.unmodifiableList(added);
			return Result.ok(mContent);
		});
	}

	private File copy(Uri uri, File dir) throws IOException {
		final ContentResolver resolver = mContext.getContentResolver();
		final File target = uniqueFile(dir, displayName(resolver, uri));
		try (InputStream in = resolver.openInputStream(uri); OutputStream out = new FileOutputStream(target)) {
			if (in == null) {
				throw new IOException("no content for " + uri);
			}
			final byte[] buf = new byte[16 * 1024];
			// Copies in 16 KiB chunks until read reports the end of the stream.
			for (int n; (n = in.read(buf)) > 0; ) {
				out.write(buf, 0, n);
			}
		}
		return target;
	}

	private static String displayName(ContentResolver resolver, Uri uri) {
		if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			try (Cursor c = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
				if (c != null && c.moveToFirst() && !c.isNull(0)) {
					// A slash would put the file in a subfolder, so it becomes an underscore.
					return c.getString(0).replace('/', '_');
				}
			} catch (RuntimeException e) {
				// the provider has no name column: the uri's last segment below
			}
		}
		final String last = uri.getLastPathSegment();
		return last != null ? last.replace('/', '_') : "image";
	}

	/** name, else name-1, name-2 ... before the extension */
	private static File uniqueFile(File dir, String name) {
		File f = new File(dir, name);
		final int dot = name.lastIndexOf('.');
		final String base = dot > 0 ? name.substring(0, dot) : name;
		final String ext = dot > 0 ? name.substring(dot) : "";
		// If photo.jpg exists, photo-1.jpg is tried, then photo-2.jpg and so on. A name with no
		// dot, or one whose only dot is its first character, gets the number at its end, as
		// .hidden-1.
		for (int i = 1; f.exists(); i++) {
			f = new File(dir, base + "-" + i + ext);
		}
		return f;
	}
}
