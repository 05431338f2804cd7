/*
 * Parses the app's link URIs. When a link is usable, it registers a switcher that later moves the
 * UI to the link's target. A page parameter that names a known start-screen page wins over an
 * article parameter. A page switch waits for the start-screen categories service before building
 * the start screen. An article link starts a project through ProjectSpecifics.
 */
package de.brilaro.cewe.cewefotowelt.modules;

import android.net.Uri;

import de.brilaro.android.core.app2.service.ServiceActivityEvents;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.modules.CeweUriParser;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.startscreen.model.PageType;
import de.brilaro.cewe.cewefotowelt.service.ServiceStartScreenCategories;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.UIS_MainStart;

/**
 * The app's links (its URI scheme): {@code ?page=<page>} opens that page of the start screen (the
 * uri names of {@link PageType}), {@code ?article=<id>} starts a project of that article.
 */
public class CeweUriParserFotowelt extends CeweUriParser {

    static final String PARAM_PAGE = "page";
    static final String PARAM_ARTICLE = "article";

    public CeweUriParserFotowelt(ServiceActivityEvents<AbsActivityCewe> service) {
        super(service);
    }

    @Override
    protected boolean dataParametersValid(Uri data) {
        // getQueryParameter throws on opaque URIs, so null and opaque data are rejected before any
        // query is read.
        if (data == null || data.isOpaque()) {
            return false;
        }
        String page = data.getQueryParameter(PARAM_PAGE);
        // An unknown page name falls through to the article check, so a link carrying page=foo and
        // article=12 still opens article 12.
        if (page != null && PageType.fromUriName(page) != null) {
            setCurrentUIStateSwitcher((direction, controller) -> switchToPage(direction, controller, PageType.fromUriName(page)));
            return true;
        }
        String article = data.getQueryParameter(PARAM_ARTICLE);
        // Only plain digit strings pass. Values such as -5, 12a or an empty value are refused, and
        // the link then counts as invalid.
        if (article != null && article.matches("\\d+")) {
            int articleId = Integer.parseInt(article);
            setCurrentUIStateSwitcher((direction, controller) -> ProjectSpecifics.switchToUIS(direction, controller, "link to an article", articleId, false, null));
            return true;
        }
        return false;
    }

    private static void switchToPage(UIStates.UIDirection direction, UIController controller, PageType page) {
        // The switcher receives the library's controller type. The cast expects this app's
        // controller, which UIS_MainStart needs.
        de.brilaro.cewe.cewefotowelt.ui.UIController ui = (de.brilaro.cewe.cewefotowelt.ui.UIController) controller;
        UIStates.setGoing(direction, ui, ServiceStartScreenCategories.class, categories -> new UIS_MainStart(ui, "link to a page of the start screen", page, categories));
    }
}
