/*
 * Robolectric tests that generate photobooks and then check the page list, photo placement,
 * titles, page edits and reloading through BookEditor. Each test first starts a DlpPortalServer on
 * the stubs folder, then calls setUp, which fills mResources and mWorkspace and returns the design
 * style that the generator is given. imagesOf turns one group into the ordered list of its photo
 * ids. The assertions compare those lists before and after generation, moves and reloads.
 */
package de.brilaro.cewe.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.Version;
import de.brilaro.cewe.resources.designstyle.V2.model.DesignStyleV2;
import de.brilaro.cewe.resources.dlp.DLCManagerImpl;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.HtmlTextEditorPPM;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.cewe.wdyppm.v1.UID;
import de.brilaro.ds.onlineassets.CWClient;
import de.brilaro.projectmanager.meta.DTProjectStatus;

import dlpportal.DlpPortalServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.Id;

@RunWith(RobolectricTestRunner.class)
public class BookEditorTest {

	/**
	 * newFolder throws if a folder with that name already exists, so setUp, which creates "res",
	 * "dlc" and "ws", can run only once per test.
	 */
	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	/**
	 * Null until setUp runs, so every test calls setUp before it touches these fields.
	 */
	private CWResourcesFactory mResources;
	private CWWorkspace mWorkspace;

	/**
	 * The resources of the shipped database, the design styles of the portal stand-in and a
	 * workspace that knows photobooks.
	 */
	@SuppressWarnings("unchecked")
	private DesignStyleV2 setUp(DlpPortalServer portal) throws Exception {
		CWMResources.ResourceDatabase db = new CWMResources.ResourceDatabase(Version.getZipFilename(), Version.getDatabaseFilename(),
				Version.getDatabaseMD5(), Version.getDatabaseSize(), Version.getDatabaseCompressedSize());
		mResources = new CWResourcesFactory(mTmp.newFolder("res"), db, CWResourcesFactory.H2Filesystem.DEFAULT, null, null, null);
		CWClient client = new CWClient(7, 2014003, "de", 0, null);
		// Design style downloads go to the portal server started by the test, which is why setUp
		// takes the running server.
		client.setAlternateAPILink(portal.getUrl());
		mResources.setDlcManager(new DLCManagerImpl(mTmp.newFolder("dlc"), mResources, null, client));
		// The get() waits for the workspace to open, so the following calls see a ready workspace.
		mWorkspace = CWWorkspace.open(mTmp.newFolder("ws"), mResources, DataSourcePool.create(), "device").get();
		// Registered so that the create and load calls in the tests can produce CWProjectBook
		// projects.
		mWorkspace.addProjectModelKinds(CWProjectBook.class);
		return mResources.getDlcManager().getDesignStyle("125105");
	}

	/**
	 * Keeps the group's getSortedAreas order and skips image areas without a photo, so an empty
	 * page contributes nothing and a group without photos gives an empty list.
	 */
	private static List<Id> imagesOf(ProjectDocumentBook doc, GroupId group) {
		List<Id> ids = new ArrayList<>();
		for (Area a : doc.getGroup(group).getSortedAreas()) {
			// The type is checked first so that getAbstraction(AreaImage.class) is only asked of
			// image areas.
			if (a.getType() == AreaType.Image && a.getAbstraction(AreaImage.class).getImage() != null) {
				ids.add(a.getAbstraction(AreaImage.class).getImage());
			}
		}
		return ids;
	}

	/**
	 * A generated photobook has the pages asked for (cover and double pages), every photo placed
	 * once on the pages in their order, the title on the cover and the spine; it loads again as
	 * saved.
	 */
	@Test
	public void generatedBookHasItsPagesAndPhotos() throws Exception {
		// Try-with-resources stops the server even when an assertion fails.
		try (DlpPortalServer portal = DlpPortalServer.start(new File("stubs/dlpportal/files"))) {
			DesignStyleV2 style = setUp(portal);
			CWProjectBook book = mWorkspace.create(CWProjectBook.class, "Holiday", DTProjectStatus.ProjectStatus.Normal).get();
			List<Id> photos = new ArrayList<>();
			for (int i = 0; i < 40; i++) {
				photos.add(Id.create("local-fs", "photos", "p" + i + ".jpg"));
			}
			// With 40 photos on 26 single pages the average is 40/26 ≈ 1.54 photos per page, and a
			// page may hold up to 4.
			book.autoGenerateProduct(DataSourcePool.create(), new CWProjectBook.AutoGeneratorParams().setIdArticle(1001).setTitle("Holiday")
					.setSinglePages(26).setMaxPhotosPerPage(4).setAveragePhotosPerPage(40 / 26f).setUsersPhotos(photos).setDesignStyle(style), false);

			ProjectDocumentBook doc = book.getModel().get();
			BookEditor editor = BookEditor.edit(mResources, doc, book);
			assertEquals(26, editor.getSinglePages());
			// 26 single pages make 13 double pages plus the cover, so there are 14 groups.
			assertEquals(14, editor.getGroupIDs().size());
			assertNotNull(doc.getGroup(GroupId.Cover));
			assertEquals("125105", doc.getDesignStyle());

			List<Id> placed = new ArrayList<>();
			for (GroupId id : editor.getGroupIDs()) {
				placed.addAll(imagesOf(doc, id));
			}
			// Concatenating the groups in getGroupIDs order must give exactly the input list, so
			// no photo may be dropped, repeated or reordered.
			assertEquals(photos, placed);
			// the front cover shows the first photo with the title, the spine the title
			assertEquals(photos.get(0), imagesOf(doc, GroupId.Cover).get(0));
			List<Area> coverAreas = doc.getGroup(GroupId.Cover).getSortedAreas();
			assertEquals("Holiday", HtmlTextEditorPPM.editHTML(editor.getTitleArea(coverAreas).get(0)).getText().trim());
			assertEquals("Holiday", HtmlTextEditorPPM.editHTML(doc.getArea(UID.SPINE_TEXT).getAbstraction(AreaHtml.class)).getText().trim());

			// The project is loaded again by id from the workspace, and its model is compared with
			// the one in memory.
			ProjectDocumentBook loaded = ((CWProjectBook) mWorkspace.load(book.getId()).get()).getModel().get();
			assertEquals(doc.getGroupCount(), loaded.getGroupCount());
			assertEquals(imagesOf(doc, GroupId.DoublePage5), imagesOf(loaded, GroupId.DoublePage5));
		}
	}

	/**
	 * Pages are added and removed two at a time within the article's limits; a moved double page
	 * takes its photos along and those in between shift one place.
	 */
	@Test
	public void pagesAreAddedRemovedAndMoved() throws Exception {
		try (DlpPortalServer portal = DlpPortalServer.start(new File("stubs/dlpportal/files"))) {
			DesignStyleV2 style = setUp(portal);
			CWProjectBook book = mWorkspace.create(CWProjectBook.class, "Moves", DTProjectStatus.ProjectStatus.Normal).get();
			List<Id> photos = new ArrayList<>();
			for (int i = 0; i < 26; i++) {
				photos.add(Id.create("local-fs", "photos", "p" + i + ".jpg"));
			}
			// With at most one photo per page, the 26 photos spread over the 26 single pages.
			book.autoGenerateProduct(DataSourcePool.create(), new CWProjectBook.AutoGeneratorParams().setIdArticle(1001).setTitle("Moves")
					.setSinglePages(26).setMaxPhotosPerPage(1).setUsersPhotos(photos).setDesignStyle(style), true);
			BookEditor editor = BookEditor.edit(mResources, book.getModel().get(), book);

			// At 26 pages nothing can be removed, so 26 is this article's lower limit.
			assertFalse(editor.canRemovePages());
			// Two pages go after the last double page, DoublePage13, so the new group is
			// DoublePage14 and the book has 28 pages.
			assertEquals(GroupId.DoublePage14, editor.addPages().get(0));
			assertEquals(28, editor.getSinglePages());
			assertTrue(editor.isLeftPageEmpty(GroupId.DoublePage13) == false);
			// a drop's effect task holds a photo of the page, then waits for its group; the shuffle
			// buttons' check of the page, waiting for that photo, must not hold the group meanwhile
			Group page = editor.getDocument().getGroup(GroupId.DoublePage1);
			// The test thread holds the monitor of the page's first user area, just as a drop's
			// effect task holds a photo.
			synchronized (page.getSubGroup(SubGroupId.USER()).getSortedAreas().get(0)) {
				Thread check = new Thread(new FutureTask<>(() -> editor.isMoreThanOneLayoutAvailable(GroupId.DoublePage1, PlaneType.LeftPageCut)));
				check.start();
				// The loop waits until the check blocks on that area, or until it finishes if it
				// never takes that lock.
				while (check.getState() != Thread.State.BLOCKED && check.isAlive()) {
					Thread.sleep(10);
				}
				FutureTask<Void> effect = new FutureTask<>(() -> {
					synchronized (page) {
						return null;
					}
				});
				new Thread(effect).start();
				// If the check thread still holds the group's monitor, the effect never runs, and
				// the 20-second timeout throws and fails the test.
				effect.get(20, TimeUnit.SECONDS);
			}
			assertTrue(editor.canRemovePages());
			// This works only after addPages, because 28 is above the limit of 26 seen before.
			editor.removePages();
			assertEquals(26, editor.getSinglePages());

			ProjectDocumentBook doc = editor.getDocument();
			List<Id> dp1 = imagesOf(doc, GroupId.DoublePage1);
			List<Id> dp2 = imagesOf(doc, GroupId.DoublePage2);
			List<Id> dp3 = imagesOf(doc, GroupId.DoublePage3);
			// Before the move the pages are [A,B,C]; moving DoublePage1 to DoublePage3 gives
			// [B,C,A], so the pages in between shift one place forward.
			editor.movePage(GroupId.DoublePage1, GroupId.DoublePage3);
			assertEquals(dp2, imagesOf(doc, GroupId.DoublePage1));
			assertEquals(dp3, imagesOf(doc, GroupId.DoublePage2));
			assertEquals(dp1, imagesOf(doc, GroupId.DoublePage3));
			// After the move, every group's left background area id must still name an area in the
			// document.
			for (Group g : editor.getGroups(false)) {
				assertTrue(doc.hasArea(editor.getLeftBackgroundAreaId(g.getId())));
			}
		}
	}
}
