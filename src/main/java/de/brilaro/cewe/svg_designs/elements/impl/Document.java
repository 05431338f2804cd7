/*
 * Represents one SVG file of a design, with the resolver used to read it and two placeholder
 * counts. Each count starts at -1, meaning unknown. The first getter that finds a count unknown
 * parses the file through SvgParser and fills whichever counts are still unknown, so a count set
 * beforehand is kept.
 */
package de.brilaro.cewe.svg_designs.elements.impl;

import de.brilaro.cewe.svg_designs.Design;
import de.brilaro.cewe.svg_designs.FileResolver;
import de.brilaro.cewe.svg_designs.collection.SvgParser;
import de.brilaro.cewe.svg_designs.elements.DesignDocument;

import std.Result;
import std.datasource.DS;
import std.datasource.abstractions.dao.Path;

/**
 * A design's SVG file. The counts of its placeholders are read from the file the first time they
 * are asked for, unless they were set (from a stored collection).
 */
public class Document implements DesignDocument {
	private final Design mDesign;
	private final FileResolver mFileResolver;
	private final Path mDesignPath;
	private final Path mFilePath;
	private String mDesignElementId;
	/**
	 * -1 means not yet known; either a setter or count() replaces it.
	 */
	private int mImagePlaceholderCount = -1;
	private int mTextAreaCount = -1;

	public Document(Design design, FileResolver fileResolver, Path designPath, Path filePath) {
		mDesign = design;
		mFileResolver = fileResolver;
		mDesignPath = designPath;
		mFilePath = filePath;
		mDesignElementId = design.getDesignElementId();
	}

	@Override
	public Design getDesign() {
		return mDesign;
	}

	@Override
	public Path getFilePath() {
		return mFilePath;
	}

	public Path getDesignPath() {
		return mDesignPath;
	}

	@Override
	public String getDesignElementId() {
		return mDesignElementId;
	}

	@Override
	public void setDesignElementId(String designElementId) {
		mDesignElementId = designElementId;
	}

	@Override
	public synchronized int getImagePlaceholderCount() {
		if (mImagePlaceholderCount < 0) {
			count();
		}
		return mImagePlaceholderCount;
	}

	@Override
	public synchronized void setImagePlaceHolderCount(int count) {
		mImagePlaceholderCount = count;
	}

	@Override
	public synchronized int getTextAreaCount() {
		if (mTextAreaCount < 0) {
			count();
		}
		return mTextAreaCount;
	}

	@Override
	public synchronized void setTextAreaCount(int count) {
		mTextAreaCount = count;
	}

	@Override
	public boolean allowsNewText() {
		// This may read and parse the file if the text-area count is still unknown.
		return getTextAreaCount() > 0;
	}

	private void count() {
		// If the read fails, IllegalStateException is thrown before any field changes, so the
		// counts stay -1 and the next getter call tries again.
		SvgParser.Placeholders p = DS.read(mFileResolver.getDataSourceBehindPath(mFilePath), mFilePath,
				in -> Result.ok(SvgParser.get().getPlaceholders(in))).getOrThrow(err -> new IllegalStateException("failed to read design " + mFilePath, err.asException()));
		// A count is filled only if it is still unknown. For example, after
		// setImagePlaceHolderCount(2), a first getTextAreaCount() stores the file's number of text
		// areas but keeps the image count at 2.
		if (mImagePlaceholderCount < 0) {
			mImagePlaceholderCount = p.images.size();
		}
		if (mTextAreaCount < 0) {
			mTextAreaCount = p.texts.size();
		}
	}

	@Override
	public String toString() {
		return mFilePath.toString();
	}
}
