/*
 * Project type for creative prints: it ties the kind id to ProjectDocumentCreativePrint, reports
 * the document's one article, and declares no migrations. initEmpty sets a new model first and
 * then saves it together with the name and article entries in a single save call.
 */
package de.brilaro.cewe.printcreative;

import de.brilaro.cewe.poster.PosterEditor;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWProjectIndex;
import de.brilaro.cewe.project.CWProjectPPM;
import de.brilaro.cewe.project.DTArticles;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.projectmanager.Migration;
import de.brilaro.projectmanager.Scrapers;

import java.util.ArrayList;
import java.util.List;

import std.None;
import std.Result;
import std.datasource.DSErr;

/**
 * The project of a creative print: its document in project.ppm.
 */
public class CWProjectPrintCreative extends CWProjectPPM<ProjectDocumentCreativePrint> {
	public static final String ID = "cwprintcreative";

	@Override
	public String getProjectModelKind() {
		return ID;
	}

	@Override
	public Class<ProjectDocumentCreativePrint> getProjectModelType() {
		return ProjectDocumentCreativePrint.class;
	}

	/**
	 * The article of the document, none while no document is loaded.
	 */
	@Override
	public List<Integer> getArticleIds() {
		// A fresh list on each call, holding at most one id.
		List<Integer> ids = new ArrayList<>();
		if (getModel().isPresent()) {
			ids.add(getModel().get().getArticleIdAsInt());
		}
		return ids;
	}

	@Override
	protected List<Migration> getProjectMigrations() {
		// An empty list, so no migrations run for this kind.
		return new ArrayList<>();
	}

	/**
	 * Makes the project an empty creative print (the first article of the creative prints) and
	 * saves it with its name and article.
	 */
	public void initEmpty(String projectName) throws Exception {
		// The cast requires the project's resources to be a CWResourcesFactory; any other kind
		// throws ClassCastException.
		CWResourcesFactory resources = (CWResourcesFactory) getCWResources();
		List<Integer> articles = resources.getArticleProvider().getArticles(ArticleCategory.PrintCreative);
		if (articles.isEmpty()) {
			throw new EntityNotFoundException("no creative print article");
		}
		// Only the first article of the category is used; the other entries are ignored.
		int articleId = articles.get(0);
		setModel(PosterEditor.create(resources, new ProjectDocumentCreativePrint(), articleId, UtilWDYPPM.Orientation.DEFAULT, GroupId.Page0));
		DTArticles dt = new DTArticles(DTArticles.CWArticles.create(Integer.toString(articleId)));
		// Inside the save, the project name is written first, and the article list is written only
		// if that succeeded.
		Result<None, DSErr> res = save(CWProject.SafeKind.Auto, tx -> Scrapers.writeProjectName(tx, projectName)
				.ifOk(nothing -> CWProjectIndex.writeProjectArticles(tx, dt)));
		// The data source error is rethrown wrapped in a checked Exception; the model set above
		// stays in memory.
		if (!res.isOk()) {
			throw new Exception(res.getErr().asException());
		}
	}
}
