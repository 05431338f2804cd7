package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photobook;

import android.content.Context;

import de.brilaro.cewe.applib.core.ui.task.assistent.AbsUISAssistent;
import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent;
import de.brilaro.cewe.resources.ArticleCover;
import de.brilaro.cewe.resources.ArticleProvider;

import java.util.List;

/**
 * The covers of a product, with their names.
 */
public interface IViewCoverResourceProvider {

    int getStringForCover(ArticleCover cover);

    /**
     * @return the covers of the assistant's category and paper, as items of the assistant
     */
    List<AbsUISAssistent.AssistentItem> getCovers(Context context, ArticleProvider articleProvider, InfoAssistent infoAssistent);
}
