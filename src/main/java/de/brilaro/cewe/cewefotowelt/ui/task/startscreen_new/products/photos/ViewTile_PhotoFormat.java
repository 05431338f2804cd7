/*
 * Start-screen tile for one photo format that shows its image, texts and price and moves on to the
 * next step when chosen. The tile's forked work runs in its own ThreadGroup, and detaching the
 * tile interrupts that group. Text and image are set on one thread and the price on another; each
 * thread writes to the same ViewTileArticle. When the state has no further choice, the format's
 * article category decides the next step: instant print, photo print with a gloss/matt check, or
 * the editor directly.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photos;

import android.util.Log;
import android.util.Pair;
import android.view.View;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.ProductData;
import de.brilaro.cewe.applib.core.analytics.actions.IssueAction;
import de.brilaro.cewe.applib.core.ui.dialog.UtilDialog;
import de.brilaro.cewe.applib.core.utils.UtilGlossMat;
import de.brilaro.cewe.applib.print.model.PrintType;
import de.brilaro.cewe.applib.print.util.UtilPrintInfo;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.UtilSelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.instantprint.SelectionStateInstantPrint;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewSelStateTile;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateChoicePage;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewTileArticle;
import de.brilaro.cewe.project.DTPhotoPaperType;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.xtci.model.Article;
import de.brilaro.core.concurrent.Forked;

import java.util.List;

/**
 * This view represents the default state for tiles inside the "Photos" area
 * It contains an image, title text and subtitle
 * It listens to clicks and does the following
 * - on 'info' click let state create a products info view and show it.
 */
public class ViewTile_PhotoFormat extends AbsViewSelStateTile<SelectionStatePhotos> {
	/**
	 * Child of the creating thread's group and named after this class; the forkInto calls below
	 * place their threads here so onDetachedFromWindow can interrupt them together.
	 */
	ThreadGroup mThreads;

	public ViewTile_PhotoFormat(ViewContext ctx, SelectionStatePhotos state, ViewSelStateChoicePage.ListenerSwitchToNextState listener) {
		super(ctx, state, listener);
		mThreads = new ThreadGroup(Thread.currentThread().getThreadGroup(), getClass().getName());
	}

	@Override
	public View initContent() {
		PhotoFormat photoFormat = getState().getFormat();
		ViewTileArticle view = new ViewTileArticle(getContext());
		// The view is returned at once and filled in as the forked work finishes; the info action
		// is only offered when the format has info text.
		Forked.forkInto(mThreads, () -> {
			view.setImage(photoFormat.getImageRes());
			view.setTitle(photoFormat.getTitle());
			view.setSubtitle(photoFormat.getSubtitle());
			if (photoFormat.getInfoText() != null) {
				view.setInfoAction(this::showProductInfo);
			}
		});
		Forked.forkIgnoreInterruptInto(mThreads, () -> {
			Pair<String, Article> price = photoFormat.getPriceWithArticle();
			// A price label is only built when both the price string and its article are present.
			if (price != null && price.first != null && price.second != null) {
				setContentPrices(view, price);
			}
		});
		return view;
	}

	/**
	 * Prefixes the price with a size or product name; for name "N" and price "P" the label becomes
	 * "N P". Any failure is logged and the price is left unset.
	 */
	private void setContentPrices(ViewTileArticle view, Pair<String, Article> price) {
		Article article = price.second;
		try {
			// ----- priceString -----
			ArticleProvider articleProvider = AbsApplicationCewe.getCeweResourcesInMain(getContext()).getArticleProvider();
			String priceString = price.first;
			List<ArticleCategory> articleCategories = articleProvider.getArticleCategories(article.getId());
			// With no categories there is nothing to derive a size from, so the plain price is
			// shown.
			if (articleCategories.size() == 0) {
				view.setPrice(priceString);
				return;
			}
			// The first category seeds the lookup of available heights.
			ArticleCategory highestHeight = getSizeArticleCategory(articleCategories, articleCategories.get(0));
			if (highestHeight == null) {
				view.setPrice(priceString);
				return;
			}

			// Poster and creative prints are labelled by readable print size rather than by a
			// product name.
			if (articleCategories.contains(ArticleCategory.Poster) || articleCategories.contains(ArticleCategory.PrintCreative)) {
				String readablePrintSize = de.brilaro.cewe.applib.core.ui.model.UtilProductInfo.getReadablePrintSize(getContext(), highestHeight, articleProvider);
				if (readablePrintSize == null) {
					view.setPrice(priceString);
				} else {
					priceString = String.format("%s %s", readablePrintSize, priceString);
					view.setPrice(priceString);
				}
			} else {
				String productNameWithPaperSize = UtilPrintInfo.getProductName(getContext(), PrintType.fromArticleId(getContext(), article.getId()));
				//This print product does not have a name, just the size
				if (productNameWithPaperSize == null || productNameWithPaperSize.equals("") || productNameWithPaperSize.equals("0\u2033")) {
					String readablePrintSize = de.brilaro.cewe.applib.core.ui.model.UtilProductInfo.getReadablePrintSize(getContext(), highestHeight, articleProvider);
					if (readablePrintSize == null) {
						view.setPrice(priceString);
					} else {
						priceString = String.format("%s %s", readablePrintSize, priceString);
						view.setPrice(priceString);
					}
				} else {
					priceString = String.format("%s %s", productNameWithPaperSize, priceString);
					view.setPrice(priceString);
				}
			}
		} catch (Throwable e) {
			Log.e(getClass().getName(), "Could not get article prices", e);
		}
	}

	/**
	 * Returns the first category, in list order, that is among the heights available for the seed
	 * category, or null if none matches.
	 */
	private ArticleCategory getSizeArticleCategory(List<ArticleCategory> articleCategories, ArticleCategory highestHeight) {
		List<ArticleCategory> availableHeights = UtilPhoto.getAvailableHeights(getContext(), highestHeight);
		for (ArticleCategory articleCategory : articleCategories) {
			if (availableHeights.contains(articleCategory)) {
				return articleCategory;
			}
		}
		return null;
	}

	private void showProductInfo() {
		// The base switch handling runs before the dialog is built on a forked thread.
		handleOnSwitchToNextState();
		Forked.forkInto(mThreads, () -> {
			try {
				getState().createProductInfoView(getViewContext()).showAsDialog();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		});
	}

	private void switchToInstantPrint() {
		SelectionStateInstantPrint instantPrint = new SelectionStateInstantPrint(getState());
		UtilSelectionState.switchToChoice(getViewContext(), instantPrint);
	}

	private void switchToPhotoPrint() {
		// The tile's own paper type comes from the format's gloss flag.
		DTPhotoPaperType.PhotoPaperType photoPaperType = getState().getFormat().isGloss() ? DTPhotoPaperType.PhotoPaperType.GLOSSY : DTPhotoPaperType.PhotoPaperType.MATT;
		Forked.forkInto(mThreads, () -> {
			if (UtilGlossMat.hasPremiumPhotosMat(getContext())) {
				DTPhotoPaperType.PhotoPaperType paperType = UtilGlossMat.getGlossSettingOfCart(getContext());
				// When the cart already holds the other paper type, a dialog offers to continue
				// with the cart's type instead; confirming opens the editor with that type and
				// logs the switch, and cancelling only logs the cancel.
				if (paperType != null && paperType != photoPaperType) {
					String photoprintProductName = ProductData.getPhotoprintProductName(getContext());
					String paperTypeLabel = paperType == DTPhotoPaperType.PhotoPaperType.GLOSSY ? getContext().getString(R.string.glossy) : getContext().getString(R.string.mat);
					UtilDialog.showSingleOptionDialog(getContext(), () -> {
								UtilPhoto.goToEditor(getContext(), ArticleCategory.Photoprint, null, paperType);
								Forked.forkRunIgnoreInterrupt(() -> {
									AbsApplicationCewe.getAnalytics(getContext()).eventIssue(IssueAction.PRINTS_STARTPAGE_SWITCH);
								});
							}, getContext().getString(R.string.dialog_change_gloss_info_startpage, photoprintProductName, paperTypeLabel),
							photoprintProductName + " " + paperTypeLabel, () -> {
								Forked.forkRunIgnoreInterrupt(() -> {
									AbsApplicationCewe.getAnalytics(getContext()).eventIssue(IssueAction.PRINTS_STARTPAGE_CANCEL);
								});
							});
					// Returns so that the editor is not also opened with the tile's paper type.
					return;
				}
			}
			UtilPhoto.goToEditor(getContext(), ArticleCategory.Photoprint, null, photoPaperType);
		});
	}

	@Override
	public void switchToNextChoice() {

		// The tile routes by category only when the state has no further choice; otherwise the
		// base class moves to that choice.
		if (getState().nextChoice() == null) {
			switch (getState().getFormat().getArticleCategory()) {
				case InstantPrint:
					switchToInstantPrint();
					break;
				case Photoprint:
					switchToPhotoPrint();
					break;
				default:
					UtilPhoto.goToEditor(getContext(), getState().getFormat().getArticleCategory(), null, null);
					break;
			}
		} else {
			super.switchToNextChoice();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Sends an interrupt to the threads still running in this tile's group once the view
		// leaves the window.
		mThreads.interrupt();
	}
}
