package de.brilaro.cewe.project;

import de.brilaro.projectmanager.WorkspaceIndexBuilder;

import std.None;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.Path;

/**
 * The project values of the workspace index beyond those every entry has: the ordered articles.
 */
public final class CWProjectIndex {

	static final Path META = Path.create("meta");
	static final String KEY_ARTICLES = "articles";

	private CWProjectIndex() {
	}

	/**
	 * The index the workspace screens list the projects from.
	 */
	public static WorkspaceIndexBuilder.WorkspaceIndexDefinition getDefaultIndex(String id) {
		return WorkspaceIndexBuilder.declare(id)
				.add((prj, entry) -> readProjectArticles(prj).ifOk(a -> {
					entry.put(DTArticles.class, a);
					return Result.none();
				}))
				.create();
	}

	public static Result<None, DSErr> writeProjectArticles(DataSourceTransaction t, DTArticles articles) {
		return DS.mkdirs(t, META).ifOk(n -> DS.writeUTF8(t, Path.createChild(META, KEY_ARTICLES), articles.getValue().toString()));
	}

	/**
	 * A project without written articles has none.
	 */
	public static Result<DTArticles, DSErr> readProjectArticles(DataSourceTransaction t) {
		Path p = Path.createChild(META, KEY_ARTICLES);
		return DS.exists(t, p).ifOk(exists -> exists
				? DS.readText(t, p, "UTF-8").map(s -> new DTArticles(DTArticles.CWArticles.parse(s)))
				: Result.ok(new DTArticles(DTArticles.CWArticles.create())));
	}
}
