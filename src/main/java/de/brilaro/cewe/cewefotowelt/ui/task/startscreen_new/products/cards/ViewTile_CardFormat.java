/*
 * Builds the tile content for one card format on a selection page. It reads the format from the
 * selection state and creates a ViewTileArticle. One forked task fills the image, title, a
 * reworked subtitle and an info action, and a second forked task sets the price. The view is
 * returned at once while those tasks fill it. The info action opens a product-info dialog for the
 * same format.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.cards;

import android.view.View;

import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewSelStateTile;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateChoicePage;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewTileArticle;
import de.brilaro.core.concurrent.Forked;

class ViewTile_CardFormat extends AbsViewSelStateTile<SelectionStateCards> {

    public ViewTile_CardFormat(ViewContext viewContext, SelectionStateCards state, ViewSelStateChoicePage.ListenerSwitchToNextState l) {
        super(viewContext, state, l);
    }

    @Override
    public View initContent() {

        // Read once before forking, so both tasks and their fields use the same format object.
        CardFormat format = getState().getFormat();
        ViewTileArticle content = new ViewTileArticle(getContext());
        Forked.fork(() -> {
            content.setImage(format.getImageRes());
            content.setTitle(format.getTitle());
            // Only the last comma changes: "A, B, C" becomes "A, B" + " |" + " C", which is "A, B
            // | C".
            content.setSubtitle(replaceLast(format.getSubtitle(), ",", " |"));
            content.setInfoAction(this::showProductInfo);
        });
        // The price is set in its own forked task, apart from the image and text fields.
        Forked.fork(() -> {
            content.setPrice(format.getPrice());
        });
        // Returned before the forked tasks have necessarily filled any field.
        return content;
    }

    /**
     * Replace only the last occurrence of {@code regex} in the string; it is matched literally, not as a pattern.
     */
    private String replaceLast(String s, String regex, String replacement) {
        // A null subtitle passes through as null, so setSubtitle receives null.
        if (s == null)
            return null;
        int pos = s.lastIndexOf(regex);
        // Without any occurrence the string comes back unchanged.
        if (pos == -1)
            return s;
        // Adding the length of the search text to pos skips exactly the matched characters.
        return s.substring(0, pos) + replacement + s.substring(pos + regex.length());
    }

    private void showProductInfo() {
        // The dialog is built and shown inside a forked task; an InterruptedException from
        // setCardFormat or showAsDialog is caught and the task simply ends.
        Forked.fork(() -> {
            ViewProductInfo_CardFormat infoView = new ViewProductInfo_CardFormat(getContext());
            try {

                infoView.setCardFormat(getViewContext(), getState().getFormat());
                infoView.showAsDialog();
            } catch (InterruptedException e) {

            }
        });
    }
}
