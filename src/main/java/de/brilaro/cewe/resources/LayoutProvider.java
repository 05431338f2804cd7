package de.brilaro.cewe.resources;

import de.brilaro.cewe.resources.layout.Template;
import de.brilaro.cewe.xtci.EntityNotFoundException;

import org.h2.jdbcx.JdbcConnectionPool;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

/**
 * The page layouts of the resource database (table LAYOUT): each belongs to a layout collection
 * (its CATEGORY_ID) and holds a number of photo and text boxes.
 */
public class LayoutProvider {

	/**
	 * A condition a layout must meet to be offered.
	 */
	public interface Filter {
		boolean accept(Template template);
	}

	/**
	 * The layouts of some layout collections, loaded once.
	 */
	public static class LayoutFilterRef {
		private final Collection<String> collections;
		private final List<Template> templates;

		LayoutFilterRef(Collection<String> collections, List<Template> templates) {
			this.collections = collections;
			this.templates = Collections.unmodifiableList(templates);
		}

		/**
		 * The collections loaded, null for all.
		 */
		public Collection<String> getLayoutCollections() {
			return collections;
		}

		public List<Template> getTemplates() {
			return templates;
		}

		/**
		 * The layouts every filter accepts.
		 */
		public List<Template> filter(List<Filter> filters) {
			List<Template> ret = new ArrayList<>();
			for (Template t : templates) {
				if (accepts(filters, t)) {
					ret.add(t);
				}
			}
			return ret;
		}
	}

	private final JdbcConnectionPool mPool;

	public LayoutProvider(JdbcConnectionPool pool) {
		mPool = pool;
	}

	static boolean accepts(List<Filter> filters, Template t) {
		if (filters != null) {
			for (Filter f : filters) {
				if (f != null && !f.accept(t)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * All layouts.
	 */
	public LayoutFilterRef loadLayoutFilters() {
		return loadLayoutFilters((Collection<String>) null);
	}

	public LayoutFilterRef loadLayoutFilters(String[] layoutCollections) {
		return loadLayoutFilters(layoutCollections == null ? null : Arrays.asList(layoutCollections));
	}

	/**
	 * The layouts of the collections (all for null).
	 */
	public LayoutFilterRef loadLayoutFilters(Collection<String> layoutCollections) {
		List<Template> templates = new ArrayList<>();
		try (Connection c = mPool.getConnection();
			 PreparedStatement st = c.prepareStatement("SELECT ID, CATEGORY_ID, NAME, IMAGE_AREAS, TEXT_AREAS FROM LAYOUT ORDER BY IMAGE_AREAS, ID");
			 ResultSet rs = st.executeQuery()) {
			while (rs.next()) {
				String collection = String.valueOf(rs.getInt(2));
				if (layoutCollections == null || layoutCollections.contains(collection)) {
					templates.add(new Template(rs.getInt(1), rs.getString(3), collection, rs.getInt(4), rs.getInt(5)));
				}
			}
		} catch (SQLException e) {
			throw new IllegalStateException("resource database: layouts", e);
		}
		return new LayoutFilterRef(layoutCollections, templates);
	}

	/**
	 * The layouts of the collections with exactly the number of photos.
	 */
	public List<Template> getTemplates(Collection<String> layoutCollections, int imageCount) {
		List<Template> ret = new ArrayList<>();
		for (Template t : loadLayoutFilters(layoutCollections).getTemplates()) {
			if (t.getImageCount() == imageCount) {
				ret.add(t);
			}
		}
		return ret;
	}

	/**
	 * The accepted layouts with the number of photos (any for -1).
	 */
	public List<Template> getLayouts(List<Filter> filters, LayoutFilterRef layouts, int photoCount) {
		List<Template> ret = new ArrayList<>();
		for (Template t : layouts.filter(filters)) {
			if (photoCount < 0 || t.getImageCount() == photoCount) {
				ret.add(t);
			}
		}
		return ret;
	}

	/**
	 * The numbers of photos per page the accepted layouts offer, ascending.
	 *
	 * @throws EntityNotFoundException if no layout is accepted
	 */
	public List<Integer> getLayoutPhotosPerPageCombinations(List<Filter> filters, LayoutFilterRef layouts) throws EntityNotFoundException {
		TreeSet<Integer> counts = new TreeSet<>();
		for (Template t : layouts.filter(filters)) {
			counts.add(t.getImageCount());
		}
		if (counts.isEmpty()) {
			throw new EntityNotFoundException("no layouts for the filters in " + layouts.getLayoutCollections());
		}
		return new ArrayList<>(counts);
	}
}
