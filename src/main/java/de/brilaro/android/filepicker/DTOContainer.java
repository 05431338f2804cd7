package de.brilaro.android.filepicker;

import std.Err;
import std.Optional;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;

/**
 * An entry of a file list: the DTO of a file, or the id of a file that could not be loaded with
 * the reason.
 */
public class DTOContainer {
	private final Id mId;
	private final DTO mDto;
	private final Err<?> mErr;

	private DTOContainer(Id id, DTO dto, Err<?> err) {
		mId = id;
		mDto = dto;
		mErr = err;
	}

	public static DTOContainer CreateOk(DTO dto) {
		return new DTOContainer(dto.get(DTId.class).get(), dto, null);
	}

	public static DTOContainer CreateMissing(Id id, Err<?> err) {
		return new DTOContainer(id, null, err);
	}

	public Id getId() {
		return mId;
	}

	public Optional<DTO> getDto() {
		return Optional.some(mDto);
	}

	public Optional<Err<?>> getErr() {
		return Optional.some(mErr);
	}

	@Override
	public String toString() {
		return mDto != null ? mDto.toString() : "missing " + mId + ": " + mErr;
	}
}
