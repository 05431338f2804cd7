/*
 * Shows items in a vertically scrolling grid: a ScrollView holds a Grid view group, which sizes
 * and places every child itself. The width left after side padding and gaps is split evenly among
 * mColumns cells. Each row takes mRowHeight, or the cell width when that is not positive. Items
 * fill rows left to right, and changing the columns, row height or gap requests a new layout.
 */
package de.brilaro.android.core.ui.mvw.widgets;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * The items in a grid of a set number of columns sharing the width, each row of a fixed height
 * (square cells while no height is set), scrolling vertically.
 */
public class MVW_GridVertFixedSize<A extends BaseAdapter> extends MVW_BasicScrollList<A> {
	private Grid mGrid;

	public MVW_GridVertFixedSize(Context context) {
		super(context, LinearLayout.VERTICAL);
	}

	@Override
	protected ViewGroup createScroller(Context context) {
		ScrollView scroller = new ScrollView(context);
		scroller.setFillViewport(true);
		return scroller;
	}

	@Override
	protected ViewGroup createContent(Context context) {
		mGrid = new Grid(context);
		return mGrid;
	}

	public void setDesiredColumnsCountAndRowHeight(int columns, int rowHeight) {
		// At least one column, so the divisions in the grid never divide by zero. mGrid only
		// exists once createContent has run.
		mGrid.mColumns = Math.max(1, columns);
		mGrid.mRowHeight = rowHeight;
		mGrid.requestLayout();
	}

	@Override
	public void setPaddingBetweenChildreen(int padding) {
		super.setPaddingBetweenChildreen(padding);
		// The gap feeds both cell width and total height, so the grid must be measured again.
		mGrid.requestLayout();
	}

	@Override
	public ViewGroup.LayoutParams getLayoutParamsFor(View child, int position) {
		// Grid ignores these params, because onMeasure gives each child exactly the cell size.
		return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	private class Grid extends ViewGroup {
		int mColumns = 1;
		int mRowHeight;

		Grid(Context context) {
			super(context);
		}

		private int cellWidth(int width) {
			int spacing = getPaddingBetweenChildren();
			// Example: width 1000, no padding, gap 10 and 3 columns give (1000 - 20) / 3 = 326.
			// The remainder is left unused, and a negative result becomes 0.
			return Math.max(0, (width - getPaddingLeft() - getPaddingRight() - spacing * (mColumns - 1)) / mColumns);
		}

		private int rowHeight(int cellWidth) {
			return mRowHeight > 0 ? mRowHeight : cellWidth;
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int cell = cellWidth(width);
			int row = rowHeight(cell);
			for (int i = 0; i < getChildCount(); i++) {
				getChildAt(i).measure(MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(row, MeasureSpec.EXACTLY));
			}
			// Rounds up: 7 items in 3 columns give (7 + 2) / 3 = 3 rows. With rows of 326 and gap
			// 10 that is 978 + 20 plus padding. No children give padding only.
			int rows = (getChildCount() + mColumns - 1) / mColumns;
			int height = getPaddingTop() + getPaddingBottom() + rows * row + Math.max(0, rows - 1) * getPaddingBetweenChildren();
			setMeasuredDimension(width, height);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			int cell = cellWidth(r - l);
			int row = rowHeight(cell);
			int spacing = getPaddingBetweenChildren();
			for (int i = 0; i < getChildCount(); i++) {
				// Item 4 with 3 columns lands in column 1, row 1, at left padding + 336 for cell
				// 326 and gap 10.
				int left = getPaddingLeft() + (i % mColumns) * (cell + spacing);
				int top = getPaddingTop() + (i / mColumns) * (row + spacing);
				getChildAt(i).layout(left, top, left + cell, top + row);
			}
		}
	}
}
