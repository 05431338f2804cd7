/*
 * Adapts a remote photo feed, reached through a Session, to the generic DataSource contract: paths
 * like albumid_1/photoid_2.jpg are translated to and from feed URLs, and feed nodes are exposed as
 * DTOs. execute hands each caller a fresh PicasaTransaction, whose getAbstraction returns query,
 * id-read, thumbnail, logout, iterator-serializer, authentication and validation handlers. All
 * handlers share the mutable picasaSession field and answer AuthenticationDenied while it is null,
 * so setPicasaSession must run before any real work and logout resets that state. Feed errors are
 * funnelled through mapErr into DSErr categories.
 */
package de.brilaro.ds.picasa;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONException;
import de.brilaro.core.json.JSONObject;
import de.brilaro.picasa.File;
import de.brilaro.picasa.Node;
import de.brilaro.picasa.PicasaErr;
import de.brilaro.picasa.PicasaErrorType;
import de.brilaro.picasa.Session;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import std.ExceptionalFunction;
import std.Function;
import std.None;
import std.Optional;
import std.Panic;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DSStatic00PublicDeclarations;
import std.datasource.DTO;
import std.datasource.DTOFactory;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.Iterator;
import std.datasource.VFS;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTRevision;
import std.datasource.abstractions.dao.DTTakenAt;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.ImmutableDataTransfer;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSApiDataValidation;
import std.datasource.abstractions.ds.DSAuthenticationOAuth2;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSImageThumbnails;
import std.datasource.abstractions.ds.DSIteratorSerializer;
import std.datasource.abstractions.ds.DSLogout;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.abstractions.ds.DSQueryTimeout;
import std.datasource.abstractions.ds.DSRemote;
import std.datasource.cts.Capabilities;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterId;
import std.datasource.cts.queries.QueryByFilterIdChildren;
import std.datasource.implementations.DataSourceCache;

public class DataSourcePicasa implements DataSource {
	/**
	 * Null until setPicasaSession is called and again after logout; every abstraction checks it
	 * before contacting the feed.
	 */
	private Session picasaSession = null;

	/**
	 * Built once in the constructor and always Ok; DSQuery.getCapabilities returns this same
	 * instance.
	 */
	private final Result<Capabilities, DSErr> mCapabilities;

	public DataSourcePicasa() {
		Capabilities.CapabilitiesBuilder caps = Capabilities.CapabilitiesBuilder.declare();
		caps.addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterId.class)));
		caps.addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterIdChildren.class)));
		caps.addIsolation(Capabilities.Cap.guaranteed(IsolationLevel.None));
		caps.addIsolation(Capabilities.Cap.guaranteed(IsolationLevel.Default));
		caps.addAbstraction(Capabilities.Cap.guaranteed(DSIdRead.class));
		caps.addAbstraction(Capabilities.Cap.guaranteed(DSAuthenticationOAuth2.class));
		caps.addAbstraction(Capabilities.Cap.guaranteed(DSApiDataValidation.class));
		caps.addAbstraction(Capabilities.Cap.guaranteed(DSIteratorSerializer.class));
		caps.addAbstraction(Capabilities.Cap.guaranteed(DSQueryTimeout.class));
		caps.addAbstraction(Capabilities.Cap.guaranteed(DSRemote.class));
		caps.addProjection(Capabilities.Cap.guaranteed(DTId.class));
		caps.addProjection(Capabilities.Cap.guaranteed(DTParentId.class));
		caps.addProjection(Capabilities.Cap.guaranteed(DTLastMod.class));
		caps.addProjection(Capabilities.Cap.guaranteed(DTEntryType.class));
		caps.addProjection(Capabilities.Cap.guaranteed(DTRevision.class));
		// Taken-at is declared optional because only images carrying EXIF data provide it.
		caps.addProjection(Capabilities.Cap.optional(DTTakenAt.class, "Only for Images with EXIF"));
		mCapabilities = Result.ok(caps.create());
	}

	/**
	 * Immutable DTO slot holding the thumbnail URLs of one photo, stored alongside cached entries
	 * so thumbnails can be fetched without asking the feed for the node again.
	 */
	static class DTPicasaThumbnailLinks extends ImmutableDataTransfer<DTPicasaThumbnailLinks.PicasaThumbnailLinks> {

		public DTPicasaThumbnailLinks(PicasaThumbnailLinks value) {
			super(value);
		}

		/**
		 * Returns a new wrapper instead of mutating, keeping existing DTOs unchanged.
		 */
		@Override
		public ImmutableDataTransfer<PicasaThumbnailLinks> setValue(PicasaThumbnailLinks value) {
			return new DTPicasaThumbnailLinks(value);
		}

		public interface PicasaThumbnailLinks {
			/**
			 * Returns the url of the requested size or of the next bigger available size. If no thumbnail
			 * could be resolved, null will be returned.
			 */
			String getThumbnail(File.ViewBoxSize viewBoxSize);

			/**
			 * iterate the thumbnails sorted ascending through their maxDim. The first element is the smallest
			 * thumbnail.
			 *
			 * @param idx
			 * @return null if unavailable
			 */
			File.ViewBoxSize getAvailableLink(int idx);
		}
	}

	static {

		// register the DTO

		DTOFactory.getFactory().registerSerializer(new DTOFactory.DTOJSONSerializer<DTPicasaThumbnailLinks>() {
			@Override
			public Class<DTPicasaThumbnailLinks> getType() {
				return DTPicasaThumbnailLinks.class;
			}

			@Override
			public Function getFactory() {
				return (Function<DTPicasaThumbnailLinks, DTPicasaThumbnailLinks.PicasaThumbnailLinks>) (mediaGroupContent) ->
						new DTPicasaThumbnailLinks(mediaGroupContent);
			}

			// A missing field or any malformed content below it raises JSONException, which is
			// swallowed so the DTO counts as simply absent.
			@Override
			public DTPicasaThumbnailLinks read(JSONObject jsonObject) {
				try {
					return new DTPicasaThumbnailLinks(new CPicasaThumbnailLinks(jsonObject.getJSONObject((
							getFieldName()))));
				} catch (JSONException e) {
				}
				// valid: just not set
				return null;
			}

			@Override
			public void write(DTPicasaThumbnailLinks dto, JSONObject jsonObject) {
				// Stored as the object built by CPicasaThumbnailLinks.toJson, which the JSONObject
				// constructor of that class reads back.
				jsonObject.put(getFieldName(), CPicasaThumbnailLinks.toJson(dto.getValue()));
			}

			@Override
			public String getFieldName() {
				return "gglThmbLinks";
			}
		});
	}


	/**
	 * Turns a feed URL into a data source path. Example:
	 * ".../feed/api/user/default/albumid/123/photoid/456?alt=json" loses its query, splits at "/",
	 * finds "user" at index 6, starts two parts later at "albumid", and yields
	 * "albumid_123/photoid_456.jpg".
	 */
	static Path encodePicasaURL(String str) {
		// albumid_<id>/photoid_<id>.jpg
		if (str.isEmpty()) {
			return Path.getRoot();
		}
		// remove parameters
		int begin = str.indexOf('?');
		if (begin >= 0) {
			str = str.substring(0, begin);
		}
		// Pattern.quote keeps the slash literal for the regex-based split.
		String[] parts = str.split(Pattern.quote("/"));
		a:
		{
			for (int i = 0; i < parts.length; i++) {
				if (parts[i].equalsIgnoreCase("user")) {
					begin = i;
					break a;
				}
			}
			begin = -1;
		}
		// Skips "user" and the user name; without a "user" part begin becomes 1, skipping only the
		// first part.
		begin += 2;

		// A URL ending right after the user name addresses the root, so the root path is returned.
		if (begin == parts.length) {
			return Path.getRoot();
		}

		// Remaining parts are consumed as name/value pairs; every pair after the first is treated
		// as a file and gets ".jpg".
		String r = "";
		for (int i = begin; i < parts.length; i++) {
			boolean forceLeaveFile = false;
			if (!r.isEmpty()) {
				forceLeaveFile = true;
				r += "/";
			}
			r += parts[i];
			i++;
			r += "_" + parts[i];
			if (forceLeaveFile) {
				r += ".jpg";
			}
		}
		return Path.parse(r).get();
	}

	Result<String, DSErr> decodePicasaURL(Id id) {
		return decodePicasaURL(id.toPath());
	}

	/**
	 * Inverse of encodePicasaURL. Example: "albumid_123/photoid_456.jpg" drops ".jpg", turns each
	 * underscore into a slash, gives "albumid/123/photoid/456", and returns the content URL plus
	 * "/feed/api/user/default/albumid/123/photoid/456?alt=json".
	 */
	Result<String, DSErr> decodePicasaURL(Path path) {
		String r = "";
		for (int i = 0; i < path.getSegmentCount(); i++) {
			if (!r.isEmpty()) {
				r += "/";
			}
			String seg = path.getSegment(i);
			if (seg.endsWith(".jpg")) {
				seg = seg.substring(0, seg.length() - 4);
			}
			// Every underscore is replaced, so a value that itself contains one yields extra
			// segments and fails the count check below.
			r += seg.replace('_', '/');
		}
		// The empty path stands for the root; callers test for "" and load the root node instead
		// of a URL, so no session is needed here.
		if (r.isEmpty()) {
			return Result.ok(r);
		}

		Path verify = Path.create(r.split("/"));
		int segmentCount = verify.getSegmentCount();
		// Only one pair (album or photo) or two pairs (album plus photo) are accepted; anything
		// else is reported as not found rather than sent to the feed.
		if (segmentCount != 2 && segmentCount != 4) {
			return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "picasa expects to " + "have 2 or 4 segments in their id"));
		}
		if (!verify.getSegment(0).equals("photoid") && !(verify.getSegment(0).equals("albumid"))) {
			return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "picasa expects to " +
					"have a identifier (albumid / photoid) as first segment"));
		}
		if (segmentCount == 4 && !verify.getSegment(2).equals("photoid") && !(verify.getSegment(2).equals("albumid"))) {
			return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "picasa expects to " +
					"have a identifier (albumid / photoid) as third segment"));
		}

		// Needs a non-null session for the endpoint; every caller checks the session first.
		return Result.ok(getPicasaSession().getEndpoint().getContentUrl() + "/feed/api/user/default/" + r +
				"?alt=json");
	}


	@Override
	public <T> Result<T, DSErr> execute(IsolationLevel isolationLevel, Function<Result<T, DSErr>,
			DataSourceTransaction> f) {
		// Only the two isolation levels declared in the constructor are supported; anything else
		// fails before f runs.
		if (isolationLevel != IsolationLevel.None && isolationLevel != IsolationLevel.Default) {
			return Result.err(DSErr.invalidIsolationLevel(isolationLevel));
		}
		return f.apply(new PicasaTransaction());
	}

	@Override
	public String getId() {
		return "picasa";
	}

	/**
	 * Keeps a photo's thumbnail links in an array sorted ascending by size, so lookups can
	 * binary-search for the requested size or the next bigger one.
	 */
	static class CPicasaThumbnailLinks implements DTPicasaThumbnailLinks.PicasaThumbnailLinks {
		static class Entry implements Comparable<Entry> {
			File.ViewBoxSize size;
			String url;

			public Entry(File.ViewBoxSize size, String url) {
				this.size = size;
				this.url = url;
			}

			@Override
			public int compareTo(Entry entry) {
				return this.size.compareTo(entry.size);
			}
		}

		Entry[] mEntries;
		/**
		 * Accepts either a bare ViewBoxSize or an Entry on each side, which lets
		 * Arrays.binarySearch use a ViewBoxSize key against the Entry array.
		 */
		static Comparator mComparator = new Comparator() {
			@Override
			public int compare(Object a, Object b) {
				File.ViewBoxSize a1 = a instanceof File.ViewBoxSize ? (File.ViewBoxSize) a : ((Entry) a).size;
				File.ViewBoxSize b1 = b instanceof File.ViewBoxSize ? (File.ViewBoxSize) b : ((Entry) b).size;
				return a1.compareTo(b1);
			}
		};

		/**
		 * Builds the links from the feed's thumbnail array, plus the full-size content URL.
		 */
		public CPicasaThumbnailLinks(File file) {
			ArrayList<Entry> entries = new ArrayList<>();
			JSONArray jsonThumbs = file.getmThumbnailArray();
			for (int i = 0; i < jsonThumbs.length(); i++) {
				JSONObject object = jsonThumbs.getJSONObject(i);
				// Classifies each thumbnail by its larger side; fromMaxDim returning null drops
				// the thumbnail.
				int size = Math.max(object.getInt("width"), object.getInt("height"));
				File.ViewBoxSize viewBoxSize = File.ViewBoxSize.fromMaxDim(size);
				if (viewBoxSize != null) {
					String url = object.getString("url");
					entries.add(new Entry(viewBoxSize, url));
				}
			}
			// The content URL is always added as FULL, so a File-built instance never has an empty
			// array.
			entries.add(new Entry(File.ViewBoxSize.FULL, file.getmContentUrl()));
			Collections.sort(entries, mComparator);
			mEntries = entries.toArray(new Entry[entries.size()]);
		}

		/**
		 * @param object already a JSON-Object with meta properties
		 * @throws JSONException
		 */
		public CPicasaThumbnailLinks(JSONObject object) throws JSONException {
			// Reads the "e" array written by toJson, each element holding size "s" and URL "u";
			// sorting again restores the lookup order.
			JSONArray entries = object.getJSONArray("e");
			ArrayList<Entry> l = new ArrayList<>();
			for (int i = 0; i < entries.length(); i++) {
				JSONObject entry = entries.getJSONObject(i);
				l.add(new Entry(File.ViewBoxSize.fromString(entry.getString("s")), entry.getString("u")));
			}
			Collections.sort(l, mComparator);
			mEntries = l.toArray(new Entry[l.size()]);
		}

		/**
		 * Walks getAvailableLink from index 0 until it returns null and stores each size with the
		 * URL getThumbnail resolves for it.
		 */
		public static JSONObject toJson(DTPicasaThumbnailLinks.PicasaThumbnailLinks e) {
			JSONObject jsonObject = new JSONObject();
			// "$t" holds the hashCode of this class; the JSON constructor does not read it.
			jsonObject.put("$t", CPicasaThumbnailLinks.class.hashCode());
			JSONArray entries = new JSONArray();
			jsonObject.put("e", entries);
			int i = 0;
			while (true) {
				File.ViewBoxSize availableLink = e.getAvailableLink(i);
				if (availableLink == null) {
					break;
				}
				String thumbnail = e.getThumbnail(availableLink);
				JSONObject entry = new JSONObject();
				entry.put("s", availableLink.getSize());
				entry.put("u", thumbnail);
				entries.put(entry);
				i++;
			}
			return jsonObject;
		}

		@Override
		public String getThumbnail(File.ViewBoxSize viewBoxSize) {
			if (mEntries.length <= 0) {
				return null;
			}
			// A miss returns minus the insertion point minus one; for example, a key sorting
			// between entries 0 and 1 yields -2, so p = 1 selects the next bigger entry.
			int i = Arrays.binarySearch(mEntries, 0, mEntries.length - 1, viewBoxSize, mComparator);
			if (i >= 0) {
				return mEntries[i].url;
			} else {
				int p = -i - 1;
				// An insertion point at or past the array end means no entry is large enough, so
				// null is returned.
				if (p < mEntries.length) {
					return mEntries[p].url;
				}
			}
			return null;
		}

		@Override
		public File.ViewBoxSize getAvailableLink(int idx) {
			if (idx < 0 || idx >= mEntries.length) {
				return null;
			}
			return mEntries[idx].size;
		}
	}


	/**
	 * The transaction itself serves as the DSRemote and DSQueryTimeout abstractions.
	 */
	private class PicasaTransaction implements DataSourceTransaction, DSRemote, DSQueryTimeout {
		/**
		 * Query, thumbnail, id-read, serializer and logout handlers are shared fields of the outer
		 * instance; authentication and validation objects are created on each call.
		 */
		@Override
		public <T> Result<T, DSErr> getAbstraction(Class<T> tClass) {
			if (tClass.equals(DSQuery.class)) {
				return Result.ok((T) mDSQuery);
			}
			if (tClass.equals(DSImageThumbnails.class)) {
				return Result.ok((T) mDSImageThumbnails);
			}
			if (tClass.equals(DSAuthenticationOAuth2.class)) {
				// Gets the outer instance so authentication can install the session the other
				// handlers use.
				return Result.ok((T) new DataSourcePicasaAuthentication(DataSourcePicasa.this));
			}
			if (tClass.equals(DSApiDataValidation.class)) {
				return Result.ok((T) new DatasourcePicasaApiDataValidation());
			}
			if (tClass.equals(DSIdRead.class)) {
				return Result.ok((T) mDSIdRead);
			}
			if (tClass.equals(DSRemote.class) || tClass.equals(DSQueryTimeout.class)) {
				return Result.ok((T) this);
			}
			if (tClass.equals(DSIteratorSerializer.class)) {
				return Result.ok((T) mDSIteratorSerializer);
			}
			if (tClass.equals(DSLogout.class)) {
				return Result.ok((T) mDSLogout);
			}
			// Every other class, including those declared in the capabilities that have no branch
			// here, yields invalidAbstraction.
			return Result.err(DSErr.invalidAbstraction(tClass));
		}

	}

	/**
	 * Passes an Ok value through and sorts each PicasaErrorType into a DSErr category; for example
	 * Unauthorized, InvalidAuthToken and InvalidGrant all become AuthenticationDenied.
	 */
	public static <S> Result<S, DSErr> mapErr(Result<S, PicasaErr> f) {
		if (f.isOk()) {
			return Result.ok(f.get());
		}
		PicasaErr err = f.getErr();
		PicasaErrorType type = err.getType();
		// The description is only used for the throttling error; the other branches keep the whole
		// PicasaErr.
		String descr = err.getDescription().isPresent() ? err.getDescription().get() : "";
		DSErr dsErr = null;
		switch (type) {
			case Unauthorized:
			case InvalidAuthToken:
			case InvalidGrant:
				dsErr = new DSErr(DSErr.DSErrType.AuthenticationDenied, err);
				break;
			case ResourceNotFound:
				dsErr = new DSErr(DSErr.DSErrType.ResourceNotFound, err);
				break;
			case ProtocolError:
			case Conflict:
				dsErr = new DSErr(DSErr.DSErrType.ProtocolError, err);
				break;
			case ServiceDownRetryLater:
			case ServiceUnavailable:
				dsErr = DSErr.downErr(err.asException());
				break;
			case TooManyRequests:
				dsErr = DSErr.throttleErr(descr);
				break;
			case Other:
			case Http:
			case BrokenChannel:
			case LoadingInterruptedByApp:
				dsErr = DSErr.channelIoErr(err);
				break;
			// A type without a case stops with a Panic instead of returning a vague error.
			default: {
				throw new Panic("implement me " + type);
			}
		}
		return Result.err(dsErr);
	}

	protected Session getPicasaSession() {
		return this.picasaSession;
	}

	protected void setPicasaSession(Session session) {
		this.picasaSession = session;
	}

	/**
	 * Maps requested pixel sizes to ViewBoxSize values and fetches thumbnails, first through links
	 * cached with the entry, then by loading the node from the feed.
	 */
	private final DSImageThumbnails mDSImageThumbnails = new DSImageThumbnails() {

		// Built on first use and then reused for each size lookup.
		private volatile HashMap<File.ViewBoxSize, Optional<ThumbnailMapping>> thumbnailMapping;

		// Used by read to turn a mapping id back into a ViewBoxSize.
		private final File.ViewBoxSize[] VALUES = File.ViewBoxSize.values();

		// Uses the larger of x and y; for a 300x200 request maxDim is 300, and the mapping is that
		// of the first ViewBoxSize whose max quadratic size is at least 300, with that size as its
		// id.
		@Override
		public Optional<ThumbnailMapping> mapSize(int x, int y) {
			if (thumbnailMapping == null) {
				// built lazily, not synchronized
				HashMap<File.ViewBoxSize, Optional<ThumbnailMapping>> map = new HashMap<>();
				for (File.ViewBoxSize value : File.ViewBoxSize.values()) {
					map.put(value, Optional.some(ThumbnailMapping.createWithId(value.getMaxQuadraticSize())));
				}
				thumbnailMapping = map;
			}
			int maxDim = Math.max(x, y);
			// A request larger than every size makes convert return null; HashMap.get(null) then
			// yields null, which becomes none.
			Optional<ThumbnailMapping> fits = thumbnailMapping.get(convert(maxDim));
			if (fits != null) {
				return fits;
			}
			return Optional.none();
		}

		// Scans in enum declaration order and returns the first size that covers x, or null if
		// none does.
		private File.ViewBoxSize convert(int x) {
			for (File.ViewBoxSize value : File.ViewBoxSize.values()) {
				if (value.getMaxQuadraticSize() >= x) {
					return value;
				}
			}
			return null;
		}

		@Override
		public <Res> Result<Res, DSErr> read(Id id, ThumbnailMapping thumbnailMapping,
		                                     ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> reader) {
			Session session = picasaSession;
			if (session == null) {
				return Result.err(new DSErr(DSErr.DSErrType.AuthenticationDenied));
			}

			File.ViewBoxSize requestedSize = null;
			// Reverses mapSize: the mapping id is matched against each size's max quadratic size.
			for (File.ViewBoxSize value : VALUES) {
				if (value.getMaxQuadraticSize() == thumbnailMapping.getId()) {
					requestedSize = value;
					break;
				}
			}

			// Ids not produced by mapSize are not supported and panic.
			if (requestedSize == null) {
				throw new Panic("not implemented: " + thumbnailMapping);
			}

			// The cached DTO's thumbnail links spare a feed round trip; any miss falls through to
			// loading the node.
			Result<DTO, DSErr> dtoResult = DataSourceCache.getDTO(VFS.getCache(), null, id);
			if (dtoResult.isOk()) {
				DTPicasaThumbnailLinks.PicasaThumbnailLinks links = dtoResult.get().get(DTPicasaThumbnailLinks.class,
						null);
				if (links != null) {
					// The FULL link is passed to File.download together with the requested size.
					String thumbnail = links.getThumbnail(File.ViewBoxSize.FULL);
					Result<Result<Res, DSErr>, PicasaErr> res = File.download(session, thumbnail,
							requestedSize, reader);
					// A null download result is treated like a cache miss and falls through to the
					// feed path.
					if (res != null) {
						if (res.isOk()) {
							return res.get();
						} else {
							// On this error branch mapErr returns Result.err, so the cast is
							// harmless under erasure.
							return (Result<Res, DSErr>) mapErr(res);
						}
					}
				}
			}

			// Invalid ids end here with ResourceNotFound from decodePicasaURL, before any feed
			// request.
			Result<String, DSErr> queryUrlResult = decodePicasaURL(id);
			if (queryUrlResult.hasErr()) {
				return Result.err(queryUrlResult.getErr());
			}

			Result<Node, DSErr> data = mapErr(session.getNode(queryUrlResult.get()));
			if (data.isOk()) {
				// The node is assumed to be a photo, as only photos have thumbnails to transfer.
				Result<Result<Res, DSErr>, PicasaErr> rs = ((File) data.get()).transferThumbnail(requestedSize,
						reader::apply);
				if (rs.isOk()) {
					return rs.get();
				}
				return (Result<Res, DSErr>) mapErr(rs);
			}
			// else the previous err is still correct
			return (Result<Res, DSErr>) data;
		}
	};
	/**
	 * Answers the two declared queries: the entry for one id, or the children of a parent id; each
	 * result is handed to below as an iterator.
	 */
	private final DSQuery mDSQuery = new DSQuery() {


		@Override
		public Result<Capabilities, DSErr> getCapabilities() {
			return mCapabilities;
		}

		@Override
		public <T> Result<T, DSErr> withEntries(Query query, Function<Result<T, DSErr>, std.datasource.Iterator<DTO>>
				below) {
			Session session = picasaSession;
			if (session == null) {
				return Result.err(new DSErr(DSErr.DSErrType.AuthenticationDenied));
			}

			{
				// An id query answers with a single-element iterator describing that node.
				Optional<QueryByFilterId.QueryByFilterIdAccess> filterByIdOpt = Queries.getMaster(QueryByFilterId
						.class).apply(query);
				if (filterByIdOpt.isPresent()) {
					String urlResult;
					Result<String, DSErr> queryUrlResult = decodePicasaURL(filterByIdOpt.get().getId());
					if (queryUrlResult.hasErr()) {
						return Result.err(queryUrlResult.getErr());
					}
					urlResult = queryUrlResult.get();

					Result<Node, PicasaErr> data = null;
					// The empty decoded URL means the root, which has its own session call.
					if (urlResult.isEmpty()) {
						data = session.getRootNodeAsNode();
					} else {
						data = session.getNode(urlResult);
					}

					if (!data.isOk()) {
						return (Result<T, DSErr>) mapErr(data);
					}

					Result<DTO, DSErr> dtoResult;
					// For a photo the DTO gets its parent part of the node id as path; for example
					// "albumid/123/photoid/456" cut before "/photoid" leaves "albumid/123".
					if (data.get().getKind() == Node.NodeKind.PHOTO) {
						// cut the last segment and pass it as path
						String remaining = data.get().getId().substring(0, data.get().getId().lastIndexOf("photoid")
								- 1);
						// Albums and the root are described with an empty path; the root uses
						// SelfRoot.
						dtoResult = NodeListIterator.nodeAsDTO(data.get(), remaining,
								NodeListIterator.IteratorKind.Self);
					} else {
						// an album or the root
						dtoResult = NodeListIterator.nodeAsDTO(data.get(), "",
								data.get().getKind() == Node.NodeKind.ROOT ? NodeListIterator.IteratorKind.SelfRoot :
										NodeListIterator.IteratorKind.Self);
					}


					// A failed DTO conversion is returned as is without calling below.
					if (dtoResult.isOk()) {
						List<DTO> dtos = new ArrayList<>(1);
						dtos.add(dtoResult.get());
						return below.apply(DS.iteratorFrom(dtos));
					}
					return (Result<T, DSErr>) dtoResult;

				}
			}

			{
				// A children query lists album contents or top-level albums; an unknown or invalid
				// parent yields an empty iterator instead of an error.
				Optional<QueryByFilterIdChildren.QueryByFilterIdChildrenAccess> filterByParentIdOpt =
						Queries.getMaster(QueryByFilterIdChildren.class).apply(query);
				if (filterByParentIdOpt.isPresent()) {
					String urlResult = "";
					Result<String, DSErr> err = decodePicasaURL(filterByParentIdOpt.get().getParentId());
					// An id that fails validation yields no children, matching how a missing node
					// is treated below.
					if (err.isErr(DSErr.DSErrType.ResourceNotFound)) {
						return below.apply(DS.iteratorFrom(new ArrayList<DTO>()));
					}
					urlResult = err.get();


					Result<Node, PicasaErr> data = null;
					if (urlResult.isEmpty()) {
						data = session.getRootNodeAsNode();
					} else {
						data = session.getNode(urlResult);
					}
					if (data.isErr(PicasaErrorType.ResourceNotFound)) {
						return below.apply(DS.iteratorFrom(new ArrayList<DTO>()));
					}

					// Only albums and the root have children, listed lazily through
					// NodeListIterator.
					if (data.isOk() && (data.get().getKind() == Node.NodeKind.ALBUM || data.get().getKind() == Node
							.NodeKind.ROOT)) {
						// it is an album, passthrough and use items as children
						if (data.isOk()) {
							return below.apply(new NodeListIterator(data.get(), NodeListIterator.IteratorKind
									.Children));
						} else {
							return (Result<T, DSErr>) mapErr(data);
						}
					}
					// An existing photo has no children, so an empty iterator is returned.
					if (data.isOk()) {
						return below.apply(DS.iteratorFrom(new ArrayList<DTO>()));
					}
					return (Result<T, DSErr>) mapErr(data);
				}
			}
			return Result.err(DSErr.invalidQuery(query));
		}

	};
	/**
	 * Reads the full content of a photo id; albums and the root are rejected as not found.
	 */
	private final DSIdRead mDSIdRead = new DSIdRead() {
		@Override
		public <Res> Result<Res, DSErr> read(Id id, ExceptionalFunction<Result<Res, DSErr>, InputStream,
				IOException> reader) {
			Session session = picasaSession;
			if (session == null) {
				return Result.err(new DSErr(DSErr.DSErrType.AuthenticationDenied));
			}
			Result<Node, PicasaErr> data = null;
			Result<String, DSErr> err = decodePicasaURL(id);
			if (err.hasErr()) {
				return Result.err(err.getErr());
			}
			String urlResult = err.get();

			data = session.getNode(urlResult);

			if (!data.isOk()) {
				return (Result<Res, DSErr>) mapErr(data);
			}
			// transfer passes the content stream to reader, and the reader's own result is
			// returned unwrapped.
			if (data.get().getKind() == Node.NodeKind.PHOTO) {
				// a photo, stream its content
				Result<Result<Res, DSErr>, PicasaErr> rs = ((File) data.get()).transfer(reader);
				if (rs.isOk()) {
					return rs.get();
				}
				return (Result<Res, DSErr>) mapErr(rs);
			} else {
				return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "Result is no photo!"));
			}
		}
	};

	/**
	 * Clearing the session makes every other handler return AuthenticationDenied until
	 * setPicasaSession is called again.
	 */
	private final DSLogout mDSLogout = new DSLogout() {
		@Override
		public Result<None, DSErr> logout() {
			picasaSession = null;
			return Result.none();
		}
	};

	/**
	 * Serializes only NodeListIterator instances so paging can resume later; all other iterators
	 * are refused with ProtocolError.
	 */
	private final DSIteratorSerializer mDSIteratorSerializer = new DSIteratorSerializer() {
		@Override
		public Result<JSONObject, DSErr> marshal(Iterator<DTO> iterator, DTOLoopInterceptor dtoLoopInterceptor)
				throws ClassCastException {
			if (picasaSession == null) {
				return Result.err(new DSErr(DSErr.DSErrType.AuthenticationDenied));
			}

			// list iterators are not serialized by this data source
			if (iterator instanceof DSStatic00PublicDeclarations.ListIterator) {
				return Result.err(new DSErr(DSErr.DSErrType.ProtocolError));
			}

			// The flag added here is what unmarshal checks before trying to rebuild the iterator.
			if (iterator instanceof NodeListIterator) {
				NodeListIterator it = (NodeListIterator) iterator;
				JSONObject json = it.toJSon();
				// injected type discriminator
				json.put("$isNodeListIterator", true);
				return Result.ok(json);
			}

			return Result.err(new DSErr(DSErr.DSErrType.ProtocolError));
		}

		@Override
		public Result<Iterator<DTO>, DSErr> unmarshal(JSONObject jsonObject) {
			if (picasaSession == null) {
				return Result.err(new DSErr(DSErr.DSErrType.AuthenticationDenied));
			}
			// JSON without the flag did not come from marshal and is refused.
			if (!jsonObject.optBoolean("$isNodeListIterator", false)) {
				return Result.err(new DSErr(DSErr.DSErrType.ProtocolError));
			}

			try {
				// The rebuilt iterator is bound to the current session; a null result or malformed
				// JSON becomes ProtocolError.
				NodeListIterator it = NodeListIterator.fromJson(getPicasaSession(), jsonObject);
				if (it != null) {
					return Result.ok(it);
				}
			} catch (JSONException e) {
				return Result.err(new DSErr(DSErr.DSErrType.ProtocolError, e));
			}
			return Result.err(new DSErr(DSErr.DSErrType.ProtocolError));
		}
	};
}
