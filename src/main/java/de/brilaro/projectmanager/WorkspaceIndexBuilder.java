package de.brilaro.projectmanager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import std.None;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DTOBuilder;
import std.datasource.DataSourceTransaction;

/**
 * Declares an index of a workspace: its id and the scrapers that read a project's values into
 * the project's index entry (next to the id, name, type, status and times every entry has).
 */
public final class WorkspaceIndexBuilder {

	/**
	 * Reads values of one project (its data, in a transaction) into its index entry.
	 */
	public interface IndexScraper {
		Result<None, DSErr> scrape(DataSourceTransaction project, DTOBuilder entry);
	}

	private final String mId;
	private final List<IndexScraper> mScrapers = new ArrayList<>();

	private WorkspaceIndexBuilder(String id) {
		mId = id;
	}

	public static WorkspaceIndexBuilder declare(String id) {
		return new WorkspaceIndexBuilder(id);
	}

	public WorkspaceIndexBuilder add(IndexScraper scraper) {
		mScrapers.add(scraper);
		return this;
	}

	public WorkspaceIndexDefinition create() {
		return new WorkspaceIndexDefinition(mId, new ArrayList<>(mScrapers));
	}

	public static final class WorkspaceIndexDefinition {
		private final String mId;
		private final List<IndexScraper> mScrapers;

		private WorkspaceIndexDefinition(String id, List<IndexScraper> scrapers) {
			mId = id;
			mScrapers = Collections.unmodifiableList(scrapers);
		}

		public String getId() {
			return mId;
		}

		public List<IndexScraper> getScrapers() {
			return mScrapers;
		}
	}
}
