package de.brilaro.cewe.cmp2.account.session;

import de.brilaro.core.json.JSONObject;

/**
 * A session of the service as it answered it (cldId, createdAt, validUntil in ms, uploadOnly); the
 * raw JSON is kept so the session can be stored and rebuilt.
 */
public class CMPSession {

	public static final class Session {
		private final String mCldId;
		private final long mCreatedAt;
		private final long mValidUntil;
		private final boolean mUploadOnly;

		Session(JSONObject json) {
			mCldId = json.optString("cldId", "");
			mCreatedAt = json.optLong("createdAt", 0L);
			mValidUntil = json.optLong("validUntil", 0L);
			mUploadOnly = json.optBoolean("uploadOnly", false);
		}

		public String getCldId() {
			return mCldId;
		}

		public long getCreatedAt() {
			return mCreatedAt;
		}

		public long getValidUntil() {
			return mValidUntil;
		}

		/**
		 * An upload-only session may add to projects but not read the account's data.
		 */
		public boolean isUploadOnly() {
			return mUploadOnly;
		}
	}

	private final JSONObject mRaw;
	private final Session mSession;

	public CMPSession(JSONObject raw) {
		mRaw = raw;
		mSession = new Session(raw);
	}

	public CMPSession(String raw) {
		this(new JSONObject(raw));
	}

	/**
	 * A copy of the JSON the session was built from.
	 */
	public JSONObject getRawJSON() {
		return new JSONObject(mRaw.toString());
	}

	public Session getSession() {
		return mSession;
	}
}
