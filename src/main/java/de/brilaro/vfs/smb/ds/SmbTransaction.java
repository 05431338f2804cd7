/*
 * Exposes an SMB server as a data source transaction. The constructor builds one jcifs base
 * context on a shared executor, and each call then derives a context carrying the credentials
 * stored on the DataSourceSmb. withEntries answers child-listing and by-id queries: openExisting
 * opens the files and createDTO turns them into DTOs inside a DtoArrayIt, while read streams a
 * single regular file. Host and credentials live on the shared source and are read and written
 * only while holding its monitor. SMB failures are mapped to data source error types by
 * tryToTranslateNTStatus, and iterators can be marshalled to JSON and back.
 */
package de.brilaro.vfs.smb.ds;

import de.brilaro.core.concurrent.ConditionalValue;
import de.brilaro.core.concurrent.executors.ForkedExecutorService;
import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Properties;

import jcifs.CIFSContext;
import jcifs.CIFSException;
import jcifs.config.PropertyConfiguration;
import jcifs.context.BaseContext;
import jcifs.context.SingletonContext;
import jcifs.smb.NtlmPasswordAuthenticator;
import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

import org.slf4j.LoggerFactory;

import std.Err;
import std.ExceptionalFunction;
import std.Function;
import std.None;
import std.Optional;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DTOBuilder;
import std.datasource.DTOFactory;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.Iterator;
import std.datasource.abstractions.dao.DTBlobSize;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTEntryType.EntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTRevision;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSAuthenticationServer;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSIteratorSerializer;
import std.datasource.abstractions.ds.DSLogout;
import std.datasource.abstractions.ds.DSPathRead;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.abstractions.ds.DSRemote;
import std.datasource.cts.Capabilities;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterId;
import std.datasource.cts.queries.QueryByFilterIdChildren;

public class SmbTransaction implements DataSourceTransaction, DSIdRead, DSPathRead, DSAuthenticationServer, DSQuery, DSIteratorSerializer, DSLogout, DSRemote {

	/**
	 * Static, so every instance submits its context setup here. The constructor returns without
	 * waiting for that setup to finish.
	 */
	private static final ForkedExecutorService mInitExecutor = new ForkedExecutorService(1, null);



	/**
	 * Set exactly once by the init task. getAuthenticatedContext awaits it, so callers block until
	 * either the configured context or the singleton fallback is stored.
	 */
	private final ConditionalValue<BaseContext> smbContext = new ConditionalValue<>();
	private final DataSourceSmb mySource;



	/**
	 * Assigned in the static initializer and returned by getCapabilities whether or not anyone is
	 * logged in.
	 */
	private static final Capabilities myCapsWhenLoggedIn;


	public SmbTransaction(DataSource.IsolationLevel iso,
			DataSourceSmb source) throws Err.ErrException {
		// Only None, Best and Default are accepted. Any other level throws before the init task is
		// submitted.
		if (iso != DataSource.IsolationLevel.None && iso != DataSource.IsolationLevel.Best && iso != DataSource.IsolationLevel.Default) {
			throw new Err.ErrException(new DSErr(DSErr.DSErrType.UnsupportedIsolationLevel), 0);
		}

		mySource = source;

		mInitExecutor.submit(() -> {
			try {
				Properties prop = new Properties();
				// These properties apply only to the context built here, not to the
				// SingletonContext used when this build fails.
				prop.setProperty("jcifs.smb.useRawNTLM", "true");
				prop.setProperty("jcifs.smb.client.strictResourceLifecycle", "true");

				PropertyConfiguration config = new PropertyConfiguration(prop);
				BaseContext baseCtx = new BaseContext(config);
				smbContext.set(baseCtx);

			} catch (CIFSException e) {
				LoggerFactory.getLogger(SmbTransaction.class).error("Init CIFS Contexet", e);
				// Falling back instead of leaving smbContext unset lets the await in
				// getAuthenticatedContext still receive a value.
				smbContext.set(SingletonContext.getInstance());
			}
		});
	}

	/**
	 * Waits for the init task, then wraps the base context with the source's stored credentials,
	 * or with anonymous ones when none are stored. Reading under the mySource lock keeps this
	 * consistent with updateAuthentication and logout, which write under the same lock. The caller
	 * owns the returned context and closes it with try-with-resources.
	 */
	protected ClosableCIFSContext getAuthenticatedContext() throws InterruptedException {
		smbContext.await();
		synchronized (mySource) {
			NtlmPasswordAuthenticator auth = mySource.getCredentials();
			if (auth != null) {
				return new ClosableCIFSContext(smbContext.get().withCredentials(auth));
			} else {
				return new ClosableCIFSContext(smbContext.get().withAnonymousCredentials());
			}
		}
	}


	@Override
	public Result<None, DSErr> updateAuthentication(String host, String username, String password, boolean validate) {
		NtlmPasswordAuthenticator auth;

		// A null, empty or blank username selects anonymous access, and the password is then
		// ignored.
		if (username != null && !username.trim().isEmpty()) {
			auth = new NtlmPasswordAuthenticator(username, password);
		} else {
			auth = null; //anonymous
		}

		// Host and credentials are stored before any validation, so they stay in place even when
		// the validation below fails.
		synchronized (mySource) {
			mySource.setCredentials(auth);
			mySource.setHost(host);
		}

		if (!validate) {
			return Result.none();
		}

		try (ClosableCIFSContext ctx = getAuthenticatedContext()) {
			// Listing the host root proves that the credentials work. A null host is checked
			// against localhost here, but the stored host stays null and withEntries then refuses
			// to run.
			try (SmbFile f = new SmbFile("smb://" + (host == null ? "localhost" : host), ctx.get())) {

				f.list();

			} catch (MalformedURLException | SmbAuthException e) {
				DSErr err = new DSErr(DSErr.DSErrType.AuthenticationDenied, e);
				err.setDataSourceId("cifs");
				return Result.err(err);
			} catch (SmbException e) {
				DSErr err = new DSErr(tryToTranslateNTStatus(e), e);
				err.setDataSourceId("cifs");
				return Result.err(err);
			}
		} catch (Exception e) {
			DSErr err = DSErr.auto(e);
			err.setDataSourceId("cifs");
			return Result.err(err);
		}

		return Result.none();
	}

	@Override
	public <T> Result<T, DSErr> getAbstraction(Class<T> abstractionClazz) {
		// Returns this transaction for any interface it implements, for example DSQuery.class. Any
		// other class gives an invalidAbstraction error.
		if (abstractionClazz.isInstance(this)) {
			return Result.ok((T) this);
		}
		return Result.err(DSErr.invalidAbstraction(abstractionClazz));
	}

	@Override
	public Result<Capabilities, DSErr> getCapabilities() {
		return Result.ok(myCapsWhenLoggedIn);
	}

	@Override
	public <T> Result<T, DSErr> withEntries(Query query, Function<Result<T, DSErr>, Iterator<DTO>> withIt) {
		// With no host stored, for example after an anonymous update with a null host, every query
		// is refused as AuthenticationDenied before it is parsed.
		if (mySource.getHost() == null) {
			DSErr err = new DSErr(DSErr.DSErrType.AuthenticationDenied);
			err.setDataSourceId("cifs");
			return Result.err(err);
		}

		// The child-listing form is tried first, then the by-id form. A query that matches neither
		// gives invalidQuery.
		Optional<QueryByFilterIdChildren.QueryByFilterIdChildrenAccess> byPathAccess = Queries.getMaster(QueryByFilterIdChildren.class).apply(query);

		if (byPathAccess.isPresent()) {
			try (ClosableCIFSContext ctx = getAuthenticatedContext()) {

				//list the children of the parent folder, if it is one
				try (SmbFile sf = openExisting(ctx.get(), byPathAccess.get().getParentId(), true)) {
					// Stays empty when the parent is missing, filtered out or not a directory, so
					// the caller gets an empty iterator instead of an error.
					SmbFile[] files = new SmbFile[0];
					try {
						if (sf != null && getType(sf) == EntryType.Directory) {
							files = sf.listFiles();
						}
						// DtoArrayIt converts the files into DTOs in its constructor, so all DTOs
						// exist before the finally block closes the child files.
						return withIt.apply(new DtoArrayIt(mySource, query, files));
					} finally {
						if (files != null) {
							for (SmbFile child : files) {
								child.close();
							}
						}
					}

				} catch (SmbException e) {
					DSErr.DSErrType type = tryToTranslateNTStatus(e);
					// A parent that the server reports as not found is treated as having no
					// children.
					if (type == DSErr.DSErrType.ResourceNotFound) {
						return withIt.apply(new DtoArrayIt(mySource, query, new SmbFile[]{}));
					}
					DSErr err = new DSErr(type, e);
					err.setDataSourceId("cifs");
					return Result.err(err);
				}
			} catch (Exception e) {
				DSErr err = DSErr.auto(e);
				err.setDataSourceId("cifs");
				return Result.err(err);
			}
		}


		Optional<QueryByFilterId.QueryByFilterIdAccess> byId = Queries.getMaster(QueryByFilterId.class).apply(query);
		if (byId.isPresent()) {
			try (ClosableCIFSContext ctx = getAuthenticatedContext()) {

				// Opened as a file. openExisting switches to the folder form by itself when the
				// path turns out to be a directory.
				try (SmbFile sf = openExisting(ctx.get(), byId.get().getId(), false)) {
					if (sf == null) {
						return withIt.apply(new DtoArrayIt(mySource, query, new SmbFile[]{}));
					} else {
						return withIt.apply(new DtoArrayIt(mySource, query, new SmbFile[]{sf}));
					}
				} catch (SmbException e) {
					DSErr.DSErrType type = tryToTranslateNTStatus(e);
					if (type == DSErr.DSErrType.ResourceNotFound) {
						// As with child listing, a missing id gives an empty iterator instead of
						// an error.
						return withIt.apply(new DtoArrayIt(mySource, query, new SmbFile[]{}));
					}
					DSErr err = new DSErr(type, e);
					err.setDataSourceId("cifs");
					return Result.err(err);
				}
			} catch (Exception e) {
				DSErr err = DSErr.auto(e);
				err.setDataSourceId("cifs");
				return Result.err(err);
			}
		}

		return Result.err(DSErr.invalidQuery(query));
	}


	/**
	 * Opens the resource of the given id. Returns null if it does not exist, cannot be read, is hidden
	 * or its name starts with a dot. Symlinks are not checked.
	 *
	 * @param id     the id of the resource
	 * @param search true to open the resource as a folder
	 * @return the opened file or null
	 * @throws SmbException
	 */
	protected SmbFile openExisting(CIFSContext ctx, Id id, boolean search) throws SmbException {

		SmbFile sf;

		try {
			sf = new SmbFile("smb://" + mySource.getHost() + id.toPath().toString() + (search ? "/" : ""), ctx);
		} catch (MalformedURLException e) {
			return null;
		}
		// Tracks ownership. Only a file that is returned escapes unclosed; every other exit,
		// including exceptions thrown by exists or canRead, closes sf.
		boolean keep = false;
		try {
			if (!search && sf.isDirectory()) {
				// The recursion stops after one step because the second call passes search as
				// true. The file-form sf is closed by the finally block, since keep is still
				// false.
				return openExisting(ctx, id, true);
			}
			if (!sf.exists() ||
					!sf.canRead() ||
					sf.isHidden() ||
					sf.getName().startsWith(".")) {
				return null;
			}

			keep = true;
			return sf;
		} finally {
			if (!keep) {
				sf.close();
			}
		}
	}

	@Override
	public Result<None, DSErr> logout() {
		synchronized (mySource) {
			mySource.logout();
		}

		return Result.none();
	}


	protected static String getPath(SmbFile sf) {
		String path = sf.getCanonicalPath();
		int i = path.lastIndexOf('/');
		if (i == path.length() - 1) {
			path = path.substring(0, i);
		}

		String l = sf.getServer();
		i = path.indexOf(l);
		if (i >= 0) {
			path = path.substring(i + l.length());
		}

		if (path.startsWith("smb://")) {
			path = path.substring(6);
		}

		return path;
	}

	/**
	 * Returns null when the last '/' is at index 0 or earlier, e.g. "/share" gives null.
	 */
	protected static String getParentPath(SmbFile sf) {
		String path = getPath(sf);
		// "/share/dir" gives "/share". A path with no '/' gives -1 here, so it also yields null.
		int i = path.lastIndexOf('/');
		if (i > 0) {
			return path.substring(0, i);
		}
		return null;
	}

	protected static EntryType getType(SmbFile sf) throws SmbException {
		// Workgroup, server and share entries are all presented as directories. Only file-system
		// entries reach the isDirectory check below, and callers treat a null result as
		// unsupported.
		switch (sf.getType()) {
			case 1: //file system
				break;
			case 2: //workgroup
			case 4: //server
			case 8: //share
				return EntryType.Directory;
			default:
				return null; //we will disable all others, like printers and pipes
		}
		if (sf.isDirectory()) {
			return EntryType.Directory;
		}
		return EntryType.Regular;
	}

	protected static DTO createDTO(SmbFile sf) throws SmbException {
		if (sf == null) {
			return null;
		}

		// Unreadable and hidden entries are dropped here as well, so listings match what
		// openExisting would open.
		if (!sf.canRead() || sf.isHidden()) {
			return null;
		}

		Path path = Path.parse(getPath(sf)).asNullable();
		Path parentPath = Path.parse(getParentPath(sf)).asNullable();
		long lastModTime = sf.getLastModified();
		EntryType type = getType(sf);

		if (type == null) {
			//cannot create a DTO for this type of sf
			return null;
		}

		DTOBuilder b = DTOBuilder.define("cifs");

		Id id;

		// When the path does not parse, the entry gets a bare "cifs" id and no parent id.
		if (path == null) {
			id = Id.create("cifs");
		} else {
			id = Id.create("cifs", path);
		}

		b.put(DTId.class, new DTId(id));
		b.put(DTLastMod.class, new DTLastMod(lastModTime));
		b.put(DTEntryType.class, new DTEntryType(type));
		// The revision is the modification time as a decimal string, so any change in that time
		// produces a new revision.
		b.put(DTRevision.class, new DTRevision("" + lastModTime));
		b.put(DTBlobSize.class, new DTBlobSize((long) sf.getContentLength()));
		b.put(DTDisplayName.class, new DTDisplayName(getName(sf)));

		if (path != null) {
			// A top-level path such as "/share" has no parent path, so its parent becomes the
			// empty "cifs" id.
			Id parentId = parentPath == null ? Id.createEmpty("cifs") : Id.create("cifs", parentPath);
			b.put(DTParentId.class, new DTParentId(parentId));
		}


		return b.create();
	}

	private static String getName(SmbFile sf) {
		String str = sf.getName();
		if (str != null) {
			// Removes every slash, not just the trailing one, and then trims; for example, "docs/"
			// becomes "docs".
			str = str.replace("/", "").trim();
		}
		return str;
	}


	@Override
	public <Res> Result<Res, DSErr> read(Id id,
			ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> withIs) {

		// A missing or filtered file and a directory both give ResourceNotFound.
		try (ClosableCIFSContext ctx = getAuthenticatedContext()) {
			try (SmbFile sf = openExisting(ctx.get(), id, false)) {
				if (sf == null) {
					return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound));
				}

				switch (getType(sf)) {
					case Directory:
						return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound));
				}
				// The stream is closed as soon as withIs returns, so the callback must finish
				// reading inside apply.
				try (SmbFileInputStream in = new SmbFileInputStream(sf)) {
					return withIs.apply(in);
				}

			} catch (SmbException e) {
				DSErr err = new DSErr(tryToTranslateNTStatus(e), e);
				err.setDataSourceId("cifs");
				return Result.err(err);
			}
		} catch (Exception e) {
			DSErr err = DSErr.auto(e);
			err.setDataSourceId("cifs");
			return Result.err(err);
		}

	}

	@Override
	public <Res> Result<Res, DSErr> read(Path path,
			ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> withIs) {
		return null;
	}


	DSErr.DSErrType tryToTranslateNTStatus(SmbException e) {

		// Groups NT status codes into data source error types. Any code not listed falls through
		// to ProtocolError, the same result as the explicit ProtocolError group.
		switch (e.getNtStatus()) {
			case -1073741823:
			case -1073741810:
			case -1073741809:
			case -1073741773:
			case -1073741772:
			case -1073741767:
			case -1073741766:
			case -1073741765:
			case -1073741712:
			case -1073741704:
			case -1073741623:
			case -1073741620:
			case -1073741601:
			case -1073741565:
			case -1073741534:
			case -1073741275:
				return DSErr.DSErrType.ResourceNotFound;

			case -1073741821:
			case -1073741816:
			case -1073741811:
			case -1073741802:
			case -1073741789:
			case -1073741709:
			case -1073741653:
			case -1073741652:
			case -1073741651:
			case -1073741638:
			case -1073741606:
			case -1073741535:
			case -1073741487:
			case -1073741428:
			case -1073741225:
			case -1073741191:
				return DSErr.DSErrType.ProtocolError;

			case -1073741819:
			case -1073741790:
				return DSErr.DSErrType.PermissionDenied;

			case -1073741771:
			case -1073741635:
				return DSErr.DSErrType.NotUnique;

			case -1073741769:
				return DSErr.DSErrType.ChannelError;

			case -1073741757:
			case -1073741738:
			case -1073741650:
			case -1073741648:
			case -1073741647:
			case -1073741645:
			case -1073741493:
				return DSErr.DSErrType.ResourceLocked;

			case -1073741730:
			case -1073741725:
			case -1073741724:
			case -1073741718:
			case -1073741715:
			case -1073741714:
			case -1073741713:
			case -1073741711:
			case -1073741710:
			case -1073741622:
			case -1073741477:
			case -1073741429:
			case -1073741415:
			case -1073741276:
			case -1073741260:
				return DSErr.DSErrType.AuthenticationDenied;

			case -1073741616:
				return DSErr.DSErrType.ServiceUnavailable;

		}
		return DSErr.DSErrType.ProtocolError;
	}


	@Override
	public Result<JSONObject, DSErr> marshal(Iterator<DTO> dtoIterator, DTOLoopInterceptor interceptor) throws ClassCastException {
		final DtoArrayIt it;
		try {
			// Only iterators built by this class are accepted. Any other iterator becomes an error
			// result instead of escaping as an exception.
			it = (DtoArrayIt) dtoIterator;
		} catch (ClassCastException cce) {
			DSErr err = DSErr.auto(cce);
			err.setDataSourceId("cifs");
			return Result.err(err);
		}

		try {
			JSONObject jsonObject = new JSONObject();
			// Produces {"query": ..., "results": [...]}. Every DTO is written whatever the cursor
			// position, and the interceptor may alter each JSON object before it is appended.
			jsonObject.put("query", it.query.toJson().get());
			JSONArray array = new JSONArray();
			for (DTO dto : it.array) {
				JSONObject json = DTOFactory.getFactory().toJson(dto);
				if (interceptor != null) {
					interceptor.onIntercept(dto, json);
				}
				array.put(json);
			}
			jsonObject.put("results", array);

			return Result.ok(jsonObject);
		} catch (Exception e) {
			DSErr err = DSErr.auto(e);
			err.setDataSourceId("cifs");
			return Result.err(err);
		}
	}

	@Override
	public Result<Iterator<DTO>, DSErr> unmarshal(JSONObject json) {
		try {
			// Reverses marshal. The DTOs are rebuilt from JSON without contacting the server, and
			// the new iterator's cursor starts before the first entry.
			Query query = Query.parse(json.getJSONObject("query")).get();

			JSONArray res = json.getJSONArray("results");

			ArrayList<DTO> results = new ArrayList<>(res.length());
			for (int i = 0; i < res.length(); i++) {
				DTO dto = DTOFactory.getFactory().fromJson(res.getJSONObject(i));
				results.add(dto);
			}

			return Result.ok((Iterator<DTO>) new DtoArrayIt(mySource, results, query));

		} catch (Exception e) {
			DSErr err = DSErr.auto(e);
			err.setDataSourceId("cifs");
			return Result.err(err);
		}
	}

	static {
		Capabilities.CapabilitiesBuilder b = Capabilities.CapabilitiesBuilder.declare();
		b.addIsolation(Capabilities.Cap.guaranteed(DataSource.IsolationLevel.None));
		b.addIsolation(Capabilities.Cap.guaranteed(DataSource.IsolationLevel.Best));
		b.addIsolation(Capabilities.Cap.guaranteed(DataSource.IsolationLevel.Default));
		b.addAbstraction(Capabilities.Cap.guaranteed(DSAuthenticationServer.class));
		b.addAbstraction(Capabilities.Cap.guaranteed(DSIteratorSerializer.class));
		b.create();

		// The isolation levels declared here match the three levels the constructor accepts.
		Capabilities.CapabilitiesBuilder b2 = Capabilities.CapabilitiesBuilder.declare();
		b2.addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterId.class)));
		b2.addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterIdChildren.class)));
		b2.addIsolation(Capabilities.Cap.guaranteed(DataSource.IsolationLevel.None));
		b2.addIsolation(Capabilities.Cap.guaranteed(DataSource.IsolationLevel.Default));
		b2.addIsolation(Capabilities.Cap.guaranteed(DataSource.IsolationLevel.Best));
		b2.addAbstraction(Capabilities.Cap.guaranteed(DSIdRead.class));
		b2.addAbstraction(Capabilities.Cap.guaranteed(DSAuthenticationServer.class));
		b2.addAbstraction(Capabilities.Cap.guaranteed(DSIteratorSerializer.class));
		b2.addAbstraction(Capabilities.Cap.guaranteed(DSRemote.class));
		b2.addProjection(Capabilities.Cap.guaranteed(DTId.class));
		b2.addProjection(Capabilities.Cap.guaranteed(DTParentId.class));
		b2.addProjection(Capabilities.Cap.guaranteed(DTLastMod.class));

		b2.addProjection(Capabilities.Cap.guaranteed(DTEntryType.class));
		b2.addProjection(Capabilities.Cap.guaranteed(DTRevision.class));
		myCapsWhenLoggedIn = b2.create();
	}


	/**
	 * Holds an eagerly built list of DTOs. The cursor starts at -1, so a caller must call move(1)
	 * before getCurrent returns data; the query is kept for marshal and revalidate.
	 */
	class DtoArrayIt implements Iterator<DTO> {

		ArrayList<DTO> array = new ArrayList<>();
		int currentPosition = -1;

		DataSourceSmb source;
		Query query;

		DtoArrayIt(DataSourceSmb source, ArrayList<DTO> array, Query query) {
			this.array = array;
			this.source = source;
			this.query = query;
		}

		DtoArrayIt(DataSourceSmb source, Query query, SmbFile[] files) {
			this.source = source;
			this.query = query;

			for (SmbFile file : files) {
				//skip all shares and everything which has a dollar in it
				if (file.getName().contains("$")) {
					continue;
				}

				DTO dto = null;
				try {
					// Missing, unreadable, hidden and unsupported entries are dropped. An
					// SmbException drops only the file that raised it, not the whole listing.
					if (file.exists()) {
						dto = createDTO(file);
					}
					if (dto != null) {
						array.add(dto);
					}
				} catch (SmbException e) {
					//nothing, because this should not be a problem
				}
			}

		}

		@Override
		public Result<Long, DSErr> getSizeHint() {
			return Result.ok((long) array.size());
		}

		@Override
		public Result<DTO, DSErr> getCurrent() {
			if (currentPosition < 0 || currentPosition >= array.size()) {
				return Result.err(new DSErr(DSErr.DSErrType.NoData));
			}

			return Result.ok(array.get(currentPosition));
		}

		@Override
		public Result<Long, DSErr> move(long offset) {
			// Adds the offset without bounds checks. With two entries and the cursor at -1:
			// move(1) returns 1 (cursor 0), move(1) returns 1 (cursor 1), and move(1) returns 0
			// (cursor 2).
			currentPosition += offset;
			return Result.ok(currentPosition >= array.size() ? 0 : Math.abs(offset));
		}

		@Override
		public Result<Iterator<DTO>, DSErr> revalidate() {
			// Runs the stored query again in a fresh None-isolation transaction on the same source
			// and returns the new iterator unchanged. get() relies on the transaction offering
			// DSQuery, which this class does.
			return source.execute(DataSource.IsolationLevel.None, new Function<Result<Iterator<DTO>, DSErr>, DataSourceTransaction>() {
				@Override
				public Result<Iterator<DTO>, DSErr> apply(DataSourceTransaction in) {
					return in.getAbstraction(DSQuery.class).get().withEntries(query, new Function<Result<Iterator<DTO>, DSErr>, Iterator<DTO>>() {
						@Override
						public Result<Iterator<DTO>, DSErr> apply(Iterator<DTO> in) {
							return Result.ok(in);
						}
					});
				}
			});
		}
	}

}
