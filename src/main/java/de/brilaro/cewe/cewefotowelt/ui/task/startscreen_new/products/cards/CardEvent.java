/*
 * Wraps one design category of a card format's article as an occasion that can be chosen.
 * getValidValues looks up the categories by the format's article id. A lookup error is passed on
 * unchanged, and only categories with templates or subcategories are kept. Two events count as
 * equal when their category ids match, so events from separate lookups compare equal.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.cards;

import de.brilaro.cewe.applib.core.utils.DesignCategory;
import de.brilaro.cewe.applib.core.utils.UtilDesignCategories;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;

import java.util.ArrayList;
import java.util.List;

import std.Result;
import std.datasource.DSErr;

/**
 * An event (occasion) of cards: a design category of the card format's article.
 */
public class CardEvent {

    private final DesignCategory mCategory;

    CardEvent(DesignCategory category) {
        mCategory = category;
    }

    /**
     * The design categories of the format's article that hold designs.
     */
    public static Result<List<CardEvent>, DSErr> getValidValues(ViewContext viewContext, CardFormat format) throws InterruptedException {
        Result<List<DesignCategory>, DSErr> categories = UtilDesignCategories.getDesignCategories(viewContext.getContext(), format.getArticleId());
        if (categories.hasErr()) {
            // The error is re-wrapped in a Result of the list type; no partial list is ever
            // returned.
            return Result.err(categories.getErr());
        }
        List<CardEvent> res = new ArrayList<>();
        for (DesignCategory category : categories.get()) {
            // A category with 0 templates and 2 subcategories is kept; one with 0 of each is
            // dropped, so the result may be empty.
            if (category.getNumberOfTemplates() > 0 || category.getNumberOfSubcategories() > 0) {
                res.add(new CardEvent(category));
            }
        }
        return Result.ok(res);
    }

    public DesignCategory getDesignCategory() {
        return mCategory;
    }

    public String getTitle() {
        return mCategory.getName();
    }

    @Override
    public boolean equals(Object o) {
        // Equality depends only on the category id, not on the name or counts, which matches
        // hashCode.
        return o instanceof CardEvent && ((CardEvent) o).mCategory.getId().equals(mCategory.getId());
    }

    @Override
    public int hashCode() {
        return mCategory.getId().hashCode();
    }
}
