package de.brilaro.cewe.applib.core.service.projects;

import de.brilaro.cewe.cmp2.projects.CMPProject;
import de.brilaro.cewe.project.DTRemoteProjectId;
import de.brilaro.core.json.JSONException;
import de.brilaro.core.json.JSONObject;
import de.brilaro.projectmanager.meta.DTProjectType;

import std.Optional;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.Id;

/**
 * What the app keeps about a project in its cloud copy's client meta info: its title, the id of
 * the local project it came from, its type and when it was last changed. From it the project
 * list shows a cloud project that is not on the device.
 */
public final class CFWAClientMetaInfo {

	/**
	 * The data source id of the entries of projects that are in the cloud only; their ids are
	 * (remote id, local project id).
	 */
	public static final String ONLINE_DATASOURCE_ID = "cmp-only-project";

	private static final String KEY_TITLE = "title";
	private static final String KEY_LOCAL_ID = "id";
	private static final String KEY_TYPE = "projectType";
	private static final String KEY_LAST_MOD = "lastModified";

	private final String mTitle;
	private final String mLocalProjectId;
	private final String mProjectType;
	private final long mLastModified;

	private CFWAClientMetaInfo(String title, String localProjectId, String projectType, long lastModified) {
		mTitle = title;
		mLocalProjectId = localProjectId;
		mProjectType = projectType;
		mLastModified = lastModified;
	}

	/**
	 * From the workspace's index entry of the local project.
	 */
	public static CFWAClientMetaInfo fromDTO(DTO indexEntry) {
		return new CFWAClientMetaInfo(
				indexEntry.get(DTDisplayName.class, ""),
				indexEntry.get(DTId.class).get().getLastSegment(),
				indexEntry.get(DTProjectType.class, ""),
				indexEntry.get(DTLastMod.class, 0L));
	}

	/**
	 * @throws JSONException when the JSON has no local project id
	 */
	public static CFWAClientMetaInfo fromJson(JSONObject json) {
		return new CFWAClientMetaInfo(json.optString(KEY_TITLE, ""), json.getString(KEY_LOCAL_ID),
				json.optString(KEY_TYPE, ""), json.optLong(KEY_LAST_MOD, 0L));
	}

	/**
	 * The meta info of another local project of the same cloud project.
	 */
	public static CFWAClientMetaInfo setLocalProjectId(CFWAClientMetaInfo info, String localProjectId) {
		return new CFWAClientMetaInfo(info.mTitle, localProjectId, info.mProjectType, info.mLastModified);
	}

	/**
	 * The list entry of the cloud project, none when its meta info is not the app's.
	 */
	public static Optional<DTO> createOnlineDTO(CMPProject project) {
		String json = project.getClientMetaInfo();
		if (json == null || json.isEmpty()) {
			return Optional.none();
		}
		CFWAClientMetaInfo info;
		try {
			info = fromJson(new JSONObject(json));
		} catch (RuntimeException e) {
			return Optional.none();
		}
		String title = project.getTitle() != null ? project.getTitle() : info.mTitle;
		return Optional.some(DTO.define(ONLINE_DATASOURCE_ID)
				.put(DTId.class, new DTId(Id.create(ONLINE_DATASOURCE_ID, project.getId(), info.mLocalProjectId)))
				.put(DTRemoteProjectId.class, new DTRemoteProjectId(project.getId()))
				.put(DTDisplayName.class, new DTDisplayName(title))
				.put(DTProjectType.class, new DTProjectType(info.mProjectType))
				.put(DTLastMod.class, new DTLastMod(info.mLastModified))
				.create());
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		json.put(KEY_TITLE, mTitle);
		json.put(KEY_LOCAL_ID, mLocalProjectId);
		json.put(KEY_TYPE, mProjectType);
		json.put(KEY_LAST_MOD, mLastModified);
		return json;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getLocalProjectId() {
		return mLocalProjectId;
	}

	public String getProjectType() {
		return mProjectType;
	}
}
