package std.datasource;

import java.io.InputStream;

import std.HashCalculator;
import std.Result;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.Id;

/**
 * Operations that derive a value from an entry: its parent and the hash of its blob.
 */
class DSStatic02Parent extends DSStatic01Query {

	/**
	 * The parent as the entry names it (DTParentId), else the id without its last segment.
	 */
	public static Result<Id, DSErr> getParent (DataSourcePool dsPool, Id id) {
		Result<DTO, DSErr> dto = DS.get(dsPool, id);
		if (dto.hasErr()) return Result.castErr(dto);
		Result<Id, DSErr> parent = dto.get().get(DTParentId.class);
		if (parent.isOk()) return parent;
		if (id.getStructuralParent().isPresent()) return Result.ok(id.getStructuralParent().get());
		DSErr err = new DSErr(DSErr.DSErrType.ResourceNotFound, "no parent");
		err.setId(id);
		return Result.err(err);
	}

	/**
	 * Hashes the blob's bytes; the hash is hex text.
	 */
	public static Result<String, DSErr> getHash (DataSource dsLocal, Id id, HashCalculator.HashAlgorithm algorithm) {
		return DS.read(dsLocal, id, (InputStream in) -> {
			HashCalculator calculator = HashCalculator.create(algorithm);
			byte[] buffer = new byte[64 * 1024];
			int n;
			while ((n = in.read(buffer)) >= 0) {
				calculator.update(buffer, 0, n);
			}
			return Result.ok(calculator.getHash());
		});
	}
}
