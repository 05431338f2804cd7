/*
 * Creates and saves postcard projects. initEmpty builds a document from the article and its photo
 * counts. initNew builds a document with one photo on the picture side and none on the address
 * side. It then fills each side with an optional layout, a background and, in area order, texts
 * and image ids. Both methods set the document as the model before saveNew writes the project's
 * name and article in a single save.
 */
package de.brilaro.cewe.postcard;

import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWProjectIndex;
import de.brilaro.cewe.project.CWProjectPPM;
import de.brilaro.cewe.project.DTArticles;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.layout.Template;
import de.brilaro.cewe.ppm.UtilEditor;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaProductionBackground;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.HtmlTextEditorPPM;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.projectmanager.Migration;
import de.brilaro.projectmanager.Scrapers;

import java.util.ArrayList;
import java.util.List;

import std.None;
import std.Result;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.Id;

/**
 * The project of a postcard: its document in project.ppm.
 */
public class CWProjectPostcard extends CWProjectPPM<ProjectDocumentPostcard> {
	/**
	 * Returned as the project's model kind.
	 */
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

	/**
	 * Makes the project an empty postcard of the article (photos on the picture side, default 1, and
	 * on the address side, default 0) and saves it with its name and article.
	 */
	public void initEmpty(int articleId, String projectName, Integer imageSidePhotos, Integer addressSidePhotos) throws Exception {
		// A null count falls back to 1 photo on the picture side and 0 on the address side.
		setModel(PostcardEditor.create((CWResourcesFactory) getCWResources(), articleId, imageSidePhotos == null ? 1 : imageSidePhotos,
				addressSidePhotos == null ? 0 : addressSidePhotos).getDocument());
		saveNew(articleId, projectName);
	}

	/**
	 * Makes the project a postcard with given content per side: a layout (the id of a layout of
	 * the resources, or none), a background image, texts and photos (uris), in the order of the
	 * side's areas.
	 */
	public void initNew(int articleId, String projectName, String templateFront, String templateBack, String backgroundFront, String backgroundBack,
						List<String> textsFront, List<String> textsBack, List<String> imageUrisFront, List<String> imageUrisBack) throws Exception {
		CWResourcesFactory resources = (CWResourcesFactory) getCWResources();
		// Starts from the default counts; what is laid on each side afterwards depends on
		// fillSide.
		ProjectDocumentPostcard doc = PostcardEditor.create(resources, articleId, 1, 0).getDocument();
		fillSide(resources, doc, GroupId.ImageSide, templateFront, backgroundFront, textsFront, imageUrisFront);
		fillSide(resources, doc, GroupId.AddressSide, templateBack, backgroundBack, textsBack, imageUrisBack);
		setModel(doc);
		saveNew(articleId, projectName);
	}

	private static void fillSide(CWResourcesFactory resources, ProjectDocumentPostcard doc, GroupId side, String template, String background,
								 List<String> texts, List<String> images) {
		// A null template leaves the side's layout as created.
		if (template != null) {
			Template t = null;
			// Every template is compared, so when several match by id or by name, the last one
			// wins. When none matches, the layout is left unchanged.
			for (Template each : resources.getLayoutProvider().loadLayoutFilters().getTemplates()) {
				if (String.valueOf(each.getId()).equals(template) || each.getName().equals(template)) {
					t = each;
				}
			}
			if (t != null) {
				// The side's safe plane is copied into the other RectF type, and that one rect is
				// passed for all three bounds of the template.
				android.graphics.RectF s = doc.getPlaneBounds(side, PlaneType.SinglePageSafe);
				com.brilaro.wdg.RectF safe = new com.brilaro.wdg.RectF(s.left, s.top, s.right, s.bottom);
				UtilEditor.setTemplate(doc, side, null, t, null, null, safe, safe, safe, UtilWDYPPM.Orientation.DEFAULT, false, null);
			}
		}
		// The background gets a new area in the background sub group, sized to the side's bleed
		// plane rather than the safe one.
		if (background != null) {
			Area bg = doc.addArea(side, SubGroupId.BACKGROUND(), AreaType.ProductionBackground);
			android.graphics.RectF b = doc.getPlaneBounds(side, PlaneType.SinglePageBleed);
			bg.set(b);
			bg.getAbstraction(AreaProductionBackground.class).setBackground(Id.parse(background).get());
		}
		// Separate counters let texts and images be consumed independently while walking the same
		// list of areas.
		int text = 0;
		int image = 0;
		// Only user areas are filled, in the group's order. For example, with areas Html, Image,
		// Html, texts "a", "b" and images "u", the result is a, u, b. Surplus texts or images are
		// ignored, and areas beyond the lists keep their content.
		for (Area a : doc.getGroup(side).filterAreasBySubGroupId(id -> id == SubGroupId.USER())) {
			if (a.getType() == AreaType.Html && texts != null && text < texts.size()) {
				HtmlTextEditorPPM html = HtmlTextEditorPPM.editHTML(a.getAbstraction(AreaHtml.class));
				html.setText(texts.get(text++));
				// The edited markup has to be written back to the area; otherwise the text set on
				// the editor is not kept.
				a.getAbstraction(AreaHtml.class).setMarkup(html.getMarkup());
			} else if (a.getType() == AreaType.Image && images != null && image < images.size()) {
				a.getAbstraction(AreaImage.class).setImage(Id.parse(images.get(image++)).get());
			}
		}
	}

	/**
	 * The name and the articles are written in one automatic save.
	 */
	private void saveNew(int articleId, String projectName) throws Exception {
		DTArticles articles = new DTArticles(DTArticles.CWArticles.create(Integer.toString(articleId)));
		// The articles are written only when writing the name succeeded.
		Result<None, DSErr> res = save(CWProject.SafeKind.Auto, tx -> Scrapers.writeProjectName(tx, projectName)
				.ifOk(nothing -> CWProjectIndex.writeProjectArticles(tx, articles)));
		// Any error of the save is rethrown, wrapped in an Exception.
		if (!res.isOk()) {
			throw new Exception(res.getErr().asException());
		}
	}
}
