/*
 * Adapter that turns each AssistentItem into an AS_ViewTileSmallWithFeatureDescriptions. getView
 * reuses a given convertView or creates a new tile. It then sets the caption, image, image
 * padding, formatted price and single-line flag. The money-of flag chooses between
 * Formatter.formatMoneyOf and Formatter.formatMoney. The list is stored as passed in.
 */
package de.brilaro.cewe.applib.core.ui.task.assistent;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import de.brilaro.cewe.applib.core.ui.Asterisks;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.utils.Compat;

import java.util.List;

public class AdapterTiles extends BaseAdapter
{
   private boolean mSingleLine = false;
   /**
    * getCount treats a null list as empty, but getItem and getView index this list directly.
    */
   private final List<AbsUISAssistent.AssistentItem>  mTiles;
   private boolean mMoneyOf;
   private Context mContext;
   private static final boolean DEBUG       = false;
   private static int           mViewsCreated;
   private IFeatureDescriptionProvider mFeatureDescriptionProvider;


   public AdapterTiles(Context context, List <AbsUISAssistent.AssistentItem> tiles,
                       boolean inOneLine)
   {
      mContext = context;
      mSingleLine = inOneLine;
      mTiles = tiles;
      mMoneyOf = false;
   }

   public void setFeatureDescriptionProvider(final IFeatureDescriptionProvider fdp )
   {
      mFeatureDescriptionProvider = fdp;
   }

   public void setFormatMoneyOf(final boolean value )
   {
      mMoneyOf = value;
   }

   @Override
   public int getCount()
   {
      return mTiles == null ? 0 : mTiles.size();
   }

   @Override
   public AbsUISAssistent.AssistentItem getItem( int position )
   {
      return mTiles.get(position);
   }

   @Override
   public long getItemId( int position )
   {
      // The item id is simply the position.
      return position;
   }

   @Override
   public int getViewTypeCount()
   {
      // With a single view type, any convertView handed back is a tile, which the cast in getView
      // relies on.
      return 1;
   }

   @Override
   public int getItemViewType( int position )
   {
      return 0;
   }

   @Override
   public View getView( int position, View convertView, ViewGroup parent )
   {
      AbsUISAssistent.AssistentItem item = mTiles.get(position);
      AS_ViewTileSmallWithFeatureDescriptions viewTile;

      if (convertView == null)
      {
         viewTile = new AS_ViewTileSmallWithFeatureDescriptions(mContext, mFeatureDescriptionProvider);
         // The multicolor flag is set on both paths because a recycled tile may still carry
         // another item's flag.
         viewTile.setMulticolor(item.isMulticolor());
      } else
      {
         viewTile = (AS_ViewTileSmallWithFeatureDescriptions) convertView;
         viewTile.setMulticolor(item.isMulticolor());
      }

      viewTile.setTitle(item.getCaption());
      viewTile.getBitmapImage();
      // A resource id greater than 0 takes precedence. Otherwise the small drawable Future is
      // read, which blocks until it loads and gives null on failure.
      if (item.getDrawableResource() > 0)
      {
         viewTile.setImage(Compat.decodeBitmapResource(mContext, item.getDrawableResource()), false);
      } else
      {
         viewTile.setImage(item.getSmallDrawable(), false);

      }
      viewTile.setImagePadding(item.getPaddingLeft(), item.getPaddingTop(), item.getPaddingRight(), item.getPaddingBot());
      // Stays null for items without money, so setPrice then receives null in either format mode.
      String formatted = null;
      if (mMoneyOf)
      {
         if (item.getMoney() != null)
         {
            formatted = Formatter.formatMoneyOf(mContext, item.getMoney(), Asterisks.LEVEL_ONE);
         }
      }
      else
      {
         if (item.getMoney() != null)
         {
            formatted = Formatter.formatMoney(mContext, item.getMoney(), Asterisks.LEVEL_ONE);
         }
      }

      viewTile.setPrice(formatted, false);
      viewTile.setSingleLine(mSingleLine);
      return viewTile;
   }


}
