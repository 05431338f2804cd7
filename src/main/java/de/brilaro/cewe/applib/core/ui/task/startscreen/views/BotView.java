/*
 * Base bottom panel that keeps the screen and its context for subclasses. On tablets, when a back
 * button is wanted, it adds one at the bottom left that calls the screen's goUp. getBackButtonId
 * lets subclasses lay out above that button and returns null when none was made.
 */
package de.brilaro.cewe.applib.core.ui.task.startscreen.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.datasourceviewgetter.Utils;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMCustomization;

public class BotView extends RelativeLayout
{
  protected final ICeweScreen mCeweScreen;
  protected Context mContext;
  protected boolean mHasButtonBack;

  private Button mBtnBack;

  public BotView(ICeweScreen screen)
  {
    // Shows the back button by default, still only on tablets.
    this(screen, true);
  }

  public BotView(ICeweScreen screen, boolean hasButtonBack)
  {
    super(screen.getContext());

    mHasButtonBack = hasButtonBack;
    mCeweScreen = screen;
    mContext = screen.getContext();

    if (UIProperties.IsScreenTablet() && mHasButtonBack)
    {
      mBtnBack = new Button(mContext);
      mBtnBack.setText(R.string.button_back);
      Bitmap bm;
      // The up-arrow icon is tinted with one of two colors depending on a customization flag, then
      // scaled to a square of dipToPix(30, 20) pixels.
      if (!screen.getUIController().getCEWE().getModule(CWMCustomization.class).isCustPixum())
      {
        bm = Utils.colorBitmap(mContext, R.drawable.uis_start_ico_arrow_up, mContext.getResources().getColor(R.color.cd_main));
      }
      else
      {
        bm = Utils.colorBitmap(mContext, R.drawable.uis_start_ico_arrow_up, mContext.getResources().getColor(R.color.pager_indicator_color));
      }
      mBtnBack.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bm, UIProperties.dipToPix(30, 20), UIProperties.dipToPix(30, 20), true)), null, null, null);
      mBtnBack.setOnClickListener(new OnClickListener()
        {
          @Override
          public void onClick(View v)
          {
            mCeweScreen.goUp();
          }
        });
      // Fixed id that subclasses pass to RelativeLayout rules such as ABOVE through
      // getBackButtonId.
      mBtnBack.setId(54321); // for layout
      screen.initStyleButton(mBtnBack);
      // Runs after initStyleButton so that, under this customization, its background and
      // horizontal padding replace the shared style.
      if (screen.getUIController().getCEWE().getModule(CWMCustomization.class).isCustPixum())
      {
        mBtnBack.setBackgroundResource(R.drawable.btn_icon_and_text);
        int padding = UIProperties.GetMargin();
        mBtnBack.setPadding(padding, 0, padding, 0);
      }
      RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
      layoutParams.setMargins(screen.getMarginBig(), screen.getMarginMed(), 0, screen.getMarginBig());
      addView(mBtnBack, layoutParams);
    }
  }

  public Integer getBackButtonId()
  {
    if (mBtnBack == null)
    {
      return null;
    }
    else
    {
      return mBtnBack.getId();
    }
  }
}
