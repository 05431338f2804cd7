package std.datasource.abstractions.dao;

/**
 * A recorded state of a transactional data source, which it can be turned back to.
 */
public final class Snapshot {

	private final String mId;
	private final String mName;
	private final String mMessage;
	private final long mTimestamp;
	private final SnapshotKind mKind;

	private Snapshot (String id, String name, String message, long timestamp, SnapshotKind kind) {
		mId = id;
		mName = name;
		mMessage = message;
		mTimestamp = timestamp;
		mKind = kind;
	}

	public static Snapshot create (String id, String name, String message, long timestamp, SnapshotKind kind) {
		return new Snapshot(id, name, message, timestamp, kind);
	}

	public String getId () {
		return mId;
	}

	public String getName () {
		return mName;
	}

	public String getMessage () {
		return mMessage;
	}

	/**
	 * When the state was recorded, in milliseconds since the epoch.
	 */
	public long getTimestamp () {
		return mTimestamp;
	}

	public SnapshotKind getKind () {
		return mKind;
	}

	@Override
	public String toString () {
		return "Snapshot{" + mKind + " " + mId + " '" + mName + "' " + mTimestamp + "}";
	}

	public enum SnapshotKind {
		/** a state the user or the app named */
		Tag
	}
}
