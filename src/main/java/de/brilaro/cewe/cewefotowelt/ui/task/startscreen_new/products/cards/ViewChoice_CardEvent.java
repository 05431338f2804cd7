/*
 * Builds the event-level card page. A blank-card tile comes first, then a wait indicator is shown
 * while the event choices load, and finally one tile per event is appended. Views are created on
 * the main thread via main.run and handed back through a ConditionalValue, whose get waits until
 * the main-thread block has set it.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.cards;

import android.view.View;
import android.widget.FrameLayout;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.lifecycle.ViewPleaseWait;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ISelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateFullChoicePage;
import de.brilaro.core.concurrent.ConditionalValue;
import de.brilaro.core.concurrent.SimpleCondition;

import java.util.ArrayList;
import java.util.List;

public class ViewChoice_CardEvent extends ViewSelStateFullChoicePage
{
    private SimpleCondition mSelectedCondition = new SimpleCondition();

    public ViewChoice_CardEvent(ViewContext viewContext, ISelectionState state, int page)
    {
        super(viewContext, state, page);
    }

    @Override
    protected List<View> initTileViewsOnContent() throws InterruptedException
    {
        // Clearing first keeps repeated builds from accumulating tiles.
        mAddedTiles.clear();

        addTileViewsToContent(new ViewTile_CardEventBlank(getViewContext(), (SelectionStateCards) getState()));

        ConditionalValue<View> progress = new ConditionalValue<>();
        main.run(() -> {
            FrameLayout layout = new FrameLayout(getContext());
            ViewPleaseWait pleaseWait = new ViewPleaseWait(getContext());
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, UIProperties.dipToPix(25), 0, 0);
            layout.addView(pleaseWait, layoutParams);
            progress.set(layout);
        });
        View pleaseWaitView = progress.get();
        addTileViewsToContent(pleaseWaitView);
        // Loading the event states can block, and the indicator stays visible until it returns.
        List<ISelectionState> choices = getStates();

        main.run(() -> pleaseWaitView.setVisibility(View.GONE));
        // The hidden indicator stays in the content but is left out of the returned tiles, which
        // hold the blank tile plus one tile per event.
        mAddedTiles.remove(pleaseWaitView);

        List<View> tileViews = new ArrayList<>();
        for(ISelectionState state : choices)
        {
            View selectTile = initTileView(state);
            selectTile.setTag(state);
            tileViews.add(selectTile);
        }
        addTileViewsToContent(tileViews.toArray(new View[tileViews.size()]));
        return mAddedTiles;
    }


}
