/*
 * Models the greeting-card path of the start-screen wizard as a two-level state: the user first
 * picks a card format, then an event for that format. Each level maps to its own titles, tile view
 * and full page. getChoices expands the current level into cloned child states that each carry one
 * concrete format or event, and nextChoice and prevChoice move between levels by cloning, so
 * states behave as values compared by level, format and event. The event list is loaded once per
 * state and cached; getChoices forces a reload, and createFooter then reuses that result to decide
 * whether to show an error footer.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.cards;

import android.view.View;

import de.brilaro.cewe.applib.core.ui.model.PriceDisclaimer;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.DisclaimerConfig;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ISelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.Product;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewStart;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.IParentScrollController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateChoicePage;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateFullChoicePage;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.core.lang.Objects;

import java.util.ArrayList;
import java.util.List;

import std.Result;
import std.datasource.DSErr;

public class SelectionStateCards implements ISelectionState
{
    /**
     * New states start at FORMAT with no format or event. The format must be set before the EVENT
     * level can render its page title or load events.
     */
    ChoiceLevel mChoiceLevel = ChoiceLevel.FORMAT;
    CardFormat mFormat;
    CardEvent mEvent;

    /**
     * Cached outcome of loading the events for mFormat. clone does not copy it and equals ignores
     * it, so every state loads its own list.
     */
    private Result<List<CardEvent>, DSErr> mLastCardEvents;

    public SelectionStateCards()
    {
    }


    public SelectionStateCards(ChoiceLevel choiceLevel, CardFormat cardFormat, CardEvent cardEvent)
    {
        mChoiceLevel = choiceLevel;
        mFormat = cardFormat;
        mEvent = cardEvent;
    }


    @Override
    public Product getProduct()
    {
        return Product.GREETING_CARDS;
    }

    /**
     * Advances by enum ordinal. From FORMAT (0) the index becomes 1 and a clone at EVENT is
     * returned. From EVENT the index 2 equals the two enum values, so null marks that there is no
     * further level.
     */
    @Override
    public ISelectionState nextChoice()
    {
        int index = mChoiceLevel.ordinal() + 1;
        if(index >= ChoiceLevel.values().length)
            return null;

        SelectionStateCards next = clone();
        next.mChoiceLevel = ChoiceLevel.values()[index];

        return next;
    }

    /**
     * Mirrors nextChoice: at FORMAT (ordinal 0) it returns null, and at EVENT it returns a clone
     * one level back that keeps the chosen format and event.
     */
    @Override
    public ISelectionState prevChoice()
    {
        int index = mChoiceLevel.ordinal();
        if(index <= 0)
            return null;

        SelectionStateCards prev = clone();
        prev.mChoiceLevel = ChoiceLevel.values()[index - 1];

        return prev;
    }

    @Override
    public String getActionBarTitle(ViewContext vCtx)
    {
        switch(mChoiceLevel)
        {
            case FORMAT:
                return getProduct().getTitle(vCtx);
            case EVENT:
                return vCtx.getContext().getString(R.string.card_wizard_step_choose_event_title);
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * At EVENT the title comes from the chosen format, so mFormat must already be set, as
     * getChoices does for the format-level children.
     */
    @Override
    public String getPageTitle(ViewContext vCtx)
    {
        switch(mChoiceLevel)
        {
            case FORMAT:
                return getProduct().getTitle(vCtx);
            case EVENT:
                return mFormat.getTitle();
            default:
                throw new IllegalStateException();
        }
    }

    @Override
    public AbsViewStart createTileView(ViewContext vCtx, ViewSelStateChoicePage.ListenerSwitchToNextState nextStateListener)
    {
        switch(mChoiceLevel)
        {
            case FORMAT:
                return new ViewTile_CardFormat(vCtx, this, nextStateListener);
            case EVENT:
                return new ViewTile_CardEvent(vCtx, this, nextStateListener);
            default:
                throw new IllegalStateException();
        }
    }

    @Override
    public AbsViewStart createFullView(ViewContext vCtx, int stateIndex)
    {
        switch(mChoiceLevel)
        {
            case FORMAT:
                return new ViewSelStateFullChoicePage(vCtx, this, stateIndex);
            case EVENT:
                return new ViewChoice_CardEvent(vCtx, this, stateIndex);
            default:
                throw new IllegalStateException();
        }
    }

    @Override
    public DisclaimerConfig getDisclaimerConfig(ViewContext vCtx)
    {
        return new DisclaimerConfig(PriceDisclaimer.DisclaimerType.NORMAL, ArticleCategory.GreetingCard, PriceListCategories.allCategories());
    }

    public CardFormat getFormat()
    {
        return mFormat;
    }

    public void setFormat(CardFormat format)
    {
        mFormat = format;
    }

    public CardEvent getEvent()
    {
        return mEvent;
    }

    public void setEvent(CardEvent event)
    {
        mEvent = event;
    }

    /**
     * Copies only the level, format and event. The format and event objects are shared, and the
     * new state starts with an empty event cache.
     */
    @Override
    public SelectionStateCards clone()
    {
        return new SelectionStateCards(mChoiceLevel, mFormat, mEvent);
    }

    /**
     * Equality follows the selection only, so two states with the same level, format and event
     * match even if only one has cached events.
     */
    @Override
    public boolean equals(Object o)
    {
        if(this == o)
            return true;
        if(o == null || getClass() != o.getClass())
            return false;

        SelectionStateCards that = (SelectionStateCards) o;

        return Objects.equals(mChoiceLevel, that.mChoiceLevel)
               && Objects.equals(mFormat, that.mFormat)
               && Objects.equals(mEvent, that.mEvent);
    }

    private enum ChoiceLevel
    {
        FORMAT, EVENT
    }

    /**
     * Gets the valid card events for our format. The last result is cached and only loaded again
     * if there is none yet or a refresh is enforced.
     */
    private Result<List<CardEvent>, DSErr> getCardEvents(ViewContext vCtx, boolean forceRefresh) throws InterruptedException
    {
        // Loads only when nothing is cached yet or a reload is forced. A cached error result is
        // also kept and returned until a forced reload.
        if(mLastCardEvents == null || forceRefresh)
        {
            mLastCardEvents = CardEvent.getValidValues(vCtx, getFormat());
        }

        return mLastCardEvents;
    }

    @Override
    public View createFooter(ViewContext vCtx)
    {
        try
        {
            // The footer appears only at EVENT level and only when loading the events failed.
            // Without a forced reload this reuses the result getChoices already loaded.
            if(mChoiceLevel == ChoiceLevel.EVENT && getCardEvents(vCtx, false).hasErr())
            {
                return new ViewFooter_CardEventError(vCtx, this);
            }
        }
        catch(InterruptedException e)
        {
            // empty
        }

        return null;
    }

    @Override
    public View createTeaser(ViewContext vCtx, IParentScrollController parentScrollController)
    {
        return null;
    }

    /**
     * At FORMAT, each valid format yields a clone with that format set, still at FORMAT level. At
     * EVENT, the events are reloaded and each yields a clone with that event set. A failed event
     * load gives an empty list and leaves the error to the footer.
     */
    @Override
    public List<ISelectionState> getChoices(ViewContext vCtx)
    {
        List<ISelectionState> result = new ArrayList<>();
        switch(mChoiceLevel)
        {
            case FORMAT:
                for(CardFormat format : CardFormat.getValidValues(vCtx))
                {
                    SelectionStateCards next = clone();
                    next.setFormat(format);
                    result.add(next);
                }
                break;
            case EVENT:
                Result<List<CardEvent>, DSErr> result2;
                try
                {
                    result2 = getCardEvents(vCtx, true);
                }
                catch(InterruptedException e)
                {
                    // Restores the interrupt flag before returning an empty list, so callers can
                    // still see the interruption.
                    Thread.currentThread().interrupt();
                    return new ArrayList<>();
                }


                if(result2.isOk())
                {
                    for(CardEvent event : result2.get())
                    {
                        SelectionStateCards next = clone();
                        next.setEvent(event);
                        result.add(next);
                    }
                }
                break;

            default:
                break;
        }

        return result;
    }
}
