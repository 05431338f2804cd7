/*
 * Abstract start-screen UI state that hosts one exchangeable content view and adds a price-list
 * entry to the side menu. The constructor sets the controller's default background and configures
 * the action bar with an up action and a disabled logo item, then applies it. Only after that does
 * it create the content frame and add it as the single child. Layout and measuring go to that
 * frame, sized by the controller rather than by the given bounds. Subclasses fill it through
 * setContentView and supply the categories that the price-list entry passes on.
 */
package de.brilaro.cewe.applib.core.ui.task.startscreen.debug;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.ui.layouts.LayoutFrame;
import de.brilaro.android.core.ui.lifecycle.StandardActionbarConfigurator;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.android.core.ui.model.IOnClickRunnable;
import de.brilaro.android.views.ViewImage;
import de.brilaro.android.views.ViewMenuItemIconText;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.core.log.Log;

import java.util.List;

public abstract class AbsUISDevelopment<UICtrl extends UIController<?>, Activity extends WDYActivity> extends AbsUIS<UICtrl, Activity>
{
  public static boolean DEBUG_FLIPPING_TILES = true;
  private LayoutFrame mViewContent;

  public AbsUISDevelopment(UICtrl controller) throws SwitchingException
  {
    super(controller, "startscreen");


    setBackgroundColor(controller.getDefaultColorBackground(), false);

    UIController.CWActionbarConfigurator actionbarConfigurator = getActionbarConfigurator();
    Log.w(getClass(), "Setting ActionBarCustomViewTitle from AbsUISDevelopment! (Title: photo studio)");
    actionbarConfigurator.setHierarchyUpAction("photo studio", new StandardActionbarConfigurator.OnMenuItemClicked() {
      @Override
      public void onMenuItemClicked(MenuItem item)
      {
        goBackUpAction();
      }
    });

    actionbarConfigurator.setActionbarMenu(R.menu.main_activity_logo);
    // When the options menu is created, the logo item gets an image view as its action view and is
    // disabled, so it shows the logo without reacting to taps; a menu without that item is left
    // unchanged.
    actionbarConfigurator.setListenerOnCreateOptionsMenu(new StandardActionbarConfigurator.ListenerOnCreateOptionsMenu() {
      @Override
      public void onCreateOptionsMenu(Menu menu)
      {
        ViewImage vi = new ViewImage(mContext);
        vi.setBitmap(R.drawable.start_logo_corporate_topbar);

        MenuItem item = menu.findItem(R.id.logo);
        if (item != null)
        {
          item.setEnabled(false);

          item.setActionView(vi);
        }

      }
    });

    // Stays after every setter above so the up action, menu and menu listener are all in place
    // when applied.
    actionbarConfigurator.apply();

    mViewContent = new LayoutFrame(getContext());

    addView(mViewContent);
  }

  @Override
  public void onLayout(boolean changed, int l, int t, int r, int b)
  {
    // Width and height come from the controller, not from l, r and b; the frame spans from the
    // given top t down to the controller's height.
    final int widthView = ((UIController<?>) mController).getWidth();
    final int heightView = ((UIController<?>) mController).getHeight();

    mViewContent.layout(0, t, widthView, heightView);

  }

  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    mViewContent.measure(widthMeasureSpec, heightMeasureSpec);
  }

  public void setContentView(View view)
  {
    mViewContent.switchView(view, new ViewGroup.LayoutParams(-1, -1), false);
  }

  @Override
  protected void release()
  {
    super.release();
  }

  @Override
  public String getName()
  {
    return "development";
  }

  @Override
  public boolean dispatchBackButtonClick()
  {
    return true;
  }

  @Override
  protected boolean releasePriorStateChange(Runnable nextStateChange)
  {
    return false;
  }

  @Override
  protected List<IOnClickRunnable> getStandardSideMenuItems(boolean withCondition, CWProject projectToPurchase)
  {
    List<IOnClickRunnable> menuItems = super.getStandardSideMenuItems(withCondition, projectToPurchase);

    // Index 1 puts the price-list entry right after the first standard item; the list from the
    // superclass must hold at least one item and accept additions, or add throws.
    menuItems.add(1, new ViewMenuItemIconText.MenuItemIconText(R.drawable.global_icon_menu_pricelist, R.string.nav_prices, () -> {
      ProjectSpecifics.switchToUISPriceList(UIStates.UIDirection.Forward, (UIController<?>) mController, "Coming from AbsUISDevelopment", getCategoriesToPricelist(), null, projectToPurchase);
    }));

    return menuItems;
  }

  protected abstract List<PriceListCategories> getCategoriesToPricelist();
}
