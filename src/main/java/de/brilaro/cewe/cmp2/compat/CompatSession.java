/*
 * Adapts the cloud API to ISession, so callers see only DSErr. Most methods make one or a few
 * calls on the API's projects, photos or account endpoints and pass each result through mapErr.
 * Changes to a project run inside withLock. withLock uses the lock id the given project carries,
 * or takes the lock just for that change and gives it back afterwards. Reads and searches need no
 * lock. The only state is the API, fixed at construction.
 */
package de.brilaro.cewe.cmp2.compat;

import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.errors.APIError;
import de.brilaro.cewe.cmp2.photos.CMPPhoto;
import de.brilaro.cewe.cmp2.photos.upload.CMPPartialUpload;
import de.brilaro.cewe.cmp2.projects.CMPNewProject;
import de.brilaro.cewe.cmp2.projects.CMPProject;
import de.brilaro.cewe.cmp2.projects.files.CMPFile;
import de.brilaro.cewe.cmp2.projects.files.CMPNewFile;
import de.brilaro.cewe.cmp2.projects.previews.CMPPreview;
import de.brilaro.core.json.JSONObject;
import de.brilaro.httpclient.HTTPBody;
import de.brilaro.httpclient.HTTPErr;

import io.Streams;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import std.Err;
import std.ExceptionalFunction;
import std.Function;
import std.None;
import std.Result;
import std.datasource.DSErr;

/**
 * The session of a signed-in account, over the cloud API.
 */
public class CompatSession implements ISession {

	/**
	 * Root of every endpoint call; final, so it is set once in the constructor and never replaced.
	 */
	private final API mApi;

	public CompatSession(API api) {
		mApi = api;
	}

	public API getApi() {
		return mApi;
	}

	/**
	 * The API's errors as DSErr: not found, locked, sign-in and server errors by their kind, a
	 * failed transport as ChannelError, any other answer as ProtocolError (its cause tells which).
	 */
	public static <T> Result<T, DSErr> mapErr(Result<T, ? extends Err> result) {
		// A success is rebuilt only to change the Result's error type; its value is the same
		// object.
		if (result.isOk()) {
			return Result.ok(result.get());
		}
		Err<?> err = result.getErr();
		// The checks run in this order. A DSErr passes through unchanged, and a transport HTTPErr
		// becomes ChannelError. Any other error that is not an APIError becomes ProtocolError, so
		// only APIErrors reach the switch. Example: a 423 answer arrives as APIError LOCKED and
		// leaves as ResourceLocked, with the APIError kept as cause.
		if (err instanceof DSErr) {
			return Result.err((DSErr) err);
		}
		if (err instanceof HTTPErr) {
			return Result.err(new DSErr(DSErr.DSErrType.ChannelError, err));
		}
		if (!(err instanceof APIError)) {
			return Result.err(new DSErr(DSErr.DSErrType.ProtocolError, err));
		}
		DSErr.DSErrType type;
		switch (((APIError) err).getType()) {
			case NOT_FOUND:
				type = DSErr.DSErrType.ResourceNotFound;
				break;
			// CONFLICT and LOCKED map to the same ResourceLocked, so callers cannot tell them
			// apart.
			case LOCKED:
			case CONFLICT:
				type = DSErr.DSErrType.ResourceLocked;
				break;
			case UNAUTHORIZED:
				type = DSErr.DSErrType.AuthenticationDenied;
				break;
			case FORBIDDEN:
				type = DSErr.DSErrType.PermissionDenied;
				break;
			case SERVER_ERROR:
				type = DSErr.DSErrType.ServiceUnavailable;
				break;
			// Every other cause, such as BAD_REQUEST, MAIL_TAKEN or UNEXPECTED_JSON, becomes
			// ProtocolError; the wrapped APIError still names it.
			default:
				type = DSErr.DSErrType.ProtocolError;
		}
		return Result.err(new DSErr(type, err));
	}

	/**
	 * Runs the change with the project's lock; a project without one is locked for it.
	 */
	private <T> Result<T, DSErr> withLock(CMPProject project, Function<Result<T, DSErr>, String> change) {
		// A lock the caller already holds is used as is and stays held after the change.
		if (project.getLockId() != null) {
			return change.apply(project.getLockId());
		}
		// Otherwise a lock is taken for this change alone. If it cannot be had (for example
		// ResourceLocked), the change never runs and that error is returned.
		Result<CMPProject, DSErr> locked = lock(project);
		if (locked.hasErr()) {
			return Result.castErr(locked);
		}
		try {
			// The lock id comes from the project the lock call returned, not from the given
			// project, which carries none.
			return change.apply(locked.get().getLockId());
		} finally {
			// The temporary lock is given back whether the change succeeded, failed or threw. A
			// failed release is only logged and never replaces the change's result.
			deleteLock(locked.get()).logErr();
		}
	}

	/**
	 * Null order data gives a null order id, which the media upload then leaves out of the
	 * request.
	 */
	private static String orderId(CMPNewProject.OpsOrderData opsOrderData) {
		return opsOrderData == null ? null : opsOrderData.orderId;
	}

	@Override
	public Result<CMPProject, DSErr> getProject(String projectId) {
		return mapErr(mApi.projects.get(projectId));
	}

	@Override
	public Result<List<CMPProject>, DSErr> getProjects() {
		return mapErr(mApi.projects.get());
	}

	@Override
	public Result<CMPProject, DSErr> createProject(CMPNewProject project) {
		return mapErr(mApi.projects.post(project));
	}

	@Override
	public Result<None, DSErr> deleteProject(CMPProject project) {
		// Deleting goes through withLock; with a temporary lock, the release after deletion may
		// fail, and that failure is only logged.
		return withLock(project, lockId -> mapErr(mApi.projects.delete(project.getId(), lockId)));
	}

	@Override
	public Result<CMPProject, DSErr> lock(CMPProject project) {
		// force is false, so another client's lock is not taken over; forceLock passes true.
		return mapErr(mApi.projects.lock(project.getId(), false));
	}

	@Override
	public Result<CMPProject, DSErr> forceLock(CMPProject project) {
		return mapErr(mApi.projects.lock(project.getId(), true));
	}

	@Override
	public Result<None, DSErr> deleteLock(CMPProject project) {
		// Sends the lock id the project carries, so pass the project returned by lock, forceLock
		// or createProject.
		return mapErr(mApi.projects.unlock(project.getId(), project.getNonNullLockId()));
	}

	private Result<CMPProject, DSErr> update(CMPProject project, JSONObject changes, CMPNewProject.OpsOrderData opsOrderData) {
		// Adds opsOrderData to the changes object itself; each caller builds a fresh one per call,
		// so nothing else sees the addition.
		if (opsOrderData != null) {
			changes.put("opsOrderData", opsOrderData.toJson());
		}
		// keepLock runs only on success and receives the lock id the change actually used.
		return withLock(project, lockId -> mapErr(mApi.projects.put(project.getId(), lockId, changes)).map(p -> keepLock(p, lockId, project)));
	}

	/**
	 * The changed project carries the lock the given one carried.
	 */
	private static CMPProject keepLock(CMPProject changed, String lockId, CMPProject given) {
		// A given project without its own lock got a temporary one that withLock releases
		// afterwards, so the answer is returned unchanged.
		if (given.getLockId() == null) {
			return changed;
		}
		// toJson returns a copy, so setting lockId leaves the answer's own project untouched. The
		// result carries the caller's lock id for its next change.
		JSONObject json = changed.toJson();
		json.put("lockId", lockId);
		return new CMPProject(json);
	}

	@Override
	public Result<CMPProject, DSErr> updateUploadPercent(CMPProject project, float percent, CMPNewProject.OpsOrderData opsOrderData, boolean downloadable) {
		// The float is widened to double before going into the JSON; for example, 0.5f is sent as
		// 0.5.
		return update(project, new JSONObject().put("uploadPercent", (double) percent).put("downloadable", downloadable), opsOrderData);
	}

	@Override
	public Result<CMPProject, DSErr> updateMetaInfo(CMPProject project, String title, String clientMetaInfo, CMPNewProject.OpsOrderData opsOrderData) {
		return update(project, new JSONObject().put("title", title).put("clientMetaInfo", clientMetaInfo), opsOrderData);
	}

	@Override
	public Result<CMPProject, DSErr> updateMetaInfo(CMPProject project, String title, String productDescription, String clientMetaInfo, CMPNewProject.OpsOrderData opsOrderData) {
		return update(project, new JSONObject().put("title", title).put("productDescription", productDescription).put("clientMetaInfo", clientMetaInfo), opsOrderData);
	}

	@Override
	public Result<List<CMPFile>, DSErr> getFiles(CMPProject project) {
		return mapErr(mApi.projects.files(project.getId()).get());
	}

	@Override
	public <T> Result<CMPFile, DSErr> upload(CMPProject project, String title, String format, String version, String contentType, HTTPBody.MultipartStreamProducer<T> producer, long size, String orderId) {
		CMPNewFile file = new CMPNewFile(title, contentType, format, version, size);
		return withLock(project, lockId -> mapErr(mApi.projects.files(project.getId()).post(lockId, file, producer, orderId)));
	}

	@Override
	public <T> Result<CMPFile, DSErr> replace(CMPProject project, String title, String format, String version, String contentType, HTTPBody.MultipartStreamProducer<T> producer, long size, String orderId) {
		// Existing files are listed before the lock is taken. Those whose title equals the new
		// title exactly are marked for removal.
		Result<List<CMPFile>, DSErr> files = getFiles(project);
		if (files.hasErr()) {
			return Result.castErr(files);
		}
		List<String> old = new ArrayList<>();
		for (CMPFile f : files.get()) {
			if (f.getTitle().equals(title)) {
				old.add(f.getId());
			}
		}
		CMPNewFile file = new CMPNewFile(title, contentType, format, version, size);
		return withLock(project, lockId -> {
			Result<CMPFile, DSErr> added = mapErr(mApi.projects.files(project.getId()).post(lockId, file, producer, orderId));
			// Old files are removed only after the upload succeeded, so a failed upload leaves
			// them in place. If the removal fails, its error is returned although the new file
			// stays.
			if (added.isOk() && !old.isEmpty()) {
				Result<None, DSErr> removed = mapErr(mApi.projects.files(project.getId()).delete(lockId, old));
				if (removed.hasErr()) {
					return Result.castErr(removed);
				}
			}
			return added;
		});
	}

	@Override
	public <Res> Result<Res, DSErr> readFile(CMPProject project, String fileId, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> consumer) {
		// The consumer's result is wrapped in an ok so the outer Result carries only API and
		// transport errors. mapErr converts those, and flatMap hands back the consumer's own
		// result, success or DSErr, unchanged.
		Result<Result<Res, DSErr>, Err> read = mApi.projects.files(project.getId()).content(fileId).get(in -> Result.ok(consumer.apply(in)));
		return mapErr(read).flatMap(r -> r);
	}

	@Override
	public <Res> Result<Res, DSErr> getPreview(CMPProject project, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> consumer) {
		Result<List<CMPPreview>, DSErr> previews = mapErr(mApi.projects.previews(project.getId()).get(CMPPreview.PreviewType.PREVIEW));
		if (previews.hasErr()) {
			return Result.castErr(previews);
		}
		if (previews.get().isEmpty()) {
			// With no preview the consumer is never called; the error is built from a
			// FileNotFoundException naming the project id.
			return Result.err(DSErr.auto(new java.io.FileNotFoundException("no preview of project " + project.getId())));
		}
		// Only the first preview in the listing is read.
		Result<Result<Res, DSErr>, Err> read = mApi.projects.previews(project.getId()).stream(previews.get().get(0).getId()).get(in -> Result.ok(consumer.apply(in)));
		return mapErr(read).flatMap(r -> r);
	}

	@Override
	public Result<List<CMPPhoto>, DSErr> search(String field, List<String> values) {
		// No values means no request: an empty list returns without contacting the service.
		if (values.isEmpty()) {
			return Result.ok(Collections.emptyList());
		}
		return mapErr(mApi.photos.search(field, values));
	}

	@Override
	public Result<List<CMPPhoto>, DSErr> search(String field, String value) {
		// Same as the list form, with a one-element list.
		return search(field, Collections.singletonList(value));
	}

	@Override
	public Result<CMPPhoto, DSErr> getDetailedPhoto(String photoId) {
		return mapErr(mApi.photos.get(photoId));
	}

	@Override
	public Result<List<CMPPhoto>, DSErr> listConnectedMedia(CMPProject project) {
		return mapErr(mApi.projects.getMedia(project.getId()));
	}

	@Override
	public Result<None, DSErr> connectMedia(CMPProject project, List<String> photoIds) {
		return withLock(project, lockId -> mapErr(mApi.projects.connectMedia(project.getId(), lockId, photoIds)));
	}

	@Override
	public Result<CMPPartialUpload, DSErr> uploadMedia(CMPProject project, String name, InputStream in, long size, CMPNewProject.OpsOrderData opsOrderData) {
		// The producer copies the stream into the upload. Only the order id of opsOrderData is
		// sent, and a null one is left out.
		return withLock(project, lockId -> mapErr(mApi.projects.uploadMedia(project.getId(), lockId, name, out -> Streams.transfer(in, out), size, orderId(opsOrderData))));
	}

	@Override
	public String tryGuessOriginalFilename(CMPPhoto photo) {
		String name = photo.getOriginalFilename();
		// An empty originalFilename counts as missing, and so does an empty name, so the result is
		// either null or a non-empty text.
		if (name == null || name.isEmpty()) {
			name = photo.getName();
		}
		return name == null || name.isEmpty() ? null : name;
	}

	@Override
	public Result<None, DSErr> updatePreview(CMPProject project, InputStream in, long size) {
		return withLock(project, lockId -> {
			// The earlier previews are listed before the new one is posted, so the loop below
			// deletes only those and never the new preview.
			Result<List<CMPPreview>, DSErr> previews = mapErr(mApi.projects.previews(project.getId()).get(CMPPreview.PreviewType.PREVIEW));
			if (previews.hasErr()) {
				return Result.castErr(previews);
			}
			// If posting fails, the old previews stay untouched.
			Result<CMPPreview, DSErr> posted = mapErr(mApi.projects.previews(project.getId()).post(lockId, CMPPreview.PreviewType.PREVIEW, 0, size, out -> Streams.transfer(in, out)));
			if (posted.hasErr()) {
				return Result.castErr(posted);
			}
			for (CMPPreview old : previews.get()) {
				// Deleting stops at the first failure and returns it; the new preview and any old
				// ones not yet deleted stay.
				Result<None, DSErr> removed = mapErr(mApi.projects.previews(project.getId()).delete(lockId, old.getId()));
				if (removed.hasErr()) {
					return removed;
				}
			}
			return Result.none();
		});
	}

	@Override
	public Result<None, DSErr> connectXTCISession(String xtciSession) {
		// Needs no project lock.
		return mapErr(mApi.account.sso.connect(xtciSession).put());
	}
}
