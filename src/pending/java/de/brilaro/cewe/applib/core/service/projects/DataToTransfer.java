package de.brilaro.cewe.applib.core.service.projects;

import de.brilaro.cewe.cmp2.photos.CMPPhoto;

import std.Optional;
import std.datasource.abstractions.dao.Id;

/**
 * One thing a push moves to the cloud: a pack file of the project's repository or a photo the
 * project uses, with its size and, for a photo the cloud holds already, that cloud photo (then
 * nothing is uploaded).
 */
public class DataToTransfer {

	public enum DataType {
		/**
		 * A pack file of the project's repository.
		 */
		PROJECT,
		/**
		 * A photo, kept among the user's cloud photos.
		 */
		CMP
	}

	private final DataType mDataType;
	private final Id mId;
	private final String mName;
	private final long mSize;
	private final Optional<CMPPhoto> mCMPExisting;

	public DataToTransfer(DataType dataType, Id id, String name, long size, Optional<CMPPhoto> cmpExisting) {
		mDataType = dataType;
		mId = id;
		mName = name;
		mSize = size;
		mCMPExisting = cmpExisting;
	}

	public DataType getDataType() {
		return mDataType;
	}

	public Id getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	/**
	 * In bytes; 0 when not known before the transfer.
	 */
	public long getSize() {
		return mSize;
	}

	public Optional<CMPPhoto> getCMPExisting() {
		return mCMPExisting;
	}

	@Override
	public String toString() {
		return mDataType + " " + mId + " (" + mSize + " bytes)";
	}
}
