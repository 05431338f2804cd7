package de.brilaro.cewe.applib.core.sources;

import android.content.Context;

import de.brilaro.cewe.applib.core.service.projects.ProcessingException;
import de.brilaro.cewe.applib.core.service.projects.UtilProjectJob;
import de.brilaro.cewe.cmp2.compat.ISession;
import de.brilaro.cewe.cmp2.photos.CMPPhoto;
import de.brilaro.ds.cmp.DataSourceCeweMyPhotos;

import io.ByteProgress;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import std.Function;
import std.Result;
import std.concurrent.Progress;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.cts.Capabilities;

/**
 * The photos of projects kept by their content ("hr"): an id names a photo by its MD5 hash, its
 * size and its file name. A photo is read from the app's copy in the projects folder or from a
 * file of the device linked to its hash; photos missing on the device are downloaded from the
 * cloud by their hash.
 */
public class DataSourceHashResources implements DataSource {

	public static final String ID = "hr";
	private static final String LINKS = "links.properties";

	/**
	 * How a provider gets the photos of its ids.
	 */
	public enum HRMode {
		/**
		 * Photos not on the device are downloaded into the app's copies.
		 */
		JUST_DOWNLOAD
	}

	private final Context mContext;
	private final DataSourcePool mPool;
	private final File mDir;
	private final Properties mLinks = new Properties();
	private final Capabilities mCapabilities;

	public DataSourceHashResources(Context context, DataSourcePool pool, File externalProjectFolder) {
		mContext = context;
		mPool = pool;
		mDir = new File(externalProjectFolder, "resources");
		File links = new File(mDir, LINKS);
		if (links.isFile()) {
			try (InputStream in = new FileInputStream(links)) {
				mLinks.load(in);
			} catch (IOException e) {
				org.slf4j.LoggerFactory.getLogger(DataSourceHashResources.class).warn("cannot read {}", links, e);
			}
		}
		Capabilities.CapabilitiesBuilder b = Capabilities.CapabilitiesBuilder.declare();
		b.addIsolation(Capabilities.Cap.guaranteed(IsolationLevel.None));
		b.addIsolation(Capabilities.Cap.guaranteed(IsolationLevel.Default));
		b.addAbstraction(Capabilities.Cap.guaranteed(DSIdRead.class));
		mCapabilities = b.create();
	}

	public Id createMD5Id(String md5Hex, long size, String filename) {
		return Id.create(ID, md5Hex.toLowerCase(), String.valueOf(size), filename);
	}

	public static String getMD5HashHex(Id id) {
		return id.getSegment(0);
	}

	static long getSize(Id id) {
		return Long.parseLong(id.getSegment(1));
	}

	/**
	 * Where the app keeps its copy of the photo: the hash and the file name's extension.
	 */
	File getCopy(Id id) {
		String name = id.getLastSegment();
		int dot = name.lastIndexOf('.');
		return new File(mDir, getMD5HashHex(id) + (dot >= 0 ? name.substring(dot) : ""));
	}

	/**
	 * The app's copy of the photo, or else the device file linked to its hash if it still has the
	 * photo's size.
	 */
	public synchronized Result<File, DSErr> getLocalFile(Id id) {
		File copy = getCopy(id);
		if (copy.isFile()) {
			return Result.ok(copy);
		}
		String linked = mLinks.getProperty(getMD5HashHex(id));
		if (linked != null) {
			File f = new File(linked);
			if (f.isFile() && f.length() == getSize(id)) {
				return Result.ok(f);
			}
		}
		return Result.err(DSErr.auto(new FileNotFoundException("no local file for " + id)));
	}

	/**
	 * Notes that the device file holds the photo of the hash.
	 */
	public synchronized void updateLink(String md5Hex, File localFile) {
		mLinks.setProperty(md5Hex.toLowerCase(), localFile.getAbsolutePath());
		mDir.mkdirs();
		try (OutputStream out = new FileOutputStream(new File(mDir, LINKS))) {
			mLinks.store(out, "hash resources linked to device files");
		} catch (IOException e) {
			org.slf4j.LoggerFactory.getLogger(DataSourceHashResources.class).warn("cannot keep the link of {}", md5Hex, e);
		}
	}

	public HashResourceContext createProvider(HRMode mode, List<Id> ids) {
		return new HashResourceContext(mode, new ArrayList<>(ids));
	}

	/**
	 * The photos of a set of ids.
	 */
	public class HashResourceContext {
		private final HRMode mMode;
		private final List<Id> mIds;

		HashResourceContext(HRMode mode, List<Id> ids) {
			mMode = mode;
			mIds = ids;
		}

		/**
		 * Downloads the photos not on the device from the cloud (found by their hash) into the app's
		 * copies; the progress counts bytes.
		 *
		 * @throws ProcessingException when the cloud cannot be reached or lacks a photo
		 */
		public void downloadResources(Progress<ByteProgress> progress) throws ProcessingException {
			Map<String, Id> missing = new LinkedHashMap<>();
			long max = 0;
			for (Id id : mIds) {
				if (getLocalFile(id).hasErr() && !missing.containsKey(getMD5HashHex(id))) {
					missing.put(getMD5HashHex(id), id);
					max += getSize(id);
				}
			}
			if (missing.isEmpty()) {
				return;
			}
			DataSourceCeweMyPhotos cloud = (DataSourceCeweMyPhotos) mPool.getDataSource("cwcloud").asNullable();
			if (cloud == null) {
				throw new ProcessingException("the cloud source is not available");
			}
			Result<ISession, DSErr> session = cloud.getSession();
			if (session.hasErr()) {
				throw new ProcessingException("no cloud session", session.getErr().asException());
			}
			Map<String, CMPPhoto> photos = UtilProjectJob.getOnlinePhotosByHashes(session.get(), missing.keySet());
			mDir.mkdirs();
			final long[] done = {0};
			final long total = max;
			for (Map.Entry<String, Id> e : missing.entrySet()) {
				if (progress.isInterrupted()) {
					throw new ProcessingException("download interrupted");
				}
				CMPPhoto photo = photos.get(e.getKey());
				if (photo == null) {
					throw new ProcessingException("the cloud has no photo of hash " + e.getKey());
				}
				File target = getCopy(e.getValue());
				File tmp = new File(target.getPath() + ".part");
				Result<Long, DSErr> res = DS.read(mPool, Id.createChild(DataSourceCeweMyPhotos.PHOTO_ID, photo.getId()), in -> {
					long n = 0;
					try (OutputStream out = new FileOutputStream(tmp)) {
						byte[] buf = new byte[64 * 1024];
						int r;
						while ((r = in.read(buf)) > 0) {
							out.write(buf, 0, r);
							n += r;
							done[0] += r;
							progress.publishProgress(new ByteProgress(done[0], total, r));
						}
					} catch (IOException ex) {
						return Result.err(DSErr.auto(ex));
					}
					return Result.ok(n);
				});
				if (res.hasErr() || !tmp.renameTo(target)) {
					tmp.delete();
					throw new ProcessingException("cannot download " + e.getValue(), res.hasErr() ? res.getErr().asException() : null);
				}
			}
		}
	}

	@Override
	public String getId() {
		return ID;
	}

	@Override
	public Capabilities getCapabilities() {
		return mCapabilities;
	}

	@Override
	public <T> Result<T, DSErr> execute(IsolationLevel isolationLevel, Function<Result<T, DSErr>, DataSourceTransaction> closure) {
		return closure.apply(new DataSourceTransaction() {
			@SuppressWarnings("unchecked")
			@Override
			public <A> Result<A, DSErr> getAbstraction(Class<A> abstraction) {
				if (abstraction == DSIdRead.class) {
					return Result.ok((A) (DSIdRead) new DSIdRead() {
						@Override
						public <Res> Result<Res, DSErr> read(Id id, std.ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> consumer) {
							Result<File, DSErr> file = getLocalFile(id);
							if (file.hasErr()) {
								return Result.err(file.getErr());
							}
							try (InputStream in = new FileInputStream(file.get())) {
								return consumer.apply(in);
							} catch (IOException e) {
								return Result.err(DSErr.auto(e));
							}
						}
					});
				}
				return Result.err(DSErr.invalidAbstraction(abstraction));
			}
		});
	}
}
