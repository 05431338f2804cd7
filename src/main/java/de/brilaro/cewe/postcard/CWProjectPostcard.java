package de.brilaro.cewe.postcard;

import de.brilaro.cewe.project.CWProjectPPM;
import de.brilaro.projectmanager.Migration;

import java.util.ArrayList;
import java.util.List;

/**
 * The project of a postcard: its document in project.ppm.
 */
public class CWProjectPostcard extends CWProjectPPM<ProjectDocumentPostcard> {
	public static final String ID = "cwpostcard";

	@Override
	public String getProjectModelKind() {
		return ID;
	}

	@Override
	public Class<ProjectDocumentPostcard> getProjectModelType() {
		return ProjectDocumentPostcard.class;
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
}
