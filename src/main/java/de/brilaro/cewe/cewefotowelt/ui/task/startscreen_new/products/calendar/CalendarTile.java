package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.calendar;

import android.annotation.SuppressLint;
import android.view.View;

import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.calendar.ui.task.assistent.UIS_AdventCalendarAssistPhotoselection;
import de.brilaro.cewe.applib.calendar.ui.task.assistent.UIS_StyleSelectionCalendar;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.model.UtilProductInfo;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewSelStateTile;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateChoicePage;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewTileArticle;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.core.concurrent.Forked;

import java.util.List;

/**
 * Tile of a calendar option: its picture, title, text and (where the option shows it) the lowest
 * price of its articles. Where the option is the last step, choosing it starts the calendar's (or
 * advent calendar's) assistant with the cheapest of its articles.
 */
@SuppressLint("ViewConstructor")
class CalendarTile extends AbsViewSelStateTile<SelectionStateCalendar> {

    private final SelectionStateCalendar.Option mOption;

    CalendarTile(ViewContext viewContext, SelectionStateCalendar state, ViewSelStateChoicePage.ListenerSwitchToNextState listener, SelectionStateCalendar.Option option) {
        super(viewContext, state, listener);
        mOption = option;
    }

    @Override
    protected View initContent() {
        ViewTileArticle content = new ViewTileArticle(getContext());
        Forked.fork(() -> {
            content.setImage(mOption.image);
            content.setTitle(getContext().getString(mOption.title));
            if (mOption.subtext != 0) {
                content.setSubtitle(getContext().getString(mOption.subtext));
            }
        });
        if (mOption.showPrice) {
            Forked.fork(() -> {
                ArticleProvider articles = getViewContext().getArticleProvider();
                content.setPrice(UtilProductInfo.getLowestPrice(articles.getArticlesByCategories(getState().mChoicesMade), articles, getContext()));
            });
        }
        return content;
    }

    @Override
    public void switchToNextChoice() {
        if (getState().nextChoice() != null) {
            super.switchToNextChoice();
            return;
        }
        ArticleProvider articles = getViewContext().getArticleProvider();
        List<Integer> candidates = articles.getArticlesByCategories(getState().mChoicesMade);
        if (candidates.isEmpty()) {
            return;
        }
        UIController controller = UIController.getInstance(getContext());
        // the cheapest article of the option; switching to a new project must not run on the main thread
        Forked.fork(() -> {
            kotlin.Pair<String, de.brilaro.cewe.xtci.model.Article> lowest = UtilProductInfo.getLowestPriceWithArticle(candidates, articles, getContext());
            int articleId = lowest.getSecond() != null ? lowest.getSecond().getId() : candidates.get(0);
            if (getState().mChoicesMade[0] == ArticleCategory.AdventCalendar) {
                // an advent calendar's assistant: its photo, its design, its overview
                UIStates.setGoing(UIStates.UIDirection.Forward, controller, () -> new UIS_AdventCalendarAssistPhotoselection(controller, UIS_AdventCalendarAssistPhotoselection.createBundle(getContext(), articleId)));
            } else {
                // a wall or table calendar's assistant: style (the design element), start month, photos
                UIStates.setGoing(UIStates.UIDirection.Forward, controller, () -> new UIS_StyleSelectionCalendar(controller, articleId));
            }
        });
    }
}
