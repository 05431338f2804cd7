package de.brilaro.cewe.card;

import de.brilaro.cewe.ModelEditor;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.provider.designsprovider.DesignsProvider;
import de.brilaro.cewe.svg_designs.CardDesign;
import de.brilaro.cewe.svg_designs.Design;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.xtci.EntityNotFoundException;

import java.util.List;

import std.Result;
import std.concurrent.AsyncErr;

/**
 * Edits a greeting card's document: per card four sides (logical page 4k front, 4k + 1 back,
 * 4k + 2 and 4k + 3 the inside), folded as the article's category says, in its design.
 */
public class CardEditor implements ModelEditor<ProjectDocumentCard> {

	/**
	 * How the card is folded: not at all, at its left edge (square cards), along its short side or
	 * along its long side.
	 */
	public enum Folding {
		NoFold,
		LeftFold,
		ShortFold,
		LongFold
	}

	private final CWResourcesFactory mResources;
	private ProjectDocumentCard mDoc;
	private CardDesign mDesign;
	private String mDesignId;

	public CardEditor(CWResourcesFactory resources, ProjectDocumentCard doc) {
		mResources = resources;
		mDoc = doc;
	}

	public ProjectDocumentCard getDocument() {
		return mDoc;
	}

	@Override
	public void setModel(ProjectDocumentCard model) {
		mDoc = model;
	}

	/**
	 * The folding of the card's article: unfolded cards none, square cards at the left, postcard
	 * sized ones along the short side, wide ones along the long side.
	 */
	public Folding getFolding() {
		List<ArticleCategory> categories = mResources.getArticleProvider().getArticleCategories(mDoc.getArticleIdAsInt());
		if (categories.contains(ArticleCategory.Unfold)) {
			return Folding.NoFold;
		}
		if (categories.contains(ArticleCategory.CardSquare)) {
			return Folding.LeftFold;
		}
		if (categories.contains(ArticleCategory.CardWide)) {
			return Folding.LongFold;
		}
		if (categories.contains(ArticleCategory.CardPostcard)) {
			return Folding.ShortFold;
		}
		return Folding.NoFold;
	}

	/**
	 * Whether the side is wider than high (folded at its left, pages turn sideways).
	 */
	public boolean isOrientationHorizontal(GroupId group) {
		Group g = mDoc.getGroup(group);
		if (g == null || !g.hasPlane(PlaneType.SinglePageCut)) {
			return true;
		}
		android.graphics.RectF r = g.getPlaneBounds(PlaneType.SinglePageCut);
		return r.width() >= r.height();
	}

	/**
	 * Whether the side is printed: the back and inside of a card printed on one side only
	 * (simplex) are not.
	 */
	public boolean isRealGroup(GroupId group) {
		if (mDoc.getGroup(group) == null) {
			return false;
		}
		try {
			boolean simplex = mResources.getConstructionManualsProvider().getConstructionManualCard(mDoc.getArticleIdAsInt()).isSimplexType();
			return !simplex || group.getLogicalPageNumber() % 4 == 0;
		} catch (EntityNotFoundException e) {
			return true;
		}
	}

	public boolean groupHasDesign(GroupId group) {
		return mDoc.getDesignElementId() != null && mDoc.getGroup(group) != null;
	}

	/**
	 * The card's design (its SVG per side), fetched first when not present.
	 */
	public synchronized Design getDesign(GroupId group) {
		String id = mDoc.getDesignElementId();
		if (id == null) {
			return null;
		}
		if (mDesign == null || !id.equals(mDesignId)) {
			Result<DesignsProvider.DesignDefinition, AsyncErr> def = mResources.getDlcManager().getDesign(id).await();
			if (def.hasErr()) {
				throw new IllegalStateException("design " + id + " is not available", def.getErr().asException());
			}
			try {
				mDesign = new CardDesign(mResources, def.get());
				mDesignId = id;
			} catch (Design.LoadException e) {
				throw new IllegalStateException("design " + id + " cannot be read", e);
			}
		}
		return mDesign;
	}
}
