package de.brilaro.cewe.ordertxt.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of an order text: its number and the files it is produced of.
 */
public class TxTPage {

	private int mPageNumber;
	private final List<String> mFiles = new ArrayList<>();

	public int getPageNumber() {
		return mPageNumber;
	}

	public void setPageNumber(int pageNumber) {
		mPageNumber = pageNumber;
	}

	public List<String> getFiles() {
		return mFiles;
	}

	public void addFile(String file) {
		mFiles.add(file);
	}
}
