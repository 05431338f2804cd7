package de.brilaro.cewe.resources;

import de.brilaro.cewe.app.CWConfigAbstraction;
import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.cewe.resources.internal.ImplArticleProvider;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.resources.provider.addresslayoutprovider.AddressLayoutProvider;
import de.brilaro.cewe.resources.provider.keyaccountgroupprovider.KeyaccountGroupProvider;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.ConstructionManualsProvider;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.ImplConstructionManuals;
import de.brilaro.cewe.xtci.CWCXTCIService;
import de.brilaro.cewe.xtci.XTCIService;

import com.brilaro.wiz.Options;
import com.brilaro.wiz.connector.datasource.WIZDataSource;

import org.h2.jdbcx.JdbcConnectionPool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import std.datasource.DataSourcePool;
import std.datasource.VFS;
import io.Streams;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.Id;

/**
 * Installs the resource database shipped with the app into the cache directory (unpacked from its
 * zip, checked against its MD5), opens it with H2 and hands out its providers.
 */
public class CWResourcesFactory implements CWResources {

	/**
	 * The H2 file system the database is opened with.
	 */
	public enum H2Filesystem {
		DEFAULT(""),
		nio("nio:"),
		nioMapped("nioMapped:");

		private final String mPrefix;

		H2Filesystem(String prefix) {
			mPrefix = prefix;
		}

		public String getPrefix() {
			return mPrefix;
		}
	}

	private static final String DB_SUFFIX = ".mv.db";
	/**
	 * Entries of the shipped zip under this folder belong to the "cw" resource store.
	 */
	private static final String CW_PREFIX = "cw/";

	private final CWConfigAbstraction mConfiguration;
	private volatile DLCManager mDlcManager;
	private final JdbcConnectionPool mPool;
	private final ImplArticleProvider mArticleProvider;
	private final DataSourcePool mVFSPool = DataSourcePool.create(VFS.getDefault(), VFS.getCache());
	private final WIZDataSource mResources;
	private final ImplConstructionManuals mConstructionManuals;
	private final AddressLayoutProvider mAddressLayouts;
	private final KeyaccountGroupProvider mKeyaccountGroups;
	private final ServiceProvider mServiceProvider;
	private final TranslationProvider mTranslations = new TranslationProvider();
	private final LayoutProvider mLayouts;
	private final BackgroundProvider mBackgrounds;
	private XTCIService mXtci;

	public CWResourcesFactory(File cacheDir, CWMResources.ResourceDatabase db, H2Filesystem fs, String h2tweaks, CWConfigAbstraction configuration,
							  DLCManager dlcManager) throws IOException {
		mConfiguration = configuration;
		mDlcManager = dlcManager;
		File dbFile = install(cacheDir, db);
		String path = dbFile.getAbsolutePath();
		String url = "jdbc:h2:" + (fs == null ? "" : fs.getPrefix()) + path.substring(0, path.length() - DB_SUFFIX.length())
				+ ";IFEXISTS=TRUE" + (h2tweaks == null || h2tweaks.isEmpty() ? "" : ";" + h2tweaks);
		mPool = JdbcConnectionPool.create(url, "sa", "");
		mArticleProvider = new ImplArticleProvider(mPool, configuration);
		mLayouts = new LayoutProvider(mPool);
		mBackgrounds = new BackgroundProvider(mPool);
		Result<WIZDataSource, DSErr> resources = WIZDataSource.createOrOpen("cw", Options.OptionsBuilder.createDefaultV1().create(),
				new File(cacheDir, "cw"), "master");
		if (resources.hasErr()) {
			throw new IOException(resources.getErr().asException());
		}
		mResources = resources.get();
		installShipped(db, mResources);
		mAddressLayouts = new AddressLayoutProvider(mResources);
		mKeyaccountGroups = new KeyaccountGroupProvider(mResources);
		mServiceProvider = new ServiceProvider(this, mKeyaccountGroups);
		try {
			mConstructionManuals = new ImplConstructionManuals(this, mPool.getConnection(), DataSourcePool.create(new DataSource[] {mResources}));
		} catch (SQLException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Puts the files the shipped zip holds under "cw/" (the construction manuals) into the resource
	 * store, each that it lacks.
	 */
	private static void installShipped(CWMResources.ResourceDatabase db, DataSource store) throws IOException {
		if (db.getZipName() == null) {
			return;
		}
		try (ZipInputStream zip = new ZipInputStream(open(db))) {
			ZipEntry e;
			while ((e = zip.getNextEntry()) != null) {
				if (e.isDirectory() || !e.getName().startsWith(CW_PREFIX)) {
					continue;
				}
				Id id = Id.create(store.getId(), e.getName().substring(CW_PREFIX.length()).split("/"));
				if (DS.read(store, id.toPath(), in -> Result.none()).isOk()) {
					continue;
				}
				final ZipInputStream data = zip;
				Result<?, DSErr> written = DS.write(store, id, out -> {
					Streams.transfer(data, out);
					return Result.none();
				});
				if (written.hasErr()) {
					throw new IOException(written.getErr().asException());
				}
			}
		}
	}

	/**
	 * The database file in the cache directory; unpacked anew when it is missing or was installed
	 * from another version (the hash stamp next to it differs).
	 */
	static File install(File cacheDir, CWMResources.ResourceDatabase db) throws IOException {
		File dbFile = new File(cacheDir, db.getDatabaseName());
		File stamp = new File(cacheDir, db.getDatabaseName() + ".md5");
		if (dbFile.isFile() && stamp.isFile() && new String(Files.readAllBytes(stamp.toPath()), "UTF-8").trim().equals(db.getOriginalHash())) {
			return dbFile;
		}
		File tmp = new File(cacheDir, db.getDatabaseName() + ".tmp");
		MessageDigest md5;
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
		long size = 0;
		try (InputStream in = open(db)) {
			InputStream data = in;
			ZipInputStream zip = null;
			if (db.getZipName() != null) {
				zip = new ZipInputStream(in);
				ZipEntry e;
				while ((e = zip.getNextEntry()) != null && !e.getName().equals(db.getDatabaseName())) {
				}
				if (e == null) {
					throw new IOException(db.getDatabaseName() + " not found in " + db.getZipName());
				}
				data = zip;
			}
			try (OutputStream out = new FileOutputStream(tmp)) {
				byte[] buf = new byte[64 * 1024];
				int n;
				while ((n = data.read(buf)) > 0) {
					md5.update(buf, 0, n);
					out.write(buf, 0, n);
					size += n;
				}
			}
		}
		String hash = String.format("%032x", new BigInteger(1, md5.digest()));
		if (size != db.getOriginalSize() || !hash.equalsIgnoreCase(db.getOriginalHash())) {
			tmp.delete();
			throw new IOException("resource database damaged: " + size + " bytes, md5 " + hash);
		}
		if (dbFile.exists() && !dbFile.delete() || !tmp.renameTo(dbFile)) {
			throw new IOException("could not install " + dbFile);
		}
		Files.write(stamp.toPath(), db.getOriginalHash().getBytes("UTF-8"));
		return dbFile;
	}

	/**
	 * The shipped database (its zip, if it has one): the app's asset, read through the class
	 * loader, which sees the package's "assets" folder.
	 */
	private static InputStream open(CWMResources.ResourceDatabase db) throws IOException {
		String name = "assets/" + (db.getZipName() != null ? db.getZipName() : db.getDatabaseName());
		InputStream in = CWResourcesFactory.class.getClassLoader().getResourceAsStream(name);
		if (in == null) {
			throw new IOException("resource database " + name + " is not shipped");
		}
		return in;
	}

	public JdbcConnectionPool getConnectionPool() {
		return mPool;
	}

	public CWConfigAbstraction getConfiguration() {
		return mConfiguration;
	}

	/**
	 * The locale the resources are shown in: the language and country chosen in the setup (the
	 * device's before).
	 */
	public Locale getLocale() {
		String language = mConfiguration == null ? null : mConfiguration.getEntry(CWCXTCIService.XTCI_LANGUAGE).getValue();
		String country = mConfiguration == null ? null : mConfiguration.getEntry(CWCXTCIService.XTCI_COUNTRY).getValue();
		if (language == null || language.isEmpty() || country == null || country.isEmpty()) {
			return Locale.getDefault();
		}
		return new Locale(language, country);
	}

	@Override
	public ArticleProvider getArticleProvider() {
		return mArticleProvider;
	}

	public LayoutProvider getLayoutProvider() {
		return mLayouts;
	}

	public BackgroundProvider getBackgroundProvider() {
		return mBackgrounds;
	}

	@Override
	public DLCManager getDlcManager() {
		return mDlcManager;
	}

	/**
	 * The downloadable content manager, set once it exists (it is created with these resources).
	 */
	public void setDlcManager(DLCManager dlcManager) {
		mDlcManager = dlcManager;
	}

	@Override
	public DataSourcePool getVFSPool() {
		return mVFSPool;
	}

	public void setXtciService(XTCIService xtci) {
		mXtci = xtci;
		mArticleProvider.setXTCI(xtci);
	}

	public XTCIService getXtciService() {
		return mXtci;
	}

	/**
	 * The raw resource of the name shipped with the app: its place in the resource store, under raw/.
	 */
	public static Id getRAWResource(String name) {
		return Id.create("cw", "raw", name);
	}

	/**
	 * The resource store ("cw"): downloaded content and the shipped construction manuals.
	 */
	@Override
	public WIZDataSource getResources() {
		return mResources;
	}

	@Override
	public KeyaccountGroupProvider getKeyaccountGroupProvider() {
		return mKeyaccountGroups;
	}

	@Override
	public ServiceProvider getServiceProvider() {
		return mServiceProvider;
	}

	@Override
	public TranslationProvider getTranslationProvider() {
		return mTranslations;
	}

	/**
	 * The address layouts of the resource store.
	 */
	@Override
	public AddressLayoutProvider getAddressLayoutProvider() {
		return mAddressLayouts;
	}

	@Override
	public ConstructionManualsProvider getConstructionManualsProvider() {
		return mConstructionManuals;
	}

	/**
	 * Reads the articles once so the database pages are in memory.
	 */
	public void prefetch() {
		for (int id : mArticleProvider.getArticles()) {
			mArticleProvider.getArticleById(id);
		}
	}

	/**
	 * Writes the database's changes to disk.
	 */
	public void sync() {
		execute("CHECKPOINT SYNC");
	}

	public void destroy() {
		try {
			mResources.close();
		} catch (IOException ignored) {
		}
		mPool.dispose();
	}

	private void execute(String sql) {
		try (Connection c = mPool.getConnection(); Statement st = c.createStatement()) {
			st.execute(sql);
		} catch (SQLException e) {
			throw new IllegalStateException(sql, e);
		}
	}
}
