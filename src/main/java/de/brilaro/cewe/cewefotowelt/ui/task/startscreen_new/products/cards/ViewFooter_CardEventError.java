/*
 * Builds the footer shown under a card page when events failed to load: a centred note and a retry
 * button stacked vertically, with 16 dp padding on every side. The retry hands a clone of the
 * page's selection state to UtilSelectionState.switchToChoice together with the same ViewContext,
 * so the choice is shown again.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.cards;

import android.annotation.SuppressLint;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.UtilSelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;

/**
 * Shown below the blank card when the events could not be loaded: a note and a retry that builds
 * the page again.
 */
@SuppressLint("ViewConstructor")
public class ViewFooter_CardEventError extends LinearLayout {

    public ViewFooter_CardEventError(ViewContext viewContext, SelectionStateCards state) {
        super(viewContext.getContext());
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        int padding = UIProperties.dipToPix(16.0F);
        setPadding(padding, padding, padding, padding);

        TextView text = new TextView(getContext());
        text.setText(R.string.startscreen_card_events_error);
        text.setGravity(Gravity.CENTER_HORIZONTAL);
        addView(text);

        Button retry = new Button(getContext());
        retry.setText(R.string.retry);
        // The listener captures viewContext and state, and clone() runs at click time rather than
        // at construction, so the copy passed on reflects the state as it is when retry is tapped.
        retry.setOnClickListener(v -> UtilSelectionState.switchToChoice(viewContext, state.clone()));
        addView(retry);
    }
}
