package de.brilaro.cewe.resources;

import org.h2.jdbcx.JdbcConnectionPool;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import std.datasource.abstractions.dao.Id;

/**
 * The backgrounds of the resource database: the one-colour ("multi-colour") backgrounds of table
 * BACKGROUND_COLOR, whose id names the colour.
 */
public class BackgroundProvider {

	private final JdbcConnectionPool mPool;

	public BackgroundProvider(JdbcConnectionPool pool) {
		mPool = pool;
	}

	/**
	 * The one-colour backgrounds in the order of the colour table.
	 */
	public List<CWColor> getMultiColorBackgrounds() {
		return query("SELECT ID, COLOR, SORT FROM BACKGROUND_COLOR ORDER BY SORT", null);
	}

	/**
	 * The one-colour background of the id, null if the id names none.
	 */
	public CWColor getMultiColorBackground(String id) {
		List<CWColor> l = query("SELECT ID, COLOR, SORT FROM BACKGROUND_COLOR WHERE ID = ?", id);
		return l.isEmpty() ? null : l.get(0);
	}

	/**
	 * The colour a background area of the id is drawn in: that of its one-colour background, none (0) for an image background.
	 */
	public int getBackgroundColor(Id background) {
		CWColor color = background == null ? null : getMultiColorBackground(background.getLastSegment());
		return color == null ? 0 : color.getColor();
	}

	private List<CWColor> query(String sql, String id) {
		List<CWColor> ret = new ArrayList<>();
		try (Connection c = mPool.getConnection(); PreparedStatement st = c.prepareStatement(sql)) {
			if (id != null) {
				st.setString(1, id);
			}
			try (ResultSet rs = st.executeQuery()) {
				while (rs.next()) {
					ret.add(new CWColor(rs.getString(1), (int) (rs.getLong(2) | 0xff000000L), rs.getInt(3)));
				}
			}
		} catch (SQLException e) {
			throw new IllegalStateException("resource database: " + sql, e);
		}
		return ret;
	}
}
