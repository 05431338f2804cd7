package de.brilaro.cewe.calendar;

import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWProjectIndex;
import de.brilaro.cewe.project.CWProjectPPM;
import de.brilaro.cewe.project.DTArticles;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.projectmanager.Migration;
import de.brilaro.projectmanager.Scrapers;

import java.util.ArrayList;
import java.util.List;

import std.None;
import std.Result;
import std.datasource.DSErr;

/**
 * The project of a calendar: its document in project.ppm.
 */
public class CWProjectCalendar extends CWProjectPPM<ProjectDocumentCalendar> {
	public static final String ID = "cwcalendar";

	@Override
	public String getProjectModelKind() {
		return ID;
	}

	@Override
	public Class<ProjectDocumentCalendar> getProjectModelType() {
		return ProjectDocumentCalendar.class;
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

	@Override
	protected List<Migration> getProjectMigrations() {
		return new ArrayList<>();
	}

	/**
	 * Makes the project a new calendar of the article (cover with the title and the months of the
	 * settings, in their design) and saves it with its name and article.
	 */
	public void initEmpty(int articleId, String projectName, String title, CalendariumSettings settings) throws Exception {
		setModel(CalendarEditor.create((CWResourcesFactory) getCWResources(), articleId, title, settings, getData()).getDocument());
		DTArticles articles = new DTArticles(DTArticles.CWArticles.create(Integer.toString(articleId)));
		Result<None, DSErr> res = save(CWProject.SafeKind.Auto, tx -> Scrapers.writeProjectName(tx, projectName)
				.ifOk(nothing -> CWProjectIndex.writeProjectArticles(tx, articles)));
		if (!res.isOk()) {
			throw new Exception(res.getErr().asException());
		}
	}
}
