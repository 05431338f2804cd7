package de.brilaro.cewe.cewefotowelt.ui.task.editor;

import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.UtilBitmap;

import java.io.File;
import java.util.function.BooleanSupplier;

import de.brilaro.cewe.applib.core.modules.CWMSetup;
import de.brilaro.cewe.applib.core.modules.SharedPreferencesConfig;
import de.brilaro.cewe.applib.core.utils.UtilProject;
import de.brilaro.cewe.book.CWProjectBook;
import de.brilaro.cewe.cewefotowelt.AppStart;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.xtci.CWCXTCIService;
import de.brilaro.wdg.android.AndroidGraphics;
import std.datasource.DataSource;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

/**
 * The running app, as after its setup (partner 1 in Germany), for the editor tests; a photobook
 * made as the product's own code makes one, opened in its editor.
 */
final class EditorApp {

	static UIController start() throws Exception {
		SharedPreferencesConfig config = SharedPreferencesConfig.getInstance();
		CWCXTCIService xtci = new CWCXTCIService(config);
		xtci.setKeyaccount(1);
		xtci.setCountry("DE");
		xtci.setLanguage("de");
		new CWMSetup.CWCSetup(config).setSetupComplete(true);
		config.commit();
		UIController ui = AppStart.launch();
		AppStart.runUntilScreenAfterWait(ui);
		return ui;
	}

	static void runUntil(BooleanSupplier done, String what) throws InterruptedException {
		if (!AppStart.runUntil(done)) {
			throw new AssertionError("timed out waiting for " + what);
		}
	}

	/** A new empty photobook of the article, in the photobook editor (as UtilProject opens a new product). */
	static UIS_EditorPhotobook openPhotobook(UIController ui, int articleId) throws InterruptedException {
		UtilProject.goToEditor(CWProjectBook.class, ui.getContext(), "Book", p -> p.initEmpty(articleId, "Title", "Book", 26, null));
		runUntil(() -> ui.getCurrentUIS() instanceof UIS_EditorPhotobook && ((UIS_EditorPhotobook) ui.getCurrentUIS()).getPrjEngineCtrl() != null, "editor");
		return (UIS_EditorPhotobook) ui.getCurrentUIS();
	}

	/** A photo of the colour on the device, by its id. */
	static Id photo(File dir, String name, int width, int height, int color) {
		com.brilaro.wdg.IBitmap bmp = AndroidGraphics.getInstance().createBitmap(width, height);
		bmp.eraseColor(color);
		DataSource ds = VFS.getDefault();
		Path path = Path.fromFile(new File(dir, name));
		UtilBitmap.encodeBitmap(bmp, ds, path, IGraphics.IImageFormat.JPEG, 90);
		return Id.create(ds.getId(), path);
	}
}
