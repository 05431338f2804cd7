package de.brilaro.cewe.resources.dlp;

import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.provider.fontsprovider.FontsProvider;
import de.brilaro.ds.onlineassets.CWClient;

import de.obberix.dlp.model.Design;
import de.obberix.dlp.model.FontFamily;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.slf4j.LoggerFactory;

import std.Err;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.Path;

/**
 * The app's downloadable content: the design portal through DLPImpl (its answers cached in the
 * cache directory), the defaults that are kept locally, and the fonts downloaded from the portal
 * (each family unpacked into a folder of its own below the cache directory's "fonts"; a family
 * newly downloaded is handed to the font bindings).
 */
public class DLCManagerImpl implements DLCManager {

	/**
	 * Registers fonts with the app's graphics once their files are present.
	 */
	public interface FontManagerBindings {

		void addFontFamily(String family, CWResources resources) throws IOException;

		void addFont(FontsProvider.FontDefinition font, CWResources resources);
	}

	private final DLPImpl mDLP;
	private final Map<DLCType, Set<String>> mDefaults = new EnumMap<>(DLCType.class);
	private final File mFontsDir;
	private final CWResourcesFactory mResources;
	private final FontManagerBindings mFontBindings;

	public DLCManagerImpl(File cacheDir, CWResourcesFactory resources, FontManagerBindings fonts, CWClient client) {
		mDLP = new DLPImpl(client, new DLPCache(new File(cacheDir, "dlp")));
		mFontsDir = new File(cacheDir, "fonts");
		mResources = resources;
		mFontBindings = fonts;
	}

	@Override
	public DLP getDLP() {
		return mDLP;
	}

	@Override
	public synchronized void addDefault(DLCType type, List<String> names) {
		Set<String> set = mDefaults.get(type);
		if (set == null) {
			set = new LinkedHashSet<>();
			mDefaults.put(type, set);
		}
		set.addAll(names);
	}

	private File fontFolder(String family) {
		return new File(mFontsDir, family.replace('/', '_'));
	}

	private static boolean hasFiles(File dir) {
		String[] names = dir.list();
		return names != null && names.length > 0;
	}

	@Override
	public Task<File> ensureFont(String family) {
		File dir = fontFolder(family);
		if (hasFiles(dir)) {
			return Task.create(Result.ok(dir));
		}
		return Task.create(Exec.inBackground(), () -> {
			try {
				downloadFont(family, dir);
			} catch (IOException e) {
				return Result.err(DSErr.auto(e));
			}
			if (mFontBindings != null) {
				try {
					mFontBindings.addFontFamily(family, mResources);
				} catch (IOException e) {
					LoggerFactory.getLogger(DLCManagerImpl.class).warn("cannot register font {}", family, e);
				}
			}
			return Result.ok(dir);
		});
	}

	/**
	 * Downloads the family's zip from the portal and unpacks its files into the folder, which
	 * only appears once complete.
	 */
	private synchronized void downloadFont(String family, File dir) throws IOException {
		if (hasFiles(dir)) {
			return;
		}
		File tmpZip = new File(mFontsDir, dir.getName() + ".zip.tmp");
		File tmpDir = new File(mFontsDir, dir.getName() + ".tmp");
		mFontsDir.mkdirs();
		try {
			try (OutputStream out = new FileOutputStream(tmpZip)) {
				mDLP.getFont(new DLP.DownloadFont(family), out);
			} catch (Exception e) {
				throw new IOException("cannot download font " + family, e);
			}
			delete(tmpDir);
			tmpDir.mkdirs();
			try (ZipInputStream zip = new ZipInputStream(new FileInputStream(tmpZip))) {
				ZipEntry e;
				while ((e = zip.getNextEntry()) != null) {
					if (e.isDirectory()) {
						continue;
					}
					String name = new File(e.getName()).getName();
					try (OutputStream out = new FileOutputStream(new File(tmpDir, name))) {
						zip.transferTo(out);
					}
				}
			}
			if (!hasFiles(tmpDir) || !tmpDir.renameTo(dir)) {
				throw new IOException("font " + family + " has no files");
			}
		} finally {
			tmpZip.delete();
			delete(tmpDir);
		}
	}

	/**
	 * The design's files below designs/elements/<designElementId> in the resources, unpacked from
	 * the portal's package on first use; the design id is the portal's production id.
	 */
	@Override
	public Task<DesignDefinition> getDesign(String designElementId) {
		return Task.create(Exec.inBackground(), () -> {
			try {
				return Result.ok(ensureDesign(designElementId));
			} catch (Throwable t) {
				return Result.err(DSErr.auto(t));
			}
		});
	}

	private synchronized DesignDefinition ensureDesign(String designElementId) throws Exception {
		int elementId = Integer.parseInt(designElementId);
		Design design = mDLP.getDesign(new DLP.GetDesign(elementId));
		DataSource resources = mResources.getResources();
		Path folder = Path.create("designs", "elements", designElementId);
		if (!DS.exists(resources, folder).getOrThrow(Err::asException)) {
			File tmpZip = File.createTempFile("design-" + elementId, ".zip");
			try {
				try (OutputStream out = new FileOutputStream(tmpZip)) {
					mDLP.getDesign(new DLP.DownloadDesign(elementId), out);
				}
				try (ZipInputStream zip = new ZipInputStream(new FileInputStream(tmpZip))) {
					ZipEntry e;
					while ((e = zip.getNextEntry()) != null) {
						if (e.isDirectory()) {
							continue;
						}
						Path file = Path.createChild(folder, e.getName().split("/"));
						DS.mkdirs(resources, file.getParent().get()).getOrThrow(Err::asException);
						DS.write(resources, file, out -> {
							zip.transferTo(out);
							return Result.none();
						}).getOrThrow(Err::asException);
					}
				}
			} catch (Exception e) {
				// a design folder that is there is complete
				DS.delete(resources, folder);
				throw e;
			} finally {
				tmpZip.delete();
			}
		}
		return new DesignDefinition(folder, design.getProductionId());
	}

	private static void delete(File f) {
		File[] files = f.listFiles();
		if (files != null) {
			for (File c : files) {
				delete(c);
			}
		}
		f.delete();
	}

	@Override
	public Result<String, Err> getFontNameForDownload(String name) {
		try {
			for (FontFamily f : mDLP.getFonts(new DLP.GetFonts())) {
				if (f.getFamily().equalsIgnoreCase(name)) {
					return Result.ok(f.getFamily());
				}
			}
			return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "the portal has no font " + name));
		} catch (Throwable t) {
			return Result.err(DSErr.auto(t));
		}
	}

	@Override
	public List<String> getLocallyPresentFonts() {
		List<String> res = new ArrayList<>();
		File[] dirs = mFontsDir.listFiles();
		if (dirs != null) {
			for (File d : dirs) {
				if (d.isDirectory() && !d.getName().endsWith(".tmp") && hasFiles(d)) {
					res.add(d.getName());
				}
			}
		}
		Collections.sort(res);
		return res;
	}
}
