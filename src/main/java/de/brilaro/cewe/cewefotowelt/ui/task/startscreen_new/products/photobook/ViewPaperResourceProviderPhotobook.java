/*
 * Supplies photobook paper labels, images and the papers offered for a chosen format category. The
 * string and image lookups are chains of identity checks on ArticlePaper. getMapPapers takes the
 * cheapest-paper map for the category from the article provider.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photobook;

import android.content.Context;

import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.calendar.IViewPaperResourceProvider;
import de.brilaro.cewe.resources.ArticlePaper;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.resources.Item;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.lang.NotYetImplementedException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ViewPaperResourceProviderPhotobook implements IViewPaperResourceProvider {

    @Override
    public List<Item> getItems(Context context) throws Exception {
        // Returns a new empty list on every call.
        return new ArrayList<>();
    }

    /**
     * Any paper not tested here, including null, gets the default label.
     */
    public static int getPaperString(ArticlePaper articlePaper) {
        if (articlePaper == ArticlePaper.BookPrintMatt) {
            return R.string.as_paper_print;
        }
        if (articlePaper == ArticlePaper.BookPrintGlossy) {
            return R.string.as_paper_print_glossy;
        }
        if (articlePaper == ArticlePaper.BookPhotopaperMatt) {
            return R.string.as_paper_photopaper;
        }
        // The calendar glossy photopaper shares the photobook glossy photopaper label.
        if (articlePaper == ArticlePaper.BookPhotopaperGlossy || articlePaper == ArticlePaper.CalendarPhotopaperGlossy) {
            return R.string.as_paper_photopaper_glossy;
        }

        if (articlePaper == ArticlePaper.BookPrintPremiumMatt) {
            return R.string.as_paper_print_premium;
        }

        if (articlePaper == ArticlePaper.PhotoPaperPremiumMatt) {
            return R.string.as_paper_photopaper_premium_matte;
        }
        return R.string.as_paper_default;
    }

    @Override
    public int getStringForPaper(ArticlePaper paper) {
        return getPaperString(paper);
    }

    @Override
    public int getImageResourceForPaper(ArticlePaper paper) {
        if (paper == ArticlePaper.BookPrintMatt) {
            return R.drawable.prod_fb_paper_digi_matt_01;
        }
        if (paper == ArticlePaper.BookPrintGlossy) {
            return R.drawable.prod_fb_paper_digi_glanz_01;
        }
        if (paper == ArticlePaper.BookPhotopaperGlossy) {
            return R.drawable.prod_fb_paper_fp_glanz_01;
        }
        if (paper == ArticlePaper.BookPhotopaperMatt) {
            return R.drawable.prod_fb_paper_fp_matt_01;
        }
        if (paper == ArticlePaper.BookPrintPremiumMatt) {
            return R.drawable.prod_fb_paper_digi_prem_matt_01;
        }
        // Premium matte photopaper reuses the matte photopaper image.
        if (paper == ArticlePaper.PhotoPaperPremiumMatt) {
            return R.drawable.prod_fb_paper_fp_matt_01;
        }
        throw new NotYetImplementedException();
    }

    @Override
    public Map<ArticlePaper, Integer> getMapPapers(ArticleProvider articleProvider, InfoAssistent infoAssistent) throws EntityNotFoundException {
        // The keys are the papers on offer for the category; the values are passed on as
        // getCheapestPapers returns them.
        Map<ArticlePaper, Integer> mapPapers = articleProvider.getCheapestPapers(infoAssistent.getCategory());
        // An empty map ends in a RuntimeException naming the category instead of returning no
        // papers.
        if (mapPapers.size() == 0) {
            throw new RuntimeException("There are no Papers for " + infoAssistent.getCategory());
        }
        return mapPapers;
    }


}
