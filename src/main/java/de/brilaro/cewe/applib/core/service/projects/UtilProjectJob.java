package de.brilaro.cewe.applib.core.service.projects;

import de.brilaro.cewe.applib.core.sources.DataSourceHashResources;
import de.brilaro.cewe.cmp2.compat.ISession;
import de.brilaro.cewe.cmp2.photos.CMPPhoto;
import de.brilaro.cewe.cmp2.photos.upload.CMPPartialUpload;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.wdyppm.v1.ProjectResourceAccess;
import de.brilaro.core.collections.Collections;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.LoggerFactory;

import std.HashCalculator;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DTOBuilder;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.VFS;
import std.datasource.abstractions.dao.DTHashMD5;
import std.datasource.abstractions.dao.Id;
import std.datasource.implementations.DataSourceCache;

/**
 * Static helpers for transfer jobs: resolving a project's resource access, mapping MD5 hashes to
 * cloud ids, and computing resource hashes.
 */
public class UtilProjectJob {
	/**
	 * Uses the model itself when it implements ProjectResourceAccess, otherwise asks the project
	 * for that abstraction. Throws only when there is no model; an unsupported model is logged and
	 * null is returned, so callers must handle null.
	 */
	public static ProjectResourceAccess getResourceAccess(CWProject<?> project) throws ProcessingException {
		Object model = project.getModel().asNullable();

		if (model == null) {
			throw new ProcessingException("Project has no model");
		}

		if (model instanceof ProjectResourceAccess) {
			return (ProjectResourceAccess) model;
		}

		ProjectResourceAccess resAccess = project.getAbstraction(ProjectResourceAccess.class).asNullable();
		if (resAccess == null) {
			LoggerFactory.getLogger(UtilProjectJob.class).info("the project model is unsupported: {}", model);
		}
		return resAccess;
	}

	/**
	 * Parts without a hash or id are skipped, so this never stores a null key or value. A later
	 * part with the same hash replaces the earlier id.
	 */
	public static void putCmpId(Map<String, String> map, CMPPartialUpload part) {
		if (part.getMd5Hash() == null || part.getId() == null) {
			return;
		}
		map.put(part.getMd5Hash(), part.getId());
	}

	/**
	 * Accepts null for photos with no cloud counterpart. Unlike the upload variant, a photo with a
	 * hash but a null id is still stored.
	 */
	public static void putCmpId(Map<String, String> map, CMPPhoto part) {
		if (part == null || part.getMD5Hash() == null) {
			return;
		}
		map.put(part.getMD5Hash(), part.getId());
	}

	public static Map<String, String> getCmpIdCache(List<DataToTransfer> dataToTransfer) {
		Map<String, String> cmpIdCache = new HashMap<>();
		if (dataToTransfer != null) {
			for (DataToTransfer dataToTransfer1 : dataToTransfer) {
				// Wenn wir ein Objekt mit dem gleichen MD5 Hash in der Cloud gefunden haben, dann tragen wir
				// das bereits vorhandene Cloud-Objekt in den Cache ein, um nicht unnötigerweise zu uploaden,
				// sondern uns nur eine Referenz auf das vorhandene CMP-Objekt (per ID), geschrieben wird dann die CWCloud
				CMPPhoto cloudObject = dataToTransfer1.getCMPExisting().asNullable();
				putCmpId(cmpIdCache, cloudObject);
			}
		}
		return cmpIdCache;
	}

	public static Map<String, CMPPhoto> getOnlinePhotosByHashes(ISession session, Iterable<String> hashes) throws ProcessingException {
		// Hashes are null-filtered and de-duplicated so each is sent only once, in a single
		// search.
		List<CMPPhoto> existingPhotoObjects = (List) session.search("md5Hash", Collections.asList(Collections.asSet(Collections.filterNotNull(hashes)))).getOrThrowCause(ProcessingException::new);
		return Collections.associateBy(existingPhotoObjects, CMPPhoto::getMD5Hash);
	}

	/**
	 * Returns the MD5 hex of a resource, or null when none is available. "hr" ids yield their hash
	 * directly and "cw"/"cwcloud" always yield null. Other sources are checked in the cache first.
	 * A computed hash is written back when the cache entry could be read, so later calls skip the
	 * computation. Throws when the hash
	 * cannot be computed.
	 */
	public static String getHash(DataSourcePool dataSourcePool, Id id) throws Exception {
		String dataSourceId = id.getDataSourceId();
		switch (dataSourceId) {
			case "hr":
				return DataSourceHashResources.getMD5HashHex(id);
			// Damit es keine Fehlermeldung im DSError-Text gibt, wenn bei cwcloud etc. kein Hash vorliegt,
			// liefern wir in dem Fall null zurück.
			case "cw":
			case "cwcloud":
				return null;
			default:
				DataSource dataSource = dataSourcePool.getDataSource(id).asNullable();

				if (dataSource == null) {
					LoggerFactory.getLogger(UtilProjectJob.class).info("ignore: no datasource to resolve {}", id);
					return null;
				}

				Result<DTO, DSErr> r = DataSourceCache.updateId(VFS.getCache(), dataSource, id);
				if (r.isOk()) {
					String cached = r.get().get(DTHashMD5.class, null);
					if (cached != null) {
						return cached;
					}
				}

				// cache miss either due the api or simply not cached yet
				Result<String, DSErr> hashRes = DS.getHash(dataSource, id, HashCalculator.HashAlgorithm.MD5);
				// Logged before the check so the cause is recorded even though only a converted
				// exception is thrown.
				hashRes.logErr();
				if (hashRes.hasErr()) {
					LoggerFactory.getLogger(UtilProjectJob.class).info("ignore: unable to calculate MD5 from {}", id);
					throw hashRes.getErr().asException(); // unable to obtain a hash value
				}
				if (r.isOk()) {
					DTOBuilder dtoBuilder = DTOBuilder.define(r.get());
					dtoBuilder.put(DTHashMD5.class, new DTHashMD5(hashRes.get()));

					// update the dto because we want to omit this lengthy operation next
					DTO updated = dtoBuilder.create();
					DataSourceCache.putDTO(VFS.getCache(), updated).logErr();
				}
				return hashRes.get();
		}
	}

}
