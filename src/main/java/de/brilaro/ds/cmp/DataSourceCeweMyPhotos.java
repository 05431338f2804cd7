/*
 * Presents a cloud photo account as a browsable tree of DTOs. The root lists three folders. The
 * timeline folder lists every photo, newest first. The events and collections folders list one
 * subfolder per UTC capture day (newest day first) or per album (by name), and each subfolder
 * lists its photos. All access goes through a Transaction made by execute, and its abstractions
 * share the one API kept in mApi. That API is created at the first root sign-in from the service
 * parameters, its session is set by a sign-in or a token update, and photo listing and reading
 * fail with AuthenticationDenied while no API exists.
 */
package de.brilaro.ds.cmp;

import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.CWVersion;
import de.brilaro.cewe.cmp2.Client;
import de.brilaro.cewe.cmp2.account.session.CMPLoginWithPassword;
import de.brilaro.cewe.cmp2.account.session.CMPSession;
import de.brilaro.cewe.cmp2.compat.CompatSession;
import de.brilaro.cewe.cmp2.compat.ISession;
import de.brilaro.cewe.cmp2.compat.UploadOnlySession;
import de.brilaro.cewe.cmp2.photos.CMPPhoto;
import de.brilaro.core.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import std.Err;
import std.ExceptionalFunction;
import std.Function;
import std.None;
import std.Optional;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DSStatic00PublicDeclarations;
import std.datasource.DTO;
import std.datasource.DTOBuilder;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.Iterator;
import std.datasource.abstractions.dao.DTBlobSize;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTHashMD5;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTRevision;
import std.datasource.abstractions.dao.DTTakenAt;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSApiDataValidation;
import std.datasource.abstractions.ds.DSAuthenticationToken;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSLogout;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.abstractions.ds.DSRemote;
import std.datasource.cts.Capabilities;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterId;
import std.datasource.cts.queries.QueryByFilterIdChildren;

/**
 * The photos of the cloud account ("cwcloud"): the timeline (all photos, newest first), the
 * events (the photos of each day they were taken) and the collections (the photos of each album).
 * Photos are read by their cloud id below PHOTO_ID. Signing in gives the session the projects
 * code works with (getSession).
 */
public class DataSourceCeweMyPhotos implements DataSource {

	/**
	 * Each id below is ID plus one segment; children and entry tell them apart by comparing
	 * getSegment(0).
	 */
	public static final String ID = "cwcloud";
	/**
	 * A photo's id is always PHOTO_ID plus its cloud id, whichever folder listed it, so entry and
	 * read recognise it by a segment count of 2 and this first segment.
	 */
	public static final Id PHOTO_ID = Id.create(ID, "photos");
	public static final Id TIMELINE_ID = Id.create(ID, "timeline");
	public static final Id EVENT_ID = Id.create(ID, "events");
	public static final Id COLLECTIONS_ID = Id.create(ID, "collections");

	/**
	 * The token of a session: the session's JSON as the service answered it.
	 */
	public static class CMPAuthDataToken implements DSAuthenticationToken.AuthDataToken {
		/**
		 * The raw session JSON; useSession rebuilds a CMPSession from it when the token is handed
		 * back.
		 */
		private final JSONObject mSession;

		public CMPAuthDataToken(JSONObject session) {
			mSession = session;
		}

		public JSONObject getSession() {
			return mSession;
		}
	}

	/**
	 * Only the folder titles are used here, for the three root entries.
	 */
	private final DataSourceCeweMyPhotosConfig mConfig;
	private final Capabilities mCapabilities;
	/**
	 * Written only inside the synchronized methods but read without a lock, hence volatile; every
	 * reader copies it into a local once, so its null check and its use see the same API.
	 */
	private volatile API mApi;

	public DataSourceCeweMyPhotos(DataSourceCeweMyPhotosConfig config) {
		mConfig = config;
		// Only id lookups and children listings are offered as queries, and only the isolation
		// levels None and Default, which are the ones execute accepts.
		Capabilities.CapabilitiesBuilder b = Capabilities.CapabilitiesBuilder.declare();
		b.addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterId.class)));
		b.addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterIdChildren.class)));
		b.addIsolation(Capabilities.Cap.guaranteed(IsolationLevel.None));
		b.addIsolation(Capabilities.Cap.guaranteed(IsolationLevel.Default));
		b.addAbstraction(Capabilities.Cap.guaranteed(DSIdRead.class));
		b.addAbstraction(Capabilities.Cap.guaranteed(DSRemote.class));
		b.addAbstraction(Capabilities.Cap.guaranteed(DSAuthenticationToken.class));
		b.addAbstraction(Capabilities.Cap.guaranteed(DSLogout.class));
		b.addAbstraction(Capabilities.Cap.guaranteed(DSApiDataValidation.class));
		b.addProjection(Capabilities.Cap.guaranteed(DTId.class));
		b.addProjection(Capabilities.Cap.guaranteed(DTParentId.class));
		b.addProjection(Capabilities.Cap.guaranteed(DTEntryType.class));
		b.addProjection(Capabilities.Cap.guaranteed(DTDisplayName.class));
		mCapabilities = b.create();
	}

	/**
	 * The client the service parameters of a sign-in describe (AUTH_API_KEY is required).
	 */
	public static Result<Client, DSErr> createClient(Map<String, String> props) {
		// Only the API key is required; the other parameters default to trading partner 0, version
		// 0.0.0 and empty names.
		String apiKey = props.get("AUTH_API_KEY");
		if (apiKey == null || apiKey.isEmpty()) {
			return Result.err(new DSErr(DSErr.DSErrType.ProtocolError, "AUTH_API_KEY is missing"));
		}
		int tradingPartner;
		try {
			// For example, AUTH_TRADING_PARTNER_ID "x" makes parseInt throw, and the result is a
			// ProtocolError instead of an exception.
			tradingPartner = Integer.parseInt(props.getOrDefault("AUTH_TRADING_PARTNER_ID", "0"));
		} catch (NumberFormatException e) {
			return Result.err(new DSErr(DSErr.DSErrType.ProtocolError, "AUTH_TRADING_PARTNER_ID is no number", e));
		}
		return Result.ok(new Client(apiKey, props.getOrDefault("AUTH_LOCALIZED_CLIENT_NAME", ""),
				CWVersion.parse(props.getOrDefault("AUTH_VERSION", "0.0.0")), props.getOrDefault("AUTH_DEVICE_NAME", ""), tradingPartner));
	}

	/**
	 * Null until api(...) or setAPIIfNull has installed an API.
	 */
	public API getApi() {
		return mApi;
	}

	/**
	 * Installs the API unless one is installed already.
	 */
	public synchronized void setAPIIfNull(API api) {
		// Shares the lock with api(...), so at most one API is ever installed and whichever call
		// comes first wins.
		if (mApi == null) {
			mApi = api;
		}
	}

	/**
	 * The signed-in session; AuthenticationDenied while nobody is signed in.
	 */
	public Result<ISession, DSErr> getSession() {
		API api = mApi;
		// An API without a session, or a session whose cloud id is empty, counts as not signed in.
		if (api == null || api.getSession() == null || api.getSession().getSession().getCldId().isEmpty()) {
			return Result.err(new DSErr(DSErr.DSErrType.AuthenticationDenied, "not signed in to the cloud"));
		}
		// Upload-only sessions get the UploadOnlySession wrapper and all others get CompatSession;
		// a new wrapper is made on each call.
		return Result.ok(api.getSession().getSession().isUploadOnly() ? new UploadOnlySession(api) : new CompatSession(api));
	}

	@Override
	public String getId() {
		return ID;
	}

	@Override
	public Capabilities getCapabilities() {
		return mCapabilities;
	}

	@Override
	public <T> Result<T, DSErr> execute(IsolationLevel isolationLevel, Function<Result<T, DSErr>, DataSourceTransaction> closure) {
		// The Transaction holds no state besides its abstraction objects, so both accepted levels
		// behave the same.
		if (isolationLevel != IsolationLevel.None && isolationLevel != IsolationLevel.Default) {
			return Result.err(DSErr.invalidIsolationLevel(isolationLevel));
		}
		return closure.apply(new Transaction());
	}

	private synchronized API api(Map<String, String> props) {
		// The API is created on the first sign-in only; later calls ignore props, so the service
		// parameters of the first successful sign-in stay in effect. If createClient fails, mApi
		// stays null and null is returned, and callers then call createClient again to obtain its
		// error.
		if (mApi == null) {
			Result<Client, DSErr> client = createClient(props);
			if (client.isOk()) {
				API api = new API(client.get().getApiAccessKey(), client.get().getVersion().toString());
				api.setClient(client.get());
				mApi = api;
			}
		}
		return mApi;
	}

	/**
	 * Takes the session if it is still valid (asking the service when validate is set).
	 */
	private Result<DSAuthenticationToken.AuthDataToken, DSErr> useSession(JSONObject raw, boolean validate) {
		API api = mApi;
		if (api == null) {
			return Result.err(new DSErr(DSErr.DSErrType.AuthenticationDenied, "the cloud is not configured"));
		}
		CMPSession session = new CMPSession(raw);
		long validUntil = session.getSession().getValidUntil();
		// && binds tighter than ||, so the session is rejected when its cloud id is empty or when
		// validUntil is positive and lies before the current time in epoch milliseconds; a
		// validUntil of 0 means no expiry.
		if (session.getSession().getCldId().isEmpty() || validUntil > 0 && validUntil < System.currentTimeMillis()) {
			return Result.err(new DSErr(DSErr.DSErrType.AuthenticationDenied, "the cloud session has expired"));
		}
		// A second API made from the shared one carries the candidate session for the check, so
		// the shared API's session is replaced only after the session has passed.
		API check = new API(api);
		check.setSession(session);
		if (validate) {
			// Asks the service for the session; any mapped error is returned and the shared API is
			// left unchanged.
			Result<?, DSErr> valid = CompatSession.mapErr(check.account.session.get());
			if (valid.hasErr()) {
				return Result.castErr(valid);
			}
		}
		api.setSession(session);
		return Result.ok(new CMPAuthDataToken(session.getRawJSON()));
	}

	private List<CMPPhoto> sorted(List<CMPPhoto> photos) {
		// Sorts a copy, so the caller's list keeps its order; the object sort is stable, so photos
		// with equal capture dates keep the service's order.
		List<CMPPhoto> l = new ArrayList<>(photos);
		l.sort((a, b) -> Long.compare(b.getCaptureDate(), a.getCaptureDate()));
		return l;
	}

	private static String day(CMPPhoto photo) {
		// A new formatter on each call, because SimpleDateFormat must not be shared between
		// threads.
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
		// Days are taken in UTC, so grouping does not depend on the device's zone: 86 399 999 ms
		// formats as 1970-01-01 and 86 400 000 ms as 1970-01-02.
		f.setTimeZone(API.UTC);
		return f.format(new Date(photo.getCaptureDate()));
	}

	private static DTO folder(Id id, Id parent, String name) {
		return DTOBuilder.define(ID)
				.put(DTId.class, new DTId(id))
				.put(DTParentId.class, new DTParentId(parent))
				.put(DTEntryType.class, new DTEntryType(DTEntryType.EntryType.Directory))
				.put(DTDisplayName.class, new DTDisplayName(name))
				.create();
	}

	private static DTO photo(CMPPhoto photo, Id parent) {
		// The revision is the photo id, so it changes only when the id does.
		DTOBuilder b = DTOBuilder.define(ID)
				.put(DTId.class, new DTId(Id.createChild(PHOTO_ID, photo.getId())))
				.put(DTParentId.class, new DTParentId(parent))
				.put(DTEntryType.class, new DTEntryType(DTEntryType.EntryType.Regular))
				.put(DTDisplayName.class, new DTDisplayName(photo.getName()))
				.put(DTMimeType.class, new DTMimeType(DTMimeType.MimeType.Image))
				.put(DTRevision.class, new DTRevision(photo.getId()));
		if (photo.getFilesize() != null) {
			b.put(DTBlobSize.class, new DTBlobSize(photo.getFilesize()));
		}
		if (photo.getMD5Hash() != null) {
			b.put(DTHashMD5.class, new DTHashMD5(photo.getMD5Hash()));
		}
		// A capture date of 0 counts as unknown and adds no DTTakenAt; day() still places such
		// photos on 1970-01-01.
		if (photo.getCaptureDate() != 0) {
			b.put(DTTakenAt.class, new DTTakenAt(photo.getCaptureDate()));
		}
		return b.create();
	}

	private Result<List<CMPPhoto>, DSErr> photos() {
		API api = mApi;
		if (api == null) {
			return Result.err(new DSErr(DSErr.DSErrType.AuthenticationDenied, "not signed in to the cloud"));
		}
		// Fetches the whole photo list from the service on each call; each listing below the root,
		// and each entry lookup outside PHOTO_ID that is not the root, calls it once.
		return CompatSession.mapErr(api.photos.get());
	}

	/**
	 * The entries below the parent.
	 */
	private Result<List<DTO>, DSErr> children(Id parent) {
		List<DTO> dtos = new ArrayList<>();
		// The root has no segments; the three root folders give it as their parent.
		Id root = Id.createEmpty(ID);
		// The root listing is built from the configuration alone and never contacts the service.
		if (parent.isEmpty()) {
			dtos.add(folder(TIMELINE_ID, root, mConfig.getTimelineFolder().getTitle()));
			dtos.add(folder(EVENT_ID, root, mConfig.getEventsFolder().getTitle()));
			dtos.add(folder(COLLECTIONS_ID, root, mConfig.getCollectionsFolder().getTitle()));
			return Result.ok(dtos);
		}
		String kind = parent.getSegment(0);
		// Any other first segment, including that of PHOTO_ID, has no children and gets an empty
		// list instead of an error.
		if (!kind.equals(TIMELINE_ID.getSegment(0)) && !kind.equals(EVENT_ID.getSegment(0)) && !kind.equals(COLLECTIONS_ID.getSegment(0))) {
			return Result.ok(dtos);
		}
		Result<List<CMPPhoto>, DSErr> photos = photos();
		if (photos.hasErr()) {
			return Result.castErr(photos);
		}
		// Events group photos by capture day and collections group them by album.
		boolean byDay = kind.equals(EVENT_ID.getSegment(0));
		// The timeline branch ignores any further segments, so every id below the timeline lists
		// all photos.
		if (kind.equals(TIMELINE_ID.getSegment(0))) {
			for (CMPPhoto p : sorted(photos.get())) {
				dtos.add(photo(p, parent));
			}
		} else if (parent.getSegmentCount() == 1) {
			// The TreeSet removes duplicate group names and sorts them as text; yyyy-MM-dd strings
			// sort chronologically, so the reversed set puts the newest day first. A photo with a
			// null album gets no collection.
			TreeSet<String> groups = new TreeSet<>();
			for (CMPPhoto p : photos.get()) {
				String g = byDay ? day(p) : p.getAlbum();
				if (g != null) {
					groups.add(g);
				}
			}
			for (String g : byDay ? groups.descendingSet() : groups) {
				// The group name serves both as the folder's last id segment and as its display
				// name.
				dtos.add(folder(Id.createChild(parent, g), parent, g));
			}
		} else {
			// Deeper ids are matched on their last segment only, and the matching photos are
			// listed newest first.
			String group = parent.getLastSegment();
			for (CMPPhoto p : sorted(photos.get())) {
				if (group.equals(byDay ? day(p) : p.getAlbum())) {
					dtos.add(photo(p, parent));
				}
			}
		}
		return Result.ok(dtos);
	}

	/**
	 * The entry of the id.
	 */
	private Result<DTO, DSErr> entry(Id id) {
		// Photo ids are fetched one at a time from the service and report PHOTO_ID as their
		// parent, not the folder that listed them.
		if (id.getSegmentCount() == 2 && id.getSegment(0).equals(PHOTO_ID.getSegment(0))) {
			API api = mApi;
			if (api == null) {
				return Result.err(new DSErr(DSErr.DSErrType.AuthenticationDenied, "not signed in to the cloud"));
			}
			return CompatSession.mapErr(api.photos.get(id.getLastSegment())).map(p -> photo(p, PHOTO_ID));
		}
		Optional<Id> parent = id.getStructuralParent();
		// An empty id or an id without a structural parent gives the root folder, which names
		// itself as its parent and uses ID as its name.
		if (id.isEmpty() || !parent.isPresent()) {
			return Result.ok(folder(Id.createEmpty(ID), Id.createEmpty(ID), ID));
		}
		// Other ids are found by listing their parent and matching the id, so a lookup inside
		// events or collections downloads the whole photo list; no match gives ResourceNotFound.
		Result<List<DTO>, DSErr> siblings = children(parent.get());
		if (siblings.hasErr()) {
			return Result.castErr(siblings);
		}
		for (DTO dto : siblings.get()) {
			if (id.equals(dto.get(DTId.class).get())) {
				return Result.ok(dto);
			}
		}
		return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "no entry " + id));
	}

	/**
	 * Also serves as its own DSRemote; every abstraction except the data validation is one
	 * instance per transaction.
	 */
	private class Transaction implements DataSourceTransaction, DSRemote {

		@Override
		@SuppressWarnings("unchecked")
		public <A> Result<A, DSErr> getAbstraction(Class<A> abstraction) {
			// Classes are compared by identity, so a subinterface of a listed abstraction is
			// rejected.
			if (abstraction == DSQuery.class) {
				return Result.ok((A) query);
			} else if (abstraction == DSIdRead.class) {
				return Result.ok((A) read);
			} else if (abstraction == DSAuthenticationToken.class) {
				return Result.ok((A) authentication);
			} else if (abstraction == DSLogout.class) {
				return Result.ok((A) logout);
			} else if (abstraction == DSRemote.class) {
				return Result.ok((A) this);
			} else if (abstraction == DSApiDataValidation.class) {
				return Result.ok((A) new DatasourceCeweMyPhotosApiDataValidation());
			}
			return Result.err(DSErr.invalidAbstraction(abstraction));
		}

		private final DSQuery query = new DSQuery() {
			@Override
			public Result<Capabilities, DSErr> getCapabilities() {
				return Result.ok(mCapabilities);
			}

			@Override
			public <T> Result<T, DSErr> withEntries(Query q, Function<Result<T, DSErr>, Iterator<DTO>> consumer) {
				// An id lookup is answered through entry and wrapped in a one-element iterator; on
				// an error the consumer is never called.
				Optional<QueryByFilterId.QueryByFilterIdAccess> byId = Queries.getMaster(QueryByFilterId.class).apply(q);
				if (byId.isPresent()) {
					Result<DTO, DSErr> dto = entry(byId.get().getId());
					if (dto.hasErr()) {
						return Result.castErr(dto);
					}
					List<DTO> one = new ArrayList<>();
					one.add(dto.get());
					return consumer.apply(new DSStatic00PublicDeclarations.ListIterator<>(one));
				}
				Optional<QueryByFilterIdChildren.QueryByFilterIdChildrenAccess> children = Queries.getMaster(QueryByFilterIdChildren.class).apply(q);
				if (children.isPresent()) {
					// The iterator is given the children listing as its loader, and revalidate
					// runs before the consumer, so a failed listing comes back as this query's
					// error.
					CMPBaseIterator<DTO> it = new CMPBaseIterator<DTO>(() -> children(children.get().getParentId())) {
						@Override
						protected Result<DTO, DSErr> asDTO(DTO data) {
							return Result.ok(data);
						}
					};
					Result<Iterator<DTO>, DSErr> loaded = it.revalidate();
					if (loaded.hasErr()) {
						return Result.castErr(loaded);
					}
					return consumer.apply(it);
				}
				// Any other query form is rejected.
				return Result.err(DSErr.invalidQuery(q));
			}
		};

		private final DSIdRead read = new DSIdRead() {
			@Override
			public <Res> Result<Res, DSErr> read(Id id, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> consumer) {
				API api = mApi;
				if (api == null) {
					return Result.err(new DSErr(DSErr.DSErrType.AuthenticationDenied, "not signed in to the cloud"));
				}
				// Only photo ids, with exactly two segments under PHOTO_ID, have content.
				if (id.getSegmentCount() != 2 || !id.getSegment(0).equals(PHOTO_ID.getSegment(0))) {
					return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "no photo " + id));
				}
				// The consumer's own result is wrapped in the service call's result, so mapErr
				// turns a service failure into a DSErr, flatMap then unwraps the consumer's
				// result, and errors of the consumer pass through unchanged.
				Result<Result<Res, DSErr>, Err> r = api.photos.content(id.getLastSegment(), in -> Result.ok(consumer.apply(in)));
				return CompatSession.mapErr(r).flatMap(inner -> inner);
			}
		};

		private final DSAuthenticationToken authentication = new DSAuthenticationToken() {
			@Override
			public Result<AuthDataToken, DSErr> updateAuthentication(AuthDataToken token, boolean validate) {
				// Only tokens made by this class are accepted.
				if (!(token instanceof CMPAuthDataToken)) {
					return Result.err(new DSErr(DSErr.DSErrType.AuthenticationDenied, "no cloud token"));
				}
				return useSession(((CMPAuthDataToken) token).getSession(), validate);
			}

			@Override
			public Result<AuthDataToken, DSErr> updateRootAuthentication(JSONObject login, Map<String, String> serviceParameters) {
				// A null API means createClient failed; calling it again yields that same error to
				// return.
				if (api(serviceParameters) == null) {
					return Result.castErr(createClient(serviceParameters));
				}
				// A login given as JSON is treated as a session and is always checked with the
				// service.
				return useSession(login, true);
			}

			@Override
			public Result<AuthDataToken, DSErr> updateRootAuthentication(String user, String password, Map<String, String> serviceParameters) {
				API api = api(serviceParameters);
				if (api == null) {
					return Result.castErr(createClient(serviceParameters));
				}
				// Uses the same empty default device name as createClient.
				String device = serviceParameters.getOrDefault("AUTH_DEVICE_NAME", "");
				Result<CMPSession, DSErr> session = CompatSession.mapErr(api.account.session.post(new CMPLoginWithPassword(user, device, password, true)));
				if (session.hasErr()) {
					return Result.castErr(session);
				}
				// A successful login replaces the shared API's session, which all later
				// transactions then use.
				api.setSession(session.get());
				return Result.ok(new CMPAuthDataToken(session.get().getRawJSON()));
			}
		};

		private final DSLogout logout = () -> {
			API api = mApi;
			if (api != null && api.getSession() != null) {
				// A failed delete on the service is only logged, and the local session is cleared
				// whatever the outcome; with nobody signed in this does nothing and still returns
				// none.
				api.account.session.delete().logErr();
				api.setSession(null);
			}
			return Result.none();
		};
	}
}
