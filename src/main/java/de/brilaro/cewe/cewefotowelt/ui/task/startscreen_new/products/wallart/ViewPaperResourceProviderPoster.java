/*
 * Supplies poster papers for the paper page through the paper-provider interface. getMapPapers
 * asks the article provider for the cheapest papers of the assistant's category. getStringForPaper
 * names a paper using WallArtPaper's poster table. Every paper gets the same wall art image.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart;

import android.content.Context;

import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.calendar.IViewPaperResourceProvider;
import de.brilaro.cewe.resources.ArticlePaper;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.resources.Item;
import de.brilaro.cewe.xtci.EntityNotFoundException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The papers of posters.
 */
public class ViewPaperResourceProviderPoster implements IViewPaperResourceProvider {

    @Override
    public List<Item> getItems(Context context) throws Exception {
        // Returns a new empty list on each call, so this provider lists no items.
        return new ArrayList<>();
    }

    @Override
    public int getStringForPaper(ArticlePaper paper) {
        int res = WallArtPaper.getPosterPaperString(paper);
        // getPosterPaperString gives 0 for null and for any paper outside the poster table, so
        // those papers fall back to the default paper string.
        return res != 0 ? res : R.string.as_paper_default;
    }

    @Override
    public int getImageResourceForPaper(ArticlePaper paper) {
        return R.drawable.prod_main_wallart;
    }

    @Override
    public Map<ArticlePaper, Integer> getMapPapers(ArticleProvider articleProvider, InfoAssistent infoAssistent) throws EntityNotFoundException {
        Map<ArticlePaper, Integer> mapPapers = articleProvider.getCheapestPapers(infoAssistent.getCategory());
        // An empty map becomes an unchecked error naming the category, so an empty map is never
        // returned. EntityNotFoundException from the lookup passes through unchanged.
        if (mapPapers.size() == 0) {
            throw new RuntimeException("There are no Papers for " + infoAssistent.getCategory());
        }
        return mapPapers;
    }
}
