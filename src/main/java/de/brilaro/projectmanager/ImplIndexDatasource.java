/*
 * Keeps an in-memory index of a workspace's projects: one DTO per project, keyed by project id.
 * refresh and selectiveRefresh open each listed project, scrape it inside a transaction into a
 * fresh entry and close it again; deleteIdsFromIndex drops entries. Queries go through execute,
 * whose transaction offers only DSQuery. Its withEntries runs select, which filters, sorts and
 * limits the entries into a new list and hands that list to the consumer in a ListIterator.
 * Changes and selection synchronize on the instance, so a query never sees a half-applied refresh,
 * and the list it gets is not changed by later ones.
 */
package de.brilaro.projectmanager;

import de.brilaro.projectmanager.meta.DTProjectHealthStatus;
import de.brilaro.projectmanager.meta.DTProjectStatus;
import de.brilaro.projectmanager.meta.DTProjectType;

import com.brilaro.wiz.Repair;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import std.Function;
import std.None;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DTOBuilder;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.Iterator;
import std.datasource.abstractions.dao.DTCreatedAt;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.DTLocalFile;
import std.datasource.abstractions.dao.Field;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.Capabilities;

/**
 * An index of a workspace as a data source: one entry per project (DTId with the project id as
 * first segment, name, type, status, times, health and what the definition's scrapers add), held
 * in memory and answered to any query by filtering, sorting and limiting the entries.
 */
class ImplIndexDatasource implements DataSource {

	private final ImplWizWorkspace mWorkspace;
	private final WorkspaceIndexBuilder.WorkspaceIndexDefinition mDefinition;
	/**
	 * Insertion-ordered: unsorted queries list projects in the order first indexed, and re-putting
	 * an existing id keeps its place.
	 */
	private final Map<String, DTO> mEntries = new LinkedHashMap<>();

	ImplIndexDatasource(ImplWizWorkspace workspace, WorkspaceIndexBuilder.WorkspaceIndexDefinition definition) {
		mWorkspace = workspace;
		mDefinition = definition;
	}

	@Override
	public String getId() {
		// The same id names the DTO definition and is passed with the project id to every entry's
		// Id.
		return "index-" + mDefinition.getId();
	}

	/**
	 * Reads all projects of the workspace anew.
	 */
	Result<ImplIndexDatasource, DSErr> refresh() {
		// Always ok; projects that cannot be opened just lose their entries.
		selectiveRefresh(mWorkspace.getProjects().getProjectsFolders(), true);
		return Result.ok(this);
	}

	/**
	 * Reads the projects of the folders; with clearAll the entries of all other projects are
	 * dropped, otherwise only those of projects that are gone.
	 */
	synchronized void selectiveRefresh(List<File> projectFolders, boolean clearAll) {
		if (clearAll) {
			mEntries.clear();
		}
		List<String> ids = new ArrayList<>();
		for (File f : projectFolders) {
			ids.add(f.getName());
		}
		// Without clearAll, entries are kept for every project whose folder still exists, listed
		// or not. Example: entries {a, b, c}, folders listed [a], workspace holding a and b: c is
		// dropped, b kept unchanged, a rebuilt.
		mEntries.keySet().retainAll(clearAll ? ids : currentIds());
		for (String id : ids) {
			Result<Project, DSErr> p = mWorkspace.getProjects().get(id);
			if (p.hasErr()) {
				mEntries.remove(id);
				continue;
			}
			try {
				// destroy sits in finally so the project's data is closed even when rebuild
				// throws.
				rebuild(p.get());
			} finally {
				p.get().destroy();
			}
		}
	}

	private List<String> currentIds() {
		List<String> ids = new ArrayList<>();
		for (File f : mWorkspace.getProjects().getProjectsFolders()) {
			ids.add(f.getName());
		}
		return ids;
	}

	/**
	 * Scrapes the project into its entry; a project whose values cannot be read is entered as
	 * damaged.
	 */
	synchronized void rebuild(Project p) {
		// Each rebuild starts from a new builder, and the put at the end replaces the old entry
		// whole.
		DTOBuilder b = DTO.define(getId());
		b.put(DTId.class, new DTId(Id.create(getId(), p.getId())));
		// the project's folder, which a repair reads a damaged project from
		File folder = new File(mWorkspace.getDirProjects(), p.getId());
		b.put(DTLocalFile.class, new DTLocalFile(folder));
		// An error from scrape comes from a failing index scraper or from an unreadable type, and
		// marks the entry DAMAGED.
		Result<None, DSErr> r = p.getData().execute(IsolationLevel.Default, t -> scrape(t, b, folder));
		b.put(DTProjectHealthStatus.class, new DTProjectHealthStatus(r.isOk() ? DTProjectHealthStatus.ProjectHealthStatus.OK
				: DTProjectHealthStatus.ProjectHealthStatus.DAMAGED));
		if (r.hasErr()) {
			// listed by its health alone: the workspace adds the damaged to the projects of a status
			b.put(DTProjectStatus.class, null);
		}
		mEntries.put(p.getId(), b.create());
	}

	private Result<None, DSErr> scrape(DataSourceTransaction t, DTOBuilder b, File folder) {
		// A field whose read fails is left out of the entry; the remaining reads still go on.
		Result<String, DSErr> type = Scrapers.readProjectType(t);
		// a type that can't be read is the saved states' (as a repair takes it): a damaged project is listed by type too
		byte[] saved = type.isOk() ? null : Repair.saved(folder, "meta/type");
		// The type is set from the data when readable, else from the saved copy if one exists,
		// else not at all.
		if (type.isOk() || saved != null) {
			b.put(DTProjectType.class, new DTProjectType(type.isOk() ? type.get() : new String(saved, StandardCharsets.UTF_8).trim()));
		}
		Result<DTProjectStatus.ProjectStatus, DSErr> status = Scrapers.readProjectStatus(t);
		if (status.isOk()) {
			b.put(DTProjectStatus.class, new DTProjectStatus(status.get()));
		}
		Result<String, DSErr> name = Scrapers.readProjectName(t);
		if (name.isOk()) {
			b.put(DTDisplayName.class, new DTDisplayName(name.get()));
		}
		Result<Long, DSErr> created = Scrapers.readProjectCreatedAt(t);
		if (created.isOk()) {
			b.put(DTCreatedAt.class, new DTCreatedAt(created.get()));
		}
		Result<Long, DSErr> lastMod = Scrapers.readProjectLastMod(t);
		if (lastMod.isOk()) {
			b.put(DTLastMod.class, new DTLastMod(lastMod.get()));
		}
		// Scrapers run in definition order; the first error skips the rest and becomes the result.
		for (WorkspaceIndexBuilder.IndexScraper s : mDefinition.getScrapers()) {
			Result<None, DSErr> r = s.scrape(t, b);
			if (r.hasErr()) {
				return r;
			}
		}
		// An unreadable type makes the result an error even when the saved copy filled the type,
		// so such a project is still listed as damaged.
		return type.hasErr() ? Result.castErr(type) : Result.none();
	}

	synchronized void deleteIdsFromIndex(List<String> ids) {
		mEntries.keySet().removeAll(ids);
	}

	/**
	 * Filter, then sort, then limit: the limit keeps the first entries after sorting. A negative
	 * limit keeps all. Example: 5 matches with limit 2 give the 2 best-sorted entries, copied out
	 * of the subList view.
	 */
	private synchronized List<DTO> select(DSQuery.Query query) {
		List<DTO> found = new ArrayList<>();
		for (DTO dto : mEntries.values()) {
			if (matches(dto, query.getFilter())) {
				found.add(dto);
			}
		}
		if (!query.getSorting().getTerms().isEmpty()) {
			Collections.sort(found, comparator(query.getSorting()));
		}
		if (query.getLimit() >= 0 && found.size() > query.getLimit()) {
			found = new ArrayList<>(found.subList(0, (int) query.getLimit()));
		}
		return found;
	}

	/**
	 * The filter's terms evaluated left to right; an entry without a term's field does not match
	 * it.
	 */
	private static boolean matches(DTO dto, DSQuery.Filter filter) {
		// There is no precedence: each connective i-1 joins the result so far with term i.
		// Example: A Or B And C evaluates as (A || B) && C. A filter with no terms matches every
		// entry.
		List<DSQuery.FilterTerm> terms = filter.getTerms();
		boolean result = true;
		for (int i = 0; i < terms.size(); i++) {
			boolean term = matches(dto, terms.get(i));
			if (i == 0) {
				result = term;
			} else if (filter.getConnectives().get(i - 1) == DSQuery.FilterConnective.And) {
				result = result && term;
			} else {
				result = result || term;
			}
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	private static boolean matches(DTO dto, DSQuery.FilterTerm term) {
		// A missing field fails every comparator, Less included.
		Result<? extends Field, DSErr> field = dto.getAbstraction(term.getField());
		if (field.hasErr()) {
			return false;
		}
		Object value = field.get().getValue();
		switch (term.getComparator()) {
			case Is:
				// Is uses equals; the other two cast the value to Comparable, so the term's value
				// must be of a type it can compare with. Any other comparator matches nothing.
				return value.equals(term.getValue());
			case GreaterOrEqual:
				return ((Comparable<Object>) value).compareTo(term.getValue()) >= 0;
			case Less:
				return ((Comparable<Object>) value).compareTo(term.getValue()) < 0;
			default:
				return false;
		}
	}

	@SuppressWarnings("unchecked")
	private static Comparator<DTO> comparator(DSQuery.Sorting sorting) {
		// Terms are tried in order until one differs. An entry lacking a term's field sorts after
		// one that has it, whatever the direction; two entries lacking it tie, and the next term
		// decides.
		return (a, b) -> {
			for (DSQuery.SortingTerm t : sorting.getTerms()) {
				Result<? extends Field, DSErr> fa = a.getAbstraction(t.getField());
				Result<? extends Field, DSErr> fb = b.getAbstraction(t.getField());
				int c;
				if (fa.hasErr() || fb.hasErr()) {
					c = fa.hasErr() == fb.hasErr() ? 0 : (fa.hasErr() ? 1 : -1);
				} else {
					c = ((Comparable<Object>) fa.get().getValue()).compareTo(fb.get().getValue());
					if (t.getDirection() == DSQuery.SortingDirection.Descending) {
						c = -c;
					}
				}
				if (c != 0) {
					return c;
				}
			}
			return 0;
		};
	}

	@Override
	public Capabilities getCapabilities() {
		return Capabilities.CapabilitiesBuilder.declare()
				.addIsolation(Capabilities.Cap.guaranteed(IsolationLevel.None))
				.addIsolation(Capabilities.Cap.guaranteed(IsolationLevel.Default))
				.addAbstraction(Capabilities.Cap.guaranteed(DSQuery.class))
				.create();
	}

	@Override
	public <T> Result<T, DSErr> execute(IsolationLevel isolationLevel, Function<Result<T, DSErr>, DataSourceTransaction> closure) {
		// Each call gets a new transaction object, and the closure runs on the calling thread. Any
		// abstraction but DSQuery returns AbstractionNotAvailable.
		return closure.apply(new DataSourceTransaction() {
			@Override
			@SuppressWarnings("unchecked")
			public <A> Result<A, DSErr> getAbstraction(Class<A> abstraction) {
				if (abstraction == DSQuery.class) {
					return Result.ok((A) new DSQuery() {
						@Override
						public Result<Capabilities, DSErr> getCapabilities() {
							return Result.ok(ImplIndexDatasource.this.getCapabilities());
						}

						@Override
						public <R> Result<R, DSErr> withEntries(Query query, Function<Result<R, DSErr>, Iterator<DTO>> consumer) {
							// select runs when withEntries is called, so the entries reflect the
							// index at that moment, not when the transaction began.
							return consumer.apply(new ListIterator(select(query)));
						}
					});
				}
				return Result.err(new DSErr(DSErr.DSErrType.AbstractionNotAvailable, abstraction.getName()));
			}
		});
	}

	/**
	 * A cursor over a fixed list.
	 */
	private static final class ListIterator implements Iterator<DTO> {
		private final List<DTO> mList;
		/**
		 * -1 is before the first entry, so a first move(1) lands on entry 0.
		 */
		private int mPos = -1;

		ListIterator(List<DTO> list) {
			mList = list;
		}

		@Override
		public Result<Long, DSErr> getSizeHint() {
			return Result.ok((long) mList.size());
		}

		@Override
		public Result<DTO, DSErr> getCurrent() {
			if (mPos < 0 || mPos >= mList.size()) {
				return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "no current entry"));
			}
			return Result.ok(mList.get(mPos));
		}

		@Override
		public Result<Long, DSErr> move(long rel) {
			// The target is clamped to -1..size, and the count returned leaves out a step onto
			// either bound. Example with size 3: from -1, move(1) reaches 0 and returns 1; move(5)
			// reaches 3 and returns 3; from 2, move(-10) reaches -1 and returns 2.
			long target = Math.max(-1, Math.min(mList.size(), mPos + rel));
			long moved = Math.abs(target - mPos);
			mPos = (int) target;
			return Result.ok(target >= mList.size() || target < 0 ? Math.max(0, moved - 1) : moved);
		}

		@Override
		public Result<Iterator<DTO>, DSErr> revalidate() {
			// The list never changes, so the iterator stays valid as it is.
			return Result.ok(this);
		}
	}
}
