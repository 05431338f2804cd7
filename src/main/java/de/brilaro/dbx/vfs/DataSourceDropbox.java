/*
 * Adapts a Dropbox session to the generic data source interface, so callers can query, read,
 * search and serialize Dropbox entries as DTOs. DataSourceDropbox holds one mutable session that
 * all of its abstraction objects share: updateSession sets it, logout clears it, and most
 * operations return AuthenticationDenied while it is null. Callers go through execute, which hands
 * out a DbxTransaction whose getAbstraction returns those shared implementations. Queries turn ids
 * or paths into Dropbox path strings, call getMetadata or listFolder, convert each DbxEntry with
 * convert, and wrap the DTOs in a DbxListIterator or DbxIterator. mapDbxErr translates every
 * DBXErr into a DSErr on the way out.
 */
package de.brilaro.dbx.vfs;

import de.brilaro.core.json.JSONObject;
import de.brilaro.dbx.DBXErr;
import de.brilaro.dbx.DbxEntry;
import de.brilaro.dbx.DbxEntryPager;
import de.brilaro.dbx.DbxSession;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import std.Err;
import std.ExceptionalFunction;
import std.Function;
import std.None;
import std.Optional;
import std.Panic;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DTOBuilder;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.Iterator;
import std.datasource.abstractions.dao.DTBlobSize;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTParentPath;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.DTPixelRotatedDimension;
import std.datasource.abstractions.dao.DTRevision;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSAuthenticationOAuth2;
import std.datasource.abstractions.ds.DSBlobLocator;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSImageThumbnails;
import std.datasource.abstractions.ds.DSIteratorSerializer;
import std.datasource.abstractions.ds.DSLogout;
import std.datasource.abstractions.ds.DSPathRead;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.abstractions.ds.DSQuery.Query;
import std.datasource.abstractions.ds.DSRemote;
import std.datasource.cts.Capabilities;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterId;
import std.datasource.cts.queries.QueryByFilterIdChildren;
import std.datasource.cts.queries.QueryByFilterPath;
import std.datasource.cts.queries.QueryByFilterPathChildren;

public class DataSourceDropbox implements DataSource
{
	/**
	 * Chooses how DTO ids are built and parsed: PathBased ids carry the lowercased Dropbox path,
	 * IdBased ids carry Dropbox's own entry id. The field is private and nothing in this class
	 * assigns it, so the PathBased branches are the ones that run.
	 */
	private       IdMode       idMode = IdMode.PathBased;

	public enum IdMode
	{
		PathBased, IdBased
	}


	/**
	 * Null until updateSession is called, and set back to null by logout; every method that checks
	 * it reads it again on each call.
	 */
	private                DbxSession   mSession;

	private final DSIdRead             mDSIdRead             = new DSIdRead()
	{
		@Override
		public <Res> Result<Res, DSErr> read(Id id, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> closure)
		{
			if (mSession == null)
			{
				DSErr dsErr = new DSErr(DSErr.DSErrType.AuthenticationDenied);

				dsErr.setDataSourceId(DataSourceDropbox.this.getId());
				return Result.err(dsErr);
			}

			// The joined id starts with a slash in IdBased mode, e.g. "/id:abc", so that slash is
			// removed to give "id:abc" before it is passed to download.
			String idString = id.join("/");
			if (idMode == IdMode.IdBased && idString.startsWith("/id:"))
			{
				idString = idString.substring(1);
			}
			// download returns the closure's own Result inside its Ok value; only a failure of the
			// download itself goes through mapDbxErr.
			Result<Result<Res, DSErr>, DSErr> r = mapDbxErr(mSession.download(idString, closure::apply));
			if (r.isOk())
			{
				return r.get();
			}
			else
			{
				// The outer value is known to be an Err here, so the raw cast just relabels its
				// unused Ok type to match the return type.
				Result.castErr(r);
				return (Result) r;
			}
		}
	};

	private final DSPathRead           mDSPathRead           = new DSPathRead()
	{
		@Override
		public <Res> Result<Res, DSErr> read(Path path, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> closure)
		{
			if (mSession == null)
			{
				DSErr dsErr = new DSErr(DSErr.DSErrType.AuthenticationDenied);
				dsErr.setDataSourceId(DataSourceDropbox.this.getId());
				return Result.err(dsErr);
			}

			String pathString = path.join("/");
			// Unlike id reads, every download failure here is reported as ResourceNotFound,
			// whatever its DBXErr type, and no data source id is set on the error.
			Result<Result<Res, DSErr>, DBXErr> r = mSession.download(pathString, closure::apply);
			if (r.isOk())
			{
				return r.get();
			}
			else
			{
				return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound));
			}
		}
	};

	private final DSLogout             mDSLogout             = new DSLogout()
	{
		@Override
		public Result<None, DSErr> logout()
		{
			// Dropping the session is the whole logout; later calls return AuthenticationDenied
			// until updateSession supplies a new one.
			mSession = null;
			return Result.none();
		}
	};

	private final DSImageThumbnails    mDSImageThumbnails    = new DSImageThumbnails()
	{
		{
			// touches the thumbnail sizes once on creation
			DbxSession.ThumbnailSize.values();
		}

		@Override
		public Optional<ThumbnailMapping> mapSize(int reqWidth, int reqHeight)
		{
			// A null fitting size means no Dropbox thumbnail size suits the request, so no mapping
			// is offered.
			DbxSession.ThumbnailSize size = DbxSession.ThumbnailSize.getFittingSize(reqWidth, reqHeight);
			if (size == null)
			{
				return Optional.none();
			}

			// The mapping stores the enum ordinal, which read turns back into a size with
			// values()[ordinal], so the order of ThumbnailSize constants must not change while
			// mappings are in use.
			return Optional.some(ThumbnailMapping.createWithId(size.ordinal()));
		}

		@Override
		public <Res> Result<Res, DSErr> read(Id id, ThumbnailMapping mapping, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> closure)
		{
			if (mSession == null)
			{
				DSErr dsErr = new DSErr(DSErr.DSErrType.AuthenticationDenied);
				dsErr.setDataSourceId(DataSourceDropbox.this.getId());
				return Result.err(dsErr);
			}

			DbxSession.ThumbnailSize size = DbxSession.ThumbnailSize.values()[(int) mapping.getId()];
			// Locale.US keeps lowercasing independent of the default locale, so "PHOTO.JPG" ends
			// in ".jpg" and gets JPEG; every other extension gets PNG.
			String fileName = id.getLastSegment().toLowerCase(Locale.US);
			DbxSession.ThumbnailFormat format;
			if (fileName.endsWith(".jpg") || fileName.endsWith(".jpeg"))
			{
				format = DbxSession.ThumbnailFormat.JPEG;
			}
			else
			{
				format = DbxSession.ThumbnailFormat.PNG;
			}

			Result<Result<Res, DSErr>, DBXErr> r = mSession.getThumbnail(id.join("/"), format, size, closure::apply);
			if (r.isOk())
			{
				return r.get();
			}
			else
			{
				// On failure the DBXErr is mapped to a DSErr, and its Ok type is relabelled by the
				// raw cast below.
				Result<Result<Res, DSErr>, DSErr> dsErr = mapDbxErr(r);
				Result.err(dsErr);
				return (Result) dsErr;
			}
		}
	};


	private final DSQuery              mDSQuery              = new DSQuery()
	{

		@Override
		public Result<Capabilities, DSErr> getCapabilities()
		{
			return mCapabilities;
		}

		@Override
		public <T> Result<T, DSErr> withEntries(Query dsQuery, Function<Result<T, DSErr>, Iterator<DTO>> closure)
		{
			if (mSession == null)
			{
				DSErr dsErr = new DSErr(DSErr.DSErrType.AuthenticationDenied);
				dsErr.setDataSourceId(DataSourceDropbox.this.getId());
				return Result.err(dsErr);
			}

			// An empty projection counts as asking for every field, so dimensions are requested
			// from Dropbox unless the caller listed projections without DTPixelRotatedDimension.
			boolean addDimension = dsQuery.getProjection().getProjections().isEmpty() || dsQuery.getProjection().getProjections().contains(DTPixelRotatedDimension.class);

			// The four query kinds are tried in a fixed order (by id, by path, children by id,
			// children by path); the first one present handles the query, and if none matches an
			// invalid query error is returned at the end.
			Optional<QueryByFilterId.QueryByFilterIdAccess> queryByFilterIdAccess = Queries.getMaster(QueryByFilterId.class).apply(dsQuery);

			if (queryByFilterIdAccess.isPresent())
			{
				if (queryByFilterIdAccess.get().getId().getSegmentCount() == 0)
				{
					//eigentlich gibts hier much wenig zu parsen
					return closure.apply(getRoot(dsQuery));
				}

				// collect the segments from the end back to the data source id
				String parent = queryByFilterIdAccess.get().getId().getLastSegment();
				// Walks the segments from last to first, prepending each with a trailing slash,
				// e.g. ["a","b"] gives "a/b/"; the walk stops once a segment equal to getId() has
				// been added, and if the last segment already equals it the string stays empty.
				String idString = "";
				for (int i = queryByFilterIdAccess.get().getId().getSegmentCount() - 1; i >= 0 && !parent.equals(getId()); i--)
				{
					parent = queryByFilterIdAccess.get().getId().getSegment(i);
					idString = queryByFilterIdAccess.get().getId().getSegment(i) + "/" + idString;
				}

				// In IdBased mode the rebuilt string must begin with Dropbox's "id" prefix,
				// otherwise it cannot name an entry.
				if (idMode == IdMode.IdBased && !idString.startsWith("id"))
				{
					return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "Ids have to start with id!"));
				}

				// PathBased strings get a leading slash, so "a/b/" becomes "/a/b/".
				if (idMode == IdMode.PathBased && !idString.isEmpty())
				{
					idString = "/" + idString;
				}

				// Removes the trailing slash left by the walk, so "/a/b/" becomes "/a/b"; an empty
				// string is kept as it is.
				idString = !idString.isEmpty() ? idString.substring(0, idString.length() - 1) : idString;

				// The single entry found is converted and, if that works, handed to the closure as
				// a one-element list iterator.
				Result<DbxEntry, DBXErr> metadata = mSession.getMetadata(idString, addDimension);
				Result<DTO, DSErr> convert = convert(metadata);

				if (convert.isOk())
				{
					List<DTO> list = new ArrayList<>(1);
					list.add(convert.get());
					return closure.apply(new DbxListIterator(DataSourceDropbox.this, dsQuery, list));
				}
				else
				{
					Result.castErr(convert);
					return (Result) convert;
				}
			}

			Optional<QueryByFilterPath.QueryByFilterPathAccess> queryByFilterPathAccess = Queries.getMaster(QueryByFilterPath.class).apply(dsQuery);
			if (queryByFilterPathAccess.isPresent())
			{
				final String cutPath = queryByFilterPathAccess.get().getPath().join("/");

				// A path of "/" is answered with the synthetic root DTO instead of a metadata
				// call.
				if (cutPath.equals("/"))
				{
					return closure.apply(getRoot(dsQuery));
				}
				Result<DbxEntry, DBXErr> metadata = mSession.getMetadata(cutPath, addDimension);
				Result<DTO, DSErr> convert = convert(metadata);
				if (convert.isOk())
				{
					List<DTO> list = new ArrayList<>(1);
					list.add(convert.get());
					return closure.apply(new DbxListIterator(DataSourceDropbox.this, dsQuery, list));
				}
				else
				{
					Result.castErr(convert);
					return (Result) convert;
				}
			}

			Optional<QueryByFilterIdChildren.QueryByFilterIdChildrenAccess> queryByFilterIdChildrenAccess = Queries.getMaster(QueryByFilterIdChildren.class).apply(dsQuery);
			if (queryByFilterIdChildrenAccess.isPresent())
			{
				// Rebuilds the parent's Dropbox path with the same backwards walk as the id query
				// above.
				String parent = queryByFilterIdChildrenAccess.get().getParentId().getLastSegment();
				String idString = "";

				for (int i = queryByFilterIdChildrenAccess.get().getParentId().getSegmentCount() - 1; i >= 0 && !parent.equals(getId()); i--)
				{
					parent = queryByFilterIdChildrenAccess.get().getParentId().getSegment(i);
					idString = queryByFilterIdChildrenAccess.get().getParentId().getSegment(i) + "/" + idString;
				}

				if (idString == null)
				{
					return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "Parent is null!"));
				}



				// Listing children by id is only possible for the empty (root) parent in IdBased
				// mode; any other parent is rejected as unsupported.
				if (idMode == IdMode.IdBased && idString.length() > 0)
				{
					return Result.err(new DSErr(DSErr.DSErrType.QueryNotSupported, "This query type is not yet supported by the Dropbox-API!"));
				}
				if (idMode == IdMode.PathBased && !idString.isEmpty())
				{
					idString = "/" + idString;
				}

				idString = !idString.isEmpty() ? idString.substring(0, idString.length() - 1) : idString;

				// The pager is handed to a DbxIterator unread, so entries are converted as the
				// caller iterates.
				Result<DbxEntryPager, DBXErr> dbxEntryPagerResult = mSession.listFolder(idString, addDimension);

				if (dbxEntryPagerResult.isOk())
				{
					DbxEntryPager dbxEntryPager = dbxEntryPagerResult.get();

					return closure.apply(new DbxIterator(DataSourceDropbox.this, dbxEntryPager));
				}
				else
				{
					// A missing or malformed parent folder gives an empty listing rather than an
					// error; every other failure is mapped and returned.
					if (dbxEntryPagerResult.getErr().getType() != DBXErr.DBXErrType.PathNotFound && dbxEntryPagerResult.getErr().getType() != DBXErr.DBXErrType.MalformedPath)
					{
						Result<DbxEntryPager, DSErr> dsErr = mapDbxErr(dbxEntryPagerResult);
						Result.castErr(dsErr);
						return (Result) dsErr;
					}
					else
					{
						return getEmptyIterator(closure, null);
					}
				}
			}

			Optional<QueryByFilterPathChildren.QueryByFilterPathChildrenAccess> queryByFilterPathChildrenAccess = Queries.getMaster(QueryByFilterPathChildren.class).apply(dsQuery);
			if (queryByFilterPathChildrenAccess.isPresent())
			{
				final String cutPath = queryByFilterPathChildrenAccess.get().getParentPath().join("/");

				// Unlike the id-children branch, every listing failure here, including a missing
				// folder, is returned as an error.
				Result<DbxEntryPager, DBXErr> dbxEntryPagerResult = mSession.listFolder(cutPath, addDimension);

				if (dbxEntryPagerResult.isOk())
				{
					DbxEntryPager dbxEntryPager = dbxEntryPagerResult.get();
					return closure.apply(new DbxIterator(DataSourceDropbox.this, dbxEntryPager));
				}
				else
				{
					Result<DbxEntryPager, DSErr> objResult = mapDbxErr(dbxEntryPagerResult);
					Result.castErr(objResult);
					return (Result) objResult;
				}
			}

			// Reached only when none of the four supported query kinds could be extracted from the
			// query.
			return Result.err(DSErr.invalidQuery(dsQuery));
		}


	};
	private final DSIteratorSerializer mDSIteratorSerializer = new DSIteratorSerializer()
	{
		// Writes a ".tag" of "list" or "dbx" next to the iterator's own JSON, which unmarshal
		// reads to pick the matching fromJson; the two tag strings must stay in step.
		@Override
		public Result<JSONObject, DSErr> marshal(Iterator<DTO> iterator, DTOLoopInterceptor dtoLoopInterceptor) throws ClassCastException
		{
			try
			{
				if (iterator instanceof DbxListIterator)
				{
					JSONObject oret = ((DbxListIterator) iterator).toJson(dtoLoopInterceptor);
					oret.put(".tag", "list");
					return Result.ok(oret);
				}
				else if (iterator instanceof DbxIterator)
				{
					JSONObject oret = ((DbxIterator) iterator).toJson();
					oret.put(".tag", "dbx");
					return Result.ok(oret);
				}
				else
				{
					throw new Panic("This is none of my iterators!!!");
				}
			}
			catch (Exception e)
			{
				return Result.err(DSErr.auto(e));
			}
		}

		@Override
		public Result<Iterator<DTO>, DSErr> unmarshal(JSONObject data)
		{
			// Unlike marshal, rebuilding an iterator needs a live session, because the restored
			// iterators are bound to this data source.
			if (mSession == null)
			{
				return Result.err(new DSErr(DSErr.DSErrType.AuthenticationDenied));
			}
			try
			{
				String tag = data.getString(".tag");
				if (tag.equals("list"))
				{
					return Result.ok(DbxListIterator.fromJson(DataSourceDropbox.this, data));
				}
				else if (tag.equals("dbx"))
				{
					return Result.ok(DbxIterator.fromJson(DataSourceDropbox.this, data));
				}
				else
				{
					throw new Panic("This is none of my iterators!!!");
				}
			}
			catch (Exception e)
			{
				return Result.err(DSErr.auto(e));
			}
		}
	};

	private final DSBlobLocator        mDSBlobLocator        = new DSBlobLocator()
	{
		@Override
		public Result<List<DTO>, DSErr> locate(DTO dto, int maxResults)
		{
			if (mSession == null)
			{
				DSErr dsErr = new DSErr(DSErr.DSErrType.AuthenticationDenied);
				dsErr.setDataSourceId(DataSourceDropbox.this.getId());
				return Result.err(dsErr);
			}

			// Searches by the DTO's readable name alone, starting at the root path "", with at
			// most maxResults passed to the search.
			String name = DS.getReadableName(dto);

			//search by name, starting at the root
			Result<DbxEntryPager, DBXErr> result = getSession().searchFor("", name, maxResults);
			if (result.hasErr())
			{
				Result<DbxEntryPager, DSErr> dsErr = mapDbxErr(result);
				Result.err(dsErr);
				return (Result) dsErr;
			}

			ArrayList<DTO> dtos = new ArrayList<>(8);
			// Collects entries from every page; an entry whose conversion fails is skipped, so the
			// list can be shorter than the number of hits.
			for (DbxEntryPager.DbxPage page : result.get().getPages())
			{

				for (DbxEntry entry : page.getEntries())
				{
					Result<DTO, DSErr> dtoResult = convert(Result.ok(entry));
					try
					{
						dtos.add(dtoResult.get());
					}
					catch (Throwable t)
					{

					}
				}
			}

			return Result.ok(dtos);
		}
	};
	/**
	 * Built once in the constructor; getCapabilities returns this same Result on every call.
	 */
	private final               Result<Capabilities, DSErr> mCapabilities;

	/**
	 * Declares all four query kinds, isolation None, the offered abstractions and the projections;
	 * DTPixelRotatedDimension is only optional, because Dropbox supplies it just for some media
	 * files.
	 */
	public DataSourceDropbox()
	{
		Capabilities.CapabilitiesBuilder builder = Capabilities.CapabilitiesBuilder.declare();
		//all the queries are guaranteed
		builder.addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterId.class)));
		builder.addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterIdChildren.class)));
		builder.addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterPath.class)));
		builder.addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterPathChildren.class)));
		builder.addIsolation(Capabilities.Cap.guaranteed(IsolationLevel.None));
		builder.addAbstraction(Capabilities.Cap.guaranteed(DSPathRead.class));
		builder.addAbstraction(Capabilities.Cap.guaranteed(DSIdRead.class));
		builder.addAbstraction(Capabilities.Cap.guaranteed(DSAuthenticationOAuth2.class));
		builder.addAbstraction(Capabilities.Cap.guaranteed(DSIteratorSerializer.class));
		builder.addAbstraction(Capabilities.Cap.guaranteed(DSBlobLocator.class));
		builder.addAbstraction(Capabilities.Cap.guaranteed(DSRemote.class));
		builder.addProjection(Capabilities.Cap.guaranteed(DTId.class));
		builder.addProjection(Capabilities.Cap.guaranteed(DTParentId.class));
		builder.addProjection(Capabilities.Cap.guaranteed(DTPath.class));
		builder.addProjection(Capabilities.Cap.guaranteed(DTParentPath.class));
		builder.addProjection(Capabilities.Cap.guaranteed(DTLastMod.class));
		builder.addProjection(Capabilities.Cap.guaranteed(DTEntryType.class));
		builder.addProjection(Capabilities.Cap.guaranteed(DTRevision.class));
		builder.addProjection(Capabilities.Cap.optional(DTPixelRotatedDimension.class, "only available for images and videos supported by dropbox"));
		mCapabilities = Result.ok(builder.create());
	}

	/**
	 * Builds the root entry locally without calling Dropbox: an empty id under this data source,
	 * type Directory and the root path, wrapped as a one-element list iterator.
	 */
	private Iterator<DTO> getRoot(Query dsQuery)
	{
		DTOBuilder mainEntry = DTOBuilder.define(getId());
		mainEntry.put(DTId.class, new DTId(Id.createEmpty(getId())));
		mainEntry.put(DTEntryType.class, new DTEntryType(DTEntryType.EntryType.Directory));
		mainEntry.put(DTPath.class, new DTPath(Path.getRoot()));
		DTO dtoRoot = mainEntry.create();

		List<DTO> list = new ArrayList<>(1);
		list.add(dtoRoot);

		return new DbxListIterator(this, dsQuery, list);
	}

	@Override
	public String getId()
	{
		// This name is the DTO source and the first part of every Id built here, and the id walks
		// in the query code stop on it; mapDbxErr writes the same string literally.
		return "dropbox";
	}

	/**
	 * Wraps the given pager, which at its one call site is null, in a DbxIterator, so the closure
	 * sees a listing without entries.
	 */
	private <T> Result<T, DSErr> getEmptyIterator(Function<Result<T, DSErr>, Iterator<DTO>> closure, DbxEntryPager dbxEntryPager)
	{
		return closure.apply(new DbxIterator(this, dbxEntryPager));
	}

	/**
	 * Holds no state of its own; it returns the shared abstraction objects, except OAuth2, which
	 * gets a new DbxDSAuthenticationOAuth2 on each call, and DSRemote, which is the transaction
	 * itself.
	 */
	private class DbxTransaction implements DataSourceTransaction, DSRemote
	{
		@Override
		public <T> Result<T, DSErr> getAbstraction(Class<T> type)
		{
			if (type == DSQuery.class)
			{
				return Result.ok((T) mDSQuery);
			}
			else if (type == DSImageThumbnails.class)
			{
				return Result.ok((T) mDSImageThumbnails);
			}
			else if (type == DSAuthenticationOAuth2.class)
			{
				return Result.ok((T) new DbxDSAuthenticationOAuth2(DataSourceDropbox.this));
			}
			else if (type == DSPathRead.class)
			{
				return Result.ok((T) mDSPathRead);
			}
			else if (type == DSIdRead.class)
			{
				return Result.ok((T) mDSIdRead);
			}
			else if (type == DSIteratorSerializer.class)
			{
				return Result.ok((T) mDSIteratorSerializer);
			}
			else if (type == DSBlobLocator.class)
			{
				return Result.ok((T) mDSBlobLocator);
			}
			else if (type == DSLogout.class)
			{
				return Result.ok((T) mDSLogout);
			}
			else if (type == DSRemote.class)
			{
				return Result.ok((T) this);
			}
			// Any type not matched above, including ones declared in the capabilities but not
			// listed here, gets an invalid abstraction error.
			return Result.err(DSErr.invalidAbstraction(type));
		}
	}


	@Override
	public <T> Result<T, DSErr> execute(IsolationLevel isolationLevel, Function<Result<T, DSErr>, DataSourceTransaction> closure)
	{
		// Only None and Default are accepted; the closure runs at once on a fresh transaction, and
		// all other isolation levels are refused.
		if (isolationLevel == IsolationLevel.None || isolationLevel == IsolationLevel.Default)
		{
			DbxTransaction TA = new DbxTransaction();
			return closure.apply(TA);
		}

		return Result.err(DSErr.invalidIsolationLevel(isolationLevel));
	}


	/**
	 * Package-private, so only code in this package can install a session.
	 */
	void updateSession(DbxSession session)
	{
		mSession = session;
	}

	DbxSession getSession()
	{
		return mSession;
	}

	/**
	 * Maps a failed lookup through mapDbxErr first; only a successful entry is turned into a DTO,
	 * whose path comes from Dropbox's lowercased path.
	 */
	Result<DTO, DSErr> convert(Result<DbxEntry, DBXErr> entry)
	{
		return DataSourceDropbox.mapDbxErr(entry)
		                        .ifOk(dbxEntry -> {
			                        DTOBuilder dtoBuilder = DTO.define(getId());
			                        Path path = Path.parse(dbxEntry.getPathLower()).get();

			                        switch (idMode)
			                        {
				                        // In IdBased mode every entry gets the empty root id as
				                        // its parent, because a Dropbox id carries no parent.
				                        case IdBased:
				                        {
					                        dtoBuilder.put(DTId.class, new DTId(Id.create(getId(), dbxEntry.getId())));
					                        dtoBuilder.put(DTParentId.class, new DTParentId(Id.create(getId())));
				                        }
				                        break;

				                        case PathBased:
				                        {
					                        // The PathBased id is the path itself, e.g.
					                        // "/a/b.jpg", with parent id "/a"; a top-level entry
					                        // with no parent path gets the empty root id as
					                        // parent.
					                        dtoBuilder.put(DTId.class, new DTId(Id.create(getId(), path)));
					                        if (path.getParent().isPresent())
					                        {
						                        dtoBuilder.put(DTParentId.class, new DTParentId(Id.create(getId(), path.getParent().get())));
					                        }
					                        else
					                        {
						                        dtoBuilder.put(DTParentId.class, new DTParentId(Id.create(getId())));
					                        }
				                        }
				                        break;
			                        }

			                        dtoBuilder.put(DTPath.class, new DTPath(path));

			                        // A parent path is only set when the path has one.
			                        if (path.getParent().isPresent())
			                        {
				                        dtoBuilder.put(DTParentPath.class, new DTParentPath(path.getParent().get()));
			                        }

			                        dtoBuilder.put(DTDisplayName.class, new DTDisplayName(dbxEntry.getName()));
			                        // Files get revision, server modification time, size and type
			                        // Regular; pixel dimensions are added only when Dropbox sent
			                        // photo metadata.
			                        if (dbxEntry instanceof DbxEntry.DbxFile)
			                        {
				                        DbxEntry.DbxFile fileEntry = (DbxEntry.DbxFile) dbxEntry;
				                        dtoBuilder.put(DTRevision.class, new DTRevision(fileEntry.getRevision()));
				                        dtoBuilder.put(DTLastMod.class, new DTLastMod(fileEntry.getModServer()));
				                        dtoBuilder.put(DTBlobSize.class, new DTBlobSize(fileEntry.getSize()));
				                        dtoBuilder.put(DTEntryType.class, new DTEntryType(DTEntryType.EntryType.Regular));

				                        if (fileEntry.getMetadataPhoto().isPresent())
				                        {
					                        dtoBuilder.put(DTPixelRotatedDimension.class, new DTPixelRotatedDimension(
							                        new DTPixelRotatedDimension.Dimension(
									                        fileEntry.getMetadataPhoto().get().getWidth(),
									                        fileEntry.getMetadataPhoto().get().getHeight())
					                        ));
				                        }
			                        }
			                        else if (dbxEntry instanceof DbxEntry.DbxFolder)
			                        {
				                        // Folders have no revision or modification time in this
				                        // data, so the revision comes from the entry object's
				                        // hashCode and the modification time is 0.
				                        DbxEntry.DbxFolder fileEntry = (DbxEntry.DbxFolder) dbxEntry;
				                        dtoBuilder.put(DTEntryType.class, new DTEntryType(DTEntryType.EntryType.Directory));
				                        dtoBuilder.put(DTRevision.class, new DTRevision(Integer.toString(fileEntry.hashCode())));
				                        dtoBuilder.put(DTLastMod.class,new DTLastMod(0L));
			                        }

			                        return Result.ok(dtoBuilder.create());
		                        });
	}

	/**
	 * A success passes its value through unchanged; each failure type is turned into a DSErr
	 * category and tagged with "dropbox", while NotModified and any unlisted type throw a Panic
	 * instead of returning.
	 */
	static <T> Result<T, DSErr> mapDbxErr(Result<T, DBXErr> entry)
	{
		if (entry.isOk())
		{
			return Result.ok(entry.get());
		}
		else
		{
			DSErr dsErr;
			DBXErr err = entry.getErr();
			DBXErr.DBXErrType type = err.getType();
			// The description is only used by the TooManyRequests branch, and an empty string
			// stands in when there is none.
			String desc = err.getDescription().isPresent() ? err.getDescription().get() : "";

			switch (type)
			{
				case BadInputParameter:
					dsErr = new DSErr(DSErr.DSErrType.ProtocolError, err);
					break;
				case BadOAuth:
					dsErr = new DSErr(DSErr.DSErrType.ServiceUnavailable, err);
					break;
				case ProtocolError:
					dsErr = new DSErr(DSErr.DSErrType.ProtocolError, err);
					break;
				case ProtocolGarbage:
					dsErr = new DSErr(DSErr.DSErrType.ChannelError, err);
					break;
				case PathNotFound:
					dsErr = new DSErr(DSErr.DSErrType.ResourceNotFound, err);
					break;
				case MalformedPath:
					dsErr = new DSErr(DSErr.DSErrType.ResourceNotFound, err);
					break;
				case NotModified:
					throw new Panic("NotModified is not a public value");
				case Unauthorized:
					dsErr = new DSErr(DSErr.DSErrType.AuthenticationDenied, err);
					break;
				case TooManyRequests:
					dsErr = DSErr.throttleErr(desc);
					break;
				case TooManyEntries:
					dsErr = new DSErr(DSErr.DSErrType.NoSpaceLeft, err);
					break;
				case QuotaExceeded:
					dsErr = new DSErr(DSErr.DSErrType.NoSpaceLeft, err);
					break;
				case UnsupportedImage:
					dsErr = new DSErr(DSErr.DSErrType.ChannelError, err);
					break;
				case Http:
					dsErr = DSErr.channelIoErr(err);
					break;
				case TemporarilyUnavailable:
					dsErr = DSErr.downErr(err.asException());
					break;
				default:
					throw new Panic("implement me " + type);
			}

			dsErr.setDataSourceId("dropbox");
			return Result.err(dsErr);
		}
	}
}
