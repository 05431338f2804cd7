/*
 * Generates a photobook's content in one pass. pages() lists the editor's content pages in book
 * order, and distribute() spreads the photos over them when no distribution is given. generate()
 * then lays out each page through the editor, followed by the cover, the spine title and the
 * refinement. The cover settings sit in a shared config that generate() reads once at its start,
 * so swapping the config affects only later runs.
 */
package de.brilaro.cewe.book;

import de.brilaro.cewe.book.DesignStyleV2.exceptions.ApplicationException;
import de.brilaro.cewe.book.distribution.BookDistribution;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.html.BlockElement;

import java.util.ArrayList;
import java.util.List;

import std.datasource.abstractions.dao.Id;

/**
 * Generates a photobook's pages: distributes the photos over the pages (or takes a given
 * distribution), lays each page out with its design style's layouts, and makes the cover with a
 * cover photo and the title (on the front and the spine).
 */
public final class BookAssistent {

	/**
	 * How the generator makes the cover.
	 */
	public static class AutoGeneratorConfig {
		private boolean coverPhoto = true;
		private boolean titleOnSpine = true;

		public boolean isCoverPhoto() {
			return coverPhoto;
		}

		public AutoGeneratorConfig setCoverPhoto(boolean coverPhoto) {
			this.coverPhoto = coverPhoto;
			return this;
		}

		public boolean isTitleOnSpine() {
			return titleOnSpine;
		}

		public AutoGeneratorConfig setTitleOnSpine(boolean titleOnSpine) {
			this.titleOnSpine = titleOnSpine;
			return this;
		}
	}

	/**
	 * Volatile so a config set on one thread is seen by generators on others; the setter keeps it
	 * non-null.
	 */
	private static volatile AutoGeneratorConfig sConfig = new AutoGeneratorConfig();

	private BookAssistent() {
	}

	public static void setAutoGeneratorConfig(AutoGeneratorConfig config) {
		// Null restores the defaults, with both the cover photo and the spine title on.
		sConfig = config == null ? new AutoGeneratorConfig() : config;
	}

	public static AutoGeneratorConfig getAutoGeneratorConfig() {
		return sConfig;
	}

	/**
	 * The content pages in book order: the right half of the first double page, both halves of the
	 * ones between, the left half of the last.
	 */
	static List<Object[]> pages(BookEditor editor) {
		List<Object[]> pages = new ArrayList<>();
		List<GroupId> ids = editor.getGroupIDs();
		// Each double page yields its left half unless it is the first, and its right half unless
		// it is the last. With three double pages this gives 0 right, 1 left, 1 right, 2 left; a
		// single double page yields nothing.
		for (int i = 0; i < ids.size(); i++) {
			if (i > 0) {
				pages.add(new Object[] {ids.get(i), PlaneType.LeftPageBleed});
			}
			if (i < ids.size() - 1) {
				pages.add(new Object[] {ids.get(i), PlaneType.RightPageBleed});
			}
		}
		return pages;
	}

	/**
	 * The photos per content page: evenly spread in their order, at most maxPerPage on a page.
	 */
	static BookDistribution distribute(List<Id> photos, int singlePages, int maxPerPage) {
		List<BookDistribution.DoublePage> doublePages = new ArrayList<>();
		int placed = 0;
		List<List<BookDistribution.DoublePage.PageElement>> perPage = new ArrayList<>();
		for (int p = 0; p < singlePages; p++) {
			// The end is the cumulative share of the photos. With 5 photos over 4 pages the ends
			// are 1, 2, 3, 5, so the pages hold 1, 1, 1 and 2 photos.
			int end = (int) Math.floor((p + 1) * (double) photos.size() / singlePages);
			List<BookDistribution.DoublePage.PageElement> page = new ArrayList<>();
			for (; placed < end && page.size() < maxPerPage; placed++) {
				page.add(new BookDistribution.DoublePage.PageElement(photos.get(placed)));
			}
			// Photos beyond maxPerPage are dropped rather than carried over. With 6 photos, 2
			// pages and a maximum of 2, the first page takes photos 0 and 1, and photo 2 is
			// skipped.
			placed = Math.max(placed, end);
			perPage.add(page);
		}
		// The first double page has no left content page, so the remaining pages pair up left and
		// right, and an odd last page gets a null right. Flattening left-then-right in generate()
		// restores the order of pages().
		doublePages.add(new BookDistribution.DoublePage(null, perPage.isEmpty() ? new ArrayList<>() : perPage.get(0)));
		for (int p = 1; p < singlePages; p += 2) {
			doublePages.add(new BookDistribution.DoublePage(perPage.get(p), p + 1 < singlePages ? perPage.get(p + 1) : null));
		}
		return new BookDistribution(doublePages);
	}

	/**
	 * Fills the editor's book (its pages made already) as the parameters say.
	 */
	public static void generate(BookEditor editor, CWProjectBook.AutoGeneratorParams params) throws ApplicationException, InterruptedException {
		AutoGeneratorConfig config = sConfig;
		List<Object[]> pages = pages(editor);
		List<Id> photos = params.getUsersPhotos();
		BookDistribution distribution = params.getProvidedBookDistribution();
		if (distribution == null && photos != null) {
			distribution = distribute(photos, pages.size(), Math.max(1, params.getMaxPhotosPerPage()));
		}
		// The count is the rounded average clamped to 1 through the maximum: an average of 3.4
		// with a maximum of 2 gives 2 placeholder boxes.
		int emptyCount = Math.max(1, Math.min(Math.round(params.getAveragePhotosPerPage()), Math.max(1, params.getMaxPhotosPerPage())));
		List<List<Id>> perPage = new ArrayList<>();
		if (distribution != null) {
			for (BookDistribution.DoublePage dp : distribution.getDoublePages()) {
				for (List<BookDistribution.DoublePage.PageElement> side : java.util.Arrays.asList(dp.getLeft(), dp.getRight())) {
					if (side != null) {
						List<Id> ids = new ArrayList<>();
						for (BookDistribution.DoublePage.PageElement e : side) {
							ids.add(e.getPhotoId());
						}
						perPage.add(ids);
					}
				}
			}
		}
		for (int i = 0; i < pages.size(); i++) {
			if (Thread.currentThread().isInterrupted()) {
				throw new InterruptedException();
			}
			GroupId group = (GroupId) pages.get(i)[0];
			PlaneType plane = (PlaneType) pages.get(i)[1];
			// A page without photos gets null placeholders only when empty pages are asked for or
			// no photos were given; otherwise it is left as it is.
			if (i < perPage.size() && !perPage.get(i).isEmpty()) {
				editor.layoutPage(group, plane, perPage.get(i));
			} else if (params.getEmptyPages() || photos == null) {
				List<Id> none = new ArrayList<>();
				for (int k = 0; k < emptyCount; k++) {
					none.add(null);
				}
				editor.layoutPage(group, plane, none);
			}
			if (params.getProgress() != null) {
				// Dividing by one more than the page count keeps the last step for the cover, so
				// progress reaches 1 only at the end.
				params.getProgress().notifyProgress((i + 1f) / (pages.size() + 1));
			}
		}
		Id cover = null;
		// With empty pages no cover photo is used, but layoutCover still adds the title area.
		if (config.isCoverPhoto() && !params.getEmptyPages()) {
			if (params.getPotentialCoverPhotos() != null && !params.getPotentialCoverPhotos().isEmpty()) {
				cover = params.getPotentialCoverPhotos().get(0);
			} else if (photos != null && !photos.isEmpty()) {
				cover = photos.get(0);
			}
		}
		editor.layoutCover(cover, params.getTitle());
		if (config.isTitleOnSpine() && params.getTitle() != null) {
			editor.setTextOnSpine(params.getTitle(), null, BlockElement.InlineElementLayouter.Mode.CENTER);
		}
		editor.setRefinement(params.getRefinementType(), params.getRefinementId());
		if (params.getProgress() != null) {
			params.getProgress().notifyProgress(1f);
		}
	}
}
