package std.datasource.abstractions.ds;

import java.io.IOException;
import java.io.InputStream;

import std.ExceptionalFunction;
import std.Optional;
import std.Result;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.Id;

/**
 * Reads smaller renditions of images, as the service offers them.
 */
public interface DSImageThumbnails {

	/**
	 * The rendition that fits a request of the given size; none if there is none.
	 */
	Optional<ThumbnailMapping> mapSize (int width, int height);

	<Res> Result<Res, DSErr> read (Id id, ThumbnailMapping mapping, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> consumer);

	/**
	 * One rendition, named by an id the data source chooses.
	 */
	final class ThumbnailMapping {
		private final long mId;

		private ThumbnailMapping (long id) {
			mId = id;
		}

		public static ThumbnailMapping createWithId (long id) {
			return new ThumbnailMapping(id);
		}

		public long getId () {
			return mId;
		}

		@Override
		public boolean equals (Object o) {
			return o instanceof ThumbnailMapping && ((ThumbnailMapping) o).mId == mId;
		}

		@Override
		public int hashCode () {
			return Long.hashCode(mId);
		}

		@Override
		public String toString () {
			return "ThumbnailMapping{" + mId + "}";
		}
	}
}
