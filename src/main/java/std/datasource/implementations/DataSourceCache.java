package std.datasource.implementations;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import std.ExceptionalFunction;
import std.HashCalculator;
import std.None;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

/**
 * The cache of a data source pool: copies of remote blobs, stored in the cache data source, and
 * the DTOs of entries, kept in memory for the cache data source.
 */
public final class DataSourceCache {

	// DTOs per cache data source id
	private static final Map<String, Map<Id, DTO>> sDTOs = new ConcurrentHashMap<>();

	private DataSourceCache () {
	}

	public enum CacheElement {
		Blob("blob");

		private final String mFolder;

		CacheElement (String folder) {
			mFolder = folder;
		}
	}

	private static Map<Id, DTO> dtos (DataSource cache) {
		return sDTOs.computeIfAbsent(cache.getId(), k -> new ConcurrentHashMap<>());
	}

	/**
	 * Where the element of the id is stored in the cache: one folder per data source, one file
	 * per id, named by the hash of the id.
	 */
	public static Path getCachePath (Id id, CacheElement element) {
		HashCalculator h = HashCalculator.create(HashCalculator.HashAlgorithm.SHA1);
		h.update(id.toString().getBytes(StandardCharsets.UTF_8));
		return Path.create(element.mFolder, folderName(id.getDataSourceId()), h.getHash());
	}

	private static String folderName (String dataSourceId) {
		StringBuilder sb = new StringBuilder();
		for (char c : dataSourceId.toCharArray()) {
			sb.append(Character.isLetterOrDigit(c) || c == '-' || c == '_' || c == '.' ? c : '_');
		}
		return sb.toString();
	}

	/**
	 * Reads the cached blob; ResourceNotFound if it is not cached.
	 */
	public static <T> Result<T, DSErr> readBlob (DataSource cache, Id id, ExceptionalFunction<Result<T, DSErr>, InputStream, IOException> consumer) {
		return DS.read(cache, getCachePath(id, CacheElement.Blob), consumer);
	}

	public static <T> Result<T, DSErr> writeBlob (DataSource cache, Id id, ExceptionalFunction<Result<T, DSErr>, OutputStream, IOException> producer) {
		return DS.write(cache, getCachePath(id, CacheElement.Blob), producer);
	}

	public static Result<DTO, DSErr> getDTO (DataSource cache, Id id) {
		DTO dto = dtos(cache).get(id);
		if (dto == null) {
			DSErr err = new DSErr(DSErr.DSErrType.ResourceNotFound, "not cached");
			err.setId(id);
			return Result.err(err);
		}
		return Result.ok(dto);
	}

	/**
	 * As getDTO; with a pool, a DTO of a data source the pool no longer has counts as not
	 * cached.
	 */
	public static Result<DTO, DSErr> getDTO (DataSource cache, DataSourcePool pool, Id id) {
		if (pool != null && !pool.canResolve(id)) {
			DSErr err = new DSErr(DSErr.DSErrType.ResourceNotFound, "the data source is unknown: '" + id.getDataSourceId() + "'");
			err.setId(id);
			return Result.err(err);
		}
		return getDTO(cache, id);
	}

	public static Result<None, DSErr> putDTO (DataSource cache, DTO dto) {
		return putDTO(cache, dto, true);
	}

	/**
	 * Caches the DTO under its DTId; without replace an already cached DTO is kept.
	 */
	public static Result<None, DSErr> putDTO (DataSource cache, DTO dto, boolean replace) {
		Result<Id, DSErr> id = dto.get(DTId.class);
		if (id.hasErr()) return Result.castErr(id);
		if (replace) {
			dtos(cache).put(id.get(), dto);
		} else {
			dtos(cache).putIfAbsent(id.get(), dto);
		}
		return Result.none();
	}

	/**
	 * Reads the DTO again from its data source and caches it.
	 */
	public static Result<DTO, DSErr> updateId (DataSource cache, DataSource dataSource, Id id) {
		Result<DTO, DSErr> dto = DS.get(dataSource, id);
		if (dto.isOk()) {
			putDTO(cache, dto.get(), true).logErr();
		}
		return dto;
	}

	public static Result<DTO, DSErr> updateId (DataSource cache, DataSourcePool pool, Id id) {
		Result<DataSource, DSErr> dataSource = pool.get(id.getDataSourceId());
		if (dataSource.hasErr()) return Result.castErr(dataSource);
		return updateId(cache, dataSource.get(), id);
	}

	/**
	 * Drops everything cached of the data source, so it is read anew.
	 */
	public static Result<None, DSErr> forceRevalidate (DataSource cache, String dataSourceId) {
		return clear(cache, dataSourceId);
	}

	public static Result<None, DSErr> clear (DataSource cache, String dataSourceId) {
		dtos(cache).keySet().removeIf(id -> id.getDataSourceId().equals(dataSourceId));
		Path folder = Path.create(CacheElement.Blob.mFolder, folderName(dataSourceId));
		return DS.exists(cache, folder).flatMap(exists -> exists ? DS.delete(cache, folder) : Result.none());
	}

	public static Result<None, DSErr> clear (DataSource cache) {
		dtos(cache).clear();
		Path folder = Path.create(CacheElement.Blob.mFolder);
		return DS.exists(cache, folder).flatMap(exists -> exists ? DS.delete(cache, folder) : Result.none());
	}
}
