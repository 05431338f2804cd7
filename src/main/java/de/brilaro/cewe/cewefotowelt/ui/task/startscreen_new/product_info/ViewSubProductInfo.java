/*
 * Shows one sub-product row with a title, a price and an info text. The constructor inflates the
 * row layout through UIController.asyncViewInit, stores the three text views and signals mLoaded,
 * while attaching the layout is posted to the main looper. setSubProductInfo builds its strings on
 * the calling thread, blocks on mLoaded and then posts the text changes, so it can be called
 * before loading has finished.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.product_info;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.model.UtilProductInfo;
import de.brilaro.cewe.applib.core.ui.task.startscreen.views.viewproduct.AdapterSubProductInfo;
import de.brilaro.cewe.applib.core.ui.task.startscreen.views.viewproduct.SubProductInfo;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.core.concurrent.SimpleCondition;

public class ViewSubProductInfo extends FrameLayout
{
    ViewGroup mMainLayout;
    TextView mTitle;
    TextView mPrice;
    TextView mInfoText;

    /**
     * Signaled once the async init has found the text views; setSubProductInfo waits on it before
     * posting.
     */
    SimpleCondition mLoaded = new SimpleCondition();
    Handler mMainHandler = null;

    public ViewSubProductInfo(Context context)
    {
        this(context, null);
    }

    public ViewSubProductInfo(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public ViewSubProductInfo(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        UIController.asyncViewInit(() ->
                                   {
                                       mMainLayout = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.view_subproduct_info, null);

                                       mTitle = mMainLayout.findViewById(R.id.subproduct_title);
                                       mPrice = mMainLayout.findViewById(R.id.subproduct_price);
                                       mInfoText = mMainLayout.findViewById(R.id.subproduct_infotext);

                                       // forceLayout after adding marks the row for a fresh layout
                                       // pass once it is attached.
                                       post(() ->
                                            {
                                                this.addView(mMainLayout);
                                                this.forceLayout();
                                            });

                                       mLoaded.signal();
                                   });


    }

    public void setSubProductInfo(SubProductInfo spi) throws InterruptedException
    {
        String title = spi.getTitle();
        String infoText;
        String price = spi.getPrice();

        // The title goes through both replacements in turn, cover first and then paper.
        title = UtilProductInfo.replaceStringForCover(title, getContext());
        title = UtilProductInfo.replaceStringForPaper(title, getContext());

        // Pages and delivery are combined only when maxPages is non-zero and a delivery time
        // exists. With maxPages 0 and a delivery time, only the delivery string is used. With no
        // delivery time, the subtitle is shown, and it may be null.
        if((spi.getMaxPages() != 0) && (spi.getDeliveryInDays() != null))
        {
            infoText = AdapterSubProductInfo.getPagesAndDeliveryString(spi.getMaxPages(),
                                                                       spi.getDeliveryInDays(),
                                                                       getContext());

        }
        else if(spi.getDeliveryInDays() != null)
            infoText = AdapterSubProductInfo.getDeliveryString(spi.getDeliveryInDays(),
                                                               getContext());
        else
            infoText = (spi.getSubTitle() != null) ? spi.getSubTitle() : null;

        // Final copies let the lambda capture the values, because title and infoText are
        // reassigned above.
        final String copyTitle = title;
        final String copyInfoText = infoText;
        mLoaded.await();
        post(() ->
             {
                 mTitle.setText(copyTitle);
                 mInfoText.setText(copyInfoText);
                 mPrice.setText(price);
             });

    }

    /**
     * Only post is overridden here, so postDelayed still uses the view's own queue.
     */
    @Override
    public boolean post(Runnable action)
    {
        // Posts to a handler on the main looper instead of the view's own queue, so runnables
        // also run while the view is not attached to a window.

        if(mMainHandler == null)
        {
            mMainHandler = new Handler(Looper.getMainLooper());
        }

        return mMainHandler.post(action);
    }

    /**
     * Both overrides only delegate to FrameLayout.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
    }
}
