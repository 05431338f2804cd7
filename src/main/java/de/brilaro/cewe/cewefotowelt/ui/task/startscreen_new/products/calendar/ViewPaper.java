package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.calendar;

import android.content.Context;

import de.brilaro.cewe.applib.core.ui.task.assistent.AbsUISAssistent;
import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent;
import de.brilaro.cewe.resources.ArticlePaper;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.resources.Item;
import de.brilaro.cewe.xtci.EntityNotFoundException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Use to get the paper views after querying the {@link ArticleProvider}
 */
public class ViewPaper {

	/**
	 * Creates the appropriate assistant items for paper selection
	 *
	 * @param articleIdsForFirstArticleCategoryCombination the ids of the articles which are resolved by the selection
	 *                                                     of specific categories
	 * @param articleProvider                              to get the base price
	 * @param resourceProvider                             to get order and selection order
	 */
	public static List<AbsUISAssistent.AssistentItem> getPapers(Map<ArticlePaper, Integer> articleIdsForFirstArticleCategoryCombination, final Context context, ArticleProvider articleProvider, InfoAssistent assistent, IViewPaperResourceProvider resourceProvider) {
		// One item per map entry. Any exception ends the loop, and the items built so far are
		// returned unsorted and without a selection.
		List<AbsUISAssistent.AssistentItem> items = new ArrayList<>();

		try {
			List<Item> papers = resourceProvider.getItems(context);

			for (Map.Entry<ArticlePaper, Integer> id : articleIdsForFirstArticleCategoryCombination.entrySet()) {

				ArticlePaper paper = id.getKey();

				AbsUISAssistent.AssistentItem item = new AbsUISAssistent.AssistentItem();
				item.setId(paper.getWdyId());

				// get the base price of this product and set it as the money of the item
				item.setMoney(articleProvider.getArticleBasePrice(id.getValue()));

				// add item to items
				items.add(item);

				if (papers != null) {
					for (Item entry : papers) {
						// Copies view and selection order from the resource item with the same id.
						// If several share it, the last one wins; if none does, the item keeps its
						// defaults.
						if (entry.getId().equals(item.getId())) {
							item.setSelectionOrder(entry.getSelectOrder());

							item.setOrder(entry.getViewOrder());
						}
					}
				}
			}

			// Selection runs before the display sort and works on a separate list holding the same
			// item objects.
			selectedBestCandidate(items, assistent);

			Collections.sort(items, new AbsUISAssistent.AssistentItemComparator());
		} catch (EntityNotFoundException e) {
			e.printStackTrace();
		}  catch (Exception e) {
			e.printStackTrace();
		}
		return items;
	}

	/**
	 * selects the best candidate, hence the paper selected in the info assistant or else the first one by
	 * selection order.
	 */
	private static void selectedBestCandidate(List<AbsUISAssistent.AssistentItem> items, InfoAssistent assistent) {
		// A sorted copy, so the display order of items is left untouched while the flags set here
		// still reach the returned items.
		List<AbsUISAssistent.AssistentItem> selectionItems = new ArrayList<>(items);

		/**
		 * NOTE: the items have to be sorted by selection order, because we iterate to find the best candidate for
		 * description step
		 */
		Collections.sort(selectionItems, (AbsUISAssistent.AssistentItem lhs, AbsUISAssistent.AssistentItem rhs)
				-> lhs.getSelectionOrder() - rhs.getSelectionOrder());

		for (int c = 0; c < selectionItems.size(); c++) {
			AbsUISAssistent.AssistentItem item = selectionItems.get(c);
			if (assistent.getPaper() == null) {
				break;
			}
			// find the paper which equals the selected paper
			if (item.getId().equals(assistent.getPaper().getWdyId())) {
				item.setSelected(true);
				return;
			}
		}

		// Fallback when the assistant has no paper or its paper is not offered: the item with the
		// lowest selection order.
		selectionItems.get(0).setSelected(true);
	}
}
