package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.mobilecases;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.GridLayoutManager;

public class ViewMobileCaseVariantListTabletLayoutManager extends GridLayoutManager
{
    public ViewMobileCaseVariantListTabletLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        setup();
    }

    public ViewMobileCaseVariantListTabletLayoutManager(Context context, int spanCount)
    {
        super(context, spanCount);
        setup();
    }

    /**
     * @param context       Current context, will be used to access resources.
     * @param spanCount     The number of columns or rows in the grid
     * @param orientation   Layout orientation. Should be {@link #HORIZONTAL} or {@link #VERTICAL}.
     * @param reverseLayout When set to true, layouts from end to start.
     */
    public ViewMobileCaseVariantListTabletLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout)
    {
        super(context, spanCount, orientation, reverseLayout);
        setup();
    }

    private void setup()
    {
        // Always two columns, whatever spanCount the constructor got. Every item spans one column.
        setSpanCount(2);
    }
}
