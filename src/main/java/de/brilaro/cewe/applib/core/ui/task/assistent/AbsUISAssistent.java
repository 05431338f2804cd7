/*
 * Base screen for the steps of a project assistant. The constructor sets up the action bar and
 * keeps the InfoAssistent settings. It then adds an empty LayoutFrame and calls the subclass hook
 * createContentView, which hands its view to setContentView. There the view is wrapped with a
 * price label and a navigation bottom bar. onSaveInstanceState writes the settings and the bottom
 * bar flag to a Bundle, and the Bundle constructor reads them back under the same two keys.
 * AssistentItem holds one selectable option with its price and images that load in the background,
 * and AssistentItemComparator orders such items by price.
 */
package de.brilaro.cewe.applib.core.ui.task.assistent;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.core.view.ViewKt;

import com.google.common.collect.ComparisonChain;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.ui.layouts.LayoutFrame;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.android.core.utils.UtilBundle;
import de.brilaro.cewe.applib.core.ui.AbsTimeline;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.applib.core.ui.views.ViewPriceInformation;
import de.brilaro.cewe.applib.core.ui.views.raisedbuttonbottombar.ViewButtonNavigationBottomBar;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.core.i18n.Money;
import de.brilaro.core.log.Log;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Future;

/**
 * Base class for multiple assistant UI implementations The class sets up the assistant specific navigation and top bar.
 * <p>
 * The assistant itself is decoupled from the project. Instead InfoAssistent is holding the information what configures
 * the a new project
 */
public abstract class AbsUISAssistent<UICtrl extends UIController<?>, Activity extends WDYActivity> extends AbsUIS<UICtrl, Activity> implements AbsTimeline
{
   /**
    * Fixed id given to the price label, so the child view in setContentView can be placed ABOVE it
    * by id.
    */
   public static final int                     VIEW_PRICE_INFO_ID = 0x1;
   /**
    * Only child added by this class; onLayout and onMeasure size just this frame, and
    * setContentView swaps what it shows.
    */
   protected              LayoutFrame             mViewContent;
   /**
    * A new bar is created on every setContentView call; it stays null until the first call.
    */
   protected              ViewButtonNavigationBottomBar mBottomBar;

   /**
    * Read by setContentView and saved by onSaveInstanceState, so it has to be set before
    * createContentView runs.
    */
   private              boolean        isBottomBarVisible;
   protected              InfoAssistent mSettings;
   protected              CWResources   mCWResources;
   /**
    * Starts as true here and is only changed through setFormatMoneyOf.
    */
   protected              boolean       mFormatMoneyOf = true;

   protected List<Future<?>> mRenderFutures = new LinkedList<>();

   /**
    * Called from this constructor, before any subclass constructor body or field initializer has
    * run. Implementations can rely only on state this class set up first: mSettings, mCWResources,
    * mViewContent and the bottom bar flag.
    */
   protected abstract void createContentView();

   /**
    * Queried on each setContentView call; false hides the price label with GONE rather than
    * INVISIBLE.
    */
   protected abstract boolean isPriceInformationVisible();

   /**
    * Click handler of the bottom bar's next button, wired up in setContentView.
    */
   protected abstract void nextView(View view);

   @Override
   protected abstract void goBackToPriorUIState();

   @Override
   protected boolean releasePriorStateChange( Runnable runnable)
   {
      return false;
   }

   /**
    * Creates the assistant instance
    *
    * @param controller The controller of this UIS
    * @param settings   The class contains all necessary information for setting up a new project.
    */
   public AbsUISAssistent( UICtrl controller, InfoAssistent settings, boolean isBottomBarVisisble ) throws SwitchingException
   {
      super(controller, "workspace");
      UIController.CWActionbarConfigurator actionbar = getActionbarConfigurator();
      // If getResIdActionBar returns -1, the up action gets an empty title; pressing it runs
      // goBack.
      actionbar.setHierarchyUpAction(getResIdActionBar() != -1 ? getRString(getResIdActionBar()) : "", menuItem -> goBack());
      actionbar.setTimeLineProgress(getTimelineProgress());
      actionbar.enableSideMenu(getStandardSideMenu(true));
      actionbar.apply();
      setBackgroundColor(Color.WHITE, false);

      mSettings = settings;
      // Looks up the resource factory of the resources module through the controller, before
      // createContentView, so subclasses can already use it there.
      mCWResources = ((UIController)mController).getCEWE().getModule(CWMResources.class).getFactory();
      mViewContent = new LayoutFrame(mContext);
      addView(mViewContent);
      // Assigned before createContentView because setContentView reads it to show or hide the
      // bottom bar.
      this.isBottomBarVisible = isBottomBarVisisble;
      this.createContentView();
   }

   /**
    * The default of -1 means no title string; subclasses override it with a string resource id.
    */
   protected int getResIdActionBar()
   {
      return -1;
   }

   public AbsUISAssistent( UICtrl controller, Bundle bundle ) throws SwitchingException
   {
      // Restores an instance from a Bundle written by onSaveInstanceState. "settings" is
      // unmarshalled into an InfoAssistent, and a missing "isBottomBarVisible" key reads as false,
      // as Bundle.getBoolean does.
      this(controller, UtilBundle.unmarshallFrom(bundle, "settings", InfoAssistent.class), bundle.getBoolean("isBottomBarVisible"));
   }

   @Override
   public Bundle onSaveInstanceState()
   {
      final Bundle pack = super.onSaveInstanceState();
      // Uses the same keys the Bundle constructor reads back; renaming one here or there breaks
      // restoring.
      UtilBundle.marshallInto(pack, "settings", mSettings);
      pack.putBoolean("isBottomBarVisible", isBottomBarVisible );
      return pack;
   }

   private void printDEBUG( final InfoAssistent settings )
   {
      if (settings == null)
      {
         return;
      }
      Log.d(this.getClass(),
            "## AbsUISAssistent - settings >>> id Article:" + settings.getIdArticle() + ", category: "
            + settings.getCategory() + ", paper: " + settings.getPaper() + ", cover:" + settings.getCover()
            + ", style: "
            + settings.getStyle());
   }

   /**
    * Delegates to the subclass's goBackToPriorUIState and always returns true; this is the
    * callback for the action bar's up action.
    */
   protected boolean goBack()
   {
      goBackToPriorUIState();
      return true;
   }

   public void setFormatMoneyOf( final boolean value )
   {
      mFormatMoneyOf = value;
   }

   @Override
   public void onLayout( boolean changed, int left, int top, int right, int bottom )
   {
      // Places the content frame using the controller's width and height instead of the given
      // bounds. Only top comes from the arguments, so the frame spans from top down to the
      // controller height.
      int width = ((UIController) mController).getWidth();
      int height = ((UIController) mController).getHeight();
      mViewContent.layout(0, top, width, height);
   }

   @Override
   public void onMeasure( int widthSpec, int heightSpec )
   {
      // Hands the specs to the content frame unchanged.
      mViewContent.measure(widthSpec, heightSpec);
   }

   public void setContentView( View child )
   {
      // Each call builds a fresh RelativeLayout: the bottom bar at the bottom, the price label
      // above it, and the child filling the space above the label.
      RelativeLayout contentLayout = new RelativeLayout(mContext);
      ViewPriceInformation mPriceLabel = new ViewPriceInformation(mContext);
      if (isPriceInformationVisible())
      {
         mPriceLabel.setVisibility(View.VISIBLE);
      }
      else
      {
         mPriceLabel.setVisibility(View.GONE);
      }
      mPriceLabel.setId(VIEW_PRICE_INFO_ID);
      mPriceLabel.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick( View view )
         {
            // Tapping the price label opens the price list screen going forward, with all
            // categories and both trailing arguments null.
            ProjectSpecifics.switchToUISPriceList(UIStates.UIDirection.Forward, (UIController) mController, "Coming from assistant", PriceListCategories.allCategories(), null, null);
         }
      });

      mBottomBar = new ViewButtonNavigationBottomBar( mContext );
      ViewKt.setVisible( mBottomBar, isBottomBarVisible );
      // The bar needs an id because the price label's ABOVE rule refers to it; a generated id
      // avoids clashing with VIEW_PRICE_INFO_ID.
      mBottomBar.setId( View.generateViewId() );
      mBottomBar.setNextButtonClickListener(this::nextView);
      RelativeLayout.LayoutParams layoutBottomBar = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      layoutBottomBar.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
      contentLayout.addView(mBottomBar, layoutBottomBar);

      RelativeLayout.LayoutParams layoutPriceLabel = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      layoutPriceLabel.addRule(RelativeLayout.ABOVE, mBottomBar.getId());
      contentLayout.addView(mPriceLabel, layoutPriceLabel);

      RelativeLayout.LayoutParams layoutChild = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
      // The child runs from the parent top down to the price label, so its height is whatever the
      // bar and the label leave.
      layoutChild.addRule(RelativeLayout.ABOVE, mPriceLabel.getId());
      layoutChild.addRule(RelativeLayout.ALIGN_PARENT_TOP);
      contentLayout.addView(child, layoutChild);

      // Replaces whatever the frame showed before with the newly built layout.
      mViewContent.switchView(contentLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT), false);
      contentLayout.bringToFront();
   }

   @Override
   protected void release()
   {
      super.release();
   }

   @Override
   public UICtrl getController()
   {
      return mController;
   }

   public InfoAssistent getSettings()
   {
      return mSettings;
   }

   /**
    * Data holder for one option tile: id, caption, price, selection flag, the two ordering values,
    * image padding, and images supplied as Futures so they can load in the background.
    */
   public static class AssistentItem
   {
      /**
       * Secondary sort key in AssistentItemComparator, which reads the field directly.
       */
      private int            order;
      private String         id;
      private String         caption;
      private boolean        selected;
      private int            paddingRight;
      private int            paddingLeft;
      private int            paddingTop;
      private int            paddingBot;
      private Future<Drawable> bigDrawable;
      private Future<Drawable> smallDrawable;
      /**
       * Image resource id; AdapterTiles uses it instead of the small drawable when it is greater
       * than 0.
       */
      private int            drawableResource;
      private boolean        isMulticolor;
      private int            selectionOrder;
      private Money money;


      public void setMoney( final Money money )
      {
         this.money = money;
      }

      public Money getMoney()
      {
         return money;
      }

      public boolean isSelected()
      {
         return selected;
      }

      public void setSelected( boolean selected )
      {
         this.selected = selected;
      }

      public int getOrder()
      {
         return order;
      }

      public void setOrder( int order )
      {
         this.order = order;
      }

      public int getSelectionOrder()
      {
         return selectionOrder;
      }

      public void setSelectionOrder( final int selectionOrder )
      {
         this.selectionOrder = selectionOrder;
      }

      public int getDrawableResource()
      {
         return drawableResource;
      }

      public void setDrawableResource( int drawableResource )
      {
         this.drawableResource = drawableResource;
      }

      public void setSmallDrawable( final Future<Drawable> drawable )
      {
         smallDrawable = drawable;
      }

      /**
       * Blocks the calling thread until the Future completes. Any Throwable from get, such as an
       * interruption or a failed load, gives null, as does an unset Future.
       */
      public Drawable getSmallDrawable()
      {
         Drawable d = null;
         if (smallDrawable != null)
         {
            try
            {
               d = smallDrawable.get();
            }
            catch (Throwable e)
            {
               //quiet
            }
         }
         return d;
      }

      public String getCaption()
      {
         return caption;
      }

      public void setCaption( String caption )
      {
         this.caption = caption;
      }

      public String getId()
      {
         return id;
      }

      public void setId( String id )
      {
         this.id = id;
      }

      public void setPadding( int left, int top, int right, int bot )
      {
         this.paddingLeft = left;
         this.paddingTop = top;
         this.paddingRight = right;
         this.paddingBot = bot;
      }

      public int getPaddingLeft()
      {
         return paddingLeft;
      }

      public int getPaddingTop()
      {
         return paddingTop;
      }

      public int getPaddingRight()
      {
         return paddingRight;
      }

      public int getPaddingBot()
      {
         return paddingBot;
      }

      /**
       * Same effect as setMulticolor; both write isMulticolor.
       */
      public void setIsMulticolor( boolean isMulticolor )
      {
         this.isMulticolor = isMulticolor;
      }

      public boolean isMulticolor()
      {
         return isMulticolor;
      }


      public void setMulticolor( final boolean multicolor )
      {
         isMulticolor = multicolor;
      }


      /**
       * Gets the big variant drawable. Returns null if it is not set or could not be loaded.
       */
      public Drawable getBigDrawable()
      {
         Drawable d = null;
         if (bigDrawable != null)
         {
            try
            {
               d = bigDrawable.get();
            }
            catch (Throwable e)
            {
               // quiet
            }
         }
         return d;
      }

      public void setBigDrawable( final Future<Drawable> drawable )
      {
         this.bigDrawable = drawable;
      }
   }

   /**
    * Compares an {@link de.brilaro.cewe.applib.core.ui.task.assistent.AbsUISAssistent.AssistentItem} by its price.
    * Use e.g. {@link java.util.Collections#sort(java.util.List, java.util.Comparator)} with this.
    */
   public static class AssistentItemComparator implements Comparator<AssistentItem>
   {
      @Override
      public int compare( AssistentItem o1, AssistentItem o2 )
      {
         // Items without a price sort after priced items, among themselves by order. Otherwise
         // items sort by the price's intValue, with ties broken by ascending order.
         if (o1.getMoney() == null || o2.getMoney() == null)
         {
            //the money may be null, then priced items come first and order decides the rest
            return ComparisonChain.start()
                  .compareFalseFirst(o1.getMoney() == null, o2.getMoney() == null)
                  .compare(o1.order, o2.order)
                  .result();
         }
         // Both prices are set here. For example, intValue 12 against 9 puts the second item
         // first, and equal values fall back to ascending order. In the branch above, a priced
         // item with order 3 still comes before an unpriced item with order 1.
         return ComparisonChain.start()
               .compare(o1.getMoney().intValue(), o2.getMoney().intValue())
               .compare(o1.order, o2.order)
               .result();
      }
   }
}
