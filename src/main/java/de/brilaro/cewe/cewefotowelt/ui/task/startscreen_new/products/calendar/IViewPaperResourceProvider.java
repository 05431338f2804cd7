package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.calendar;

import android.content.Context;

import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent;
import de.brilaro.cewe.resources.ArticlePaper;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.resources.Item;
import de.brilaro.cewe.xtci.EntityNotFoundException;

import java.util.List;
import java.util.Map;

/**
 * The papers of a product, with their names and pictures.
 */
public interface IViewPaperResourceProvider {

    /**
     * @return further items offered with the papers
     */
    List<Item> getItems(Context context) throws Exception;

    int getStringForPaper(ArticlePaper paper);

    int getImageResourceForPaper(ArticlePaper paper);

    /**
     * @return the papers of the assistant's category, each with its cheapest article
     */
    Map<ArticlePaper, Integer> getMapPapers(ArticleProvider articleProvider, InfoAssistent infoAssistent) throws EntityNotFoundException;
}
