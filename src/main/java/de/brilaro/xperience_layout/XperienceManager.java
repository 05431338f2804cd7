package de.brilaro.xperience_layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import de.brilaro.xperiencelayout.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.logging.Logger;

public class XperienceManager extends RecyclerView.LayoutManager {

     private int mMinHeight, mMaxHeight, mTargetHeight;
     private int mSpacingVertical = 0;
     private int mSpacingHorizontal = 0;
     private ViewAspectRatioProvider mProvider = null;
     private boolean mUseProvider = false;
     private Pair<Integer, Integer> mMostPreciseHeightPerItem = new Pair<>(0,0);
     private Pair<Integer, Integer> mMostPreciseScrollRange = new Pair<>(0,0);

    private final Logger mLogger = Logger.getLogger(XperienceManager.class.getName());
    private int mJumpPosition = Integer.MIN_VALUE;
    private int mPreloadMargin = 0;

     /**
      * mRestoredOffset uses -9999 for no restored offset, and mStretchMode -1 means no mode has
      * been chosen yet.
      */
     private int mFirstIndex = 0, mScrolled = 0, mLastIndex = 0, mStretchMode = -1, mRestoredOffset = -9999, mAvailableViews;

     //Adapter positions mapped to their currently bound views
     private final HashMap<Integer, View> mViewMap;

     //A list of all rows, each row represents a horizontal set of views
     private final LinkedList<LinkedList<View>> mRows;

     //Start indices and initial sizes of currently cached rows at the top
     //So when a row is removed during scrolling up, it is easy to determine its firstindex
     private final LinkedList<Integer> mStartingIndices, mStartingHeights;

     public XperienceManager(Context c, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
          super();
          this.mViewMap = new HashMap<>();
          this.mRows = new LinkedList<>();
          this.mStartingIndices = new LinkedList<>();
          this.mStartingHeights = new LinkedList<>();
          setInitialHeights(c);
          if (attrs != null) {
               TypedArray ta = c.obtainStyledAttributes(attrs, R.styleable.RecyclerView);
               try {
                    mSpacingHorizontal = ta.getDimensionPixelSize(R.styleable.RecyclerView_spacing_horizontal, 0);
                    mSpacingVertical = ta.getDimensionPixelSize(R.styleable.RecyclerView_spacing_vertical, 0);
                    setMinHeight(ta.getDimensionPixelSize(R.styleable.RecyclerView_rowMinHeight, mMinHeight));
                    setTargetHeight(ta.getDimensionPixelSize(R.styleable.RecyclerView_rowTargetHeight, mTargetHeight));
                    // This is read after the target height, which has just overwritten mMaxHeight.
                    // Passing mMaxHeight as the default keeps that derived value unless the
                    // attribute is set.
                    setMaxHeight(ta.getDimensionPixelSize(R.styleable.RecyclerView_rowMaxHeight, mMaxHeight));
                    mStretchMode = ta.getInt(R.styleable.RecyclerView_layout_mode, -1);
               } finally {
                    ta.recycle();
               }
          }
     }

     @Override
     public XperienceParams generateDefaultLayoutParams() {
          // XperienceParams is required because rows read startsNewLine by casting each view's
          // params.
          return new XperienceParams(
                  RecyclerView.LayoutParams.WRAP_CONTENT,
                  RecyclerView.LayoutParams.WRAP_CONTENT
          );
     }

     @Override
     public RecyclerView.LayoutParams generateLayoutParams(Context context, AttributeSet set) {
          return new XperienceParams(context, set);
     }

     /**
      * Once a provider is set, row widths and row breaks come from the provider's aspect ratios
      * instead of from measuring views.
      */
     public ViewAspectRatioProvider getProvider() {
          return mProvider;
     }

     public void setProvider(ViewAspectRatioProvider provider) {
          mProvider = provider;
          mUseProvider = true;
     }

     /**
      * The defaults are a 40 dp minimum and a 100 dp target, which makes the maximum 120 dp.
      */
     private void setInitialHeights(Context c) {
          setMinHeight(((int) TypedValue.applyDimension(
               TypedValue.COMPLEX_UNIT_DIP,
               40,
               c.getResources().getDisplayMetrics()
          )));
          setTargetHeight((int) TypedValue.applyDimension(
               TypedValue.COMPLEX_UNIT_DIP,
               100,
               c.getResources().getDisplayMetrics()
          ));
     }

     public void setTargetHeight(int height) {
          // Setting the target also resets the maximum to 1.2 times the target, so 100 px gives
          // 120 px. A call to setMaxHeight must therefore come after it.
          this.mTargetHeight = height; this.mMaxHeight = Math.round(height * 1.2f);
     }

     public void setMinHeight(int height) {
          this.mMinHeight = height;
     }

     public void setMaxHeight(int height) {
          this.mMaxHeight = height;
     }


     /**
      * Preconditions at start:
      * mFirstIndex must be the first index that was not recycled
      * mLastIndex must be the last index that was not recycled
      * mStartingIndices must be empty if mFirstIndex is an intended first index [e.g. 0] and may not be empty else
      * all views that were visible must all be actually attached and properly laid out
      */
     @Override
     public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
          //We save current offset and results from onRestoreInstanceState temporarily so they do not get overwritten
          int first = mRestoredOffset == -9999 ? getPaddingTop() : mRestoredOffset; mRestoredOffset = -9999;
          //Adjust Heightperitem cache
          if (state.didStructureChange()) {
               mRows.clear();
               mMostPreciseHeightPerItem = new Pair<>(0,0);
               mMostPreciseScrollRange = new Pair<>(0,0);
          } else {
               // Lowering the cached index by one forces the average height and scroll range to be
               // recomputed on next use, because mLastIndex is then greater again.
               mMostPreciseHeightPerItem = new Pair<>(mMostPreciseHeightPerItem.first - 1,mMostPreciseHeightPerItem.second);
               mMostPreciseScrollRange = new Pair<>(mMostPreciseScrollRange.first -1, mMostPreciseScrollRange.second);
          }


          //Check if views and rows are already present -> in this case re-layout views
          if (!mRows.isEmpty() && !mRows.getFirst().isEmpty()) {
               //Views and Rows already present -> just relayout
               relayoutAsNeeded(recycler, state);
               if (mJumpPosition != Integer.MIN_VALUE) {
                    int pos = mJumpPosition;
                    mJumpPosition = Integer.MIN_VALUE;
                    internalJumpToPosition(recycler, state, pos, first);
               }
               return;
          } else {
               mRows.clear();
               detachAndScrapAttachedViews(recycler);
               mViewMap.clear();
          }

          if (state.getItemCount() == 0) {
               return; //Item count is zero, don't do anything
          }

          // A shorter new list could leave mFirstIndex past the end, so filling restarts at 0.
          if (state.getItemCount() <= mFirstIndex) {
               //If app replaces the list with a shorter one, make sure we start from the beginning
               mFirstIndex = 0;
               mScrolled = 0;
               mStartingIndices.clear();
               mStartingHeights.clear();
          }
          int offset = first;
          int i = mFirstIndex;
          mAvailableViews = state.getItemCount();


          //Fill in the vertical gap row by row
          while (i < mAvailableViews && offset < getPaddedHeight() + mPreloadMargin) {
               Pair<Integer, Integer> jump = fillNextRow(recycler, i, offset, true);
               i = jump.first;
               offset += jump.second + mSpacingVertical;
          }

          // Views still mapped past the last filled row belong to no row and are recycled.
          while(i < mAvailableViews && wasAlreadyMapped(i)) {
               recycle(recycler, getView(recycler, i), i);
               i++;
          }

          if (mJumpPosition != Integer.MIN_VALUE) {
               int pos = mJumpPosition;
               mJumpPosition = Integer.MIN_VALUE;
               internalJumpToPosition(recycler, state, pos, offset);
          }
     }

     @Override
     public void scrollToPosition(int position) {
          // The jump is carried out in the next layout pass, once rows exist.
          mJumpPosition = position;
          requestLayout();
     }

     private void internalJumpToPosition(RecyclerView.Recycler recycler, RecyclerView.State state, int position, int initialoffset) {
          //while visibleindex is not accurate to the visible view range
          while (position < this.mFirstIndex || this.mLastIndex < position) {
               int mscrolled = 0;
               //Skip Intermediate positions
               int ht = getCalculatedAverageHeightPerItem();
               if (position > mLastIndex) {
                mscrolled = (position - mLastIndex) * ht;
                scrollVerticallyBy(mscrolled, recycler, state);
               }
               if (position < mFirstIndex) {
                int needed = (position - mFirstIndex);
                mscrolled = needed * ht;
                scrollVerticallyBy(mscrolled, recycler, state);
               }
          }
          //Position is laid out now, scroll its top to the top of the layout
          scrollVerticallyBy(getView(recycler, position).getTop() - getPaddingTop(), recycler, state);
     }

     /**
      * Don't need anchors since already present views will be left at their current position
      * Only need to check for HeightChange -> adjust all positions, also onScreen views
      * @param recycler
      * @param state
      */
     private void relayoutAsNeeded(RecyclerView.Recycler recycler, RecyclerView.State state) {
          ListIterator<LinkedList<View>> rowIterator = mRows.listIterator();
          LinkedList<View> currentRow = null;
          LinkedList<View> nextRow = null;
          int currentRowStartIndex = -1;
          int nextRowHeight = 0;
          // positionAdjust counts views the previous row gave up (positive) or took from later
          // rows (negative). topAdjust is how far later rows must move because earlier rows
          // changed height. scrollAdjust is the part of that change above the visible top; it is
          // scrolled away at the end so visible content stays in place.
          int positionAdjust = 0;
          int topAdjust = 0;
          int scrollAdjust = 0;
          mLogger.info("Relayouting..");
          if (rowIterator.hasNext()) {
               currentRow = rowIterator.next();
               currentRowStartIndex = -1;
          }
          while (currentRow != null) {
               if (rowIterator.hasNext()) {
                    nextRow = rowIterator.next();
               } else {
                    nextRow = null;
               }
               // A row is relaid if an earlier row changed or one of its own views requested
               // layout.
               boolean layoutNeeded = (!(positionAdjust == 0 && topAdjust == 0));
               if (!layoutNeeded) {
                    for (View v : currentRow) {
                         if (v.isLayoutRequested()) {
                              layoutNeeded = true;
                              break;
                         }
                    }
               }
               if (layoutNeeded) {
                    if (nextRow != null) {
                         nextRowHeight = nextRow.getFirst().getHeight();
                    }
                    /*
                     * Preconditions before preparing the relayouting:
                     * currentRow is attached, measured and laid out correctly
                     * -> currentRowStartIndex is correct or -1
                     * -> currentRow.getFirst().getHeight is the height when it was laid out the last time
                     */

                    int rowTop = currentRow.getFirst().getTop();

                    if (currentRowStartIndex == -1) { //Start index not correct
                         currentRowStartIndex = getPosition(currentRow.getFirst());
                    }
                    // getPosition yields -1 for a view no longer tied to a position. The start is
                    // then derived from a later view in the row: a third view at position 17 gives
                    // 15.
                    if (currentRowStartIndex == -1) {
                         //Position of the first view unknown, derive it from the following views of the row
                         Iterator<View> viewIterator = currentRow.iterator();
                         viewIterator.next();
                         int rowSize = 0;
                         while (currentRowStartIndex == -1 && viewIterator.hasNext()) {
                              currentRowStartIndex = getPosition(viewIterator.next());
                              rowSize++;
                         }
                         if (currentRowStartIndex == -1) {
                              throw new RuntimeException("Could not get Position for a specific view. \nRowsize was " + (rowSize + 1));
                         } else {
                              currentRowStartIndex -= rowSize;
                         }
                    }


                    /*
                     * Relayout the current row and get the result in the current row itself
                     * Adjust startindex because it may have changed
                     * Get the new next row from the result of the layout call
                     */
                    int initialHeight = currentRow.getFirst().getHeight();
                    // Views given up by the previous row count as this row's own, so the
                    // comparison below sees only what this row took from the next one.
                    int initialRowSize = currentRow.size() + Math.max(positionAdjust, 0);

                    // A row above the visible top shifts visible content when its height changes,
                    // so that change is also scrolled away.
                    boolean beforeScroll = rowTop < getPaddingTop();

                    currentRow.clear();
                    // Only the last row updates mLastIndex.
                    Pair<Integer, Integer> nextRowBounds = fillNextRow(recycler, currentRow, currentRowStartIndex, rowTop + topAdjust, true, nextRow == null);
                    Integer nextRowStartIndex = nextRowBounds.first;

                    //Get newheight to adjust cache
                    int newHeight = currentRow.getFirst().getHeight();

                    if (newHeight != initialHeight) {
                         int heightChangeDecorated = newHeight - initialHeight;
                         topAdjust += heightChangeDecorated;
                         if (beforeScroll) {
                              scrollAdjust += heightChangeDecorated;
                         }
                    }

                    // Views this row took are removed from the head of the next row. A row emptied
                    // this way is dropped, and the rows below move up by its height.
                    int adjustedRowSize = currentRow.size() - initialRowSize;
                    positionAdjust = -adjustedRowSize;
                    int topOfPreviousInvisibleRow = 0;
                    for (int i = 0; i < adjustedRowSize; i++) {
                         if (nextRow != null) {
                              nextRow.removeFirst();
                              if (nextRow.isEmpty()) {
                                   topAdjust -= nextRowHeight;
                                   if (rowTop + initialHeight + mSpacingVertical + topOfPreviousInvisibleRow < getPaddingTop()) {
                                        scrollAdjust -= nextRowHeight;
                                   }
                                   topOfPreviousInvisibleRow += nextRowHeight;
                                   rowIterator.remove(); //remove NextRow from Rows
                                   if (rowIterator.hasNext()) {
                                        nextRow = rowIterator.next();
                                        nextRowHeight = nextRow.getFirst().getHeight();
                                   } else {
                                        // With no more rows, the view fetched ahead at
                                        // nextRowStartIndex belongs to no row and is scrapped, and
                                        // mLastIndex ends just before it.
                                        if (positionAdjust < 0 && nextRowStartIndex < mAvailableViews) {
                                             //Recycle extra view at the end that is now not occupied anymore
                                             View v = getView(recycler, nextRowStartIndex);
                                             scrap(recycler, v, nextRowStartIndex);
                                        }
                                        mLastIndex = nextRowStartIndex - 1;
                                        nextRow = null;
                                   }

                              }
                         }
                    }
                    //Preconditions for next cycle: currentRowStartIndex must be set correctly
                    assertTrue(currentRowStartIndex + currentRow.size() == nextRowStartIndex);
                    currentRowStartIndex = nextRowStartIndex;
                    currentRow = nextRow;
               } else { //nothing to be done for this row
                    if (currentRowStartIndex != -1) { //was set correctly for previous row
                         currentRowStartIndex += currentRow.size();
                    }
                    currentRow = nextRow;
               }
          }
          assertTrue(currentRowStartIndex + positionAdjust <= mAvailableViews);
          //Bind extra views to extend as far as possible in the unoccupied space if more views are available
          int lastentryBottom = mRows.getLast().getFirst().getBottom();
          // Views the last row gave up are placed in new rows while there is room below. Those
          // that still do not fit are recycled.
          while (positionAdjust > 0 && lastentryBottom < layoutAreaBottom()) {
               Pair<Integer, Integer> next = fillNextRow(recycler, currentRowStartIndex, lastentryBottom + mSpacingVertical, true);
               lastentryBottom += next.second + mSpacingVertical;
               positionAdjust -= next.first - currentRowStartIndex;
               currentRowStartIndex = next.first;
          }
          int i = currentRowStartIndex;
          while(positionAdjust > 0 && i < mAvailableViews) {
               recycle(recycler, getView(recycler, i), i);
               i++;
               positionAdjust--;
          }

          if (scrollAdjust != 0) {
               mLogger.info("Scrolling as a result of relayout: " + scrollAdjust);
               scrollVerticallyBy(scrollAdjust, recycler, state);
          }
     }

     private Pair<Integer, Integer> fillNextRow(RecyclerView.Recycler re, int startindex, int top, boolean bottomUp) {
          return fillNextRow(re, null, startindex, top, bottomUp, true);
     }

     /**
      *
      * @param re
      * @param startindex
      * @param top y coord of the top of the row
      * @param bottomUp if true, the views are laid out and the row is attached to mRows, else the row is only measured
      * @return
      */
     private Pair<Integer, Integer> fillNextRow(RecyclerView.Recycler re, LinkedList<View> row, int startindex, int top, boolean bottomUp, boolean triggerLastindex) {
          // When bottomUp is true, the row is laid out and appended to mRows. When false, the row
          // is only measured, and its start index and height are pushed so fillPreviousRow can pop
          // both when scrolling back.
          if (bottomUp) {
               if (mRows.isEmpty()) {
                    mFirstIndex = startindex; //Row will be first row so first index is also its first index
               }
               if (row == null) {
                    row = new LinkedList<>();
                    mRows.add(row);
               }

          } else {
               mStartingIndices.push(startindex);
          }
          int nextIndex = 0, rowheight = 0;
          View v = null;
          final int minwidth;
          if (mUseProvider) {
               minwidth = getWidthAtTargetHeight(startindex);
          } else {
               v = getView(re, startindex);
               minwidth = measureWidthAtTargetHeight(v);
          }

          if (minwidth < getPaddedWidth()) { //If minwidth is bigger, is will be in a row with ONLY itself
               // 1 or more following views needed to complete row
               /*
                    * Collect elements with cumulated width at target height, until either:
                    * 1. the next element brings the row further away from the available width
                    * 2. the next element starts a new line
                    * 3. the end of the list is reached
                    */
               int cumulatedWidth = 0;
               nextIndex = startindex;
               int unFittingJump = minwidth;
               boolean fittingOnRow;
               if (mUseProvider) { //faster approach to get missing views
                    boolean newRowStarts = false;
                    do {
                         // A further item joins the row while it brings the summed width closer to
                         // the padded width, even if the row then overshoots. With 1000 px
                         // available, 800 px used and no spacing, a 300 px item leaves a distance
                         // of 100 px instead of 200 and joins. A 500 px item would leave 300 px,
                         // so it starts the next row instead.
                         fittingOnRow = Math.abs(getPaddedWidth() - cumulatedWidth) > Math.abs(getPaddedWidth() - (cumulatedWidth + unFittingJump + mSpacingHorizontal));
                         if (fittingOnRow) {
                              cumulatedWidth += unFittingJump + mSpacingHorizontal;
                              nextIndex++;
                              if (nextIndex >=  mAvailableViews) {
                                   break;
                              }
                              newRowStarts = mProvider.isStartOfNewRow(nextIndex);
                              if (!newRowStarts) {
                                   unFittingJump = getWidthAtTargetHeight(nextIndex);
                              }
                         }
                    } while (fittingOnRow && !newRowStarts);
               } else {
                    do {
                         // This uses the same closeness rule as the provider branch, but widths
                         // come from measuring each bound view at the target height. The loop also
                         // ends at an item whose params start a new line.
                         fittingOnRow = Math.abs(getPaddedWidth() - cumulatedWidth) > Math.abs(getPaddedWidth() - (cumulatedWidth + unFittingJump + mSpacingHorizontal));
                         if (!fittingOnRow) break;
                         cumulatedWidth += unFittingJump + mSpacingHorizontal;
                         nextIndex++;
                         if (nextIndex >= mAvailableViews) break;
                         v = getView(re, nextIndex);
                         if (!((XperienceParams)v.getLayoutParams()).startsNewLine()) {
                              unFittingJump = measureWidthAtTargetHeight(v);
                         }
                    } while(fittingOnRow && !((XperienceParams)v.getLayoutParams()).startsNewLine());
               }

               //The view at nextIndex was fetched but does not belong to this row
               boolean reachedEnd = nextIndex >= mAvailableViews;
               // Without a provider, the loop has already fetched the view at nextIndex to measure
               // it, although that view belongs to the next row. It is scrapped only when this
               // call also sets mLastIndex. Otherwise it stays in mViewMap, and getView hands it
               // to the next fill.
               if (triggerLastindex && !reachedEnd && !mUseProvider) {
                    scrap(re, v, nextIndex);
               }
               // stretchWidth is true only when the row ended because the next item would have
               // moved it further from the width. Rows ended by a line break or by the end of the
               // list keep the target height unless they overflow. Here bottomUp becomes
               // fitRowToSize's addAll, and false there means top is the row's upper edge.
               rowheight = fitRowToSize(re, row, startindex, nextIndex - 1, top, bottomUp, false, !fittingOnRow);
          } else {
               // An item at least as wide as the padded width fills a row by itself and is always
               // passed on with stretching on.
               rowheight = fitRowToSize(re, row, startindex, startindex, top, bottomUp, false, true);
               nextIndex = startindex + 1;
          }

          if (!bottomUp) {
              mStartingHeights.push(rowheight);
          }
          if (triggerLastindex) {
               mLastIndex = nextIndex - 1;
          }
          return new Pair<>(nextIndex, rowheight);

     }

     /**
      *
      * @param re
      * @param endindex
      * @param bottom
      * @return
      */
     private Pair<Integer, Integer> fillPreviousRow(RecyclerView.Recycler re, int endindex, int bottom, boolean isAnchor, boolean missingRowBefore) {
          // The top of each stack is always the row directly above mFirstIndex, because rows
          // leaving the top are pushed in the order they leave.
          int rowstartindex = mStartingIndices.pop();
          int previousHeight = mStartingHeights.pop();
          int rowHeight;

          if (!isAnchor) {
               rowHeight = fitRowToSize(re, null, rowstartindex, endindex, bottom, false, true, missingRowBefore);
          } else {
               LinkedList<View> row = new LinkedList<>();
               fitRowToSize(re, row, rowstartindex, endindex, bottom, true, true, missingRowBefore);
               rowHeight = row.getFirst().getHeight();
               mRows.push(row);
          }
          // A rebuilt row can differ in height from when it was scrolled off, so mScrolled is
          // corrected by the difference. With 100 px stored and 90 px now, mScrolled drops by 10.
          if (rowHeight != previousHeight) { //Update mScrolled
               mScrolled -= previousHeight - rowHeight;
               mLogger.info("changed scrollvalue in FillPreviousRow: prevHeight: " + previousHeight + ", now: " + rowHeight);
          }

          return new Pair<>(rowstartindex, rowHeight);
     }

     /**
      * Measures the summed decorated width of the views at the given row height
      * @param startindex
      * @param endindex
      * @param rowheight
      * @return
      */
     private int measureWidthOfRowWithGivenHeight(RecyclerView.Recycler re, int startindex, int endindex, int rowheight) {
          int width = 0;
          int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
          int heightSpec = View.MeasureSpec.makeMeasureSpec(rowheight, View.MeasureSpec.EXACTLY);
          for (int i = startindex; i < endindex + 1; i++) {
               View v = getView(re, i);
               v.measure(widthSpec, heightSpec);
               width += getDecoratedMeasuredWidth(v);
          }
          return width;
     }

     /**
      * Fits all views between startindex and endindex into the given row
      * @param startindex
      * @param endindex
      * @param top y coordinate of either the top or the bottom depending on bottomUp. If bottomUp == false, top will be the low value, if true, top will be the high value.
      * @param addAll if true, the views are laid out and added to the row, else only the row height is calculated
      * @param bottomUp
      */
     private int fitRowToSize(RecyclerView.Recycler re, LinkedList<View> row, int startindex, int endindex, int top, boolean addAll, boolean bottomUp, boolean stretchWidth) {
          int newrowHeight = -1;
          View currentView;
          if (mStretchMode == -1) {
               //does this need to be asserted for every relayouting? Could just try to relayout using the mode chosen last time without exception
               int contentMax = measureWidthOfRowWithGivenHeight(re, startindex, endindex, mMaxHeight);
               int contentMin = measureWidthOfRowWithGivenHeight(re, startindex, endindex, mMinHeight);
               if (contentMax == contentMin) {
                    //In this case these values will result in only one choice and the last combination would not fit (or always fit) anyway
                    //So simply choose it, since it is also a plausible one anyway
                    mStretchMode = 666;
               } else {
                    // Width per height is compared in percent at both ends. Views 400 px wide at
                    // 40 px and 1200 px wide at 120 px both give 1000, so width grows linearly
                    // with height and the row height is scaled. If neither test passes, the mode
                    // stays -1 and is tested again on the next row.
                    int minScaleFactorPercentage = (int)(((float)contentMin / mMinHeight) * 100);
                    int maxScaleFactorPercentage = (int)(((float)contentMax / mMaxHeight) * 100);

                    //Here you could replace 2 by a "difference allowance %" property to adjust performance. A minimum/maximum attainable factor for minheight/maxheight would be even better
                    if (Math.abs(maxScaleFactorPercentage - minScaleFactorPercentage) < 2) {
                         //Widths scale linearly with the height, so the height can be scaled to fit the row
                         mStretchMode = 333;
                    }
               }
               //Separation only works as long as not both intervals ever hit the target width at the same time. SO MUST BE ASSERTED THAT WHEN THIS IS SAVED MIN MAX AND TARGETHEIGHT FIT
          }

          int offsetX = getPaddingStart(); //itemview equivalent of decoratedLeft/Right

          int minForceFittingRowHeight;
          if (mUseProvider) {
               minForceFittingRowHeight = getWidthOfRowWithGivenHeight(startindex, endindex, mTargetHeight);
          } else {
               minForceFittingRowHeight = measureWidthOfRowWithGivenHeight(re, startindex, endindex, mTargetHeight);
          }


          /*
           * Always calculate the most precise row at first, then put it into various formulas to stretch it
          */
          if ((stretchWidth && endindex != mAvailableViews - 1) || minForceFittingRowHeight > getPaddedWidth()) {
               if (mStretchMode == 666) { //Height needs to be the targetheight always here!!!
                    //Calculate a width for each element, preserving the aspect ratio
                    if (!addAll) {
                         newrowHeight = mTargetHeight;
                    } else {
                         //take as much width as initially wanted, then
                         // divide the space to fill evenly between the views
                         int loweredWidthReference = measureWidthOfRowWithGivenHeight(re, startindex, endindex, mTargetHeight);
                         // The gap between the padded width less the spacing and the row's width
                         // at the target height is shared in proportion to each view's width.
                         // With 1000 px available and 900 px used, a 300 px view gets 33 px more,
                         // 333 px in all. A negative gap shrinks the views the same way.
                         int pixelDifference = getPaddedWidth() - ((endindex - startindex) * mSpacingHorizontal) - loweredWidthReference;

                         //Width needed for stretching this row to the screenwidth
                         int spacing = mSpacingHorizontal;
                         int widthForItems = getPaddedWidth();
                         int normalizedHeightSpec = View.MeasureSpec.makeMeasureSpec(mTargetHeight, View.MeasureSpec.EXACTLY);
                         int atMostWidthSpec = View.MeasureSpec.makeMeasureSpec(widthForItems, View.MeasureSpec.AT_MOST);

                         for (int i = startindex; i < endindex + 1; i++) {
                              currentView = getView(re, i);
                              //Reset Dimensions then calculate width distribution for this row
                              currentView.measure(atMostWidthSpec, normalizedHeightSpec);
                              int viewWidth = getDecoratedMeasuredWidth(currentView);

                              int scaledWidth = (int)((float)viewWidth / loweredWidthReference * pixelDifference);
                              int targetWidth = viewWidth + scaledWidth;
                              int targetWidthSpec = View.MeasureSpec.makeMeasureSpec(targetWidth, View.MeasureSpec.EXACTLY);
                              //Apply the stretched size
                              currentView.measure(targetWidthSpec, normalizedHeightSpec);
                              layoutView(row, currentView, i, offsetX, top, bottomUp);
                              offsetX += getDecoratedMeasuredWidth(currentView) + spacing;
                         }
                         newrowHeight = mTargetHeight;
                    }
               } else if (mStretchMode == 333) { //Height should be reduced
                    // The spacing between views is taken off first, then one factor scales every
                    // view. Three views with 10 px spacing in 1000 px leave 980 px. If they are
                    // 1225 px wide at the target height, the factor is 0.8 and the row becomes 80
                    // px high.
                    int availableWidth = getPaddedWidth() - ((endindex - startindex) * mSpacingHorizontal);
                    float scaleFactor = availableWidth / (float)minForceFittingRowHeight;

                    if (addAll) {
                         newrowHeight = 0;
                         for (int i = startindex; i < endindex + 1; i++) {
                              currentView = getView(re, i);
                              if (mUseProvider) {
                                   //Scale currentview from targetheight
                                   //Check if this always fits visibly -> rounding problems !
                                   int oldWidth = getWidthForGivenHeight(i, mTargetHeight);
                                   int newwidth = Math.round(oldWidth * scaleFactor);
                                   // Widths and height are rounded per view, so the row's right
                                   // edge can land a few pixels off the padded width.
                                   newrowHeight = Math.round(mTargetHeight * scaleFactor);

                                   layoutView(row, currentView, i, offsetX, top, newwidth, newrowHeight, bottomUp);
                                   offsetX += newwidth + mSpacingHorizontal;
                              } else {
                                   //First measure minimum width with given targetheight
                                   currentView.measure(
                                           View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                                           View.MeasureSpec.makeMeasureSpec(mTargetHeight, View.MeasureSpec.EXACTLY)
                                   );
                                   int oldwidth = getDecoratedMeasuredWidth(currentView);
                                   int newwidth = (int) (oldwidth * scaleFactor);
                                   //Repeat measure with the scaled size before layouting
                                   currentView.measure(
                                           View.MeasureSpec.makeMeasureSpec(newwidth, View.MeasureSpec.EXACTLY),
                                           View.MeasureSpec.makeMeasureSpec((int) (mTargetHeight * scaleFactor), View.MeasureSpec.EXACTLY)
                                   );
                                   layoutView(row, currentView, i, offsetX, top, bottomUp);
                                   // The row height is taken from the last view measured.
                                   newrowHeight = getDecoratedMeasuredHeight(currentView);
                                   offsetX += getDecoratedMeasuredWidth(currentView) + mSpacingHorizontal;
                              }
                         }
                    } else {
                         // When only measuring, the height comes from the factor without binding
                         // or measuring any view.
                         newrowHeight = (int)(scaleFactor * mTargetHeight);
                    }
               }
          } else {
               //Row is laid out at the target height without stretching
               if (addAll) {
                    for (int i = startindex; i < endindex + 1; i++) {
                         currentView = getView(re, i);
                         if (mUseProvider) {
                              int width = getWidthForGivenHeight(i, mTargetHeight);
                              layoutView(row, currentView, i, offsetX, top, width, mTargetHeight, bottomUp);
                              offsetX += width + mSpacingHorizontal;
                         } else {
                              measureWidthAtTargetHeight(currentView);
                              currentView.measure(
                                      View.MeasureSpec.makeMeasureSpec(getDecoratedMeasuredWidth(currentView), View.MeasureSpec.EXACTLY),
                                      View.MeasureSpec.makeMeasureSpec(mTargetHeight, View.MeasureSpec.EXACTLY)
                              );
                              layoutView(row, currentView, i, offsetX, top, bottomUp);
                              offsetX += getDecoratedMeasuredWidth(currentView) + mSpacingHorizontal;
                         }
                    }
                    newrowHeight = mTargetHeight;
               } else {
                    newrowHeight = mTargetHeight;
               }
          }
          // Views fetched only to compute a height are handed back to the recycler when no
          // provider is set.
          if (!addAll && !mUseProvider) {
               for (int i = startindex; i < endindex + 1; i++) {
                    recycle(re, getView(re, i), i);
               }
          }
          if (newrowHeight == -1) {
               throw new RuntimeException("No fitting mode found for row");
          }
          return newrowHeight;
     }

     private void layoutView(LinkedList<View> row, View currentView, int index, int offsetX, int offsetY, int viewWidth, int viewHeight, boolean headAnchored) {
          currentView.measure(
                  View.MeasureSpec.makeMeasureSpec(viewWidth, View.MeasureSpec.EXACTLY),
                  View.MeasureSpec.makeMeasureSpec(viewHeight, View.MeasureSpec.EXACTLY)
          );
          addView(currentView, index);
          row.add(currentView);
          if (headAnchored) {
               // With headAnchored, the offset is the row's bottom edge and the view is placed
               // above it. fillPreviousRow builds rows upwards this way.
               offsetY -= viewHeight;
          }
          layoutDecorated(currentView, offsetX, offsetY, offsetX + viewWidth, offsetY + viewHeight);
     }

     private int layoutView(LinkedList<View> row, View currentView, int index, int offsetX, int offsetY, boolean headAnchored) {
          addView(currentView, index);
          row.add(currentView);
          int height = getDecoratedMeasuredHeight(currentView);
          if (headAnchored) {
               offsetY -= height;
          }
          layoutDecorated(currentView, offsetX, offsetY, offsetX + getDecoratedMeasuredWidth(currentView), offsetY + height);
          return height;
     }

     /**
      * Measures the view at the target height and returns its decorated width
      * @param v
      * @return
      */
     private int measureWidthAtTargetHeight(View v) {
          v.measure(
                  View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                  View.MeasureSpec.makeMeasureSpec(mTargetHeight, View.MeasureSpec.EXACTLY)
          );
          return getDecoratedMeasuredWidth(v);
     }

     /**
     * Preconditions at start of scrolly:
     * mFirstIndex is the index of the first view currently laid out
     * mLastIndex is the index of the last view currently laid out
     * All laid out views are properly inflated, added and laid out
     * Remaining rows may not be rebound.
     * @param dy
     * @param recycler
     * @param state
     * @return
     */
     @Override
     public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
          if (state.getItemCount() == 0) {
               return 0;
          };
          int top = getPaddingTop();

          // This clamps at the start of the content: with mScrolled at 30, a request of -50
          // becomes -30.
          if (mScrolled + dy < 0) {
               dy = - mScrolled; //Bottomlimit because of negative scrolling, insted of all, they all get readjusted to top
          }

          //in this case the rows are shorter than the total height of the layout and dy may not exceed the bottom limit either
          if (mLastIndex == mAvailableViews - 1) { //all Rows are laid out
               dy = Math.min(dy,  mRows.getLast().getFirst().getBottom() - getPaddedHeight() - top);
          }

          if (dy == 0) {
               return dy;
          }

          offsetChildrenVertical(-dy);


          /*
          * Rows are recycled and added when they cross the bounds of the layout area
          * (layoutAreaTop / layoutAreaBottom), which can be enlarged by mPreloadMargin for preloading.
          */

          if (dy > 0) {
               // The fill below starts from the last row's bottom, taken before any rows are
               // removed, since removal may empty mRows.
               int sum = mRows.getLast().getFirst().getBottom() + mSpacingVertical;
               /*
                * Case 1: First row is out of clearzone now:
                * Recycle Row -> insert new Row at correct position
                * Repeat if neccessary
                */
               while (!mRows.isEmpty() && mRows.getFirst().getFirst().getBottom() < layoutAreaTop()) {
                    mStartingIndices.push(mFirstIndex);
                    mStartingHeights.push(mRows.getFirst().getFirst().getHeight());
                    LinkedList<View> row = mRows.removeFirst();
                    //Recycle views of the row and then the row itself
                    while(!row.isEmpty()) {
                         recycle(recycler, row.pop(), mFirstIndex);
                         mFirstIndex++;
                    }
                    //Drop empty rows
                    while (!mRows.isEmpty() && mRows.getFirst().isEmpty()) {
                         mRows.removeFirst();
                    }

               }
               boolean rowsAboveMissing = false;
               //Case 2: Last row is not completely filled with bottom beyond viewbox:
               while (sum < layoutAreaBottom() && mLastIndex + 1 < mAvailableViews) {
                    // A new row is laid out only if it can reach the layout area. Rows that a long
                    // fling places wholly above it are only measured and pushed.
                    rowsAboveMissing = sum + mMaxHeight >= layoutAreaTop();
                    sum += fillNextRow(recycler, mLastIndex + 1, sum, rowsAboveMissing ).second + mSpacingVertical;
               }

               // The list ended before the visible bottom. The overshoot is taken off dy, content
               // is moved down to the bottom edge, and rows above are rebuilt from the stack to
               // fill the screen.
               if (sum < getPaddedHeight() + getPaddingTop()) {
                    //At this poistion mFirstIndex is correct and mLastIndex need not be set again
                    //if sum is still below the visible area here means that there are no more items
                    //save how much dy goes too far
                    dy -= getPaddedHeight() + top - sum;
                    int refpoint = -1;
                    boolean missingRowBefore = false;
                    if (mRows.isEmpty()) {
                         refpoint = getPaddedHeight() + top;
                         mFirstIndex = mLastIndex + 1;
                         View v = getView(recycler, mLastIndex);
                         missingRowBefore = ((XperienceParams)v.getLayoutParams()).startsNewLine();
                         recycle(recycler, v, mLastIndex);
                    } else {
                         int offset2 = getPaddedHeight() + top - sum;
                         offsetChildrenVertical(offset2);
                         refpoint = mRows.getFirst().getFirst().getTop();

                         missingRowBefore = !((XperienceParams)mRows.getFirst().getFirst().getLayoutParams()).startsNewLine();
                    }

                    while (refpoint > layoutAreaTop() && mFirstIndex != 0 && !mStartingIndices.isEmpty()) {
                         Pair<Integer, Integer> j = fillPreviousRow(recycler, mFirstIndex - 1, refpoint, true, missingRowBefore);
                         refpoint = refpoint - j.second - mSpacingVertical;
                         mFirstIndex = j.first;
                    }
                    // If rebuilding ran out of rows above, the first row is moved up to the top
                    // padding.
                    if (!mRows.isEmpty() && refpoint + mSpacingVertical > top) {
                         offsetChildrenVertical(-(refpoint + mSpacingVertical - top));
                    }


               }

          } else {
               //Case 1: TOP MUST ALWAYS be the anchor
               int refpoint = mRows.getFirst().getFirst().getTop();
               //First row lies below the top padding: move the rows back to the top
               if (mStartingIndices.isEmpty() && refpoint > getPaddingTop()) {
                    mLogger.info("Was overscrolled");
                    offsetChildrenVertical(getPaddingTop() - refpoint);
                    dy -= getPaddingTop() - refpoint;
                    mScrolled = -dy;
               }
               while (!mRows.isEmpty() && mRows.getLast().isEmpty()) {
                    mRows.removeLast(); //Empty List should never occur and can't be if everything is implemented correctly, but just to be sure
               }
               // Rows whose top has passed below the layout area are recycled from the end, and
               // mLastIndex follows them.
               while (!mRows.isEmpty() && mRows.getLast().getFirst().getTop() > layoutAreaBottom()) {
                    LinkedList<View> row = mRows.removeLast();
                    //Recycle views of the row and then the row itself
                    while(!row.isEmpty()) {
                         recycle(recycler, row.removeLast(), mLastIndex);
                         mLastIndex--;
                    }
                    //Drop empty rows
                    while (!mRows.isEmpty() && mRows.getLast().isEmpty()) {
                         mLogger.info("REMOVED AN EMPTY ROW! SUSPICIOUS!");
                         mRows.removeLast();
                    }
               }

               boolean firstrowempty = mRows.isEmpty();
               int sum = refpoint - mSpacingVertical;
               while (sum > layoutAreaTop() && mFirstIndex != 0 && !mStartingIndices.isEmpty()) {
                    // A row is laid out only if its top can lie above the layout area's bottom.
                    // Rows still wholly below it after a fast upward fling are only popped and
                    // measured.
                    boolean rowsAboveMissing = sum - mMaxHeight < layoutAreaBottom();
                    // If every row was removed, mLastIndex restarts just above mFirstIndex so it
                    // no longer points into recycled rows.
                    if(firstrowempty && rowsAboveMissing) {
                         //Add Row to extend Screen below as well, then reset lastindex for rowinsert
                         mLastIndex = mFirstIndex - 1;
                         mLogger.info("Reset LastIndex due to fast scroll up. New Index: " + mLastIndex);
                         firstrowempty = false;
                    }
                    boolean missingRowBefore = false;
                    if (mRows.isEmpty()) { //no rows left
                         View v = getView(recycler, mFirstIndex);
                         missingRowBefore = !((XperienceParams)v.getLayoutParams()).startsNewLine();
                         recycle(recycler, v, mFirstIndex);
                    } else {
                         missingRowBefore = !((XperienceParams)mRows.getFirst().getFirst().getLayoutParams()).startsNewLine();
                    }

                    Pair<Integer, Integer> j = fillPreviousRow(recycler, mFirstIndex - 1, sum, rowsAboveMissing, missingRowBefore);
                    sum = sum - j.second - mSpacingVertical;
                    mFirstIndex = j.first;
               };
          }
          mScrolled += dy;
          return dy;
     }

     /**
      * mViewMap holds at most one view per adapter position. A view reached through getView is
      * reused until scrap or recycle removes it.
      */
     private View getView(RecyclerView.Recycler re, int index) {
          synchronized (mViewMap) {
               View v;
               if (mViewMap.containsKey(index)) {
                    v = mViewMap.get(index);
               } else {
                    v = re.getViewForPosition(index);
                    View previous = mViewMap.put(index, v);
                    if (previous != null) {
                         // A second view for a position that is already mapped throws.
                         throw new RuntimeException("Doubled mapping-position: " + index + " with " + ((XperienceParams) previous.getLayoutParams()).getViewLayoutPosition());
                    }
               }
               return v;
          }
     }

     /**
      * This only detaches the view and forgets its mapping; unlike recycle, it does not return the
      * view to the recycler's pool.
      */
     private void scrap(RecyclerView.Recycler re, View v, int index) {
          synchronized (mViewMap) {
               if (v.getParent() != null) {
                    detachAndScrapView(v, re);
               }
               mViewMap.remove(index);
          }
     }

     private void recycle(RecyclerView.Recycler re, View v, int index) {
          synchronized (mViewMap) {
               if (v.getParent() != null) {
                    detachAndScrapView(v, re);
               }
               mViewMap.remove(index);
               re.recycleView(v);
          }
     }

     private boolean wasAlreadyMapped(int index) {
          return mViewMap.containsKey(index);
     }

     @Override
     public boolean canScrollVertically() {
          return true;
     }

    private int getPaddedHeight() {
          return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    private int getPaddedWidth() {
        return getWidth() - getPaddingStart() - getPaddingEnd();
    }

    private int layoutAreaTop() {
         return getPaddingTop() - mPreloadMargin;
    }

    private int layoutAreaBottom() {
         return getHeight() - getPaddingBottom() + mPreloadMargin;
    }


    @Override
    public Parcelable onSaveInstanceState() {
        Bundle instanceState = new Bundle();
        instanceState.putParcelable("superstate", super.onSaveInstanceState());
        // The stacks are written head first and restored by appending, so the top of each stack
        // stays the row directly above the first visible item.
        instanceState.putInt("firstvisible", mFirstIndex);
        instanceState.putInt("scrolled", mScrolled);
        instanceState.putInt("mode", mStretchMode);
        if (!mRows.isEmpty() && !mRows.getFirst().isEmpty())
            instanceState.putInt("offset", getDecoratedTop(mRows.getFirst().getFirst()));
        Object[] arStarts = new Integer[mStartingIndices.size()];
        Object[] arHeights = new Integer[mStartingHeights.size()];
        int[] startingIndices = new int[mStartingIndices.size()];
        int[] startingHeights = new int[mStartingHeights.size()];
        mStartingIndices.toArray(arStarts);
        mStartingHeights.toArray(arHeights);
        for (int i = 0; i < arStarts.length; i++) {
            startingIndices[i] = (Integer) arStarts[i];
        }
        for (int i = 0; i < arHeights.length; i++) {
            startingHeights[i] = (Integer) arHeights[i];
        }
        instanceState.putIntArray("starting_indices", startingIndices);
        instanceState.putIntArray("starting_heights", startingHeights);
        return instanceState;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        Bundle saved = (Bundle) state;
        super.onRestoreInstanceState(saved.getParcelable("superstate"));
        mFirstIndex = saved.getInt("firstvisible");
        mScrolled = saved.getInt("scrolled");
        // Restoring the mode keeps the stretch mode from being detected again.
        mStretchMode = saved.getInt("mode", -1);
        mRestoredOffset = saved.getInt("offset", mRestoredOffset);
        int[] startingIndices = saved.getIntArray("starting_indices");
        int[] startingHeights = saved.getIntArray("starting_heights");

        if (startingIndices != null) {
            for (int i : startingIndices) {
                mStartingIndices.add(i);
            }
        }
        if (startingHeights != null) {
            for (int j : startingHeights) {
                mStartingHeights.add(j);
            }
        }
    }

    @Override
    public void collectAdjacentPrefetchPositions(int dx, int dy, RecyclerView.State state, RecyclerView.LayoutManager.LayoutPrefetchRegistry layoutPrefetchRegistry) {
        if (!mRows.isEmpty()) {
            if (dy + state.getRemainingScrollVertical() > 0 && !mRows.getLast().isEmpty()) {
                // The overshoot beyond the visible bottom is split into items of average height.
                // With 250 px and 100 px per item, the next two positions are registered at 100 px
                // and 200 px.
                int possibleOverflowDistance = dy + state.getRemainingScrollVertical() + mRows.getLast().getLast().getBottom() - (getPaddingTop() + getPaddedHeight());
                if (possibleOverflowDistance > 0) {
                    int steps = 1;
                    //Add as many scroll positions as will fit in the additional "space"
                    //WORKS AS LONG AS NO OVERSCROLLING IS POSSIBLE!!!
                    while (steps * getCalculatedAverageHeightPerItem() <= possibleOverflowDistance && mLastIndex + steps < state.getItemCount()) {
                        layoutPrefetchRegistry.addPosition(mLastIndex + steps, steps * getCalculatedAverageHeightPerItem());
                        steps++;
                    }
                }
            } else if (dy + state.getRemainingScrollVertical() < 0 && !mRows.getFirst().isEmpty()) {
                int possibleOverflowDistance = dy + state.getRemainingScrollVertical() + mRows.getFirst().getFirst().getTop();
                if (possibleOverflowDistance < 0) {
                    int steps = 1;
                    //Add as many scroll positions as will fit in the additional "space"
                    //WORKS AS LONG AS NO OVERSCROLLING IS POSSIBLE!!!
                    while (steps * getCalculatedAverageHeightPerItem() >= possibleOverflowDistance && mFirstIndex - steps > 0) {
                        layoutPrefetchRegistry.addPosition(mFirstIndex - steps, steps * getCalculatedAverageHeightPerItem());
                        steps++;
                    }
                }
            }
        }
    }

    @Override
    public int computeVerticalScrollExtent(RecyclerView.State state) {
         //For accuracy this should be actual VisibleIndices interval height
        int extent = getPaddedHeight();
        // When every item is on screen, the extent is capped by the range.
        if (mFirstIndex == 0 && mLastIndex == state.getItemCount() - 1) { //All onScreen
            int rangeheight = computeVerticalScrollRange(state);
            if (extent > rangeheight) {
                extent = rangeheight;
            }
        }
        return extent;
    }

    @Override
    public int computeVerticalScrollOffset(RecyclerView.State state) {
        return mScrolled;
    }

    /**
     * Calculate the more precise way on later calls!
     * Individual heights of all views above mLastIndex are simply added to an accurate calculation
     * Rest of views are assumed to have the average height per item and added to the total scroll range in accord with the estimated precise part
     * @param state
     * @return
     */
    @Override
    public int computeVerticalScrollRange(RecyclerView.State state) {
        if (mRows.isEmpty()) {
            return 0;
         } else {
            // The range is recomputed only when mLastIndex has passed the index it was last
            // computed for. It is the known height plus the remaining items at average height, and
            // at least one target height. For example, 1800 px known with 20 items left at 90 px
            // gives 3600.
            if (mLastIndex > mMostPreciseScrollRange.first) {
                int rangeheight = 0;
                rangeheight += getContentHeightAboveLayoutBottom();
                int remaining = (state.getItemCount() - 1 - mLastIndex); //unpreciserow, startindexes of further rows
                if (remaining > 0) {
                    rangeheight += Math.max(remaining * getCalculatedAverageHeightPerItem(), mTargetHeight);
                }
                mMostPreciseScrollRange = new Pair<>(mLastIndex, rangeheight);
            }
            return mMostPreciseScrollRange.second;
         }
    }

    private int getCalculatedAverageHeightPerItem() {
        if (mLastIndex > mMostPreciseHeightPerItem.first) {
            // This uses integer division: 1800 px over 20 items gives 90.
            mMostPreciseHeightPerItem = new Pair<>(mLastIndex, getContentHeightAboveLayoutBottom() / (mLastIndex + 1));
        }
        return mMostPreciseHeightPerItem.second;
    }

    private int getContentHeightAboveLayoutBottom() {
         int heightUntilBottom = 0;
         // mScrolled covers the content above the top. Adding the last row's bottom, measured from
         // the top padding, gives the height down to the last laid-out row.
         heightUntilBottom += mScrolled; //without terminating bottom padding and padding above first row
         if (!mRows.isEmpty()) {
              LinkedList<View> bottomRow = mRows.getLast();
             if (!bottomRow.isEmpty()) {
                  heightUntilBottom += bottomRow.getFirst().getBottom() - getPaddingTop();
              }
         }
         return heightUntilBottom;
    }

    private int getWidthAtTargetHeight(int index) {
          return getWidthForGivenHeight(index, mTargetHeight);
    }

    private int getWidthForGivenHeight(int index, int height) {
         // The provider's ratio is height over width: a ratio of 0.5 at 100 px height gives a
         // width of 200 px. Each item is rounded separately.
         return Math.round(height / mProvider.getAspectRatio(index));
    }

    private int getWidthOfRowWithGivenHeight(int startindex, int endindex, int height) {
         int width = 0;
         for (int i = startindex; i <  endindex + 1; i++) {
              width += Math.round(height / mProvider.getAspectRatio(i));
         }
         return width;
    }

    private void assertTrue(boolean condition) {
         assertTrue(condition, "Assertion not met");
    }

    /**
     * This check always runs, independent of the JVM assertion switch, and the message is built
     * even when the check passes.
     */
    private void assertTrue(boolean do_not_fail, Object... errorparams) {
         StringBuilder sb = new StringBuilder();
         for (Object o : errorparams) {
              if (o.getClass() == String.class) {
                   sb.append(o);
              } else {
                   sb.append(o.toString());
              }
              sb.append("\n");
         }
         if (!do_not_fail) {
              throw new AssertionError(sb.toString());
         }
    }

}
