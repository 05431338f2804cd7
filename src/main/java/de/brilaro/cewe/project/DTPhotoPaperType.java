package de.brilaro.cewe.project;

import std.datasource.abstractions.dao.ImmutableDataTransfer;

/**
 * The photo paper (glossy or matt) the prints of a project are ordered on.
 */
public class DTPhotoPaperType extends ImmutableDataTransfer<DTPhotoPaperType.PhotoPaperType> {

	public enum PhotoPaperType {
		GLOSSY("1"),
		MATT("2");

		private final String mId;

		PhotoPaperType(String id) {
			mId = id;
		}

		/**
		 * The paper's id in the article options.
		 */
		public String getId() {
			return mId;
		}
	}

	public DTPhotoPaperType(PhotoPaperType value) {
		super(value);
	}

	@Override
	public DTPhotoPaperType setValue(PhotoPaperType value) {
		return new DTPhotoPaperType(value);
	}
}
