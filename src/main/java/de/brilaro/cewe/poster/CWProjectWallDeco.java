package de.brilaro.cewe.poster;

import de.brilaro.cewe.cart.XTCIConverter;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWProjectIndex;
import de.brilaro.cewe.project.CWProjectPPM;
import de.brilaro.cewe.project.DTArticles;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.projectmanager.Migration;
import de.brilaro.projectmanager.Scrapers;

import java.util.ArrayList;
import java.util.List;

import std.None;
import std.Result;
import std.datasource.DSErr;

/**
 * The project of a wall decoration: its document in project.ppm.
 */
public class CWProjectWallDeco extends CWProjectPPM<ProjectDocumentWallDeco> {
	public static final String ID = "cwwalldeco";

	@Override
	public String getProjectModelKind() {
		return ID;
	}

	@Override
	public Class<ProjectDocumentWallDeco> getProjectModelType() {
		return ProjectDocumentWallDeco.class;
	}

	/**
	 * The article of the document, none while no document is loaded.
	 */
	@Override
	public List<Integer> getArticleIds() {
		List<Integer> ids = new ArrayList<>();
		if (getModel().isPresent()) {
			ids.add(getModel().get().getArticleIdAsInt());
		}
		return ids;
	}

	/**
	 * The wall holder chosen with the decoration is ordered as a part of its position.
	 */
	@Override
	public XTCIConverter createXTCIConverter() {
		return XTCIConverter.withPart(() -> {
			Integer holder = getModel().isPresent() ? getModel().get().getWallHolder() : null;
			return holder == null ? null : new int[] {holder, 1};
		});
	}

	@Override
	protected List<Migration> getProjectMigrations() {
		return new ArrayList<>();
	}

	/**
	 * Makes the project an empty one of the article (its page turned by the orientation) and saves
	 * it with its name and article.
	 */
	public void initEmpty(int articleId, String projectName, UtilWDYPPM.Orientation orientation) throws Exception {
		setModel(PosterEditor.create((CWResourcesFactory) getCWResources(), new ProjectDocumentWallDeco(), articleId, orientation));
		DTArticles articles = new DTArticles(DTArticles.CWArticles.create(Integer.toString(articleId)));
		Result<None, DSErr> res = save(CWProject.SafeKind.Auto, tx -> Scrapers.writeProjectName(tx, projectName)
				.ifOk(nothing -> CWProjectIndex.writeProjectArticles(tx, articles)));
		if (!res.isOk()) {
			throw new Exception(res.getErr().asException());
		}
	}
}
