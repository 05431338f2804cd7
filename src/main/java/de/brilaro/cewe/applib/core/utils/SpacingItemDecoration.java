package de.brilaro.cewe.applib.core.utils;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Gives each item's outer sides the full spacing and splits the space between neighbours so that
 * two adjacent shares add up to spacing. For example, with spacing 12 in three columns the left
 * column gets 12/4, the middle 8/8 and the right 4/12, so every gap is 12.
 */
public class SpacingItemDecoration extends androidx.recyclerview.widget.RecyclerView.ItemDecoration {

    int spacing;
    boolean outerPaddings = true;

    public SpacingItemDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, androidx.recyclerview.widget.RecyclerView parent, androidx.recyclerview.widget.RecyclerView.State state) {

        int position = parent.getChildAdapterPosition(view);

        boolean[] edges = new boolean[4]; //left, top, right, bottom
        int horizDivisor;
        // The item's first span and span count; between the edges they set its horizontal shares.
        int spanIndex = 1, spanSize = 1;


        // Views implementing Options can opt out, and their offsets stay as they were passed in.
        if (view instanceof Options && !((Options) view).shouldApplySpacing()) {
            return;
        }

        GridLayoutManager layoutManager;
        if (parent.getLayoutManager() instanceof GridLayoutManager) {
            layoutManager = (GridLayoutManager) parent.getLayoutManager();
        } else
            layoutManager = null;

        if (layoutManager != null) {
            if (layoutManager.getSpanSizeLookup() != null) {
                GridLayoutManager.SpanSizeLookup sizeLookup = layoutManager.getSpanSizeLookup();
                spanIndex = sizeLookup.getSpanIndex(position, layoutManager.getSpanCount());
                spanSize = sizeLookup.getSpanSize(position);
                // An item is on an edge when it starts in span 0, ends at the last span, or sits
                // in the first or last span group.
                edges[0] = spanIndex == 0;
                edges[2] = spanIndex + spanSize == layoutManager.getSpanCount();
                int spanGroup = sizeLookup.getSpanGroupIndex(position, layoutManager.getSpanCount());
                edges[1] = spanGroup == 0;
                edges[3] = spanGroup == sizeLookup.getSpanGroupIndex(parent.getAdapter().getItemCount() - 1, layoutManager.getSpanCount());
                // Each span moves the split by spacing / spanCount, so every gap between columns
                // adds up to spacing.
                horizDivisor = layoutManager.getSpanCount();
            } else {
                // Without a lookup no edge is set, so every side gets the inner share.
                horizDivisor = layoutManager.getSpanCount() > 2 ? 3 : 2;
            }
        } else {
            // Non-grid layouts are treated as one column: both sides always take the full spacing,
            // and only the first and last adapter positions count as vertical edges.
            edges[0] = edges[2] = true;
            edges[1] = position == 0;
            edges[3] = position == (parent.getAdapter().getItemCount() - 1);
            horizDivisor = 1;
        }

        // Each side gets full spacing on its own edge, the small share on the opposite edge and
        // in between the share its spans give. Rows are split by halves, so every gap between
        // rows adds up to spacing however many rows there are.
        if (edges[0])
            outRect.left = spacing;
        else if (edges[2])
            outRect.left = spacing / horizDivisor;
        else
            outRect.left = spacing - spanIndex * spacing / horizDivisor;

        if (edges[1])
            outRect.top = spacing;
        else
            outRect.top = spacing / 2;

        if (edges[2])
            outRect.right = spacing;
        else if (edges[0])
            outRect.right = spacing / horizDivisor;
        else
            outRect.right = (spanIndex + spanSize) * spacing / horizDivisor;

        if (edges[3])
            outRect.bottom = spacing;
        else
            outRect.bottom = spacing - spacing / 2;

    }

    public interface Options {
        boolean shouldApplySpacing();
    }
}
