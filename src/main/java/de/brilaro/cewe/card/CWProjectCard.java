package de.brilaro.cewe.card;

import com.brilaro.wdg.RectF;

import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWProjectIndex;
import de.brilaro.cewe.project.CWProjectPPM;
import de.brilaro.cewe.project.DTArticles;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.provider.designsprovider.DesignsProvider;
import de.brilaro.cewe.svg_designs.CardDesign;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.model.Article;
import de.brilaro.projectmanager.Migration;
import de.brilaro.projectmanager.Scrapers;

import java.util.ArrayList;
import java.util.List;

import std.None;
import std.Result;
import std.datasource.DSErr;

/**
 * The project of a greeting card: its document in project.ppm.
 */
public class CWProjectCard extends CWProjectPPM<ProjectDocumentCard> {
	public static final String ID = "cwcard";

	@Override
	public String getProjectModelKind() {
		return ID;
	}

	@Override
	public Class<ProjectDocumentCard> getProjectModelType() {
		return ProjectDocumentCard.class;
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
	 * The bleed around each side of the card, in 1/10 mm.
	 */
	private static final float BLEED = 30;

	/**
	 * Makes the project a new card of the article without a design: its four sides of the
	 * article's size, a photo filling the front and a text area inside; saves it with its name and
	 * article.
	 */
	public void createEmpty(CWResources resources, int articleId, String projectName) throws Exception {
		ProjectDocumentCard doc = newDocument(resources, articleId);
		android.graphics.RectF front = doc.getPlaneBounds(GroupId.Page0, PlaneType.SinglePageBleed);
		doc.addArea(GroupId.Page0, de.brilaro.cewe.wdyppm.v1.SubGroupId.USER(), de.brilaro.cewe.wdyppm.v1.AreaType.Image).set(front);
		android.graphics.RectF inside = doc.getPlaneBounds(GroupId.Page2, PlaneType.SinglePageSafe);
		doc.addArea(GroupId.Page2, de.brilaro.cewe.wdyppm.v1.SubGroupId.USER(), de.brilaro.cewe.wdyppm.v1.AreaType.Html).set(inside);
		setModel(doc);
		saveNew(articleId, projectName);
	}

	private static ProjectDocumentCard newDocument(CWResources resources, int articleId) throws EntityNotFoundException {
		Article article = resources.getArticleProvider().getArticleById(articleId);
		if (article == null || article.getSize() == null) {
			throw new EntityNotFoundException("no size for article " + articleId);
		}
		float w = article.getSize().getWidth() * 10f;
		float h = article.getSize().getHeight() * 10f;
		ProjectDocumentCard doc = new ProjectDocumentCard();
		doc.setArticleId(Integer.toString(articleId));
		for (int i = 0; i < 4; i++) {
			GroupId side = GroupId.getSinglePage(i);
			doc.addGroup(side);
			doc.putPlane(side, PlaneType.SinglePageCut, new Plane(new RectF(0, 0, w, h)));
			doc.putPlane(side, PlaneType.SinglePageBleed, new Plane(new RectF(-BLEED, -BLEED, w + BLEED, h + BLEED)));
			doc.putPlane(side, PlaneType.SinglePageSafe, new Plane(new RectF(BLEED, BLEED, w - BLEED, h - BLEED)));
		}
		return doc;
	}

	private void saveNew(int articleId, String projectName) throws Exception {
		DTArticles articles = new DTArticles(DTArticles.CWArticles.create(Integer.toString(articleId)));
		Result<None, DSErr> res = save(CWProject.SafeKind.Auto, tx -> Scrapers.writeProjectName(tx, projectName)
				.ifOk(nothing -> CWProjectIndex.writeProjectArticles(tx, articles)));
		if (!res.isOk()) {
			throw new Exception(res.getErr().asException());
		}
	}

	/**
	 * Makes the project a new card of the article in the design: its four sides (front, back,
	 * inside) of the article's size (1/10 mm), each with the design's SVG and photo and text areas;
	 * saves it with its name and article.
	 */
	public void createWithDesign(CWResourcesFactory resources, int articleId, String projectName, DesignsProvider.DesignDefinition design)
			throws Exception {
		ProjectDocumentCard doc = newDocument(resources, articleId);
		doc.setDesignElementId(design.getDesignPath().getName());
		GroupId[] sides = new GroupId[4];
		for (int i = 0; i < sides.length; i++) {
			sides[i] = GroupId.getSinglePage(i);
		}
		new CardDesign(resources, design).applyToPPM(resources, doc, sides, getData());
		setModel(doc);
		saveNew(articleId, projectName);
	}
}
