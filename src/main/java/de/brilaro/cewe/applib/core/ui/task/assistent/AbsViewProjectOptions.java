/*
 * Vertical tile list used as the base for assistant option pickers; subclasses supply the grid and
 * its selection. The constructor adds an optional headline TextView first. setInformationTiles
 * works out a column count and a square tile size from the available size and the number of items,
 * and passes them to the subclass through setDesiredItemCountAndItemWidth. It then decides whether
 * captions fit on one line, builds an AdapterTiles, hands it to setAdapter and selects the first
 * item marked selected. onMeasure repeats the same sizing with the measured size before the
 * superclass measures.
 */
package de.brilaro.cewe.applib.core.ui.task.assistent;

import android.content.Context;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;

import java.util.List;

public abstract class AbsViewProjectOptions extends AS_Title
{
   private AdapterTiles mAdapter;
   /**
    * Kept so onMeasure can repeat the layout choice made by the last setInformationTiles call.
    */
   private boolean mForceSingleRow = false;
   protected int mPaddingBetweenTiles;
   /**
    * The constructor's values are only a start; each onMeasure overwrites them.
    */
   protected int mAvailableWidth;
   protected int mAvailableHeight;

   /**
    * Starts as false and is copied into each adapter built later, so setFormatMoneyOf works
    * whether it is called before or after setInformationTiles.
    */
   private boolean mFormatMoneyOf;

   public AbsViewProjectOptions( Context context, int name, int width, int height )
   {
      super(context);

      mAvailableHeight = height;
      mAvailableWidth = width;
      mFormatMoneyOf = false;

      mPaddingBetweenTiles = UIProperties.GetPadding();

      // A name of -1 means no headline; any other value is used as a string resource id.
      if (name != -1)
      {
         TextView tvHeadline = new TextView(getContext());
         tvHeadline.setTextColor(ContextCompat.getColor(context, R.color.assistent_title_project_color));
         tvHeadline.setText(name);
         tvHeadline.setGravity(Gravity.LEFT);
         // Tablets get larger padding, given in dp, and 20 sp text; phones get 16 sp.
         if (UIProperties.IsScreenTablet())
         {
            int padTOpAndBot = UIProperties.dipToPix(20f);
            int padLeftAndRight = UIProperties.dipToPix(10f);
            tvHeadline.setPadding(padLeftAndRight, padTOpAndBot, padLeftAndRight, padTOpAndBot);
            tvHeadline.setTextSize(20);
         } else
         {
            int padTOpAndBot = UIProperties.dipToPix(6f);
            int padLeftAndRight = UIProperties.dipToPix(4f);
            tvHeadline.setPadding(padLeftAndRight, padTOpAndBot, padLeftAndRight, padTOpAndBot);
            tvHeadline.setTextSize(16);
         }
         addView(tvHeadline, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
      }
      setBackground(getContext().getResources().getDrawable(R.drawable.default_structured_background));
   }

   protected abstract void setDesiredItemCountAndItemWidth( int desiredItemCount, int desiredItemWidth, int desiredItemHeight );

   public void setFormatMoneyOf(final boolean value)
   {
      mFormatMoneyOf = value;
      if ( mAdapter != null)
      {
         mAdapter.setFormatMoneyOf( value );
      }
   }

   /**
    * @see #setInformationTiles(java.util.List, boolean)
    */
   public void setInformationTiles( List<AbsUISAssistent.AssistentItem> list )
   {
      // The one-argument form always forces a single column.
      this.setInformationTiles(list, true, null);
   }

   /**
    * Sets the items to be displayed.
    */
   public void setInformationTiles( List<AbsUISAssistent.AssistentItem> items, boolean forceSingleRow )
   {
      setInformationTiles(items, forceSingleRow, null);
   }

   /**
    * Sets the items to be displayed.
    * <p/>
    *
    * @param list           The list of items
    * @param forceSingleRow If true, the items are rendered in a single column. Otherwise, with 4 or more items,
    *                       multiple columns are used.
    * @param description    Feature description provider or null
    */
   public void setInformationTiles( List<AbsUISAssistent.AssistentItem> list, boolean forceSingleRow, IFeatureDescriptionProvider description )
   {
      final int count = list.size();

      mForceSingleRow = forceSingleRow;

      int desiredColumnCount;
      int desiredItemWidth;
      int desiredItemHeight;


      // Tile size depends only on the larger side. For example, 1080x1920 gives 1920 in either
      // orientation; the examples below assume a tile padding of 16.
      int availableSize = Math.max(mAvailableWidth, mAvailableHeight);
      if (forceSingleRow || count < 4)
      {
         // With fewer than 4 items, or a forced single column, there is one column of square tiles
         // a third of the size minus two paddings, e.g. 1920/3 - 32 = 608.
         desiredItemWidth = availableSize / 3 - (2 * mPaddingBetweenTiles);
         desiredItemHeight = desiredItemWidth;

         desiredColumnCount = 1;
      } else if (count == 4)
      {
         // With exactly 4 items there are two columns of tiles half the size minus two paddings,
         // e.g. 960 - 32 = 928.
         desiredColumnCount = 2;
         desiredItemWidth = availableSize / 2 - (2 * mPaddingBetweenTiles);
         desiredItemHeight = desiredItemWidth;
      } else
      {
         //compute height
         desiredItemHeight = (int) (availableSize / 3.5f);
         desiredItemWidth = desiredItemHeight;

         // With 5 or more items the tiles are the size divided by 3.5, truncated, e.g.
         // (int)(1920/3.5) = 548, in two columns. When the height exceeds the width, the count is
         // capped at height / tile height.
         desiredColumnCount = 2;
         if (mAvailableHeight > mAvailableWidth)
         {
            desiredColumnCount = Math.min(mAvailableHeight / desiredItemHeight, desiredColumnCount);
         }
      }

      // The subclass receives the column count and tile size before the adapter is set.
      setDesiredItemCountAndItemWidth(desiredColumnCount, desiredItemWidth, desiredItemHeight);

      Paint textPaint = new Paint();
      float maxCaptionSize = 22f;
      float minCaptionSize = 11f;
      textPaint.setTextSize(UIProperties.dipToPix(maxCaptionSize, 16f, minCaptionSize));

      // captions are shown single line only if all of them fit into a tile
      boolean sl = true;
      // One caption wider than the tile width turns single-line captions off for all tiles; an
      // empty list leaves them on.
      for (AbsUISAssistent.AssistentItem tile : list)
      {
         String caption = tile.getCaption();
         float width = textPaint.measureText(caption);
         if (width > desiredItemWidth)
         {
            sl = false;
            break;
         }
      }

       // Each call replaces the previous adapter; the feature description provider may be null.
       mAdapter = new AdapterTiles(getContext(), list, sl);
       mAdapter.setFeatureDescriptionProvider(description);
       mAdapter.setFormatMoneyOf(mFormatMoneyOf);
       setAdapter(mAdapter);

      // Only the first item with isSelected true gets selected; if there is none, no selection is
      // made here.
      for (int i = 0, n = list.size(); i < n; i++)
      {
         if (list.get(i).isSelected())
         {
            selectByItemPosition(i);
            break;
         }
      }
   }

   protected abstract void setAdapter( AdapterTiles mAdapter );

   @Override
   protected void onMeasure( final int widthMeasureSpec, final int heightMeasureSpec )
   {
      // mAdapter is read below, so setInformationTiles must have run before the first measure
      // pass.
      mAvailableWidth = View.MeasureSpec.getSize(widthMeasureSpec);
      if (mAvailableWidth <= 0)
      {
         mAvailableWidth = getRootView().getWidth(); // fall back to the root view size if the parent gives no size
      }
      mAvailableHeight = View.MeasureSpec.getSize(heightMeasureSpec);
      if (mAvailableHeight <= 0)
      {
         mAvailableHeight = getRootView().getHeight();
      }


      final int count = mAdapter.getCount();
      boolean forceSingleColumn = mForceSingleRow;

      int desiredColumnCount;
      int desiredItemWidth;
      int desiredItemHeight;

      // Same sizing rules as in setInformationTiles, now applied to the measured size and the
      // adapter's count.
      int availableSize = Math.max(mAvailableWidth, mAvailableHeight);
      if (forceSingleColumn || count < 4)
      {
         desiredItemWidth = availableSize / 3 - (2 * mPaddingBetweenTiles);
         desiredItemHeight = desiredItemWidth;

         desiredColumnCount = 1;
      } else if (count == 4)
      {
         desiredColumnCount = 2;
         desiredItemWidth = availableSize / 2 - (2 * mPaddingBetweenTiles);
         desiredItemHeight = desiredItemWidth;
      } else
      {
         //compute height
         desiredItemHeight = (int) (availableSize / 3.5f);
         desiredItemWidth = desiredItemHeight;

         desiredColumnCount = 2;
         if (mAvailableHeight > mAvailableWidth)
         {
            desiredColumnCount = Math.min(mAvailableHeight / desiredItemHeight, desiredColumnCount);
         }
      }
      setDesiredItemCountAndItemWidth(desiredColumnCount, desiredItemWidth, desiredItemHeight);

      // Runs after the subclass has the new column count and row height, so the grid measures with
      // them.
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
   }

   /**
    * Gets the selected item
    */
   public AbsUISAssistent.AssistentItem getSelectedItem()
   {
      // The position comes from the subclass's selection handling and is looked up in the current
      // adapter.
      return mAdapter.getItem(getSelectedItemPosition());
   }

   public String getSelectedInformation()
   {
      AbsUISAssistent.AssistentItem item = mAdapter.getItem(getSelectedItemPosition());
      // Returns only the id of the selected item, not the item.
      return item.getId();
   }

   protected abstract int getSelectedItemPosition();

   protected abstract void selectByItemPosition( int itemPosition );
}
