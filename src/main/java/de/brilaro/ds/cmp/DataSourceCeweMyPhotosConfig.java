/*
 * Holds how the cloud data source's three root folders are presented: title, representative
 * picture ids and a description. DataSourceCeweMyPhotos reads only each folder's title, to name
 * its root entries.
 */
package de.brilaro.ds.cmp;

import java.util.List;

import std.datasource.abstractions.dao.Id;

/**
 * How the cloud's three root folders (timeline, events, collections) are shown: title, the
 * pictures that represent them and a description.
 */
public class DataSourceCeweMyPhotosConfig {

	/**
	 * One root folder's presentation; the values are kept as passed, and the representatives list
	 * is stored without a copy.
	 */
	public static class Folder {
		private final String mTitle;
		private final List<Id> mRepresentatives;
		private final String mDescription;

		public Folder(String title, List<Id> representatives, String description) {
			mTitle = title;
			mRepresentatives = representatives;
			mDescription = description;
		}

		public String getTitle() {
			return mTitle;
		}

		public List<Id> getRepresentatives() {
			return mRepresentatives;
		}

		public String getDescription() {
			return mDescription;
		}
	}

	/**
	 * Each field must be non-null when the root is listed, because children calls getTitle on all
	 * three.
	 */
	private final Folder mTimelineFolder;
	private final Folder mEventsFolder;
	private final Folder mCollectionsFolder;

	public DataSourceCeweMyPhotosConfig(Folder timelineFolder, Folder eventsFolder, Folder collectionsFolder) {
		mTimelineFolder = timelineFolder;
		mEventsFolder = eventsFolder;
		mCollectionsFolder = collectionsFolder;
	}

	public Folder getTimelineFolder() {
		return mTimelineFolder;
	}

	public Folder getEventsFolder() {
		return mEventsFolder;
	}

	public Folder getCollectionsFolder() {
		return mCollectionsFolder;
	}
}
