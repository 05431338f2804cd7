/*
 * Vertical variant of the project options view. A vertical LinearLayout holds a fixed-size
 * vertical grid that shows the tiles supplied by AdapterTiles. The base class's sizing reaches the
 * grid through setDesiredItemCountAndItemWidth, and selection reads and writes go to the grid's
 * selected handler. A tile click is passed on to the assistant listener's goToNext.
 */
package de.brilaro.cewe.applib.core.ui.task.assistent;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.mvw.modstate.MCSHClicked;
import de.brilaro.android.core.ui.mvw.widgets.MVW_GridVertFixedSize;
import de.brilaro.android.core.utils.UtilOrientation;

public class ViewProjectOptionsVertical extends AbsViewProjectOptions
{
   /**
    * This initializer runs after the superclass constructor, so getContext() is already available.
    */
   private       LinearLayout           mContent = new LinearLayout(getContext());
   private MVW_GridVertFixedSize mViewCenter;

   public ViewProjectOptionsVertical( Context context, int name, int width, int height)
   {
      super(context, name, width, height);


      mContent.setOrientation(LinearLayout.VERTICAL);

      mViewCenter = new MVW_GridVertFixedSize(getContext());

      // getHeader is called from the constructor; it returns null here, and subclasses may
      // override it to put a header on the grid.
      View header = getHeader();
      if (header != null)
      {
         mViewCenter.setViewHeader(header);
      }

      mViewCenter.setChildrenSelectable( true );
      mViewCenter.setChildrenClickable( true );

      int paddingLeftRight = UIProperties.GetPadding();
      mViewCenter.getModview().getViewGroup().setPadding(paddingLeftRight,0,paddingLeftRight,0);

      mViewCenter.getClickedHandler().registerListner(new MCSHClicked.MCSHClickedListener()
      {
         @Override
         public void onClicked( View view, int index  )
         {
            // Read into a local once, so the null check and the call use the same listener.
            AS_Title.IListernerAssistent listener = mListernerAssistent;
            if (listener != null)
            {
               listener.goToNext(view);
            }
         }
      });

      // Landscape uses wide left and right layout padding from dipToPix(250f,150f) and the
      // standard padding between tiles. Portrait uses the standard padding on all sides and
      // mPaddingBetweenTiles between tiles.
      boolean landscape = UtilOrientation.isDeviceInLandscapeMode(getContext());
      if (landscape)
      {
         mViewCenter.setPaddingBetweenChildreen( paddingLeftRight );
         int pad = UIProperties.dipToPix(250f,150f);
         paddingLeftRight = UIProperties.GetPadding();
         mViewCenter.setPaddingLayout( pad, paddingLeftRight, pad, paddingLeftRight  );
      }
      else
      {
         mViewCenter.setPaddingBetweenChildreen( mPaddingBetweenTiles );
         mViewCenter.setPaddingLayout(UIProperties.GetPadding(), UIProperties.GetPadding(), UIProperties.GetPadding(), UIProperties.GetPadding());
      }
      mContent.addView( mViewCenter );

      addView( mContent, new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT ) );
   }


   protected View getHeader()
   {
      return null;
   }

   @Override
   protected void setDesiredItemCountAndItemWidth( int desiredItemCount, int desiredItemWidth, int desiredItemHeight )
   {
      // Guards calls made while mViewCenter is still unassigned. Only the column count and row
      // height are passed on; this grid does not use the desired width.
      if (mViewCenter != null)
      {
         mViewCenter.setDesiredColumnsCountAndRowHeight( desiredItemCount, desiredItemHeight );
      }
   }



   @Override
   protected int getSelectedItemPosition()
   {
      return mViewCenter.getSelectedHandler().getSelectedItemPosition();
   }

   @Override
   protected void selectByItemPosition( int position )
   {
      mViewCenter.getSelectedHandler().selectByItemPosition(position);
   }

   @Override
   protected void setAdapter( final AdapterTiles adapter )
   {
      // The grid takes the adapter built in setInformationTiles.
      mViewCenter.setAdapter(adapter);
   }

}
