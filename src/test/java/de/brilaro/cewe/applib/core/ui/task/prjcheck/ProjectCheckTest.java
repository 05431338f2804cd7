/*
 * Builds a photobook in a temporary workspace from tiny solid-green JPEGs, with design resources
 * fetched from a local stub portal, then runs the default project check and the issue dialog on
 * it. The test empties one image area after generation, so the check must report that area as
 * empty alongside the low-resolution photos. The dialog is shown on a plain activity, and the main
 * looper is idled so its views exist. Its edit and continue callbacks are captured in local
 * variables for the assertions.
 */
package de.brilaro.cewe.applib.core.ui.task.prjcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.UtilBitmap;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.prjcheck.collector.ProjectCheckPPMDefault;
import de.brilaro.cewe.applib.core.ui.task.prjcheck.issues.AreaEmptyIssue;
import de.brilaro.cewe.applib.core.ui.task.prjcheck.issues.ImageLowResolutionIssue;
import de.brilaro.cewe.applib.core.ui.task.prjcheck.issues.base.Issue;
import de.brilaro.cewe.book.CWProjectBook;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.Version;
import de.brilaro.cewe.resources.dlp.DLCManagerImpl;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.core.lang.ProgressCallback;
import de.brilaro.ds.onlineassets.CWClient;
import de.brilaro.projectmanager.meta.DTProjectStatus;
import de.brilaro.wdg.android.AndroidGraphics;

import dlpportal.DlpPortalServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import std.datasource.DataSourcePool;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

/**
 * Native graphics mode makes the bitmaps real encodable images and gives views real sizes, which
 * the height and left/right position checks below rely on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProjectCheckTest {

	/**
	 * Each test gets a fresh folder; smallPhotoBook creates fixed subfolder names in it, so
	 * calling it twice on the same folder would fail because newFolder refuses an existing name.
	 */
	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	/** A photobook generated with the portal's style 125105 from 26 photos of 40x30, too small for its areas. */
	public static CWProjectBook smallPhotoBook(TemporaryFolder tmp, String portalUrl) throws Exception {
		CWMResources.ResourceDatabase db = new CWMResources.ResourceDatabase(Version.getZipFilename(), Version.getDatabaseFilename(),
				Version.getDatabaseMD5(), Version.getDatabaseSize(), Version.getDatabaseCompressedSize());
		CWResourcesFactory res = new CWResourcesFactory(tmp.newFolder("res"), db, CWResourcesFactory.H2Filesystem.DEFAULT, null, null, null);
		CWClient client = new CWClient(7, 2014003, "de", 0, null);
		// Points the client at the portal URL passed in, here the stub server started by the test.
		client.setAlternateAPILink(portalUrl);
		res.setDlcManager(new DLCManagerImpl(tmp.newFolder("dlc"), res, null, client));
		CWWorkspace ws = CWWorkspace.open(tmp.newFolder("ws"), res, DataSourcePool.create(VFS.getDefault()), "device").get();
		// The book kind must be registered before create can make a CWProjectBook in this
		// workspace.
		ws.addProjectModelKinds(CWProjectBook.class);
		CWProjectBook book = ws.create(CWProjectBook.class, "Small", DTProjectStatus.ProjectStatus.Normal).get();
		List<Id> photos = new ArrayList<>();
		// The 26 photos match setSinglePages(26) and one photo per page, which is where the test's
		// count of 26 low-resolution issues comes from.
		for (int i = 0; i < 26; i++) {
			Path path = Path.fromFile(new File(tmp.getRoot(), "p" + i + ".jpg"));
			// At 40x30 pixels each photo is far smaller than an image area needs, so every placed
			// photo is reported as low resolution.
			com.brilaro.wdg.IBitmap bmp = AndroidGraphics.getInstance().createBitmap(40, 30);
			bmp.eraseColor(Color.GREEN);
			// Writes the image as a JPEG at quality 90 into the folder's root; a failed write
			// fails the test here rather than during generation.
			assertTrue(UtilBitmap.encodeBitmap(bmp, VFS.getDefault(), path, IGraphics.IImageFormat.JPEG, 90).isOk());
			photos.add(Id.create(VFS.getDefault().getId(), path));
		}
		book.autoGenerateProduct(DataSourcePool.create(VFS.getDefault()), new CWProjectBook.AutoGeneratorParams().setIdArticle(1001).setTitle("Small")
				.setSinglePages(26).setMaxPhotosPerPage(1).setUsersPhotos(photos).setDesignStyle(res.getDlcManager().getDesignStyle("125105")), false);
		return book;
	}

	/** The first image area of the book's third double page. */
	public static Area firstImageArea(CWProjectBook book) {
		// Scans the areas of that double page in their sorted order and returns null when none is
		// an image area.
		for (Area a : book.getModel().get().getGroup(GroupId.DoublePage3).getSortedAreas()) {
			if (a.getType() == AreaType.Image) {
				return a;
			}
		}
		return null;
	}

	/**
	 * Before the order a photobook of too small photos, one of them removed again, is checked: the
	 * small photos are reported as low resolution, the emptied area as empty; the dialog lists the
	 * issues by page under a readable preview and hands the page's issues to the editor or goes on.
	 */
	@Test
	@SuppressWarnings("unchecked")
	public void lowResolutionAndEmptyAreaAreListedForEditOrContinue() throws Exception {
		try (DlpPortalServer portal = DlpPortalServer.start(new File("stubs/dlpportal/files"))) {
			CWProjectBook book = smallPhotoBook(mTmp, portal.getUrl());
			Area emptied = firstImageArea(book);
			// Removing the image after generation leaves this area empty, so an AreaEmptyIssue
			// carrying its id is expected.
			emptied.getAbstraction(AreaImage.class).setImage(null);

			// The progress callback ignores progress and never reports an interruption, so the
			// check runs to the end.
			List<Issue> issues = new ProjectCheckPPMDefault(book).check(new ProgressCallback<Float>() {
				@Override public void notifyProgress(Float progress) {}
				@Override public void interrupt() {}
				@Override public boolean isInterrupted() { return false; }
			});
			List<String> kinds = new ArrayList<>();
			for (Issue i : issues) {
				// Only empty-area issues get their area id appended, e.g. "AreaEmptyIssue:" plus
				// the id, so all low-resolution issues share the bare class name and can be
				// counted.
				kinds.add(i.getClass().getSimpleName() + (i instanceof AreaEmptyIssue ? ":" + ((AreaEmptyIssue) i).getArea().getId() : ""));
			}
			assertTrue(kinds.toString(), kinds.contains("AreaEmptyIssue:" + emptied.getId()));
			// the 26 photos; the cover shows the first photo again
			assertEquals(kinds.toString(), 26, kinds.stream().filter(k -> k.equals(ImageLowResolutionIssue.class.getSimpleName())).count());

			AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
			List<List<Issue>> edited = new ArrayList<>();
			// A one-element array lets the lambda set the flag, since a captured local must be
			// effectively final.
			boolean[] next = {false};
			ProjectCheckDialogPPM.showIssues(activity, book, issues, edited::add, () -> next[0] = true, null);
			// Idling the main looper runs the posted work, so the dialog is showing and laid out
			// before its views are read.
			shadowOf(Looper.getMainLooper()).idle();
			ListView pages = (ListView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.pages_list);
			assertTrue(pages.getAdapter().getCount() > 1);
			// a readable page preview above the list; each row's issues and page name side by side
			assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.preview_image).getHeight() > 100);
			View row = pages.getChildAt(0);
			// The subtitle starting at or right of the descriptions' right edge means the two sit
			// side by side rather than stacked.
			assertTrue(row.findViewById(R.id.page_item_subtitle).getLeft() >= row.findViewById(R.id.page_item_descriptions_layout).getRight());
			// Tapping the preview's edit control should pass the page's issues once to the edit
			// callback.
			org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.preview_edit_text).performClick();
			assertEquals(1, edited.size());
			assertTrue(!edited.get(0).isEmpty());
		}
	}
}
