/*
 * Supplies the photobook cover options and their labels for the assistant UI. getCovers asks the
 * article provider for the covers available for the chosen category and paper, turns each into an
 * item with its base price, marks one as selected and sorts the list. findArticleId resolves
 * category, cover and paper back to one article id.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photobook;

import android.content.Context;

import de.brilaro.cewe.applib.core.ui.task.assistent.AbsUISAssistent;
import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.resources.ArticleCover;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.xtci.EntityNotFoundException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ViewCoverResourceProviderPhotobook implements IViewCoverResourceProvider {

    /**
     * Maps Hard, Soft and Booklet to their labels; any other cover, including null, gets the
     * default label.
     */
    public static int getCoverString(ArticleCover articleCover) {
        if (articleCover == ArticleCover.Hard) {
            return R.string.as_cover_hard;
        }
        if (articleCover == ArticleCover.Soft) {
            return R.string.as_cover_soft;
        }
        if (articleCover == ArticleCover.Booklet) {
            return R.string.as_cover_booklet;
        }
        return R.string.as_cover_default;
    }

    @Override
    public int getStringForCover(ArticleCover cover) {
        return getCoverString(cover);
    }

    @Override
    public List<AbsUISAssistent.AssistentItem> getCovers(Context context, ArticleProvider articleProvider, InfoAssistent infoAssistent) {
        List<AbsUISAssistent.AssistentItem> mItems = new ArrayList<>();
        try {
            // iterate over all possible covers
            for (Map.Entry<ArticleCover, Integer> entry :
                    articleProvider.getCovers(infoAssistent.getCategory(), infoAssistent.getPaper()).entrySet()) {
                ArticleCover cover = entry.getKey();

                AbsUISAssistent.AssistentItem item = new AbsUISAssistent.AssistentItem();
                item.setId(cover.name());
                item.setMoney(articleProvider.getArticleBasePrice(entry.getValue()));
                mItems.add(item);
            }
        } catch (EntityNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Selection runs before the display sort; each sort reorders only its own list, while the
        // items themselves are shared.
        selectedBestCandidate(mItems, infoAssistent);
        Collections.sort(mItems, new AbsUISAssistent.AssistentItemComparator());
        return mItems;
    }

    /**
     * With no cover in infoAssistent, nothing is marked. Otherwise the first item by selection
     * order is marked until a match is found; it is then unmarked, and the item whose id equals
     * the cover name is marked instead. Example: with order [Soft, Hard] and cover Hard, Soft is
     * marked and then the mark switches to Hard; with no match, Soft stays marked.
     */
    protected void selectedBestCandidate(List<AbsUISAssistent.AssistentItem> mItems, InfoAssistent infoAssistent) {
        // Copies the list, not the items, so setSelected on these items also shows in mItems.
        List<AbsUISAssistent.AssistentItem> cloneItems = new ArrayList<>(mItems);
        Collections.sort(cloneItems, (avTargetInfo, t1) -> avTargetInfo.getSelectionOrder() - t1.getSelectionOrder());
        for (int i = 0; i < cloneItems.size(); i++) {
            AbsUISAssistent.AssistentItem itemTargetInfo = cloneItems.get(i);
            if (infoAssistent.getCover() != null) {
                if (itemTargetInfo.getId().equals(infoAssistent.getCover().name())) {
                    cloneItems.get(0).setSelected(false);
                    itemTargetInfo.setSelected(true);
                    break;
                } else {
                    cloneItems.get(0).setSelected(true);
                }
            } else {
                break;
            }
        }
    }

    public int findArticleId(ArticleProvider articleProvider, InfoAssistent infoAssistent) {
        try {
            return articleProvider.getArticle(infoAssistent.getCategory(), infoAssistent.getCover(), infoAssistent.getPaper()).getId();
        } catch (EntityNotFoundException e) {
            e.printStackTrace();
            // An unknown combination is printed and rethrown as an unchecked exception.
            throw new RuntimeException(e);
        }
    }
}
