/*
 * Wraps the price view in a bubble popup window and passes its clicks on to outside listeners. The
 * constructor inflates the view and registers signals against the view's events. show then starts
 * loading the book's data and opens the bubble only in the callback that runs after the load has
 * filled the view. If loading fails, the bubble does not open.
 */
package de.brilaro.cewe.applib_book.PricePopup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import de.brilaro.cewe.applib.book.R;
import de.brilaro.cewe.applib.core.ui.views.BubblePopupWindow;
import de.brilaro.cewe.applib.core.utils.SimpleEvent;
import de.brilaro.cewe.book.CWProjectBook;

import java.lang.ref.WeakReference;

public class BookPricePopupWithConfiguration {

    /**
     * Outside listeners for format, cover, paper and disclaimer clicks attach here.
     */
    public final PhotobookPricePopupView.PricePopupEvents signals = SimpleEvent.create(PhotobookPricePopupView.PricePopupEvents.class);
    private PhotobookPricePopupView bubbleContent;
    private Context mContext;
    private BubblePopupWindow bubblePopupWindow;


    public BookPricePopupWithConfiguration(Context context) {
        bubblePopupWindow = new BubblePopupWindow(context);
        bubbleContent = (PhotobookPricePopupView) LayoutInflater.from(context).inflate(R.layout.photobook_price_popup_bubble_content, null);
        bubblePopupWindow.setContent(bubbleContent);

        mContext=context;

        SimpleEvent.register(bubbleContent.events,new WeakReference<>(signals));
    }


    /**
     * Shows an anchored bubble price popup
     *
     * @param m      book whose price is shown
     * @param anchor view the bubble is anchored to
     */
    public void show(CWProjectBook m, View anchor) {
        // With base and parent base both 1, getFraction returns the fraction unchanged, so 80%
        // gives 0.8.
        float defaultBubbleWidth = mContext.getResources().getFraction(R.fraction.book_price_popup_width_weight, 1, 1);

        bubbleContent.setModel(m, () -> {
            bubblePopupWindow.show(anchor, defaultBubbleWidth);
        });

    }

    public void dismiss() {
        bubblePopupWindow.dismiss();
    }


    public boolean isVisible() {
        return bubblePopupWindow.isVisible();
    }
}
