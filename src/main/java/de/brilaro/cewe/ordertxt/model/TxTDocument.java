package de.brilaro.cewe.ordertxt.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The order text of one project: its article, how many are ordered and its pages.
 */
public class TxTDocument {

	private int mArticleId;
	private int mQuantity = 1;
	private int mPageCount;
	private List<TxTPage> mPages = new ArrayList<>();
	private String mProjectMetaFile;

	public int getArticleId() {
		return mArticleId;
	}

	public void setArticleId(int articleId) {
		mArticleId = articleId;
	}

	public int getQuantity() {
		return mQuantity;
	}

	public void setQuantity(int quantity) {
		mQuantity = quantity;
	}

	public int getPageCount() {
		return mPageCount;
	}

	public void setPageCount(int pageCount) {
		mPageCount = pageCount;
	}

	public List<TxTPage> getPages() {
		return mPages;
	}

	public void setPages(List<TxTPage> pages) {
		mPages = pages;
	}

	public String getProjectMetaFile() {
		return mProjectMetaFile;
	}

	public void setProjectMetaFile(String projectMetaFile) {
		mProjectMetaFile = projectMetaFile;
	}

	/**
	 * The lines of the order text: article, quantity, page count, then one line per page file.
	 */
	public List<String> toLines() {
		List<String> lines = new ArrayList<>();
		lines.add("article=" + mArticleId);
		lines.add("quantity=" + mQuantity);
		lines.add("pages=" + mPageCount);
		if (mProjectMetaFile != null) {
			lines.add("meta=" + mProjectMetaFile);
		}
		for (TxTPage page : mPages) {
			for (String file : page.getFiles()) {
				lines.add("page" + page.getPageNumber() + "=" + file);
			}
		}
		return lines;
	}
}
