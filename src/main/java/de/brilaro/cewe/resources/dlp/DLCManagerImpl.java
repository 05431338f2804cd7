/*
 * Serves the portal's downloadable content by fetching it on background tasks and unpacking it
 * where the rest of the app reads it. Font families arrive as zips and are unpacked into one
 * folder per family below the cache's "fonts" directory, then handed to the font bindings. Design
 * packages are unpacked into the resources data source below designs/elements/<id>, and a
 * ".complete" file marks a finished package. Design styles, their previews and the list of present
 * styles are all read back from those folders, so the style methods first wait for getDesign.
 * downloadFont and ensureDesign both synchronize on the instance, so only one of them runs at a
 * time.
 */
package de.brilaro.cewe.resources.dlp;

import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.designstyle.V2.model.DesignStyleV2;
import de.brilaro.cewe.resources.provider.fontsprovider.FontsProvider;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.ds.onlineassets.CWClient;
import de.brilaro.ds.onlineassets.DataSourceOnlineAssetsTransaction.PreviewOrientation;
import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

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
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

import std.Err;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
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

		/**
		 * Called by ensureFont once a family's folder is filled; an IOException thrown here is
		 * logged there and the folder is still returned as a success.
		 */
		void addFontFamily(String family, CWResources resources) throws IOException;

		void addFont(FontsProvider.FontDefinition font, CWResources resources);
	}

	private final DLPImpl mDLP;
	/**
	 * Defaults per content type, kept in insertion order without duplicates; only addDefault
	 * touches it, under the instance lock.
	 */
	private final Map<DLCType, Set<String>> mDefaults = new EnumMap<>(DLCType.class);
	private final File mFontsDir;
	private final CWResourcesFactory mResources;
	private final FontManagerBindings mFontBindings;

	public DLCManagerImpl(File cacheDir, CWResourcesFactory resources, FontManagerBindings fonts, CWClient client) {
		// The portal client's answers are cached below cacheDir/dlp, beside the fonts folder.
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
		// A slash would add a folder level, so it becomes an underscore: the family "A/B" is kept
		// in fonts/A_B.
		return new File(mFontsDir, family.replace('/', '_'));
	}

	private static boolean hasFiles(File dir) {
		// File.list gives null for a missing path or a non-directory, so an absent folder and an
		// empty one both count as not present.
		String[] names = dir.list();
		return names != null && names.length > 0;
	}

	@Override
	public Task<File> ensureFont(String family) {
		File dir = fontFolder(family);
		// Checked without the lock: the folder only appears by the rename at the end of
		// downloadFont, so a folder with files is a finished one.
		if (hasFiles(dir)) {
			return Task.create(Result.ok(dir));
		}
		// downloadFont is synchronized, so concurrent calls for a family wait on each other. A
		// caller that finds the folder filled inside downloadFont returns from it early and still
		// reaches the registration below.
		return Task.create(Exec.inBackground(), () -> {
			try {
				downloadFont(family, dir);
			} catch (IOException e) {
				return Result.err(DSErr.auto(e));
			}
			// Without bindings the files are only unpacked and nothing is registered.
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
		// Checked again under the lock, since another task may have finished this family while
		// this one waited.
		if (hasFiles(dir)) {
			return;
		}
		// Both temporary names end in ".tmp", which getLocallyPresentFonts skips, so a download in
		// progress is never listed as a font.
		File tmpZip = new File(mFontsDir, dir.getName() + ".zip.tmp");
		File tmpDir = new File(mFontsDir, dir.getName() + ".tmp");
		mFontsDir.mkdirs();
		try {
			try (OutputStream out = new FileOutputStream(tmpZip)) {
				mDLP.getFont(new DLP.DownloadFont(family), out);
			} catch (Exception e) {
				throw new IOException("cannot download font " + family, e);
			}
			// Clears what a failed earlier run may have left, so only this zip's files get renamed
			// into place.
			delete(tmpDir);
			tmpDir.mkdirs();
			try (ZipInputStream zip = new ZipInputStream(new FileInputStream(tmpZip))) {
				ZipEntry e;
				while ((e = zip.getNextEntry()) != null) {
					if (e.isDirectory()) {
						continue;
					}
					// Only the entry's last name segment is kept, so entries in subfolders end up
					// flat in the family folder, and a later entry with the same file name
					// replaces an earlier one.
					String name = new File(e.getName()).getName();
					try (OutputStream out = new FileOutputStream(new File(tmpDir, name))) {
						zip.transferTo(out);
					}
				}
			}
			// A zip without files, or a rename that fails, is reported as an error; the finally
			// block then removes the temporary files.
			if (!hasFiles(tmpDir) || !tmpDir.renameTo(dir)) {
				throw new IOException("font " + family + " has no files");
			}
		} finally {
			// After a successful rename tmpDir no longer exists, so the delete below finds nothing
			// to remove.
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
		// A non-numeric id throws NumberFormatException, which getDesign returns as an error
		// result.
		int elementId = Integer.parseInt(designElementId);
		// The design's metadata is fetched on every call, even when the files are already present,
		// because the returned definition needs its production id.
		Design design = mDLP.getDesign(new DLP.GetDesign(elementId));
		DataSource resources = mResources.getResources();
		Path folder = Path.create("designs", "elements", designElementId);
		Path complete = Path.createChild(folder, ".complete");
		if (!DS.exists(resources, complete).getOrThrow(Err::asException)) {
			// Without the marker the folder may hold a half-written package, so it is removed
			// before unpacking again.
			DS.delete(resources, folder);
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
						// Unlike the font zips, the entry's folders are kept: "a/b.png" is written
						// to designs/elements/<id>/a/b.png.
						Path file = Path.createChild(folder, e.getName().split("/"));
						// The file lies at least one level below folder, so it always has a
						// parent.
						DS.mkdirs(resources, file.getParent().get()).getOrThrow(Err::asException);
						DS.write(resources, file, out -> {
							zip.transferTo(out);
							return Result.none();
						}).getOrThrow(Err::asException);
					}
				}
				// The empty marker is written only after every entry, so its presence means the
				// whole package was unpacked.
				DS.write(resources, complete, out -> {
					return Result.none();
				}).getOrThrow(Err::asException);
			} catch (Exception e) {
				// a design folder is complete only once its marker is there
				DS.delete(resources, folder);
				throw e;
			} finally {
				tmpZip.delete();
			}
		}
		return new DesignDefinition(folder, design.getProductionId());
	}

	/**
	 * Deletes depth-first; listFiles gives null for a plain file, so a file is deleted directly.
	 */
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
			// The match ignores case and returns the portal's own spelling, so a request for "open
			// sans" gets the family name as the portal lists it.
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
				// Skips the ".tmp" leftovers of downloads and folders without files.
				if (d.isDirectory() && !d.getName().endsWith(".tmp") && hasFiles(d)) {
					res.add(d.getName());
				}
			}
		}
		Collections.sort(res);
		return res;
	}

	/**
	 * The style.xml of the style's design package, read into the model.
	 */
	@Override
	public DesignStyleV2 getDesignStyle(String designElementId) throws DLCManagerException, InterruptedException {
		// Waits for the package to be downloaded and unpacked if it is not present yet.
		DesignDefinition design = awaitDesign(designElementId);
		Path file = Path.createChild(design.getDesignPath(), DesignStyleV2.FILE);
		Result<DesignStyleV2, DSErr> style = DS.read(mResources.getResources(), file, in -> {
			try {
				return Result.ok(new XMLUnmarshaller().unmarshal(XMLHelper.load(in).getDocumentElement(), DesignStyleV2.class));
			} catch (Exception e) {
				return Result.err(DSErr.auto(e));
			}
		});
		if (style.hasErr()) {
			throw new DLCManagerException("design style " + designElementId + " cannot be read", style.getErr().asException());
		}
		return style.get();
	}

	private DesignDefinition awaitDesign(String designElementId) throws DLCManagerException, InterruptedException {
		Result<DesignDefinition, AsyncErr> design = getDesign(designElementId).await();
		if (design.hasErr()) {
			// An interrupted wait is passed on as InterruptedException rather than wrapped in
			// DLCManagerException.
			if (design.getErr().getType() == AsyncErr.AsyncErrType.Interrupted) {
				throw new InterruptedException();
			}
			throw new DLCManagerException("design element " + designElementId + " is not available", design.getErr().asException());
		}
		return design.get();
	}

	/**
	 * The previews come with the style's package (<format>_<n>.png next to its style.xml, so a
	 * preview's parent names the style); a style without any is damaged.
	 */
	@Override
	public void ensureDesignStylePreviews(String designElementId) throws DLCManagerException, InterruptedException {
		DesignDefinition design = awaitDesign(designElementId);
		if (stylePreviews(design.getDesignPath()).isEmpty()) {
			throw new DLCManagerException("design style " + designElementId + " has no previews");
		}
	}

	/**
	 * Groups the package's files by the part of the name before the first '_'. "x_2.png" is kept
	 * only if "X" names a PreviewOrientation constant. Names are sorted as strings first, so
	 * within one orientation "x_10.png" comes before "x_2.png".
	 */
	private Map<PreviewOrientation, List<Id>> stylePreviews(Path designPath) {
		Map<PreviewOrientation, List<Id>> previews = new EnumMap<>(PreviewOrientation.class);
		DataSource resources = mResources.getResources();
		Result<List<DTO>, DSErr> files = DS.list(resources, designPath);
		// A folder that cannot be listed gives an empty map, which ensureDesignStylePreviews
		// reports as a style without previews.
		if (files.hasErr()) {
			return previews;
		}
		List<String> names = new ArrayList<>();
		for (DTO f : files.get()) {
			names.add(f.get(DTId.class).get().getLastSegment());
		}
		Collections.sort(names);
		for (String name : names) {
			int sep = name.indexOf('_');
			// A name without '_' (-1) or starting with it (0) has no prefix to read.
			if (sep <= 0) {
				continue;
			}
			PreviewOrientation o;
			try {
				o = PreviewOrientation.valueOf(name.substring(0, sep).toUpperCase(Locale.ROOT));
			} catch (IllegalArgumentException e) {
				continue;
			}
			List<Id> list = previews.get(o);
			if (list == null) {
				list = new ArrayList<>();
				previews.put(o, list);
			}
			list.add(Id.create(resources.getId(), Path.createChild(designPath, name)));
		}
		return previews;
	}

	/**
	 * Every design package present in the resources that holds a style.xml.
	 */
	@Override
	public DesignStyleMeta[] getAllLocallyPresentDesignStyles() throws IOException, InterruptedException {
		DataSource resources = mResources.getResources();
		Path elements = Path.create("designs", "elements");
		List<DesignStyleMeta> metas = new ArrayList<>();
		Result<List<DTO>, DSErr> folders = DS.list(resources, elements);
		if (folders.hasErr()) {
			return new DesignStyleMeta[0];
		}
		for (DTO folder : folders.get()) {
			// Checked before each folder, so a long scan stops soon after the thread is
			// interrupted.
			Interrupt.check();
			Path designPath = Path.createChild(elements, folder.get(DTId.class).get().getLastSegment());
			// style.xml is parsed once, and its root is unmarshalled twice: into the meta and into
			// the full style.
			Result<DesignStyleMeta, DSErr> meta = DS.read(resources, Path.createChild(designPath, DesignStyleV2.FILE), in -> {
				try {
					Element root = XMLHelper.load(in).getDocumentElement();
					DesignStyleMeta m = new XMLUnmarshaller().unmarshal(root, DesignStyleMeta.class);
					m.setStyle(new XMLUnmarshaller().unmarshal(root, DesignStyleV2.class));
					return Result.ok(m);
				} catch (Exception e) {
					return Result.err(DSErr.auto(e));
				}
			});
			// Folders without a readable style.xml are left out without an error.
			if (meta.isOk()) {
				meta.get().setStylePreviews(stylePreviews(designPath));
				metas.add(meta.get());
			}
		}
		return metas.toArray(new DesignStyleMeta[0]);
	}

	@Override
	public Task<DesignDefinition> getClipart(String designElementId) {
		// Cliparts and backgrounds come as design packages too and take the same download and
		// unpack path.
		return getDesign(designElementId);
	}

	@Override
	public Task<DesignDefinition> getBackground(String designElementId) {
		return getDesign(designElementId);
	}
}
