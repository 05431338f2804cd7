package de.brilaro.cewe.resources.dlp;

import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.provider.fontsprovider.FontsProvider;
import de.brilaro.ds.onlineassets.CWClient;

import java.io.File;
import java.io.IOException;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The app's downloadable content: the design portal through DLPImpl (its answers cached in the
 * cache directory) and the defaults that are kept locally.
 */
public class DLCManagerImpl implements DLCManager {

	/**
	 * Registers fonts with the app's graphics once their files are present.
	 */
	public interface FontManagerBindings {

		void addFontFamily(String family, CWResources resources) throws IOException;

		void addFont(FontsProvider.FontDefinition font, CWResources resources);
	}

	private final CWResourcesFactory mResources;
	private final FontManagerBindings mFonts;
	private final DLPImpl mDLP;
	private final Map<DLCType, Set<String>> mDefaults = new EnumMap<>(DLCType.class);

	public DLCManagerImpl(File cacheDir, CWResourcesFactory resources, FontManagerBindings fonts, CWClient client) {
		mResources = resources;
		mFonts = fonts;
		mDLP = new DLPImpl(client, new DLPCache(new File(cacheDir, "dlp")));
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
}
