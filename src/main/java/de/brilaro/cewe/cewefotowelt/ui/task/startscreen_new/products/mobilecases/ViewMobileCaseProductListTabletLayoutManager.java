/*
 * Tablet grid layout with two columns, where the first item spans both columns and every other
 * item takes one. Each constructor calls setup, so any spanCount passed in is replaced by 2.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.mobilecases;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.GridLayoutManager;

public class ViewMobileCaseProductListTabletLayoutManager extends GridLayoutManager
{
    public ViewMobileCaseProductListTabletLayoutManager(Context context, AttributeSet attrs, int defStyleAttr,
                                                        int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        setup();
    }

    public ViewMobileCaseProductListTabletLayoutManager(Context context, int spanCount)
    {
        super(context, spanCount);
        setup();
    }

    public ViewMobileCaseProductListTabletLayoutManager(Context context, int spanCount, int orientation,
                                                        boolean reverseLayout)
    {
        super(context, spanCount, orientation, reverseLayout);
        setup();
    }

    private void setup()
    {
        setSpanCount(2);
        setSpanSizeLookup(new SpanSizeLookup() {
            @Override
            public int getSpanSize(int position)
            {
                // Position 0 gets the full width, so items 1 and 2 share the second row, items 3
                // and 4 the third, and so on.
                if (position == 0)
                {
                    return 2;
                }
                return 1;
            }
        });
    }
}
